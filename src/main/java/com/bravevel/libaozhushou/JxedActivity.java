/*
 * Shows a paged list of finished prize draws with winner details. Each POST asks for 20 items, and
 * each page is appended to dataed behind a single JxAdapter. Loads start from onCreate, from a
 * pull-to-refresh that resets to page 1, and from scrolling to the last row while pages remain.
 * pageindexed, pageCounted and flag coordinate these loads, and stopRefresh clears flag after
 * every reply or failure. Tapping a row opens its product detail using goodsid and goodstimes.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.JxAdapter;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JxedActivity extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	/**
	 * This is the next page to request, counting from 1. It is advanced only after a non-empty
	 * response whose page count parses.
	 */
	private int pageindexed = 1;

	/**
	 * Total page count from the last parsed reply. It stays 0 until a reply parses, and 0 is below
	 * pageindexed, so onScrollStateChanged starts no load before then.
	 */
	private int pageCounted;

	/**
	 * This is the list given to the adapter and read by onItemClick. Pages are appended to it, and
	 * only onRefresh clears it, so a row position indexes straight into it.
	 */
	private List<Product> dataed = new ArrayList<Product>();

	/**
	 * flag is true while a scroll-triggered or refresh load is in flight. It stops repeated
	 * bottom-scroll events and refreshes from firing overlapping requests.
	 */
	private boolean flag;

	private SwipeRefreshLayout refreshLayout;

	private ListView listview;
	private RequestQueue queue;

	private JxAdapter jxAdapter;

	/**
	 * A new dialog replaces this one on each load. onSuccess and onFail cancel whichever dialog is
	 * current when the reply arrives.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jxed);
		initView();
		goodsFinishList();
	}

	private void initView() {
		findViewById(R.id.image_back).setOnClickListener(this);
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		listview = (ListView) findViewById(R.id.listview);
		queue = Volley.newRequestQueue(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);
		findViewById(R.id.txt_sd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.txt_sd:
			startActivity(new Intent(this, SdActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 揭晓列表
	 */
	private void goodsFinishList() {
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		Map<String, String> map = new HashMap<String, String>();
		// The current pageindexed is sent. It advances only inside onSuccess, so a failed or empty
		// reply means the next load asks for the same page again.
		map.put("pageindex", pageindexed + "");
		map.put("pagesize", "20");
		NetworkUtils.access("http://www.giftapi.example/giftservice/GoodsFinishList.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						// An empty body is skipped entirely and the page index stays put, but
						// stopRefresh and the dialog cancel below still run.
						if (!"".equals(response)) {
							try {
								// The page index increments once the response and its page count
								// parse, so a malformed response does not skip its page.
								JSONObject jsonObject = new JSONObject(response);
								pageCounted = jsonObject.getInt("pagecount");
								pageindexed++;
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								int length = jsonArray.length();
								for (int i = 0; i < length; i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									Product product = new Product();
									product.winnerName = obj
											.getString("win_name");
									product.opentime = obj
											.getString("win_time");
									product.winnerNum = obj
											.getInt("win_number");
									product.winnerUserid = obj
											.getString("win_userid");
									product.good_id = obj.getString("goodsid");
									product.goodstimes = obj
											.getString("goodstimes");
									product.title = obj.getString("title");
									product.price = obj.getString("price");
									product.thumb_home = obj.getString("thumb");
									dataed.add(product);
								}
								// The adapter is created on the first page that parses and then
								// reused, with later pages only notifying it, since it was given
								// dataed itself.
								if (jxAdapter == null) {
									jxAdapter = new JxAdapter(dataed,
											JxedActivity.this);
									listview.setAdapter(jxAdapter);
								} else {
									jxAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								// The list is told of rows parsed before the bad item.
								if (jxAdapter != null) {
									jxAdapter.notifyDataSetChanged();
								}
								Utils.toast("加载失败，请稍后再试", JxedActivity.this);
							}
						}
						// Clearing flag here lets the next refresh or scroll-to-bottom start a
						// load.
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

	@Override
	public void onRefresh() {
		// A refresh resets to page 1 and clears the list before reloading. Without the clear, page
		// 1 would be appended after the old rows. It waits for a load already in flight.
		if (!flag) {
			flag = true;
			pageindexed = 1;
			dataed.clear();
			if (jxAdapter != null) {
				jxAdapter.notifyDataSetChanged();
			}
			goodsFinishList();
		}
	}

	/**
	 * Resets flag and hides the pull-to-refresh spinner if it is showing. Both reply paths of
	 * goodsFinishList call this.
	 */
	private void stopRefresh() {
		flag = false;
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes dataed directly, because dataed is the list passed to the adapter.
		Product product = dataed.get(position);
		Intent intent = new Intent(this, ProductDetailActivity.class);
		intent.putExtra("goodsid", product.good_id);
		intent.putExtra("goodstimes", product.goodstimes);
		startActivity(intent);
	}

	/**
	 * Loading more is decided only when the scroll state changes, below.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// A load starts only when scrolling stops with the last row visible, no load is in
			// flight, and pages remain. With pagecount 3, after page 1 pageindexed is 2, so 3 >= 2
			// loads page 2. After page 3 it is 4, so 3 >= 4 fails and no further request is sent.
			if (listview.getLastVisiblePosition() == (listview.getCount() - 1)) {
				if (!flag && pageCounted >= pageindexed) {
					flag = true;
					goodsFinishList();
				}
			}
		}
	}
}
