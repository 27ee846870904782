/*
 * Lists goods from server category "4", 20 per page, in a grid through WzryAdapter, which is also
 * given the stored user id and the request queue. pageIndex is the next page and pageCount the
 * server total. loading blocks a second scroll- or refresh-triggered request until a reply or
 * failure clears it. Tapping an item opens ProductDetailActivity for it, txt_cz opens CzActivity,
 * and jt closes the screen.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.WzryAdapter;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**王者荣耀代充类
 */
public class WzryActivity extends Activity implements OnClickListener, OnItemClickListener, OnRefreshListener, OnScrollListener{

	private SwipeRefreshLayout refreshLayout;
	private GridView gridview;
	private WzryAdapter wzryAdapter;
	private RequestQueue queue;
	private ProgressDialog progressDialog;
	private String userId;
	private List<Map<String,String>> data=new ArrayList<Map<String,String>>();
	private int pageIndex=1;
	private int pageCount;
	/**
	 * True while a refresh or next-page request is pending, and reset by both onSuccess and
	 * onFail. The first load from onCreate does not set it.
	 */
	private boolean loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wzry);
		initView();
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
		// Made non-cancelable, so it covers the screen until the first reply or failure cancels
		// it.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(false);
		if (Utils.translucentStatus(this)) {
			// With a translucent status bar, the title bar height becomes the status bar height
			// plus a fixed 60dp.
			findViewById(R.id.layout_title).getLayoutParams().height=Utils.getStatusHeight(this)+Utils.dip2px(this, 60);
		}
		TextView txtWd=(TextView)findViewById(R.id.txt_wd);
		txtWd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.jt).setOnClickListener(this);
		queue=Volley.newRequestQueue(this);
		userId=getSharedPreferences("user", MODE_PRIVATE).getString("userId", "");
		gridview=(GridView)findViewById(R.id.gridview);
		gridview.setOnItemClickListener(this);
		gridview.setOnScrollListener(this);
		refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,  
		        android.R.color.holo_red_light, android.R.color.holo_orange_light,  
		        android.R.color.holo_green_light);  
		refreshLayout.setOnRefreshListener(this);
		TextView txtCz=(TextView)findViewById(R.id.txt_cz);
		txtCz.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtCz.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_cz:
			Intent intent=new Intent(this,CzActivity.class);
			startActivity(intent);
			break;
		case R.id.jt:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**获取王者荣耀商品列表
	 */
	private void getProduct(){
		Map<String,String> map=new HashMap<String, String>();
		map.put("pageindex", pageIndex+"");
		map.put("pagesize", "20");
		map.put("cateid", "4");
		NetworkUtils.access("http://www.gift-server.example/giftservice/GoodsByCate.ashx", map, queue, new OnResponse() {
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject=new JSONObject(response);
					pageCount=jsonObject.getInt("pagecount");
					// Incremented before rows are read, so a reply whose rows fail to parse still
					// advances the page. For example, with pagecount 2, after page 2 pageIndex is
					// 3 and scroll-loading stops.
					pageIndex++;
					JSONArray jsonArray=jsonObject.getJSONArray("data");
					int size=jsonArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject item=jsonArray.getJSONObject(i);
						Map<String,String> map=new HashMap<String, String>();
						map.put("title", item.getString("title"));
						map.put("thumb", item.getString("thumb"));
						map.put("maxcount", item.getString("maxcount"));
						map.put("nowcount", item.getString("nowcount"));
						map.put("goodsid", item.getString("goodsid"));
						map.put("goodstimes",item.getString("goodstimes"));
						data.add(map);
					}
					// Null on the first page and after each refresh, in which case a new adapter
					// is built and attached. Otherwise the existing adapter is notified of the
					// appended rows.
					if(wzryAdapter==null){
						wzryAdapter=new WzryAdapter(WzryActivity.this, data,userId,queue);
						gridview.setAdapter(wzryAdapter);
					}else{
						wzryAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					// Any parse error, including an empty or non-JSON reply, only shows a toast;
					// rows parsed before the error stay in data.
					Utils.toast("加载失败，请稍后再试", WzryActivity.this);
				}
				// Runs after both success and parse failure, so the next scroll or refresh can
				// load again.
				loading=false;
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
				}
				progressDialog.cancel();
			}
			
			@Override
			public void onFail() {
				loading=false;
				//结束刷新
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
				}
				progressDialog.cancel();
			}
		},Request.Method.POST);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intnet=new Intent(this,ProductDetailActivity.class);
		// position indexes data directly, matching the adapter's order.
		intnet.putExtra("goodsid",data.get(position).get("goodsid"));
		intnet.putExtra("goodstimes",data.get(position).get("goodstimes"));
		startActivity(intnet);
	}
	@Override
	public void onRefresh() {
		if(!loading){
			loading=true;
			// Cleared and notified before the request so the grid empties at once. wzryAdapter is
			// then set to null so the reply attaches a fresh adapter.
			data.clear();
			if(wzryAdapter!=null)
				wzryAdapter.notifyDataSetChanged();
			pageIndex=1;
			wzryAdapter=null;
			getProduct();
		}
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page loads only when scrolling has stopped on the last cell, nothing is in
		// flight and pageCount >= pageIndex.
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE&&gridview.getLastVisiblePosition()==gridview.getCount()-1&&!loading&&pageCount>=pageIndex){
			loading=true;
			getProduct();
		}
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
