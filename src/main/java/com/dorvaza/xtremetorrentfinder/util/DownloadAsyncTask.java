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
			String DownloadUrl = params[0]; // first parameter is the download url
			String fileName = params[1];
			Log.i(getClass().getSimpleName(), "selectedItem.DownloadUrl : " + DownloadUrl);
			if (DownloadFileUtility.externalStorageAvailableForWrite())
			{
				File root = Environment.getExternalStorageDirectory();
				File dir = new File(root.getAbsolutePath() + "/" + context.getString(R.string.app_name).toString());
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				else
				{
					dir.createNewFile();
				}

				URL url = new URL(DownloadUrl);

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

				message = context.getString(R.string.file_successfully_download).toString();
			}
			else
			{
				message = context.getString(R.string.sd_card_not_available).toString();
			}
		}
		catch (IOException e)
		{
			// The error text is appended directly after the resource string with no separator.
			message = context.getString(R.string.file_not_successfully_download).toString() + "Error: " + e.getMessage();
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
		super.onProgressUpdate(new Integer[]{values[0]});
	}

	@Override
	protected void onPreExecute()
	{
		Toast.makeText(context, context.getString(R.string.start_downloading_process).toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPostExecute(String str)
	{
		// The same dialog appears for every outcome; only a saved file is titled a success.
		AlertDialog.Builder AlertDialog = new AlertDialog.Builder(context);
		AlertDialog.setTitle(str.equals(context.getString(R.string.file_successfully_download)) ? "Success!" : "Failed!");
		AlertDialog.setIcon(R.drawable.info_icon);
		AlertDialog.setMessage(str + "Do you want to see downloaded files?");
		AlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				paramDialogInterface.dismiss();
			}
		});

		AlertDialog.setPositiveButton("Go To Files", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				Intent intent = null;
				String[] filters = new String[]{".torrent"};
				// The picker is limited to .torrent files, and its result comes back to
				// the calling activity under request code 2000.
				intent = new Intent(context, FilePickerActivity.class);
				intent.putExtra("filters", filters);
				((Activity) context).startActivityForResult(intent, 2000);


			}
		});
		AlertDialog.show();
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
