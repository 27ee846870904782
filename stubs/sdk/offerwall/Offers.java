/*
 * Helper of the offer-wall SDK stand-ins (aga.fdf.grd, cn.dow.android, com.zhuanqdai and
 * com.cytenor.ZhuoEnAd); it stands in for no SDK itself. It reads their offers from
 * stubs/sdk/offers.json, runs their callbacks on the main thread and downloads an offer's APK.
 */
package offerwall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offers {
	/** The offer data file, read by its path from the working directory. */
	public static final String FILE = "stubs/sdk/offers.json";

	/** Receives a download's events on the main thread. */
	public interface Fetch {
		void onProgress(long total, long done);

		void onDone(File file);

		void onFail(String message);
	}

	/** The offers of one SDK ("aga", "dow", "zhuanqdai" or "cytenor"), or null when the file cannot be read. */
	public static JSONArray of(String sdk) {
		JSONObject file = file();
		return file == null ? null : file.optJSONArray(sdk);
	}

	/** The whole data file, or null when it cannot be read. */
	public static JSONObject file() {
		try {
			InputStream in = new FileInputStream(FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/** Each offer as a mutable map of its keys; nested arrays and objects become their JSON text. */
	public static List<Map<String, Object>> maps(JSONArray offers) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.optJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = offer.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = offer.opt(key);
				map.put(key, value instanceof JSONArray || value instanceof JSONObject ? value.toString() : value);
			}
			list.add(map);
		}
		return list;
	}

	/** Page `page` (from 1) of `size` items. */
	public static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.min(list.size(), Math.max(0, (page - 1) * size));
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
	}

	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Downloads url into the cache dir on a background thread. */
	public static void fetch(final Context context, final String url, final Fetch fetch) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					final long total = conn.getContentLength();
					final File file = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					long done = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						final long now = done;
						post(new Runnable() {
							@Override
							public void run() {
								fetch.onProgress(total, now);
							}
						});
					}
					out.close();
					in.close();
					post(new Runnable() {
						@Override
						public void run() {
							fetch.onDone(file);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							fetch.onFail(String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
}
