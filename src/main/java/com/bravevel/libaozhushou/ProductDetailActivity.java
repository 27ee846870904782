/*
 * Shows the detail screen for one prize item, identified by the goodsid and goodstimes extras of
 * the launching Intent. Three POSTed requests fill it: the item info, the current user's
 * participation codes, and paged purchase records listed under a scrolling header. Each request,
 * on success or failure, sends message 1 to the handler, whose counter dismisses the loading
 * dialog or the pull-to-refresh spinner once three have reported. The item's state picks one of
 * three header layouts: a progress bar, a countdown to the draw, or the winner's details.
 * Scrolling to the end of the list loads more record pages, and the flag field keeps those loads
 * out of the three-request count.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.BuyerRecrodAapter;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.myview.MyAlertDialog;
import com.bravevel.libaozhushou.myview.RoundImageView;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情界面
 */
public class ProductDetailActivity extends Activity implements OnClickListener, OnScrollListener, OnRefreshListener {
	private ImageView imageShow;
	private TextView txtName, txtLast, txtTotal, txtStatue, txtBuyed, txtContent, txtCy, txtWincode;
	private ProgressBar vprogressbar;
	private SharedPreferences preferences;
	/**
	 * Wall-clock time in milliseconds when the latest goodsInfo request was sent; the countdown
	 * measures elapsed time from here.
	 */
	private long markTime;
	/**
	 * The opentime value from the server, used as seconds: the countdown multiplies it by 1000
	 * before comparing it with elapsed milliseconds.
	 */
	private long daojishiNum;
	private View layoutBuy, layoutJsing, layoutJsed, play;
	private TextView txtDjs;
	private ImageLoader imageLoader;
	private TextView txtWinDesc;
	private ProgressDialog progressDialog;
	private RequestQueue queue;
	private RoundImageView imageWinTx;
	private ListView listview;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Total record pages reported by the last records response; 0 until one arrives, so no further
	 * page is loaded before then.
	 */
	private int pageCount;
	/**
	 * Next record page to request; it advances only after a non-empty response.
	 */
	private int pageIndex = 1;
	private BuyerRecrodAapter buyerRecrodAapter;
	/**
	 * Backing list shared with the adapter: pages are appended to it, and it is cleared on
	 * refresh.
	 */
	private List<Map<String, String>> buyRecord = new ArrayList<>();
	/**
	 * True while a scroll-triggered page load is pending; it keeps that load from counting toward
	 * the handler's three completions and blocks a second load or a refresh meanwhile.
	 */
	private boolean flag;
	private Dialog dialogByNum;
	private String details;
	private String photo;
	private String name;
	/**
	 * initView must run first because it creates the request queue, the progress dialog and the
	 * views that the three requests fill in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_detail);
		initView();
		goodsInfo();
		goodsUserBuy();
		goodsBuyRecord();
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


	/**
	 * The header is added to the list so that it scrolls with the records. This also makes the
	 * list count one more than the record count, which the load-more check relies on.
	 */
	private void initView() {
		// Not cancelable: only the handler closes it, after all three requests report.
		progressDialog = ProgressDialog.show(this, null, 
				"正在加载，请稍等...", false);
		progressDialog.setCancelable(false);
		// With a translucent status bar, the title bar is made tall enough to cover the status bar
		// plus an action bar.
		if(Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getStatusHeight(this) + Utils.getActionBarSize(this);	
		}
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
		View viewTop = getLayoutInflater().inflate(R.layout.product_detail_top, null);
		listview = (ListView) findViewById(R.id.listview);
		listview.addHeaderView(viewTop);
		listview.setOnScrollListener(this);
		
		TextView ck1 = (TextView) viewTop.findViewById(R.id.txt_ck1);
		ck1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ck1.setOnClickListener(this);
		TextView ck2 = (TextView) viewTop.findViewById(R.id.txt_ck2);
		ck2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ck2.setOnClickListener(this);
		
		imageLoader = ImageLoader.getInstance();
		queue = Volley.newRequestQueue(this);
		imageShow = (ImageView) viewTop.findViewById(R.id.image_show);
		imageShow.setOnClickListener(this);
		txtStatue = (TextView) viewTop.findViewById(R.id.txt_statue);
		txtName = (TextView) viewTop.findViewById(R.id.txt_name);
		vprogressbar = (ProgressBar) viewTop.findViewById(R.id.progressbar);
		txtTotal = (TextView) viewTop.findViewById(R.id.txt_total);
		txtLast = (TextView) viewTop.findViewById(R.id.txt_last);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		layoutBuy = viewTop.findViewById(R.id.layout_buy);
		play = viewTop.findViewById(R.id.txt_play);
		txtBuyed = (TextView) viewTop.findViewById(R.id.txt_buy);
		TextView txtChcek = (TextView) viewTop.findViewById(R.id.txt_check);
		txtChcek.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtChcek.setOnClickListener(this);
		
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		viewTop.findViewById(R.id.layout5).setOnClickListener(this);
		layoutJsing = viewTop.findViewById(R.id.layout_jxing);
		layoutJsed = viewTop.findViewById(R.id.layout_jsed);
		txtWinDesc = (TextView) viewTop.findViewById(R.id.txt_win_desc);
		txtWincode = (TextView) viewTop.findViewById(R.id.txt_wincode);
		imageWinTx = (RoundImageView) viewTop.findViewById(R.id.image_tx);
		txtDjs = (TextView) viewTop.findViewById(R.id.txt_djs);
		
		View viewBuyNum = getLayoutInflater().inflate(R.layout.dialog_check_dbcode, null);
		viewBuyNum.findViewById(R.id.txt_confirm).setOnClickListener(this);
		txtCy = (TextView) viewBuyNum.findViewById(R.id.txt_cy);
		txtContent = (TextView) viewBuyNum.findViewById(R.id.txt_content);
		// The participation-codes dialog is built once here and only shown or cancelled later.
		dialogByNum = new MyAlertDialog(this, viewBuyNum);
	}


	/**
	 * markTime is taken before sending, so the countdown's elapsed time includes the time the
	 * request took.
	 */
	private void goodsInfo() {
		markTime = System.currentTimeMillis();
		Map<String, String> map = new HashMap<>();
		map.put("goodsid", getIntent().getStringExtra("goodsid"));
		map.put("goodstimes", getIntent().getStringExtra("goodstimes"));
		NetworkUtils.access("http://www.shop.example/giftservice/GoodsInfo.ashx", map, queue, new NetworkUtils.OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					imageLoader.loadImage(jsonObject.getString("thumb"), imageShow);
					name = jsonObject.getString("title");
					txtName.setText(name);
					txtStatue.setText(jsonObject.getString("statename"));
					details = jsonObject.getString("details");
					int maxcount = jsonObject.getInt("maxcount");
					txtTotal.setText(Html.fromHtml("总需：<font color = " + "#FED87C" +">" + maxcount + "</font>人次"));
					// Any state other than 0, 1 or 2 changes only the name, status text and total.
					switch (jsonObject.getInt("state")) {
					case 0:
						int nowcount = jsonObject.getInt("nowcount");
						txtLast.setVisibility(View.VISIBLE);
						txtStatue.setBackgroundResource(R.drawable.shape18);
						txtLast.setText(Html.fromHtml("剩余：<font color = " + "#F55b56" + ">" + nowcount + "</font>人次"));
						vprogressbar.setVisibility(View.VISIBLE);
						// Percentage already taken, e.g. maxcount 200 and nowcount 50 gives
						// 150*100/200 = 75. A maxcount of 0 throws inside the try and is caught,
						// so message 1 is still sent.
						vprogressbar.setProgress((maxcount - nowcount)*100/maxcount);
						break;

					case 1:
						txtStatue.setBackgroundResource(R.drawable.shape10);
						txtLast.setVisibility(View.INVISIBLE);
						layoutJsing.setVisibility(View.VISIBLE);
						daojishiNum = jsonObject.getLong("opentime");
						// Starts the countdown almost at once; the runnable reposts itself until
						// time runs out.
						handler.postDelayed(daojishiRunnable, 10);
						break;
						
					case 2:
						txtLast.setVisibility(View.INVISIBLE);
						layoutJsing.setVisibility(View.GONE);
						layoutJsed.setVisibility(View.VISIBLE);
						txtStatue.setBackgroundResource(R.drawable.shape19);
						
						txtWinDesc.setText(Html.fromHtml("中奖者："+"<font color=" + "#2EA5F0" + ">"
							+jsonObject.getString("win_name")+"</font><br>"+"用户地址："+jsonObject.getString("win_ipaddress")
							+"<br>"+"本期参与：" +"<font color = " + "#f55b56" + ">"
							+jsonObject.getString("win_number") + "</font>" +"人次<br>"+ "揭晓时间："+jsonObject.getString("win_time")));
						photo = jsonObject.getString("win_photo");
						imageLoader.loadImage(photo, imageWinTx);
						txtWincode.setText(jsonObject.getString("win_code"));
						
						break;
					}
				} catch (Exception e) {
				}
				// Sent whether parsing succeeded or threw, so a malformed response still counts as
				// one of the three completions.
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onFail() {
				handler.sendEmptyMessage(1);
			}
		}, Request.Method.POST);
	}
	/**
	 * Removing the pending countdown stops it from touching views or re-requesting after the
	 * screen is gone.
	 */
	@Override
	protected void onDestroy() {
		imageShow.setImageBitmap(null);
		imageWinTx.setImageBitmap(null);
		handler.removeCallbacks(daojishiRunnable);
		super.onDestroy();
	}
	
	/**
	 * Sends the saved userId, or an empty string if none is stored, with the item keys.
	 */
	private void goodsUserBuy() {
		Map<String, String> map = new HashMap<>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("goodsid", getIntent().getStringExtra("goodsid"));
		map.put("goodstimes", getIntent().getStringExtra("goodstimes"));
		NetworkUtils.access("http://www.shop.example/giftservice/GoodsUserBuy.ashx", map, queue, new NetworkUtils.OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// On success the same message fills both the header and the dialog, and the
					// codes fill the dialog body. Any other result shows the play view instead.
					if ("success".equals(jsonObject.getString("result"))) {
						layoutBuy.setVisibility(View.VISIBLE);
						play.setVisibility(View.GONE);
						txtCy.setText(jsonObject.getString("msg"));
						txtBuyed.setText(jsonObject.getString("msg"));
						// Codes are padded with spaces and broken after every third, e.g.
						// "a,b,c,d" shows a b c on one line and d on the next.
						String[] codes = jsonObject.getString("codes").split(",");
						String strCodes = "";
						for (int i = 0; i < codes.length; i++) {
							strCodes += codes[i] + "<font>&nbsp&nbsp&nbsp&nbsp&nbsp</font>";
							if((i+1)%3 == 0) {
								strCodes += "<br>";
							}
						}
						txtContent.setText(Html.fromHtml(strCodes));
					}else {
						play.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onFail() {
				handler.sendEmptyMessage(1);
			}
		}, Request.Method.POST);
	}
	
	/**
	 * Requests page pageIndex at 15 records per page and appends the rows to buyRecord.
	 */
	private void goodsBuyRecord() {
		Map<String, String> map = new HashMap<>();
		map.put("pagesize", "15");
		map.put("pageindex", pageIndex + "");
		map.put("goodsid", getIntent().getStringExtra("goodsid"));
		map.put("goodstimes", getIntent().getStringExtra("goodstimes"));
		NetworkUtils.access("http://www.shop.example/giftservice/GoodsBuyRecord.ashx", map, queue, new NetworkUtils.OnResponse() {

			@Override
			public void onSuccess(String response) {
				// An empty body leaves pageIndex unchanged, but the adapter is still created or
				// notified below.
				if (!"".equals(response)) {
					pageIndex++;
					try {
						JSONObject jsonObject = new JSONObject(response);
						pageCount = jsonObject.getInt("pagecount");
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						if (jsonArray != null) {
							for (int i = 0, length = jsonArray.length(); i < length; i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<>();
								map.put("username", obj.getString("username"));
								map.put("userid", obj.getString("userid"));
								map.put("photo", obj.getString("photo"));
								map.put("ipaddress", obj.getString("ipaddress"));
								map.put("ip", obj.getString("ip"));
								map.put("number", obj.getString("number"));
								map.put("createtime", obj.getString("createtime"));
								buyRecord.add(map);
								}
						}
					} catch (Exception e) {
					}
				}
				// The adapter is created on the first response; later responses only notify it,
				// because it holds the same list.
				if (buyerRecrodAapter == null) {
					buyerRecrodAapter = new BuyerRecrodAapter(buyRecord, ProductDetailActivity.this);
					listview.setAdapter(buyerRecrodAapter);
				}else {
					buyerRecrodAapter.notifyDataSetChanged();	
				}
				// A scroll-triggered load reports nothing, so it cannot push the three-request
				// counter off count.
				if (!flag) {
					handler.sendEmptyMessage(1);
				}
				flag = false;
			}

			@Override
			public void onFail() {
				if (!flag) {
					handler.sendEmptyMessage(1);
				}
				flag = false;
			}
		}, Request.Method.POST);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
			
		// Closes this screen and asks the cart service, through the main activity's queue, to add
		// this item.
		case R.id.btn_add:
			finish();
			Product product = new Product();
			product.good_id = getIntent().getStringExtra("goodsid");
			cartHandle("add", product, MyApp.mainActivity, product);
			break;
			
		case R.id.image_show://商品详情html
			intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", details);
			intent.putExtra("title", "商品详情");
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
			
		case R.id.txt_confirm://关闭参与号码对话框
			dialogByNum.cancel();
			break;
		
		case R.id.layout5://往期揭晓
			intent = new Intent(this, WqjxActivity.class);
			intent.putExtra("goodsid", getIntent().getStringExtra("goodsid"));
			intent.putExtra("goodstimes", getIntent().getStringExtra("goodstimes"));
			startActivity(intent);
			break;
			
		case R.id.txt_check:
			dialogByNum.show();
			break;
			
		case R.id.txt_ck1:
		case R.id.txt_ck2:
			intent = new Intent(this, CalculateDetailActivity.class);
			intent.putExtra("goodsid", getIntent().getStringExtra("goodsid"));
			intent.putExtra("goodstimes", getIntent().getStringExtra("goodstimes"));
			startActivity(intent);
			break;
		}
	}
	//购物车添加或者删除，flag表示添加还是删除，product表示需要添加或者删除的商品
		public void cartHandle(String flag, Product product, MainActivity activity, Product item){
			// The flag string is sent as the action value, with number fixed at 0 and the device
			// id from Utils.getImei.
			Map<String, String> map = new HashMap<>();
			map.put("userid", preferences.getString("userId", ""));
			map.put("goodsid", product.good_id);
			map.put("number", "0");
			map.put("action", flag);
			map.put("deviceid", Utils.getImei(activity));
			NetworkUtils.access("http://www.shop.example/giftservice/CartHandle.ashx", map, activity.getQueue(), new NetworkUtils.OnResponse() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Opens the cart only on success, but the server's msg is toasted in both
						// cases.
						if (jsonObject.getString("result").equals("success") ) {
							startActivity(new Intent(ProductDetailActivity.this, ShopCartActivity.class));
						}
						Utils.toast(jsonObject.getString("msg"), activity);
					} catch (Exception e) {
					}
				}
				
				@Override
				public void onFail() {
				}
			}, Request.Method.POST);
		}
		
		/**
		 * Counts completion messages. At three it resets the count and stops the spinner if a
		 * refresh is showing, otherwise it closes the first-load dialog.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					task++;
					if (task == 3 && refreshLayout.isRefreshing()) {
						refreshLayout.setRefreshing(false);
						task = 0;
					}else if(task == 3){
						task = 0;
						progressDialog.cancel();
					}
					break;
				}	
			};
		};
		/**
		 * Completions received so far in the current round of three requests; the countdown may
		 * lower it by one.
		 */
		private int task;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_IDLE)
			{
				//获取最后可见条目位置
				final int lastVisiblePosition = listview.getLastVisiblePosition();
				// getCount includes the header, so count - 1 is the last record row. E.g. with
				// pageCount 3, pages 2 and 3 load, and after that pageIndex 4 stops further loads.
				if(lastVisiblePosition == listview.getCount() - 1 && !flag && pageCount >= pageIndex)
				{
					flag = true;
					goodsBuyRecord();
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		
		@Override
		public void onRefresh() {
			// 上拉加载还没返回时不刷新，免得旧的一页接在清空后的列表后面
			if (flag) {
				refreshLayout.setRefreshing(false);
				return;
			}
			// Reset before the three requests so the records restart at page 1 and no load-more
			// can start before the new page count arrives.
			pageCount = 0;
			pageIndex = 1;
			buyRecord.clear();
			if (buyerRecrodAapter != null) {
				buyerRecrodAapter.notifyDataSetChanged();
			}
			goodsInfo();
			goodsUserBuy();
			goodsBuyRecord();
			}
		
		/**
		 * Updates the countdown label about every 100 ms from markTime and opentime.
		 */
		private Runnable daojishiRunnable = new Runnable() {
			int duration;
			
			public void run() {
				// E.g. opentime 60 and 1500 ms elapsed shows 60000 - 1500 = 58500 ms left.
				duration = (int) (System.currentTimeMillis() - markTime);
				txtDjs.setText(Utils.gernateTime(daojishiNum*1000 - duration));
				if (daojishiNum*1000 - duration <= 0) {
					// 这次goodsInfo不是刷新的三个请求之一，先抵消它的完成消息
					task--;
					// Re-fetches the info so the header can switch to the drawn layout, and stops
					// reposting.
					goodsInfo();
					txtDjs.setText("即将揭晓，请刷新");
					handler.removeCallbacks(this);
				}else {
					handler.postDelayed(daojishiRunnable, 100);
				}
			};
		};
}
