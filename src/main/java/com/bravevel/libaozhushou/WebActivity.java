/*
 * Shows a web page whose title and address come from the "title" and "url" intent extras, with
 * JavaScript turned on. When the "type" extra is "0", a Handler on the main thread runs a counter
 * once a second. After 30 seconds on the page, it posts a "read" task completion for the stored
 * user. Any download the page starts is fetched by DownAsy into an external-storage folder behind
 * a horizontal progress dialog, and reaching 100% hands the file to the package installer. Leaving
 * through the back arrow or the back key removes the pending counter so it stops ticking.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**简介网页类
 */
public class WebActivity extends Activity implements OnClickListener {

	private WebView webview;
	private ProgressDialog progressDialog;
	private String userId;
	private RequestQueue queue;
	private String type;//0为新手任务
	private TextView txtDjs;
	/**
	 * Start time of the 30-second stay. The runnable compares the clock against it rather than
	 * counting ticks, so a delayed tick does not shift the total.
	 */
	private long mark;
	private Handler handler=new Handler();
	private Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			// Elapsed milliseconds since mark. For example, 12500 shows "12s" and reschedules one
			// second later. Anything above 30000 sends the completion once, pins the text at "30s"
			// and stops, because no further post is made.
			long chazhi=System.currentTimeMillis()-mark;
			if(chazhi<=30000){
				txtDjs.setText(chazhi/1000+"s");
				handler.postDelayed(this, 1000);
			}else{
				finishNewTask("read");
				txtDjs.setText("30s");
				handler.removeCallbacks(this);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		initView();
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height=Utils.getActionBarSize(this)+Utils.getStatusHeight(this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		Intent intent = getIntent();
		webview = (WebView)findViewById(R.id.webview);
		TextView txtTitle=(TextView) findViewById(R.id.txt_title);
		String title = intent.getStringExtra("title");
		String webviewurl = intent.getStringExtra("url");
		type=intent.getStringExtra("type");
		if(title!=null){
			txtTitle.setText(title);
		}
		if(webviewurl!=null){
			webview.loadUrl(intent.getStringExtra("url"));
		}
		queue=Volley.newRequestQueue(this);
		userId=getSharedPreferences("user",MODE_PRIVATE).getString("userId", "");
		// The "type" extra must hold an integer string, since Integer.parseInt throws on null or
		// non-digits. Only 0 starts the counter; any other value just shows the page.
		switch (Integer.parseInt(type)) {
		case 0:
			//需要计时
			txtDjs=(TextView)findViewById(R.id.djs);
			txtDjs.setVisibility(View.VISIBLE);
			mark=System.currentTimeMillis();
			handler.post(runnable);
			Utils.toast("需要在此页面停留30秒", this);
			break;

		default:
			break;
		}
        progressDialog=new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        webview.setDownloadListener(new MyWebViewDownLoadListener());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        
	}
	 @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
   }
   @Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
   }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			// finish() does not stop the Handler, so the callback is removed as well. Otherwise
			// the counter would keep firing after the page closes and could still send the
			// completion request.
			finish();
			//如果是新手标题取消倒计时
			if("0".equals(type)){
				handler.removeCallbacks(runnable);
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		//如果是新手标题取消倒计时
		if("0".equals(type)){
			handler.removeCallbacks(runnable);
		}
		
		super.onBackPressed();
	}
	private class MyWebViewDownLoadListener implements DownloadListener{

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			progressDialog.show();
	    	DownAsy downAsy=new DownAsy();
	    	downAsy.execute(url);
		}
		
	}
	/**
	 * Downloads one URL and reports a percentage. doInBackground returns "success" on every path,
	 * so onPostExecute reads progress instead: below 100 means a non-200 reply or a caught
	 * exception.
	 */
	private class DownAsy extends AsyncTask<String,Integer,String>{
		private int progress;
		private String filepath;
		private int totallen;
		
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url=new URL(params[0]);
				HttpURLConnection connection=(HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
					File dir=new File(Environment.getExternalStorageDirectory(), "com.zhuoen.zhuanduobao");
					if(!dir.exists()){
						dir.mkdirs();
					}
					filepath=dir.getAbsolutePath()+"/"+params[0].substring(params[0].lastIndexOf("/")+1);
					FileOutputStream outputStream=new FileOutputStream(filepath);
					InputStream inputStream=connection.getInputStream();
					int len=0;
					int fileLen=connection.getContentLength();
					byte[] buff=new byte[1024];
					while((len=inputStream.read(buff))!=-1){
						outputStream.write(buff,0,len);
						totallen+=len;
						if(fileLen>0){
							// The count is widened to long before multiplying. At 30,000,000 of
							// 60,000,000 bytes, 30,000,000*100 exceeds the int range, while the
							// long path gives 50.
							progress=(int) ((long) totallen*100/fileLen);
							publishProgress(progress);
						}
					}
					inputStream.close();
					outputStream.flush();
					outputStream.close();
					//没有文件长度时下载完才报100
					if(progress!=100){
						progress=100;
						publishProgress(progress);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result) {
			//没下载完(出错或非200)时关掉进度框并提示
			if(progress!=100){
				progressDialog.cancel();
				Utils.toast("下载失败", WebActivity.this);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
			if(values[0]==100){
				progressDialog.cancel();
				installApk();
			}
		}
		
		private void installApk() {
			File file=new File(filepath);
			if(file.exists()){
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://"+file.toString()),"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}
	
	/**完成新手任务请求
	 * @param action 任务名
	 */
	private void finishNewTask(String action){
		// Posts the user id (an empty string when none is stored) and the task name. A success
		// shows the server's "msg" text; unparsable replies and failures are silently ignored.
		Map<String,String> param=new HashMap<String, String>();
		param.put("userid", userId);
		param.put("action", action);
		NetworkUtils.access("http://www.gift-server.example/giftservice/FinishNewTask.ashx", param, queue, new OnResponse() {
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject=new JSONObject(response);
					Utils.toast(jsonObject.getString("msg"), WebActivity.this);
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFail() {
			}
		},Request.Method.POST);
	}
	
}
