/*
 * Shows past results for one goods item, named by the "goodsid" and "goodstimes" intent extras, 20
 * rows per page from the server. Each parsed row is appended to data, the list the WqjxAdapter
 * renders, and a tap opens ProductDetailActivity for that row. Stopping a scroll on the last row
 * fetches the next page, and pull-to-refresh clears data and starts again at page 1. flag blocks a
 * second scroll- or refresh-triggered request until stopRefresh clears it when a reply or failure
 * arrives.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.bravevel.libaozhushou.adapter.WqjxAdapter;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**往期揭晓类
 */
public class WqjxActivity extends Activity implements OnClickListener, OnItemClickListener, OnScrollListener, OnRefreshListener{

	/**
	 * The next page to request, advanced after each parsed reply. pageCount is the server's total,
	 * and more pages load only while pageCount >= pageIndex.
	 */
	private int pageIndex=1;
	private int pageCount;
	private View empty;
	/**
	 * Shared with the adapter, so it is only changed in place (cleared or appended), followed by
	 * notifyDataSetChanged.
	 */
	List<Map<String,String>> data=new ArrayList<Map<String,String>>();
	private RequestQueue queue;
	private ListView listview;
	private ProgressDialog progressDialog;
	private SwipeRefreshLayout refreshLayout;
	private boolean flag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wqjx);
		initView();
		goodsOldTimes();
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
	   //销毁内存
	   int childCount = listview.getChildCount();
	   for (int i = 0; i < childCount; i++) {
		   ImageView imageTx=(ImageView)listview.getChildAt(i).findViewById(R.id.image_tx);
		   imageTx.setImageBitmap(null);
	   }
	super.onDestroy();
	   
   }

	private void initView() {
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.cjsTtile).getLayoutParams().height=Utils.getStatusHeight(this)+Utils.getActionBarSize(this);
		}
		empty = findViewById(R.id.empty);
		findViewById(R.id.image_back).setOnClickListener(this);
		listview = (ListView)findViewById(R.id.listview);
		queue=Volley.newRequestQueue(this);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);
		refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,  
		        android.R.color.holo_red_light, android.R.color.holo_orange_light,  
		        android.R.color.holo_green_light);  
		refreshLayout.setOnRefreshListener(this);
		progressDialog=ProgressDialog.show(this, null,"正在加载，请稍等...", false);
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
	
	/**
	 * Clears flag so another page or refresh may be requested, and hides the refresh spinner if it
	 * is showing.
	 */
	private void stopRefresh(){
		flag=false;
		if(refreshLayout.isRefreshing())
			refreshLayout.setRefreshing(false);
	}
	/**往期揭晓请求
	 */
	private void goodsOldTimes(){
		Map<String,String> map=new HashMap<String,String>();
		map.put("goodsid", getIntent().getStringExtra("goodsid"));
		map.put("goodstimes", getIntent().getStringExtra("goodstimes"));
		map.put("pageindex", pageIndex+"");
		map.put("pagesize", "20");
		NetworkUtils.access("http://www.gift-server.example/giftservice/GoodsOldTimes.ashx", map, queue, new OnResponse() {
			
			@Override
			public void onSuccess(String response) {
				try {
					// An empty reply is treated as no data. Nothing is parsed, but the code below
					// still stops refreshing and shows the empty view when data has no rows.
					if(!"".equals(response)){
						JSONObject jsonObject=new JSONObject(response);
						pageCount=jsonObject.getInt("pagecount");
						// Advanced before the rows are read, so a reply that fails while parsing
						// rows still moves to the next page. For example, with pagecount 3, after
						// page 3 pageIndex becomes 4 and scroll-loading stops.
						pageIndex++;
						JSONArray jsonArray=jsonObject.getJSONArray("data");
						int size=jsonArray.length();
						for (int i = 0; i < size; i++) {
							JSONObject item=jsonArray.getJSONObject(i);
							Map<String,String> productMap=new HashMap<String, String>();
							productMap.put("goodsid", item.getString("goodsid"));
							productMap.put("goodstimes", item.getString("goodstimes"));
							productMap.put("title", item.getString("title"));
							productMap.put("win_photo", item.getString("win_photo"));
							productMap.put("win_name", item.getString("win_name"));
							productMap.put("win_ipaddress", item.getString("win_ipaddress"));
							productMap.put("win_code", item.getString("win_code"));
							productMap.put("win_number", item.getString("win_number"));
							data.add(productMap);
						}
						
						// The first page creates the adapter over data; later pages only notify
						// the same adapter.
						WqjxAdapter wqjxAdapter=(WqjxAdapter) listview.getAdapter();
						if(wqjxAdapter==null){
							listview.setAdapter(new WqjxAdapter(data, WqjxActivity.this));
						}else{
							wqjxAdapter.notifyDataSetChanged();
						}
					}
				
				} catch (Exception e) {
					// Rows added before the exception stay in data, so the adapter is notified to
					// show them.
					WqjxAdapter wqjxAdapter=(WqjxAdapter) listview.getAdapter();
					if(wqjxAdapter!=null)
						wqjxAdapter.notifyDataSetChanged();
					Utils.toast("加载失败，请稍后再试", WqjxActivity.this);
				}
				stopRefresh();
				if(data.size()==0)
					empty.setVisibility(View.VISIBLE);
				else
					empty.setVisibility(View.GONE);
				progressDialog.cancel();
				
				
			}
			
			@Override
			public void onFail() {
				// Clears only the dialog and the flag; the empty view is left as it was.
				progressDialog.cancel();
				stopRefresh();
			}
		},Request.Method.POST);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes data directly, which matches because no header rows are added to the
		// list.
		Map<String,String> productMap=data.get(position);
		Intent intent=new Intent(this,ProductDetailActivity.class);
		intent.putExtra("goodsid",productMap.get("goodsid"));
		intent.putExtra("goodstimes",productMap.get("goodstimes"));
		startActivity(intent);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling has stopped, the last row is visible, no request
		// is in flight and pages remain.
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE&&listview.getLastVisiblePosition()==listview.getCount()-1&&!flag&&pageCount>=pageIndex){
			flag=true;
			goodsOldTimes();
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onRefresh() {
		// While a request is in flight, the gesture starts nothing new; that request's stopRefresh
		// later hides the spinner.
		if(!flag){
			flag=true;
			pageIndex=1;
			// Cleared and notified before the request so the list empties at once instead of
			// showing old rows.
			data.clear();
			WqjxAdapter wqjxAdapter=(WqjxAdapter) listview.getAdapter();
			if(wqjxAdapter!=null)
				wqjxAdapter.notifyDataSetChanged();
			goodsOldTimes();
		}
		
	}

}
