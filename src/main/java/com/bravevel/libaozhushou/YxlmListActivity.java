/*
 * Shows a paged grid of goods from one category (cateid 3), fetched twenty at a time by POST
 * through NetworkUtils on this activity's Volley queue. getProduct sends the current pageIndex
 * and, on success, appends the parsed items to the shared data list, then creates the adapter or
 * notifies it. Scrolling to the last cell while idle fetches the next page, and pull-to-refresh
 * clears the list and restarts from page one. The loading flag guards these two triggers and is
 * cleared, with the spinner and progress dialog, in both response callbacks. Tapping a cell opens
 * that item's product detail.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.YxlmAdapter;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YxlmListActivity extends Activity implements OnItemClickListener, OnRefreshListener, OnScrollListener,
		OnClickListener {
	private GridView gridview;
	private RequestQueue queue;
	private String userId;
	/**
	 * Each map holds one item's title, thumb, maxcount, nowcount, goodsid and goodstimes strings;
	 * the adapter is built over this same list, so items are appended or cleared in place.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	private SwipeRefreshLayout refreshLayout;
	/**
	 * True while a scroll load or refresh is in flight; set by the caller and cleared in both
	 * response callbacks.
	 */
	private boolean loading;
	/**
	 * Stays 0 until a response parses, which keeps the scroll-load test pageCount >= pageIndex
	 * false before the first page arrives.
	 */
	private int pageCount;
	/**
	 * Next page to request. Example: after page 1 of 3 parses, pageIndex is 2, and scroll loads
	 * continue while pageIndex is at most 3.
	 */
	private int pageIndex = 1;
	private YxlmAdapter yxlmAdapter;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_list);
		initView();
		// The first page loads here under the dialog opened in initView.
		getProduct();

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
		// Not cancelable by the user; it closes only when a getProduct callback runs.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(false);
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.status).getLayoutParams().height = Utils.getStatusHeight(this);
		}
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(this);
		gridview.setOnScrollListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		queue = Volley.newRequestQueue(this);
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		userId = preferences.getString("userId", "");
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
		ViewGroup.LayoutParams layoutParams = refreshLayout.getLayoutParams();
		// Example: a 1920 by 1080 screen gives a refresh area 1670 pixels high (87%) and 972 wide
		// (90%).
		layoutParams.height = (int) (Utils.getScreenHeight(this) * 0.87F);
		layoutParams.width = (int) (Utils.getScreenWidth(this) * 0.9F);

		TextView txt_cz = (TextView) findViewById(R.id.txt_cz);
		txt_cz.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txt_cz.setOnClickListener(this);
	}

	private void getProduct() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("pageindex", pageIndex + "");
		map.put("pagesize", "20");
		map.put("cateid", "3");
		NetworkUtils.access("http://www.giftshop.example/giftservice/GoodsByCate.ashx", map, queue,
				new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							pageCount = jsonObject.getInt("pagecount");
							// Advanced before the items are read, so if a later field is missing
							// the page still counts as fetched and the next scroll asks for the
							// following one.
							pageIndex++;
							JSONArray array = jsonObject.getJSONArray("data");
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject object = array.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("title", object.getString("title"));
								map.put("thumb", object.getString("thumb"));
								map.put("maxcount", object.getString("maxcount"));
								map.put("nowcount", object.getString("nowcount"));
								map.put("goodsid", object.getString("goodsid"));
								map.put("goodstimes", object.getString("goodstimes"));
								data.add(map);
							}
							// Null on the first load and after a refresh, so the adapter is then
							// rebuilt over the same list; otherwise notifying it shows the
							// appended items.
							if (yxlmAdapter == null) {
								yxlmAdapter = new YxlmAdapter(YxlmListActivity.this, data, userId, queue);
								gridview.setAdapter(yxlmAdapter);
							} else {
								yxlmAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
						}
						// Reached even when parsing throws, so the flag, spinner and dialog are
						// reset after every successful response.
						loading = false;
						if (refreshLayout.isRefreshing()) {
							refreshLayout.setRefreshing(false);
						}
						progressDialog.cancel();
					}

					@Override
					public void onFail() {
						loading = false;
						if (refreshLayout.isRefreshing()) {
							refreshLayout.setRefreshing(false);
						}
						progressDialog.cancel();
					}
				}, Request.Method.POST);

	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers so queued requests are no longer processed once the
		// activity is destroyed.
		queue.stop();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intnet = new Intent(this, ProductDetailActivity.class);
		// Grid positions map straight onto data because the adapter is built over this list.
		intnet.putExtra("goodsid", data.get(position).get("goodsid"));
		intnet.putExtra("goodstimes", data.get(position).get("goodstimes"));
		startActivity(intnet);
	}

	@Override
	public void onRefresh() {
		if (!loading) {
			loading = true;
			// Items are cleared before the new page-1 response arrives, and the grid is told, so it
			// shows no stale cells until the response arrives.
			data.clear();
			if (yxlmAdapter != null) {
				yxlmAdapter.notifyDataSetChanged();
			}
			pageIndex = 1;
			// Makes the next success build a fresh adapter for the new page 1.
			yxlmAdapter = null;
			getProduct();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with pageCount 3 and pageIndex 4 every page is in, so reaching the last cell
		// sends nothing.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& gridview.getLastVisiblePosition() == (gridview.getCount() - 1) && !loading && pageCount >= pageIndex) {
			loading = true;
			getProduct();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.txt_cz:
			startActivity(new Intent(this, CzActivity.class));
			break;
		default:
			break;
		}

	}

}
