/*
 * Lists the user's win records, reading the userId saved in the "user" preferences and fetching
 * records twenty per page by POST through NetworkUtils. userWinRecord turns each record into a
 * Product appended to the shared data list, builds or notifies the ZjAdapter, and after each
 * successful response shows the empty view if the list has no items. Scrolling to the last row
 * while idle loads the next page, and pull-to-refresh restarts at page one; the flag field keeps
 * the two from overlapping, and stopRefresh clears it with the spinner when a request ends.
 * Tapping a row opens that product's detail.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.ZjAdapter;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZjActivity extends Activity implements OnClickListener, OnScrollListener, OnRefreshListener,
		OnItemClickListener {

	private ListView listview;
	private RequestQueue queue;
	/**
	 * Next page to request; starts at 1, advances only after a response's pagecount parses, and
	 * onRefresh resets it to 1.
	 */
	private int pageindex = 1;
	private SharedPreferences preferences;
	/**
	 * Zero until the first response parses, so the scroll test cannot fire before then.
	 */
	private int pageCount;
	/**
	 * Shown after a successful callback that leaves data empty, including one whose body failed to
	 * parse; a failed request leaves it unchanged.
	 */
	private View empty;
	/**
	 * Plays the same role as a loading flag: set before a scroll load or a refresh, cleared in
	 * stopRefresh.
	 */
	private boolean flag;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Backs the adapter directly, so appending or clearing here and then notifying is what changes
	 * the rows.
	 */
	private List<Product> data = new ArrayList<Product>();
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zj);
		initView();
		userWinRecord();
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
		// Only the rows currently attached as children are visited, and each must contain an
		// image_show view for the cast to hold.
		int childCount = listview.getChildCount();
		for (int i = 0; i < childCount; i++) {
			((ImageView) listview.getChildAt(i).findViewById(R.id.image_show)).setImageBitmap(null);
		}
		super.onDestroy();
	}

	private void initView() {
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(false);
		if (Utils.translucentStatus(this)) {
			// The title bar grows by the status bar height so its content sits below a translucent
			// status bar.
			findViewById(R.id.cjsTtile).getLayoutParams().height = Utils.getActionBarSize(this)
					+ Utils.getStatusHeight(this);
		}
		empty = findViewById(R.id.empty);
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		findViewById(R.id.image_back).setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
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

	private void userWinRecord() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("pageindex", pageindex + "");
		map.put("pagesize", "20");
		NetworkUtils.access("http://www.giftshop.example/giftservice/UserWinRecord.ashx", map, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				// An empty body skips parsing but still updates the empty view and stops the
				// spinner below.
				if (!"".equals(response)) {
					try {
						// Incremented only once the JSON and its page count parse, so a malformed
						// response asks for the same page on the next scroll.
						JSONObject jsonObject = new JSONObject(response);
						pageCount = jsonObject.getInt("pagecount");
						pageindex++;
						// optJSONArray gives null when data is absent or not an array, so such a
						// page adds nothing and leaves the adapter untouched.
						JSONArray array = jsonObject.optJSONArray("data");
						if (array != null) {
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject object = array.getJSONObject(i);
								Product product = new Product();
								product.title = object.getString("title");
								product.good_id = object.getString("goodsid");
								product.goodstimes = object.getString("goodstimes");
								product.thumb_home = object.getString("thumb");
								product.winnerCode = object.getString("wincode");
								// A non-numeric number throws, which drops the rest of this page;
								// records added before it stay in data without the adapter being
								// notified.
								product.winnerNum = object.getInt("number");
								product.opentime = object.getString("opentime");
								data.add(product);
							}
							// The adapter comes from the list view rather than a field, so after a
							// refresh the existing one is kept and only notified.
							ZjAdapter adapter = (ZjAdapter) listview.getAdapter();
							if (adapter == null) {
								listview.setAdapter(new ZjAdapter(data, ZjActivity.this));
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
					}
				}
				// Runs whether parsing succeeded or not, so the empty view reflects the list after
				// every success callback.
				if (data.size() == 0) {
					empty.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.GONE);
				}
				stopRefresh();
				progressDialog.cancel();
			}

			@Override
			public void onFail() {
				stopRefresh();
				progressDialog.cancel();
			}
		}, Request.Method.POST);
	}

	/**
	 * Called from both callbacks so the flag and spinner are reset however the request ends.
	 */
	private void stopRefresh() {
		flag = false;
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		// Row position indexes data directly because the adapter is built over this list.
		Product product = data.get(position);
		intent.putExtra("goodsid", product.good_id);
		intent.putExtra("goodstimes", product.goodstimes);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& listview.getLastVisiblePosition() == (listview.getCount() - 1) && !flag && pageCount >= pageindex) {
			flag = true;
			userWinRecord();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onRefresh() {
		// Skipped while a scroll load is pending; its return ends the spinner.
		if (flag) {
			return;
		}
		flag = true;
		pageindex = 1;
		// Clearing and notifying at once removes stale rows while page 1 loads.
		data.clear();
		if (listview.getAdapter() != null) {
			((ZjAdapter) listview.getAdapter()).notifyDataSetChanged();
		}
		userWinRecord();

	}

}
