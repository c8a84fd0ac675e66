/*
 * Downloads the file at the first URL argument into update.apk under Constants.FOLDER on a
 * background thread, while a non-cancelable dialog shows percent done. onPostExecute then
 * dismisses the dialog and hands the saved path or an error to the callback, so
 * setDownloadCallback must be called before execute.
 */
package com.ralbetec.gamesdk.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralbetec.gamesdk.callback.IDownloadUpdateCallback;
import com.ralbetec.gamesdk.commons.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK of the game into Constants.FOLDER, showing the progress, and hands the
 * file's path to the callback (null result: onDownloadError).
 */
public class DownloadUpdateTask extends AsyncTask<String, Integer, String> {
	private ProgressDialog dialog;
	private IDownloadUpdateCallback callback;

	public DownloadUpdateTask(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is 100 because doInBackground publishes percentages.
		dialog.setMax(100);
		dialog.setCancelable(false);
	}

	public void setDownloadCallback(IDownloadUpdateCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		// The same name is used on each run, so an earlier download is overwritten.
		File file = new File(Constants.FOLDER, "update.apk");
		file.getParentFile().mkdirs();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				// getContentLength returns -1 when the size is unknown; then no progress is
				// published and the bar stays at 0.
				if (length > 0) {
					// total is a long, so total * 100 cannot overflow for large files; for
					// example, 5,000,000 of 20,000,000 bytes gives 25.
					publishProgress((int) (total * 100 / length));
				}
			}
			out.close();
			in.close();
			connection.disconnect();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		dialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String path) {
		dialog.dismiss();
		if (path != null) {
			callback.onDownloadComplete(path);
		} else {
			callback.onDownloadError();
		}
	}
}
