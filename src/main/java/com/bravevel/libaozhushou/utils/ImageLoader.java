/*
 * Loads bitmaps into ImageViews through a three-step lookup: an in-memory LruCache keyed by
 * passwordMD5.pwdMD5 of a url or file name, then a file with that same key under MyApp.imageFile,
 * then an HTTP GET. The public load methods check the memory cache on the caller's thread. On a
 * miss they start a background thread in one of the two downloadImage overloads. Unless it throws,
 * each worker decodes from disk or network, saves fresh downloads to disk, and posts an Object[]
 * to the shared handler. The handler sets the image on its own thread and fills the memory cache.
 * getInstance hands out one instance, so all callers share one cache.
 */
package com.bravevel.libaozhushou.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
	private static ImageLoader imageLoader;
	/**
	 * Only getBitmap and putBitmap touch this cache, so every key passes through
	 * passwordMD5.pwdMD5 first.
	 */
	private LruCache<String, Bitmap> mCache;
	private static final int LOCALBITMAP = 0;
	private static final int WEBBITMAP = 1;

	/**
	 * Created without a Looper argument, so it binds to the thread that first calls getInstance;
	 * that has to be the UI thread for the setImageBitmap calls below to run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Object[] obj = (Object[]) msg.obj;
			switch (msg.what) {
			// Payload from the first downloadImage: [bitmap, ImageView, url, thumbnail flag, pos],
			// plus [width, height] when the flag is set. A null bitmap, as after a non-200 status,
			// changes nothing.
			case LOCALBITMAP:
				Boolean slt = (Boolean) obj[3];
				ImageView imageview = (ImageView) obj[1];
				Bitmap bitmap = (Bitmap) obj[0];
				String url = (String) obj[2];
				int pos = (Integer) obj[4];
				if (bitmap != null) {
					if (slt) {
						Bitmap suoBitmap = ThumbnailUtils.extractThumbnail(
								bitmap, (Integer) obj[5], (Integer) obj[6]);
						Object tag = imageview.getTag();
						// The thumbnail is shown only if the view is still tagged with the
						// position it was requested for, so a row now tagged 7 ignores a result
						// for 3; it is cached either way.
						int mypos = tag != null ? (Integer) tag : -2;
						putBitmap(url, suoBitmap);
						if (mypos == pos) {
							imageview.setImageBitmap(suoBitmap);
						}
						// Leaving here means only the thumbnail, not the full bitmap, is cached
						// under url.
						break;
					} else {
						imageview.setImageBitmap(bitmap);
					}
					putBitmap(url, bitmap);
				}
				break;
			// Payload from the second downloadImage: [bitmap, parent view, cache key, tag,
			// ImageView].
			case WEBBITMAP:
				View view = (View) obj[1];
				if (view != null) {
					Bitmap bitmap1 = (Bitmap) obj[0];
					Bitmap cacheBitmap = getBitmap((String) obj[2]);
					// Finds the row by tag rather than holding it, so a row reused for another
					// item no longer matches and is not given this bitmap.
					ImageView imageView = (ImageView) view.findViewWithTag((String) obj[3]);
					// If another worker already cached this key, its bitmap is shown and this one
					// is dropped, keeping one cached copy per key.
					if (cacheBitmap == null) {
						putBitmap((String) obj[2], bitmap1);
						if (imageView != null) {
							imageView.setImageBitmap(bitmap1);
						}
					}else if (imageView != null) {
						imageView.setImageBitmap(cacheBitmap);
					}
				}else {
					Bitmap bitmap12 = (Bitmap) obj[0];
					ImageView imageView = (ImageView)obj[4];
					imageView.setImageBitmap(bitmap12);
					putBitmap((String) obj[2],bitmap12);
				}
			default:
				break;
			}
		}
	};

	private ImageLoader() {
		// maxMemory is in bytes and sizeOf also counts bytes, so the cache holds an eighth of the
		// heap limit: 64 MB gives 8,388,608 bytes.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap bitmap) {
				// Pixel memory of the bitmap, e.g. 400 bytes per row × 50 rows = 20,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Synchronized so two threads calling at once cannot create two instances with separate
	 * caches.
	 */
	public static synchronized ImageLoader getInstance() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
		}
		return imageLoader;
	}

	public void loadImage(String url, ImageView imageview) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap == null) {
			downloadImage(url, imageview, false, -1, -1, -1);
		} else {
			// A recycled bitmap can't be drawn, so it is loaded again from disk or network.
			if(!bitmap.isRecycled()){
				imageview.setImageBitmap(bitmap);
			}else{
				downloadImage(url, imageview, false, -1, -1, -1);
			}
		}
	}
	
	public void loadAbsListViewImage(String url, View view, String tag,
			ImageView imageview, int inSampleSize) {
		// Keys by the last path segment: ".../img/42.png" becomes "42.png"; with no "/",
		// lastIndexOf gives -1 and the whole url is kept. The WEBBITMAP download derives the same
		// key, so memory and disk entries match.
		String key = url.substring(url.lastIndexOf("/") + 1);
		Bitmap bitmap = getBitmap(key);
		if (bitmap == null) {
			Log.i("wo", "a");
			downloadImage(url, view, imageview, tag, inSampleSize,
					WEBBITMAP);
		} else {
			if (imageview != null) {
				imageview.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Same flow, but memory and disk are keyed by the full url.
	 */
	public void loadAbsListViewImage_1(String url, View view, String tag,
			ImageView imageview, int inSampleSize) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap == null) {
			downloadImage(url, view, imageview, tag, inSampleSize,
					LOCALBITMAP);
		} else {
			if (imageview != null) {
				imageview.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * On a miss the result is shrunk to requestWidth × requestHeight; pos has to equal the
	 * ImageView's Integer tag when it arrives, or it is only cached.
	 */
	public void loadImageSuleitu(String url, ImageView imageview, int pos,
			int requestWidth, int requestHeight) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap == null) {
			downloadImage(url, imageview, true, pos, requestWidth, requestHeight);
		} else {
			imageview.setImageBitmap(bitmap);
		}

	}

	private void downloadImage(final String path, final ImageView imageview, final boolean isSuo, final int pos, 
	final int requestWidth,final int requestHeight) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Named with the same transform as the memory key, so both caches are found
					// from the same url.
					final File file1 = new File(MyApp.imageFile, passwordMD5.pwdMD5(path));
					Bitmap bitmap1 = null;
					if (file1.exists()) {
						// -1 is the no-size value loadImage passes.
						if(requestWidth==-1){
							bitmap1 = Utils.filterImage(file1.getAbsolutePath());
						}else{
							bitmap1 = Utils.filterImage(requestWidth,requestHeight,file1.getAbsolutePath());
						}
					} else {
						URL url = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(5000);
						final int responseCode = conn.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = conn.getInputStream();
							// The whole body is buffered so it can be both decoded and written to
							// disk as the raw downloaded bytes.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = inputStream.read(buffer)) != -1) {
								baos.write(buffer, 0, len);
							}
							baos.flush();
							InputStream bitMapIs = new ByteArrayInputStream(baos.toByteArray());
							bitmap1 = BitmapFactory.decodeStream(bitMapIs);
							InputStream fileIs = new ByteArrayInputStream(baos.toByteArray());
							FileOutputStream fos = new FileOutputStream(file1);
							while ((len = fileIs.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							fos.flush();
							fos.close();
							fileIs.close();
							inputStream.close();
							baos.close();
						}
					}
					Message msg = handler.obtainMessage();
					// Must match the LOCALBITMAP layout: 5 slots, or 7 with the thumbnail size in
					// slots 5 and 6.
					Object[] obj = new Object[5];
					if(isSuo){
						obj = new Object[7];
						obj[5] = requestWidth;
						obj[6] = requestHeight;
					}
					obj[0] = bitmap1;
					obj[1] = imageview;
					obj[2] = path;
					obj[3] = isSuo;
					obj[4] = pos;
					msg.obj = obj;
					msg.what = LOCALBITMAP;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void downloadImage(final String path, final View view, final ImageView imageview, final String tag,
	final int inSampleSize,final int flag) {
		new Thread() {
			@Override
			public void run() {
				try {
					String key = null;
					// LOCALBITMAP keys by full path, WEBBITMAP by last segment, matching what the
					// calling load method passed to getBitmap.
					if(flag==LOCALBITMAP){
						key = path;
					}else{
						key = path.substring(path.lastIndexOf("/") + 1);
					}
					final File file1 = new File(MyApp.imageFile, passwordMD5.pwdMD5(key));
					Bitmap bitmap1 = null;
					if (file1.exists()) {
						bitmap1 = Utils.filterImage(file1.getAbsolutePath(),inSampleSize);
						Log.i("wo", "b");
					} else {
						URL url = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(5000);
						final int responseCode = conn.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = conn.getInputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = inputStream.read(buffer)) != -1) {
								baos.write(buffer, 0, len);
							}
							baos.flush();
							InputStream bitMapIs = new ByteArrayInputStream(baos.toByteArray());
							BitmapFactory.Options options = new BitmapFactory.Options();
							// inSampleSize 4 decodes at a quarter of the width and height, about
							// 1/16 of the pixels; the saved file keeps the full image.
							options.inSampleSize = inSampleSize;
							bitmap1 = BitmapFactory.decodeStream(bitMapIs, null, options);
							InputStream fileIs = new ByteArrayInputStream(baos.toByteArray());
							FileOutputStream fos = new FileOutputStream(file1);
							while ((len = fileIs.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							fos.flush();
							fos.close();
							fileIs.close();
							inputStream.close();
							baos.close();
						}
					}
					Message msg = handler.obtainMessage();
					Object[] obj = new Object[5];
					obj[0] = bitmap1;
					obj[1] = view;
					// Carries the key used for the disk file so the handler caches under it.
					if(flag==WEBBITMAP){
						obj[2] = key;
					}else{
						obj[2] = path;
					}
					obj[3] = tag;
					obj[4] = imageview;
					msg.obj = obj;
					// Both flags are reported as WEBBITMAP; flag only picks the key.
					msg.what = WEBBITMAP;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// No message is posted after an exception, so the view keeps its current
					// image.
					Log.i("wo", "downloadImage" + e.toString());
				}
			}
		}.start();
	}

	/**
	 * Returns null on a miss.
	 */
	public Bitmap getBitmap(String url) {
		return mCache.get(passwordMD5.pwdMD5(url));
	}

	public void putBitmap(String url, Bitmap bitmap) {
		// LruCache.put throws on a null key or value, so nulls are skipped here.
		if (url != null && bitmap != null) {
			mCache.put(passwordMD5.pwdMD5(url), bitmap);
		}
	}
	
	/**
	 * Makes a video thumbnail off the UI thread and, when one is produced, caches it under path
	 * and shows it.
	 */
	private class AsyGetTumb extends AsyncTask<String,Void,Bitmap>{
		private ImageView imageview;
		private Context context;
		private String path;
		public AsyGetTumb(ImageView imageview,Context context,String path) {
			this.imageview = imageview;
			this.context = context;
			this.path = path;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return getVideoThumbnail(path,Utils.dip2px(context, 93),Utils.dip2px(context, 72));
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result!=null){
				putBitmap(path, result);
				imageview.setImageBitmap(result);
			}
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
		// createVideoThumbnail returns null when no frame can be read.
		return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
	}

}
