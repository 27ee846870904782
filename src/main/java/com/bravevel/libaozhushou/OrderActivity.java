/*
 * Loads the current user's pending order, lets the user choose one of two balances to pay from,
 * and submits the payment. onCreate builds the views and then calls payingOrder, which posts the
 * stored user id and device id. Its response fills the order total, both balances and the item
 * list. The confirm click checks the chosen balance against money and then calls Pay. paytype is
 * shared by the two radio rows, that check and the Pay request, and the Volley queue created in
 * initView is stopped in onDestroy.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends Activity implements View.OnClickListener {

	private TextView txt1, txt2, txtNM, txt3, txt4;
	private RequestQueue queue;
	private ImageLoader imageLoader;
	private SharedPreferences preferences;
	private ListView listview;
	private ImageView r1, r2;
	private Dialog dialog;
	/**
	 * money is the order total, and nMoney and duobaobi are the two balances it is checked
	 * against. All three stay 0 until payingOrder succeeds.
	 */
	private int duobaobi, nMoney, money;
	/**
	 * Holds "0" for the nMoney balance or "1" for duobaobi. It is kept as a string so Pay can put
	 * it straight into the request map.
	 */
	private String paytype = "0";
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so both Pay callbacks can re-enable the confirm button.
	 */
	private View vc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order);
		initView();
		// Must run after initView, because it uses preferences, queue and the views that initView
		// assigns.
		payingOrder();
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
		// Stops the dispatchers of the queue created in initView, which is used by both network
		// calls.
		queue.stop();
		super.onDestroy();
	}

	private void initView() {
		// With a translucent status bar, the title bar grows by the status bar height so its
		// content stays below the bar.
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		queue = Volley.newRequestQueue(this);
		r1 = (ImageView) findViewById(R.id.r1);
		r2 = (ImageView) findViewById(R.id.r2);
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.cz).setOnClickListener(this);
		findViewById(R.id.lr1).setOnClickListener(this);
		findViewById(R.id.lr2).setOnClickListener(this);
		vc = findViewById(R.id.btn_confirm);
		vc.setOnClickListener(this);
		txtNM = (TextView) findViewById(R.id.txt_now_money);
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt3 = (TextView) findViewById(R.id.txt3);
		txt4 = (TextView) findViewById(R.id.txt4);
		listview = (ListView) findViewById(R.id.listview);
		imageLoader = ImageLoader.getInstance();
		findViewById(R.id.tt).setOnClickListener(this);
		// for dialog
		View ttview = getLayoutInflater().inflate(R.layout.dialog_tt, null);
		// Built once here and only shown when tt is clicked.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(ttview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_confirm:
			// Example: with paytype "1", duobaobi 5 and money 10, only a toast appears. With
			// paytype "0", nMoney 20 and money 10, Pay runs.
			if (Integer.parseInt(paytype) == 1 && duobaobi < money) {
				Utils.toast("夺宝币不足", this);
			} else if (Integer.parseInt(paytype) == 0 && nMoney < money) {
				Utils.toast("余额不足", this);
			} else {
				// Disabled so repeated taps cannot send duplicate payments. Both Pay callbacks
				// re-enable it.
				v.setEnabled(false);
				Pay();
			}
			break;
		case R.id.cz:
			startActivity(new Intent(this, CzActivity.class));
			break;
		case R.id.lr1:
			r1.setImageResource(R.drawable.pic_radio_press);
			r2.setImageResource(R.drawable.pic_radio_normal);
			// lr1 and lr2 work as a radio pair: each swaps the two images and sets paytype.
			paytype = "0";
			break;
		case R.id.lr2:
			r2.setImageResource(R.drawable.pic_radio_press);
			r1.setImageResource(R.drawable.pic_radio_normal);
			paytype = "1";
			break;
		case R.id.tt:
			dialog.show();
			break;
		}
	}

	private void payingOrder() {
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		// Not cancelable, so the user cannot act before the amounts arrive. It is dismissed on
		// success, on a parse error and on failure.
		progressDialog.setCancelable(false);
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("deviceid", Utils.getImei(this));
		NetworkUtils.access("http://api.example/giftservice/PayingOrder.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						progressDialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Any result other than "success" leaves the amounts at 0 and the list
							// empty; only the dialog closes.
							if ("success".equals(jsonObject.getString("result"))) {
								JSONObject data = jsonObject
										.getJSONObject("resdata");
								// nMoney is read from "nowscore" and duobaobi from "nowmoney". The
								// confirm check depends on this pairing.
								money = data.getInt("paymoney");
								nMoney = data.getInt("nowscore");
								duobaobi = data.getInt("nowmoney");
								// The same total is shown in both units, so one yuan is treated as
								// one coin.
								txtNM.setText("合计需要" + money + "元或者" + money
										+ "夺宝币");
								txt1.setText("余额" + nMoney + "元");
								txt2.setText("剩余" + duobaobi + "夺宝币");
								// These labels are only set when a balance falls short and are
								// never reset afterwards.
								if (nMoney < money) {
									txt3.setText("余额【余额不足】");
								}
								if (money > duobaobi) {
									txt4.setText("夺宝币【夺宝币不足】");
								}
								// Declared final so the anonymous adapter can read it. Each row
								// map holds the title, number and thumb strings.
								final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
								JSONArray jsonArray = data.getJSONArray("data");
								int length = jsonArray.length();
								for (int i = 0; i < length; i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject mode = jsonArray
											.getJSONObject(i);
									map.put("title", mode.getString("title"));
									map.put("number", mode.getString("number"));
									map.put("thumb", mode.getString("thumb"));
									list.add(map);
								}
								listview.setAdapter(new BaseAdapter() {
									@Override
									public View getView(int position,
											View convertView, ViewGroup parent) {
										ViewHodler holder;
										// Rows are inflated once; recycled views reuse their
										// cached ViewHodler from the tag.
										if (convertView == null) {
											holder = new ViewHodler();
											convertView = getLayoutInflater()
													.inflate(
															R.layout.list_order_item,
															null);
											holder.txt1 = (TextView) convertView
													.findViewById(R.id.txt_title);
											holder.txt2 = (TextView) convertView
													.findViewById(R.id.txt_dj);
											holder.imageview = (ImageView) convertView
													.findViewById(R.id.cview);
											convertView.setTag(holder);
										} else {
											holder = (ViewHodler) convertView
													.getTag();
										}
										Map<String, String> map = list
												.get(position);
										holder.txt1.setText(map.get("title"));
										holder.txt2.setText(map.get("number"));
										// The image view is tagged with the same position string
										// that is passed to loadAbsListViewImage.
										holder.imageview.setTag(position + "");
										imageLoader
												.loadAbsListViewImage(
														map.get("thumb"),
														parent,
														position + "",
														holder.imageview,
														1);
										return convertView;
									}

									@Override
									public long getItemId(int position) {
										return position;
									}

									@Override
									public Object getItem(int position) {
										return list.get(position);
									}

									@Override
									public int getCount() {
										return list.size();
									}

								});
							}
						} catch (Exception e) {
							// A malformed response only closes the dialog, so whatever values were
							// already assigned stay and the list remains unset.
							progressDialog.cancel();
						}
					}

					@Override
					public void onFail() {
						progressDialog.cancel();
					}
				}, Request.Method.POST);
	}

	/**
	 * Sends the chosen paytype along with user and device details. It is only called after the
	 * balance check in onClick.
	 */
	private void Pay() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("ostype", "0");
		map.put("paytype", paytype);
		map.put("deviceid", Utils.getImei(this));
		map.put("osversion", Build.VERSION.RELEASE);
		map.put("macaddress", Utils.getLocalMacAddress(this));
		// Brand and model are joined with no separator.
		map.put("devicename", Build.BRAND + "" + Build.MODEL);
		NetworkUtils.access("http://api.example/giftservice/Pay.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						vc.setEnabled(true);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// On success the activity finishes. The server's msg is shown as a
							// toast in either case.
							if ("success".equals(jsonObject.getString("result"))) {
								finish();
							}
							Utils.toast(jsonObject.getString("msg"),
									OrderActivity.this);
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
						vc.setEnabled(true);
					}
				}, Request.Method.POST);
	}

	/**
	 * Caches a row's views so getView does not look them up again on recycled rows.
	 */
	class ViewHodler {
		public TextView txt1, txt2;
		public ImageView imageview;
	}

}
