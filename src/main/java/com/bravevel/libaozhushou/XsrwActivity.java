/*
 * Shows a fixed checklist of seven starter tasks, each with a reward subtitle, and marks the ones
 * the server reports as done. On every resume, userNewTask rebuilds the rows with finish set to
 * "0" and posts the saved user id. A success reply stores the read link, configures sharing and
 * sets finish to "1" on completed rows before the adapter is set. Tapping a row opens the read
 * link, starts a share, closes the screen for download tasks, or claims the final reward.
 * Completed shares (code 200) and the reward claim report back through finishNewTask, whose reply
 * is only shown as a toast.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.XsrwAdapter;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;
import com.bravevel.libaozhushou.utils.YoumengShare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//新手任务
public class XsrwActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	private ListView listview;
	/**
	 * Seven row titles. Indices 0 to 6 are the positions onItemClick switches on and the rows the
	 * reply handler marks, so reordering this array means changing both. Some entries carry inline
	 * font color tags.
	 */
	private String[] titles = { "了解礼包助手", "分享到朋友圈", "完成一个下载任务", "完成一个下载任务",
			"完成一个下载任务", "分享到QQ空间", "领取<font color =#ffa340>1元</font>奖励" };
	/**
	 * Paired by index with titles. userNewTask reads subTitles[i] for every i below titles.length,
	 * so this array must be at least as long as titles.
	 */
	private String[] subTitles = {
			"教你如何快速赚钱<font color =#ffa340>+0.15元</font>",
			"告诉好友你的赚钱之道<font color =#ffa340>+0.25元</font>",
			"完成任务立即赚钱<font color =#ffa340>+0.25元</font>左右",
			"完成任务立即赚钱<font color =#ffa340>+0.25元</font>左右",
			"完成任务立即赚钱<font color =#ffa340>+0.25元</font>左右",
			"分享收获的喜悦<font color =#ffa340>+0.2元</font>",
			"拿钱了，拿钱了，拿钱了" };
	/**
	 * Row maps with keys title, subTitle and finish ("0" or "1"). A fresh list is built on each
	 * userNewTask call, and the reply handler reads it by fixed index.
	 */
	private List<Map<String, String>> data;
	private RequestQueue queue;
	private String userId;
	private SharedPreferences preferences;
	/**
	 * Read link from the last success reply. It is null until one arrives and is passed as the url
	 * extra when row 0 is tapped.
	 */
	private String url;
	private ImageView imageHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_xsrw);
        
        initView();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

	private void initView() {
		// With a translucent status bar, the title bar is made tall enough to cover both the
		// action bar height and the status bar.
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
			.getActionBarSize(this) + Utils.getStatusHeight(this);
		}

		imageHelp = (ImageView) findViewById(R.id.image_help);
		Bitmap xsrwBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.xsrw);
		// Width-to-height ratio of the help image. The view height is screen width divided by this
		// ratio so the image spans the width without distortion. For example, a 720x360 image
		// gives ratio 2, which on a 1080 px wide screen gives a height of 540.
		float bi = (float) xsrwBitmap.getWidth()
				/ (float) xsrwBitmap.getHeight();
		int screenWidth = Utils.getScreenWidth(this);
		imageHelp.getLayoutParams().height = (int) (screenWidth / bi);
		imageHelp.setImageBitmap(xsrwBitmap);
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Empty string when no user id was saved; it is still sent as the userid parameter.
		userId = preferences.getString("userId", "");
		findViewById(R.id.image_back).setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void userNewTask() {
		// The rows are reset before the request, so each reply starts from all unfinished and
		// marks from an earlier visit are not carried over.
		data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titles[i]);
			map.put("subTitle", subTitles[i]);
			map.put("finish", "0");
			data.add(map);
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		OnResponse response = new OnResponse() {

			@Override
			public void onSuccess(String msg) {

				try {
					JSONObject jsonObject = new JSONObject(msg);

					String result = jsonObject.getString("result");
					// Any result other than success leaves every row unfinished and url unchanged.
					if ("success".equals(result)) {
						url = jsonObject.getString("read_link");
						// The share link, content and title come from this reply, so rows 1 and 5
						// share whatever the last successful reply configured.
						YoumengShare.configPlatforms(
								jsonObject.getString("share_link"),
								jsonObject.getString("share_content"),
								jsonObject.getString("share_title"),
								XsrwActivity.this);
						// Each flag here is compared with 1 and marks one fixed row: isread row 0,
						// issharewx row 1, isshareqq row 5, isexchange row 6.
						int isread = jsonObject.getInt("isread");
						if (isread == 1) {
							data.get(0).put("finish", "1");
						}
						int issharewx = jsonObject.getInt("issharewx");
						if (issharewx == 1) {
							data.get(1).put("finish", "1");
						}
						// isdownload 为已完成的下载任务数，对应第3至第5项
						int isdownload = jsonObject.getInt("isdownload");
						for (int i = 0; i < isdownload; i++) {
							// Index i + 2 maps download count 1..3 to rows 2..4; a count above 3
							// would reach the QQ share rows and then go out of range, which the
							// catch below swallows.
							data.get(i + 2).put("finish", "1");
						}
						int isshareqq = jsonObject.getInt("isshareqq");
						if (isshareqq == 1) {
							data.get(5).put("finish", "1");
						}
						int isexchange = jsonObject.getInt("isexchange");
						if (isexchange == 1) {
							data.get(6).put("finish", "1");
						}

					}

				} catch (Exception e) {

				}
				// The adapter is set on every reply; a missing key leaves the rows after it
				// unfinished instead of an empty list.
				listview.setAdapter(new XsrwAdapter(XsrwActivity.this, data));

			}

			@Override
			public void onFail() {
			}
		};
		// Posted with only userid, through the queue created in initView.
		NetworkUtils.access("http://www.giftapi.example/giftservice/UserNewTask.ashx", param, queue, response, Request.Method.POST);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Runs on every resume, so returning to this screen refreshes the finished marks.
		userNewTask();
		super.onResume();
	}

	// 完成新手任务
	private void finishNewTask(String action) {
		// Reports a completed task by action name: sharewx, shareqq or exchange from onItemClick.
		// The rows are not refreshed here; their marks update on the next resume.
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("action", action);
		OnResponse response = new OnResponse() {

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject jsonObject = new JSONObject(msg);
					// A parse error or missing msg key is swallowed, so nothing is shown.
					Utils.toast(jsonObject.getString("msg"), XsrwActivity.this);

				} catch (Exception e) {

				}
			}

			@Override
			public void onFail() {
			}
		};
		NetworkUtils.access("http://www.giftapi.example/giftservice/FinishNewTask.ashx", param, queue, response, Request.Method.POST);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:
			// Row 0 opens the read link in WebActivity; url is still null if no success reply has
			// arrived.
			Intent it = new Intent(this, WebActivity.class);
			it.putExtra("title", "了解礼包助手");
			it.putExtra("url", url);
			it.putExtra("type", "0");
			startActivity(it);
			break;
		case 1:
			// Row 1 posts to the WEIXIN_CIRCLE platform. Only completion code 200 reports sharewx;
			// any other code does nothing.
			YoumengShare.mController.postShare(this,
					SHARE_MEDIA.WEIXIN_CIRCLE, new SnsPostListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {
							if (eCode == 200) {
								finishNewTask("sharewx");
								return;
							}

						}
					});
			break;
		case 2:
		case 4:
		case 3:
			// Rows 2 to 4 set the static FromXSRW flag and close this screen instead of starting
			// anything here.
			MyApp.FromXSRW = true;
			finish();
			break;
		case 5:
			// Row 5 does the same as row 1 on the QZONE platform and reports shareqq on code 200.
			YoumengShare.mController.postShare(this, SHARE_MEDIA.QZONE, new SnsPostListener() {
										
										@Override
										public void onStart() {
										
										}
										
										@Override
										public void onComplete(SHARE_MEDIA platform, int eCode,
										SocializeEntity entity) {
											
											if (eCode == 200) {
												finishNewTask("shareqq");
										}
										}
										});
			break;
		case 6:
			// Row 6 sends exchange straight away without checking the finish marks; the reply's
			// msg is shown as a toast.
			finishNewTask("exchange");
			break;
		default:
			break;
		}

	}
}
