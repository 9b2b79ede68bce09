package com.dorvaza.xtremetorrentfinder.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.activity.FilePickerActivity;
import com.dorvaza.xtremetorrentfinder.fragments.MainFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads one URL into a file in an external-storage folder named after the app. params[0] is
 * the URL and params[1] is the file name. setContext must be called before execute.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String>
{
	/**
	 * This is shared by every instance. onPostExecute later casts it to Activity, so it must be
	 * the activity that starts the download (HomeActivity or SchedulerActivity).
	 */
	private static Context context;

	@Override
	protected String doInBackground(String... params)
	{
		String message;
		try
		{

			// Fewer than two params throws ArrayIndexOutOfBoundsException, which the IOException
			// catch below does not handle.
			String downloadUrl = params[0]; // first parameter is the download url
			String fileName = params[1];
			Log.i(getClass().getSimpleName(), "selectedItem.DownloadUrl : " + downloadUrl);
			if (DownloadFileUtility.externalStorageAvailableForWrite())
			{
				File root = Environment.getExternalStorageDirectory();
				File dir = new File(root.getAbsolutePath() + "/" + context.getString(R.string.app_name));
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				else
				{
					dir.createNewFile();
				}

				URL url = new URL(downloadUrl);

				File file = new File(dir, fileName);
				// The trailing separator keeps the file strictly inside dir. A name such as
				// "../x", or one resolving to a sibling folder that shares the prefix, fails with
				// IOException and is reported as a failed download.
				if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				{
					throw new IOException("Invalid file name: " + fileName);
				}

				long startTime = System.currentTimeMillis();
				if (XtremeTorrentFinderApplication.DEBUG)
				{
					Log.d("DownloadManager", "download begining");
					Log.d("DownloadManager", "download url:" + url);
					Log.d("DownloadManager", "downloaded file name:" + fileName);
				}

				/* Open a connection to that URL. */
				URLConnection ucon = url.openConnection();

				/*
				* Define InputStreams to read from the URLConnection.
				*/
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/*
				* Read bytes to the Buffer until there is nothing more to read(-1).
				*/
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				// The whole body is read into memory before the file is opened, so a read error
				// leaves no partial file behind.
				try
				{
					while ((current = bis.read()) != -1)
					{
						baf.append((byte) current);
					}
				}
				finally
				{
					bis.close();
				}

				/* Write the bytes read to the file. */
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					fos.write(baf.toByteArray());
					fos.flush();
				}
				finally
				{
					fos.close();
				}
				if (XtremeTorrentFinderApplication.DEBUG)
				{
					Log.d("DownloadManager", "download ready in"//
							+ (System.currentTimeMillis() - startTime) / 1000 + " sec");
					Log.d("DownloadManager", "File Downloaded:" + fileName);
				}

				message = context.getString(R.string.file_successfully_download);
			}
			else
			{
				message = context.getString(R.string.sd_card_not_available);
			}
		}
		catch (IOException e)
		{
			// The error text is appended directly after the resource string with no separator.
			message = context.getString(R.string.file_not_successfully_download) + "Error: " + e.getMessage();
			if (XtremeTorrentFinderApplication.DEBUG)
				Log.d("DownloadManager", "File Not Downloaded, Error: " + e);
		}

		// A message is always returned, whether for success, missing storage or an IOException,
		// and onPostExecute shows it.
		return message;

	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPreExecute()
	{
		Toast.makeText(context, context.getString(R.string.start_downloading_process), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPostExecute(String str)
	{
		// The same dialog appears for every outcome; only a saved file is titled a success.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(str.equals(context.getString(R.string.file_successfully_download)) ? "Success!" : "Failed!");
		builder.setIcon(R.drawable.info_icon);
		builder.setMessage(str + "Do you want to see downloaded files?");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("Go To Files", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String[] filters = new String[]{".torrent"};
				// The picker is limited to .torrent files, and its result comes back to
				// the calling activity under request code ACTIVITY_LOAD_FILES.
				Intent intent = new Intent(context, FilePickerActivity.class);
				intent.putExtra("filters", filters);
				((Activity) context).startActivityForResult(intent, MainFragment.ACTIVITY_LOAD_FILES);


			}
		});
		builder.show();
	}

	@Override
	protected void onCancelled()
	{
	}


	public static Context getContext()
	{
		return context;
	}


	public static void setContext(Context context)
	{
		DownloadAsyncTask.context = context;
	}
}
