/*
 * Shows the user's order records in two swipeable tabs: tab 0 holds ongoing orders (tag 1) and tab
 * 1 holds finished ones (tag 2), each with its own list, product list, page counters,
 * pull-to-refresh layout, footer spinner and empty view. getRecord posts a page request for one
 * tag and parses the results into that tab's list. It then advances that tab's page index,
 * attaches or notifies the adapter, toggles the progress and empty views, and calls stopRefresh. A
 * single flag covers both tabs, so a pending scroll load or refresh in either tab blocks a new one
 * in both until stopRefresh clears it.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.DbRecordedAdapter;
import com.bravevel.libaozhushou.adapter.DbRecordingAdapter;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.myview.LineIndictor;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbRecordActivity extends Activity implements OnClickListener,
		OnItemClickListener {

	private ViewPager viewpager;
	/**
	 * Both pages are inflated once and kept here; the pager adapter adds and removes these same
	 * views instead of creating new ones.
	 */
	private View[] views = new View[2];
	private View progressbar1;
	private View progressbar2;
	private TextView jxed;
	private TextView jxing;
	private RequestQueue queue;
	private SharedPreferences preferences;
	/**
	 * Rows per request, used for both tabs.
	 */
	private int pageSize = 10;
	/**
	 * The "ed" counters belong to the finished tab and the "ing" counters to the ongoing tab; each
	 * index is the next page to request, and each count stays 0 until that tab's first response.
	 */
	private int pageIndexed = 1;
	private int pageCounted;
	private int pageIndexing = 1;
	private int pageCounting;
	private ListView listviewing;
	private ListView listviewed;
	private List<Product> dataed = new ArrayList<Product>();
	private List<Product> dataing = new ArrayList<Product>();
	/**
	 * Footer "loading more" views, shown during scroll loads and hidden by stopRefresh.
	 */
	private View viewXLed;
	private View viewXLing;
	/**
	 * Shared busy flag for both tabs' scroll loads and refreshes.
	 */
	private boolean flag;
	private View empty1;
	private View empty2;
	private SwipeRefreshLayout refreshLayouted;
	private SwipeRefreshLayout refreshLayouting;
	private LineIndictor lineIndictor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_db_record);
		
		initView();
		// Only the ongoing tab loads at start; the finished tab waits until it is first selected.
		getRecord(1, pageIndexing);
	}


	
	private void initView() {
		if(Utils.translucentStatus(DbRecordActivity.this)){
			// With a translucent status bar, the title bar is made taller by the status bar
			// height.
			findViewById(R.id.cjsTtile).getLayoutParams().height = Utils.getActionBarSize(DbRecordActivity.this) + Utils.getStatusHeight(DbRecordActivity.this);
		}
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		lineIndictor = (LineIndictor) findViewById(R.id.lineIndictor);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		jxed = (TextView) findViewById(R.id.txt_jxed);
		jxing = (TextView) findViewById(R.id.txt_jxing);
		findViewById(R.id.image_back).setOnClickListener(this);
		jxing.setOnClickListener(this);
		jxed.setOnClickListener(this);

		// Both pages use the same layout, so ids such as listview and progressBar3 are looked up
		// inside each view, not through the activity.
		View view1 = getLayoutInflater().inflate(R.layout.vp_item_dbrecord,
				null);
		View view2 = getLayoutInflater().inflate(R.layout.vp_item_dbrecord,
				null);
		progressbar1 = view1.findViewById(R.id.progressBar3);
		progressbar2 = view2.findViewById(R.id.progressBar3);
		empty1 = view1.findViewById(R.id.empty);
		empty2 = view2.findViewById(R.id.empty);
		// view1 backs tab 0 (ongoing) and view2 backs tab 1 (finished); the "ing" fields come
		// from view1 and the "ed" fields from view2.
		refreshLayouting = (SwipeRefreshLayout) view1
				.findViewById(R.id.swiperefresh);
		refreshLayouted = (SwipeRefreshLayout) view2
				.findViewById(R.id.swiperefresh);
		viewXLing = view1.findViewById(R.id.layout_xiala);
		viewXLed = view2.findViewById(R.id.layout_xiala);
		
		
		// Colours cycled by the pull-to-refresh spinner.
		refreshLayouting.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light, android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		refreshLayouted.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light, android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		
		refreshLayouting.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Skipped while a scroll load is pending (its return ends the spinner); else the
				// index is reset and the list cleared before the request, so the response refills
				// from page 1 rather than appending to old rows.
				if (flag) {
					return;
				}
				flag = true;
				pageIndexing = 1;
				dataing.clear();
				if (listviewing.getAdapter() != null) {
					((DbRecordingAdapter) listviewing.getAdapter()).notifyDataSetChanged();
				}
				getRecord(1, pageIndexing);
			}
		});
		// Same rules as the ongoing tab's refresh, applied to the finished tab's index, list and
		// adapter with tag 2.
		refreshLayouted.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (flag) {
					return;
				}
				flag = true;
				pageIndexed = 1;
				dataed.clear();
				if (listviewed.getAdapter() != null) {
					((DbRecordedAdapter) listviewed.getAdapter()).notifyDataSetChanged();
				}
				getRecord(2, pageIndexed);
			}
		});
		
		// The refresh listeners read these fields only when they fire, so assigning the lists
		// after registering them is fine.
		listviewing = (ListView) view1.findViewById(R.id.listview);
		listviewed = (ListView) view2.findViewById(R.id.listview);
		
		// Both lists share one item handler, which tells them apart by parent.
		listviewing.setOnItemClickListener(this);
		listviewed.setOnItemClickListener(this);

		listviewing.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example with pageSize 10 and pagecount 2: after page 1 pageIndexing is 2, so
				// idle at the last row gives 2 >= 2 and page 2 loads; pageIndexing then becomes 3
				// and loading stops.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& listviewing.getLastVisiblePosition() == listviewing
								.getCount() - 1 && flag == false
						&& pageCounting >= pageIndexing) {
					flag = true;
					viewXLing.setVisibility(View.VISIBLE);
					getRecord(1, pageIndexing);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		listviewed.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& listviewed.getLastVisiblePosition() == listviewed
								.getCount() - 1 && flag == false
						&& pageCounted >= pageIndexed) {
					flag = true;
					viewXLed.setVisibility(View.VISIBLE);
					getRecord(2, pageIndexed);

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		


		views[0] = view1;
		views[1] = view2;

		// Keeps the tab text colour and the sliding indicator in step with swipes and tab taps.
		viewpager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == 0) {
					cleanClick(jxing);
				} else {
					cleanClick(jxed);
					// Lazily fetches the finished tab on first visit; an empty result leaves it
					// empty, so it is fetched again, from page 1, on every later visit.
					if (dataed.size() == 0) {
						pageIndexed = 1;
						getRecord(2, pageIndexed);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				// The fraction between 0 and 1 and the current position together let the indicator
				// line slide between the two tabs.
				lineIndictor.setOffset(arg1);
				lineIndictor.setIndictor(arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Fixed two-page adapter over the stored views; isViewFromObject compares identity because
		// instantiateItem returns the view itself as the key.
		viewpager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				View view = views[position];
				viewpager.addView(view);
				return view;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				View view = views[position];
				// The view is detached when its page is destroyed so the same view can be added
				// again later, since a view can have only one parent.
				viewpager.removeView(view);
			}

		});

	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.txt_jxing:
			// Changing the current item fires onPageSelected, which applies the highlight and the
			// finished tab's lazy load.
			viewpager.setCurrentItem(0);
			break;
		case R.id.txt_jxed:
			viewpager.setCurrentItem(1);
			break;
		default:
			break;
		}

	}

	private void cleanClick(TextView txt) {
		// Both tab labels are reset to grey before the chosen one is highlighted.
		jxed.setTextColor(0xff555555);
		jxing.setTextColor(0xff555555);
		txt.setTextColor(0xfff55b56);
	}

	/**
	 * Posts one page request for the given tag; the success handler advances the tab's own index
	 * field, not the pageIndex argument.
	 */
	private void getRecord(final int tag, final int pageIndex) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("pageindex", pageIndex + "");
		map.put("pagesize", pageSize + "");
		map.put("tag", tag + "");
		NetworkUtils.access(
				"http://api.example/giftservice/UserOrder.ashx",
				map, queue, new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							// An empty body skips parsing, but the progress and empty views below
							// are still updated.
							if (!"".equals(response)) {
								JSONObject jsonObject = new JSONObject(response);
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								int length = jsonArray.length();
								// Finished records carry extra winner and open-time fields that
								// ongoing records lack.
								if (tag == 1) {
									pageCounting = jsonObject
											.getInt("pagecount");
									pageIndexing++;
									for (int i = 0; i < length; i++) {
										JSONObject obj = jsonArray
												.getJSONObject(i);
										Product product = new Product();
										product.codes = obj.getString("codes");
										product.good_id = obj.getString("goodsid");
										product.goodstimes = obj.getString("goodstimes");
										product.title = obj.getString("title");
										product.maxcount = obj.getInt("maxcount");
										product.nowcount = obj.getInt("nowcount");
										product.number = obj.getInt("number");
										product.thumb_home = obj.getString("thumb");
										product.state = obj.getInt("state");
										
										dataing.add(product);
									}
									DbRecordingAdapter dbRecordingAdapter = (DbRecordingAdapter) listviewing
											.getAdapter();
									if (dbRecordingAdapter == null) {
										listviewing
												.setAdapter(new DbRecordingAdapter(
														dataing,
														DbRecordActivity.this));
									} else {
										dbRecordingAdapter
												.notifyDataSetChanged();
									}

								} else if (tag == 2) {
									pageCounted = jsonObject.getInt("pagecount");
									pageIndexed++;
									for (int i = 0; i < length; i++) {
										JSONObject obj = jsonArray
												.getJSONObject(i);
										Product product = new Product();
										product.codes = obj.getString("codes");
										product.title = obj.getString("title");
										product.goodstimes = obj.getString("goodstimes");
										product.thumb_home = obj.getString("thumb");
										product.good_id = obj.getString("goodsid");
										product.maxcount = obj.getInt("maxcount");
										product.nowcount = obj.getInt("nowcount");
										product.number = obj.getInt("number");
										product.winnerNum = obj.getInt("win_number");
										product.winnerUserid = obj.getString("win_userid");
										product.winnerName = obj.getString("win_name");
										product.winnerCode = obj.getString("win_code");
										product.winnerPhoto = obj.getString("win_photo");
										product.opentime = obj.getString("opentime");
										product.state = obj.getInt("state");
										
										dataed.add(product);
									}

									DbRecordedAdapter dbRecordedAdapter = (DbRecordedAdapter) listviewed
											.getAdapter();
									if (dbRecordedAdapter == null) {
										listviewed
												.setAdapter(new DbRecordedAdapter(
														dataed,
														DbRecordActivity.this));
									} else {
										dbRecordedAdapter
												.notifyDataSetChanged();
									}

								}
							}

						} catch (Exception e) {
						}
						// Runs after success or a caught parse error; any tag other than 1 updates
						// the finished tab's views.
						if (tag == 1) {
							// The centre progress bar covers only the first load and stays hidden
							// afterwards.
							if(progressbar1.isShown()){
								progressbar1.setVisibility(View.GONE);
							}
							if(dataing.size() == 0){
								empty1.setVisibility(View.VISIBLE);
							}else{
								empty1.setVisibility(View.GONE);
							}
							
						} else {
							if(progressbar2.isShown()){
								progressbar2.setVisibility(View.GONE);
							}
							if(dataed.size() == 0){
								empty2.setVisibility(View.VISIBLE);
							}else{
								empty2.setVisibility(View.GONE);
							}
						}
						// Clears the busy flag and every spinner, so the next refresh or scroll
						// load can start.
						stopRefresh();
					}

					@Override
					public void onFail() {
						// On failure only the loading state is cleared; the progress bar and empty
						// view keep their previous state.
						stopRefresh();
					}
				}, Request.Method.POST);
	}

	@Override
	protected void onDestroy() {
		// Only the rows currently attached to each list are visited; their bitmaps are cleared
		// before the activity is destroyed, and finished rows also have an avatar image.
		int c1 = listviewing.getChildCount();
		for (int i = 0; i < c1; i++) {
			((ImageView) listviewing.getChildAt(i).findViewById(
					R.id.image_show)).setImageBitmap(null);
		}
		int c2 = listviewed.getChildCount();
		for (int i = 0; i < c2; i++) {
			((ImageView) listviewed.getChildAt(i).findViewById(
					R.id.image_show)).setImageBitmap(null);
			((ImageView) listviewed.getChildAt(i).findViewById(
					R.id.image_tx)).setImageBitmap(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Clears both tabs' footers and spinners whichever tab loaded, because one flag covers both.
	 */
	private void stopRefresh(){
		flag = false;
		viewXLed.setVisibility(View.GONE);
		viewXLing.setVisibility(View.GONE);
		if (refreshLayouted.isRefreshing()) {
			refreshLayouted.setRefreshing(false);
		}
		if (refreshLayouting.isRefreshing()) {
			refreshLayouting.setRefreshing(false);
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(DbRecordActivity.this, ProductDetailActivity.class);
		Product product;
		// Position indexes the backing list directly; the parent's identity picks which list.
		if(listviewing == parent){
			product = dataing.get(position);
		}else{
			product = dataed.get(position);
		}
		// The detail screen is opened with the goods id and goods times of the tapped record.
		intent.putExtra("goodsid", product.good_id);
		intent.putExtra("goodstimes", product.goodstimes);
		startActivity(intent);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent's onResume and onPause calls are paired so it can measure time on
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
