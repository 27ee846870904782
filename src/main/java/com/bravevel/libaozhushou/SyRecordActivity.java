/*
 * Shows the user's usage records as a list. onCreate builds the views, opens a loading dialog and
 * posts the stored userId to UserScoreList. The reply array is mapped into rows for a
 * SimpleAdapter, or an empty array reveals a placeholder image. The back button is the only click
 * target.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用记录
 */
public class SyRecordActivity extends Activity implements OnClickListener {

	private ListView listview;
	private View nothing;
	private ProgressDialog progressDialog;

	private String userId;
	private RequestQueue queue;

	/**
	 * Rows are keyed txt1 to txt3 so they line up with the from and to arrays given to
	 * SimpleAdapter.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sy_record);
		initView();
		UserScoreList();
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

	private void initView() {
		// The dialog is cancelable, so the user can dismiss it if no reply arrives.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(true);
		if (Utils.translucentStatus(this)) {
			// With a translucent status bar, the title bar grows by the status bar height so its
			// content stays below the bar.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		nothing = findViewById(R.id.image_nothing);
		listview = (ListView) findViewById(R.id.listview);
		queue = Volley.newRequestQueue(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		userId = getSharedPreferences("user", MODE_PRIVATE).getString("userId", "");
	}

	private void UserScoreList() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.gift-backend.example/giftservice/UserScoreList.ashx", param, queue, new NetworkUtils.OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray array = new JSONArray(response);
					int size = array.length();
					// An empty array shows image_nothing instead of the list, and the list is
					// given no adapter.
					if (size != 0) {
						for (int i = 0; i < size; i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							// Each record maps type, createtime and score to txt1, txt2 and txt3,
							// matching R.id.txt1 to R.id.txt3 in that order.
							map.put("txt1", jsonObject.getString("type"));
							map.put("txt2", jsonObject.getString("createtime"));
							map.put("txt3", jsonObject.getString("score"));
							data.add(map);
						}
						listview.setAdapter(new SimpleAdapter(SyRecordActivity.this, data, R.layout.list_item_dh, new String[] { "txt1", "txt2", "txt3" }, new int[] {
								R.id.txt1, R.id.txt2, R.id.txt3 }));
					} else {
						nothing.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {

				}
				// This runs after both a parsed reply and a parse error, so the loading dialog
				// closes either way.
				progressDialog.cancel();
			}

			@Override
			public void onFail() {

			}
		}, Request.Method.POST);
	}

	@Override
	public void onClick(View v) {
		// Only image_back is registered, so any click here means going back.
		finish();
	}
}
