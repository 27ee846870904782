/*
 * Downloads a file in the background and hands it to the package installer. doInBackground streams
 * params[0] into a cache file named params[1] and publishes whole percentages, which
 * onProgressUpdate writes to the bar and the label. onPostExecute either toasts a failure or
 * starts the install view. A null result stands for every failed case: a non-200 reply, an
 * exception, or a body shorter than its declared length.
 */
package com.bravevel.libaozhushou.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update's APK (params: url, file name) into the cache dir, showing the progress,
 * then opens the package installer on it.
 */
public class UpdateManager extends AsyncTask<String, Integer, File> {

	private ProgressBar progressBar;
	private TextView percent;
	private Activity activity;

	public UpdateManager(ProgressBar progressBar, TextView percent, Activity activity) {
		this.progressBar = progressBar;
		this.percent = percent;
		this.activity = activity;
	}

	@Override
	protected File doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			File file = Utils.getDiskCacheDir(activity, params[1]);
			// Creates the cache folder first; without it the FileOutputStream below would fail on
			// a missing directory.
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// getContentLength gives -1 when the server sends no length; then no percentage is
			// published until the final 100.
			long length = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (length > 0) {
						// Whole-number percent of the bytes so far, e.g. 1655 of 3310 bytes gives
						// 50.
						publishProgress((int) (done * 100 / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A stream that ended or was cancelled before the declared length counts as failed.
			if (length > 0 && done != length) {
				return null;
			}
			publishProgress(100);
			return file;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		progressBar.setMax(100);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressBar.setProgress(values[0]);
		percent.setText(values[0] + "%");
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			Utils.toast("下载失败", activity);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
