/*
 * Lists one directory at a time, starting in a folder named after the app on external storage, and
 * lets the user move up to parent directories and view or share a tapped file. onCreate settles
 * the start path, exploreCurPath sets the header and refills the parallel name and icon lists
 * through buildFileList, and onClick and onListItemClick move through or act on curPath. A tap
 * opens a two-choice dialog: open the file as a torrent with a chosen app, or share it.
 */
package com.dorvaza.xtremetorrentfinder.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.dorvaza.xtremetorrentfinder.util.DownloadFileUtility;
import com.dorvaza.xtremetorrentfinder.util.Picker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

public class FilePickerActivity extends Picker {
	/**
	 * Name suffixes from the filters extra, compared case-insensitively; empty when the extra is
	 * absent, which leaves only directories listed.
	 */
	private String[] filters;
	private Bitmap folderIcon, fileIcon;
	/**
	 * Directory being shown; the header, every listing and each tapped file's path are built from
	 * it.
	 */
	private String curPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// change header icon to back icon
		super.onCreate(savedInstanceState);

		folderIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.folder);
		fileIcon = BitmapFactory
				.decodeResource(getResources(), R.drawable.file);
		setHeadIcon(R.drawable.back);

		Intent intent = getIntent();
		if (intent.hasExtra("filters")) {
			filters = intent.getStringArrayExtra("filters");
		} else {
			filters = new String[0];
		}

		// Stays null when external storage is not writable, which ends the activity below. If
		// createNewFile throws, file is already assigned, so browsing still starts there.
		File file = null;
		try {
			if (DownloadFileUtility.externalStorageAvailableForWrite()) {
				File path = Environment.getExternalStorageDirectory();
				file = new File(path.getAbsolutePath() + "/"
						+ getResources().getString(R.string.app_name));
				if (!file.exists())
					file.mkdirs();
				else
					file.createNewFile();
			}
		} catch (IOException e) {
			if (XtremeTorrentFinderApplication.DEBUG) {
				Log.d("DownloadManager", getResources().getString(R.string.sd_card_not_available) + e);
			}
		}

		if ( file != null) {
			curPath = file.getAbsolutePath();
		} else {
			Toast.makeText(this, getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
			// The return keeps exploreCurPath from running with a null curPath after finish.
			finish();
			return;
		}

		exploreCurPath();
	}

	/**
	 * Show the directory entries under the current path.
	 */
	private void exploreCurPath() {
		setHeadText(curPath);

		buildFileList(curPath);
		setListAdapter(new listAdapter(this, mItems, mIcons));

	}

	/**
	 * Collect files list of current path
	 *
	 * @param path
	 *            directory to list
	 */
	public void buildFileList(String path) {
		File f = new File(path);
		mItems.clear();
		mIcons.clear();
		// Directories pass whether hidden or not and regardless of filters; other entries must be
		// visible and match a filter.
		File[] currentChildren = f.listFiles(new FileFilter() {
			public boolean accept(File candidate) {
				return candidate.isDirectory()
						|| (!candidate.isHidden() && (filterFile(candidate.getName(),
								filters)));
			}
		});
		if (null != currentChildren) {
			Arrays.sort(currentChildren);
			for (File curFile : currentChildren) {
				// Skipping read-only entries before adding anything keeps mItems and mIcons
				// index-aligned, since each kept entry adds exactly one name and one icon.
				if (!curFile.canWrite())
					continue;
				mItems.add(curFile.getName());
				if (curFile.isDirectory())
					mIcons.add(folderIcon);
				else {
					// The icon is asked for using the intent that would open this file as a
					// torrent, with the generic file bitmap used when none comes back.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setDataAndType(
							Uri.parse("file://" + curFile.getPath()),
							"application/x-bittorrent");
					Bitmap icon = DataUtil.getIcon(
							getApplicationContext(), intent);
					if (icon == null) {
						mIcons.add(fileIcon);
					} else {
						mIcons.add(icon);
					}
				}
			}
		}
	}

	/**
	 * @param name
	 *            file name
	 * @param filters
	 *            file filter
	 * @return true if the name ends with one of the filters; checking stops
	 *         at the first filter longer than the name
	 */
	private boolean filterFile(String name, String[] filters) {
		boolean flag = false;
		int i = 0;
		// Example: name movie.torrent (13 chars) and filter .torrent (8): substring(5) is
		// .torrent, so true. With a 20-char filter listed first and name a.torrent (9 chars), that
		// first filter is longer than the name and stops the loop, so false.
		while (i < filters.length) {
			if ((name.length() - filters[i].length()) >= 0) {
				String s = name.substring(name.length() - filters[i].length());
				if (s.equalsIgnoreCase(filters[i])) {
					flag = true;
					break;
				}
			} else {
				break;
			}
			++i;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		File curFile = new File(curPath);
		// getParent gives null at the filesystem root, where a toast is shown instead of moving
		// up.
		String parentPath = curFile.getParent();
		if (parentPath != null) {
			curPath = parentPath;
			if (!curPath.endsWith("/"))
				curPath += "/";
			exploreCurPath();
		} else {
			Toast.makeText(this, getString(R.string.reach_root),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		final String seleFileStr = mItems.get(position);
		// After moving up curPath may already end in a slash; the tapped name is appended to it to
		// build the entry's path.
		final File seleFile = new File(curPath + "/" + seleFileStr);
		showDialog(seleFileStr, seleFile);
	}

	private void showDialog(final String fileName, final File seleFile) {
		final String[] items = this.getResources().getStringArray(R.array.file_item_click_entries);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.select_text));
		alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Indexes follow the order of the file_item_click_entries array: 0 opens the file,
				// 1 shares it, and any other index only dismisses the dialog.
				if (item == 0) {
					if (XtremeTorrentFinderApplication.DEBUG) {
						Log.d("onListItemClick", "seleFile.isFile()==="
								+ seleFile.isFile()
								+ "       seleFile.getAbsolutePath()="
								+ seleFile.getAbsolutePath());
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setDataAndType(
							Uri.parse("file://" + seleFile.getPath()),
							"application/x-bittorrent");
					try {
						if (DataUtil.isTorrentIntentAvailable(
								getApplicationContext(), i)) {
							startActivity(Intent
									.createChooser(i, "Select Application"));
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.no_activity_handle_string),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						if ( XtremeTorrentFinderApplication.DEBUG_SENSITIVE ) {
							Log.e(getClass().getSimpleName(),e.getMessage()+"");
						}
						e.printStackTrace();
					}
				} else if (item == 1) {
					Intent in = DataUtil.createShareIntent(FilePickerActivity.this, fileName, seleFile.getPath());
					// ShareViaNFCActivity reads this same key and, for the value file, treats the
					// shared text as a file path.
					in.putExtra("shareType","file");
					startActivity(Intent.createChooser(in,getString(R.string.share_this_string)));
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

}
