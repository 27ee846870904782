/*
 * Shows how a goods item's result code is calculated. calcDetails posts the "goodstimes" and
 * "goodsid" extras and fills the total count, value A, value B, the result and a list of timed
 * user entries from the JSON reply. onClick toggles the list container with the arrow image and
 * can open the reply's "openlink" in WebActivity. openLine is shared between the reply handler and
 * the click handler, so it is set only after a reply arrives.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class CalculateDetailActivity extends Activity implements
		OnClickListener {

	private TextView txtMax;
	private TextView txtA;
	private TextView txtB;
	private ListView listview;
	/**
	 * The container around the list. It starts in whatever state the layout gives and is toggled
	 * by clicks on R.id.image.
	 */
	private View data50;
	private RequestQueue queue;
	private TextView txtResult;
	/**
	 * Null until a non-empty reply is parsed, so tapping the open text before then passes a null
	 * url to WebActivity.
	 */
	private String openLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calculated);
		initView();
		calcDetails();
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
		if(Utils.translucentStatus(this)){
			findViewById(R.id.cjsTtile).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		queue = Volley.newRequestQueue(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.image).setOnClickListener(this);
		TextView txtDesc = ((TextView) findViewById(R.id.txt_desc));
		txtMax = (TextView) findViewById(R.id.txt_max);
		// The 10dp size is converted to pixels and set on the paint directly.
		txtDesc.getPaint().setTextSize(Utils.dip2px(this, 10));
		txtDesc.setText(getResources().getString(R.string.calculated));
		txtA = (TextView) findViewById(R.id.txt_a);
		txtB = (TextView) findViewById(R.id.txt_b);
		listview = (ListView) findViewById(R.id.listview);
		txtResult = (TextView) findViewById(R.id.txt_result);
		data50 = findViewById(R.id.layout_data50);
		findViewById(R.id.txt_opne).setOnClickListener(this);
	}

	private void calcDetails() {
		Map<String, String> map = new HashMap<String, String>();
		// A missing extra puts null into the request map.
		map.put("goodstimes", getIntent().getStringExtra("goodstimes"));
		map.put("goodsid", getIntent().getStringExtra("goodsid"));
		NetworkUtils.access("http://www.gift-service.example/giftservice/CalcDetails.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					
					@Override
					public void onSuccess(String response) {
						try {
							// An empty reply leaves every view as laid out and shows no toast.
							if (!"".equals(response)) {
								JSONObject jsonObject = new JSONObject(response);
								// For example, maxcount "100" is shown as "=100" followed by the
								// total-count label.
								txtMax.setText("="
										+ jsonObject.getString("maxcount")
										+ "(商品所需总人次)");
								// The value is wrapped in a font tag and rendered with
								// Html.fromHtml, so only the number after "=" is shown in the
								// highlight color.
								txtA.setText(Html
										.fromHtml("="
												+ "<font color = #f55b56>"
												+ jsonObject
														.getString("value_a")
												+ "</font>"));
								String b = jsonObject.getString("value_b");
                                // An empty value_b is replaced by a waiting message in the same
                                // color, so line B always shows something.
                                if (!"".equals(b)) {
                                    txtB.setText(Html.fromHtml("=" + "<font color = #f55b56>" + b + "</font>"));
                                } else {
                                    txtB.setText(Html.fromHtml("=" + "<font color = #f55b56>" + "正在等待开奖" + "</font>"));
                                }
								String result = jsonObject.getString("wincode");
								openLine = jsonObject.getString("openlink");
								// An empty wincode shows a waiting message instead of a result.
								if (!"".equals(result)) {
									txtResult.setText("计算结果：" + result);
								} else {
									txtResult.setText("计算结果：等待揭晓");
								}
								// This local array hides the data50 View field inside this block.
								// A missing or non-array "data50" key throws and falls to the
								// failure toast.
								JSONArray data50 = jsonObject
										.getJSONArray("data50");
								List<Map<String, String>> data = new ArrayList<Map<String, String>>();
								if (data50 != null) {
									int length = data50.length();
									// Each entry becomes one row: time1 goes to txt1, time2 gets a
									// "->" prefix in txt2 (for example "12:00" shows as
									// "->12:00"), and username goes to txt3.
									for (int i = 0; i < length; i++) {
										JSONObject obj = data50.getJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("txt1", obj.getString("time1"));
										map.put("txt2", "->" + obj.getString("time2"));
										map.put("txt3", obj.getString("username"));
										data.add(map);
									}
								}
								// The key array and id array are matched by position, so their
								// order must stay the same.
								listview.setAdapter(new SimpleAdapter(CalculateDetailActivity.this, data, R.layout.list_item_ca, new String[] {"txt1","txt2","txt3"}, new int[] {R.id.txt1,R.id.txt2,R.id.txt3}));
							}
						} catch (Exception e) {
							Utils.toast("加载失败，请稍后再试", CalculateDetailActivity.this);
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
		case R.id.image:
			// The tag marks whether the list is currently expanded
			if (v.getTag() == null) {
				// Expanding also stores a tag and swaps in the up arrow; collapsing swaps in the
				// down arrow and clears the tag, so the next click expands again.
				data50.setVisibility(View.VISIBLE);
				v.setTag("flag");
				((ImageView) v)
						.setImageResource(R.drawable.pic_order_prize_list_up);
			} else {
				data50.setVisibility(View.GONE);
				((ImageView) v)
						.setImageResource(R.drawable.pic_order_prize_list_down);
				v.setTag(null);
			}
			break;
		case R.id.txt_opne:
			Intent intent = new Intent(this, WebActivity.class);
			Log.i("wo", "openLine:"+openLine);
			// Passes the link from the last reply along with a fixed title and type "1".
			intent.putExtra("url", openLine);
			intent.putExtra("title", "计算详情");
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		}
	}
}
