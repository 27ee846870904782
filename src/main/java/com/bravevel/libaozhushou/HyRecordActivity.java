/*
 * Lists the user's invited friends, split by whether they have finished the newcomer task, and
 * lets the user give each one score or send a message. The intent extra type picks one of two POST
 * requests, each keyed by the userId read from the "user" preferences. The JSON array reply is
 * copied into data and handed to HyAdapter in mode 0 or 1. UserGiveScore and UserSendMessage take
 * a friend's touserid and a button, and disable that button when the server answers success. Every
 * request goes through the queue made in initView and stopped in onDestroy.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.HyAdapter;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HyRecordActivity extends Activity implements View.OnClickListener {

	private SharedPreferences preferences;
	private String userId;

	private Dialog progressDialog;
	/**
	 * These are the adapter's rows. Each map holds name, touserid and photo, plus isgive for the
	 * finished list or issend for the unfinished one. initView starts at most one of the two
	 * requests, so the two shapes do not mix.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private ListView listview;
	private RequestQueue queue;
	private View nothing;
	private TextView txtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hy_record);
		initView();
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
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	private void initView() {
		// The progress dialog opens before any request and is closed only by an onSuccess handler.
		// Making it cancelable lets the user dismiss it if no reply arrives.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(true);
		nothing = findViewById(R.id.image_nothing);
		listview = (ListView) findViewById(R.id.listview);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		// If no id is stored, the empty string is used, and that is sent as the userid parameter
		// of every request.
		userId = preferences.getString("userId", "");
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		// Type 0 loads friends who finished the task and type 1 those who did not. Any other
		// value, including the default -1 when the extra is absent, starts no request and leaves
		// the dialog showing until the user cancels it.
		int type = getIntent().getIntExtra("type", -1);
		if (type == 0) {
			txtTitle.setText("已完成新手任务的好友");
			finishFriendList();
		} else if (type == 1) {
			UnFinishFriendList();
			txtTitle.setText("未完成新手任务的好友");
		}
		findViewById(R.id.image_back).setOnClickListener(this);
	}

	private void finishFriendList() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.giftapi.example/giftservice/FinishFriendList.ashx", param, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray array = new JSONArray(response);
							int size = array.length();
							// An empty array shows the nothing view and sets no adapter. A
							// non-empty one is copied row by row and then shown through HyAdapter
							// in mode 0.
							if (size != 0) {
								for (int i = 0; i < size; i++) {
									JSONObject jsonObject = array
											.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("name",
											jsonObject.getString("name"));
									map.put("touserid",
											jsonObject.getString("touserid"));
									map.put("photo",
											jsonObject.getString("photo"));
									map.put("isgive",
											jsonObject.getString("isgive"));
									data.add(map);
								}
								listview.setAdapter(new HyAdapter(data,
										HyRecordActivity.this, 0));
							} else {
								nothing.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							// If any item fails to parse, a failure toast appears. Rows added
							// before the bad item stay in data, but setAdapter is skipped, so none
							// of them are shown.
							Utils.toast("加载失败，请稍后再试", HyRecordActivity.this);
						}
						// The dialog is cancelled after both the parsed path and the failed-parse
						// path.
						progressDialog.cancel();
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Same flow as finishFriendList, but against the unfinished-task endpoint, reading issend
	 * instead of isgive and building HyAdapter in mode 1.
	 */
	private void UnFinishFriendList() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.giftapi.example/giftservice/UnFinishFriendList.ashx", param, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray array = new JSONArray(response);
							int size = array.length();
							if (size != 0) {
								for (int i = 0; i < size; i++) {
									JSONObject jsonObject = array
											.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("name",
											jsonObject.getString("name"));
									map.put("touserid",
											jsonObject.getString("touserid"));
									map.put("photo",
											jsonObject.getString("photo"));
									map.put("issend",
											jsonObject.getString("issend"));
									data.add(map);
								}
								listview.setAdapter(new HyAdapter(data,
										HyRecordActivity.this, 1));
							} else {
								nothing.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							Utils.toast("加载失败，请稍后再试", HyRecordActivity.this);
						}
						progressDialog.cancel();
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Posts userid and touserid. When the result is "success", the given button is disabled and
	 * gets the shape7 background. The server's msg is toasted for any result that parses, and a
	 * reply that does not parse shows nothing.
	 */
	public void UserGiveScore(String touserid, final View btn) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("touserid", touserid);
		NetworkUtils.access("http://www.giftapi.example/giftservice/UserGiveScore.ashx", param, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success"
									.equals(jsonObject.getString("result"))) {
								btn.setEnabled(false);
								btn.setBackgroundResource(R.drawable.shape7);
							}
							Utils.toast(jsonObject.getString("msg"),
									HyRecordActivity.this);
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Works like UserGiveScore, against the send-message endpoint, with the same button handling
	 * and msg toast.
	 */
	public void UserSendMessage(String touserid, final View btn) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("touserid", touserid);
		NetworkUtils.access("http://www.giftapi.example/giftservice/UserSendMessage.ashx", param, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success"
									.equals(jsonObject.getString("result"))) {
								btn.setEnabled(false);
								btn.setBackgroundResource(R.drawable.shape7);
							}
							Utils.toast(jsonObject.getString("msg"),
									HyRecordActivity.this);
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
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
}
