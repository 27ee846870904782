/*
 * Shows the logged-in user's recharge records as a paged list, requesting 20 rows per POST and
 * fetching the next page when the list comes to rest on its last row. onCreate sets up the views
 * and then requests page 1. Each successful response appends rows to the shared data list,
 * advances pageIndex and stores the server's page count. The scroll listener reads those two
 * values, plus flag, to decide whether another page exists and whether a load is already pending.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.CzjlAdapter;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CzRecordActivity extends Activity implements
		OnClickListener, OnScrollListener {

	private RequestQueue queue;
	private SharedPreferences preferences;
	/**
	 * Next page to request; it starts at 1 and moves only after a response yields a page count.
	 */
	private int pageIndex = 1;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/**
	 * Total pages reported by the server; it stays 0 until the first response, so scroll loading
	 * cannot start before then.
	 */
	private int pageCount;
	private ProgressDialog progressDialog;
	private ListView listview;
	/**
	 * True while a scroll-triggered load is in flight; both callbacks reset it so the next scroll
	 * can load.
	 */
	private boolean flag;
	private View nothing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cz_record);
		initView();
		UserRechargeRecord();
	}

	@Override
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	private void initView() {
		// With a translucent status bar, the title bar is made taller by the status bar height so
		// its content sits below the bar.
		if (Utils.translucentStatus(CzRecordActivity.this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(CzRecordActivity.this) + Utils.getStatusHeight(CzRecordActivity.this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		nothing = findViewById(R.id.image_nothing);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnScrollListener(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		queue = Volley.newRequestQueue(this);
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

	private void UserRechargeRecord() {
		progressDialog = ProgressDialog.show(CzRecordActivity.this, null,
				"正在加载，请稍等...", false);
		// The dialog can be dismissed with back, but nothing cancels the request, so the callbacks
		// still run.
		progressDialog.setCancelable(true);
		Map<String, String> param = new HashMap<String, String>();
		// The user id comes from the "user" preferences and is sent as an empty string if none is
		// stored.
		param.put("userid", preferences.getString("userId", ""));
		param.put("pageindex", pageIndex + "");
		param.put("pagesize", "20");
		NetworkUtils.access(
				"http://api.example/giftservice/UserRechargeRecord.ashx",
				param, queue, new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// The page count is read before the index advances, so a response
							// without it leaves pageIndex unchanged.
							pageCount = jsonObject.getInt("pagecount");
							pageIndex++;
							JSONArray array = jsonObject.getJSONArray("data");
							int size = array.length();
							for (int i = 0; i < size; i++) {
								JSONObject object = array.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("paytype", object.getString("paytype"));
								map.put("money", object.getString("money"));
								map.put("paytime", object.getString("paytime"));
								map.put("paystate", object.getString("paystate"));
								map.put("state", object.getString("state"));
								map.put("paytag", object.getString("paytag"));
								data.add(map);
							}
						} catch (Exception e) {
							Utils.toast("加载失败，请稍后再试", CzRecordActivity.this);
						}
						// The adapter wraps the shared data list, so later pages only need a
						// notify instead of a new adapter; it runs even when parsing throws, so
						// rows added before the error are shown.
						CzjlAdapter czjlAdapter = (CzjlAdapter) listview.getAdapter();
						if (czjlAdapter == null) {
							listview.setAdapter(new CzjlAdapter(data, CzRecordActivity.this));
						} else {
							czjlAdapter.notifyDataSetChanged();
						}
						// The empty-state image reflects the total rows across all pages, not just
						// this page.
						if(data.size() == 0){
							nothing.setVisibility(View.VISIBLE);
						}else{
							nothing.setVisibility(View.GONE);
						}
						progressDialog.cancel();
						flag = false;
					}

					@Override
					public void onFail() {
						flag = false;
						progressDialog.cancel();
					}
				}, Request.Method.POST);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: the server reports pagecount 3, so pageIndex is 2 after page 1; idle at the
		// last row gives 3 >= 2 and page 2 loads, then page 3, after which pageIndex 4 stops
		// further loads.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& listview.getLastVisiblePosition() == listview.getCount() - 1
				&& flag == false && pageCount >= pageIndex) {
			flag = true;
			UserRechargeRecord();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
