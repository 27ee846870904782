/*
 * Loads the redeemable items from the server, sorts them by their numeric type into six lists, and
 * shows each list in its own section, hiding any that is empty. onCreateView runs initView before
 * exchangeItems, because the response callback writes to the list views and layouts that initView
 * looks up. Tapping an item checks the balance in MyApp.nowScore and records the item in chose and
 * its category in type. It then sets up the one shared dialog, whose button checks the inputs for
 * that type and calls userExchange. refresh re-reads the balance and reloads the items.
 */
package com.bravevel.libaozhushou.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.bravevel.libaozhushou.DhRecordActivity;
import com.bravevel.libaozhushou.DhwtActivity;
import com.bravevel.libaozhushou.MainActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.adapter.ExAdapter;
import com.bravevel.libaozhushou.myview.MyListview;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment4 extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Each list holds item maps with the keys type, title, needscore and subtitle. Each list is
	 * null until the first successful load and is replaced on every later one. onItemClick indexes
	 * them by the tapped position, so each must stay the same list its adapter was built on.
	 */
	private List<Map<String, String>> qq;
	private List<Map<String, String>> zfb;
	private List<Map<String, String>> hf;
	private List<Map<String, String>> cf;
	private List<Map<String, String>> ttkp;
	private List<Map<String, String>> lol;

	/**
	 * listview1 to listview6 pair in order with qq, zfb, hf, cf, ttkp and lol and with layout1 to
	 * layout6.
	 */
	private MyListview listview1;
	private MyListview listview2;
	private MyListview listview3;
	private MyListview listview4;
	private MyListview listview5;
	private MyListview listview6;
	private MainActivity activity;
	private View layout;
	/**
	 * Built once in initView and reused for every item; edit1, edit2, txtDesc and txtT all live
	 * inside it.
	 */
	private Dialog dialogEx;
	private EditText edit1;
	private EditText edit2;
	private ProgressDialog progressDialog;
	private TextView txtNowScore;
	private SharedPreferences preferences;
	/**
	 * Read once in initView; it is the empty string when no userId is stored.
	 */
	private String userId;
	private View layout1;
	private View layout2;
	private View layout3;
	private View layout4;
	private View layout5;
	private View layout6;
	private TextView txtDesc;
	private TextView txtT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater
				.inflate(R.layout.fragment_fragment4, container, false);
		// initView must come first, since exchangeItems and its callback use the views and
		// activity it assigns.
		initView(layout);
		exchangeItems();
		return layout;
	}

	private void initView(View layout) {
		activity = (MainActivity) getActivity();
		// Shown at once and closed only by the success callback, after parsing; setCancelable lets
		// the user dismiss it if no response arrives.
		progressDialog = ProgressDialog.show(activity, null, "正在加载，请稍等...",
				false);
		progressDialog.setCancelable(true);
		// With a translucent status bar the title bar grows by the status bar height, e.g. an
		// action bar of 56 plus a status bar of 24 gives 80, so its content stays below the status
		// bar.
		if (Utils.translucentStatus(activity)) {
			layout.findViewById(R.id.layout_title).getLayoutParams().height=Utils.getActionBarSize(activity)+Utils.getStatusHeight(activity);
		}
		listview1 = (MyListview) layout.findViewById(R.id.listview1);
		listview2 = (MyListview) layout.findViewById(R.id.listview2);
		listview3 = (MyListview) layout.findViewById(R.id.listview3);
		listview4 = (MyListview) layout.findViewById(R.id.listview4);
		listview5 = (MyListview) layout.findViewById(R.id.listview5);
		listview6 = (MyListview) layout.findViewById(R.id.listview6);
		listview1.setOnItemClickListener(this);
		listview2.setOnItemClickListener(this);
		listview3.setOnItemClickListener(this);
		listview4.setOnItemClickListener(this);
		listview5.setOnItemClickListener(this);
		listview6.setOnItemClickListener(this);
		layout1 = layout.findViewById(R.id.layout1);
		layout2 = layout.findViewById(R.id.layout2);
		layout3 = layout.findViewById(R.id.layout3);
		layout4 = layout.findViewById(R.id.layout4);
		layout5 = layout.findViewById(R.id.layout5);
		layout6 = layout.findViewById(R.id.layout6);
		layout.findViewById(R.id.txt_record).setOnClickListener(this);
		layout.findViewById(R.id.to_yw).setOnClickListener(this);
		txtNowScore = (TextView) layout.findViewById(R.id.txt_nowscore);
		txtNowScore.setText("余额：" + MyApp.nowScore + "元");
		View layoutEx = activity.getLayoutInflater().inflate(
				R.layout.dialog_ex, null);
		dialogEx = new Dialog(activity, R.style.mydialog);
		dialogEx.setContentView(layoutEx);

		edit1 = (EditText) layoutEx.findViewById(R.id.edit1);
		edit2 = (EditText) layoutEx.findViewById(R.id.edit2);
		layoutEx.findViewById(R.id.btn_ex).setOnClickListener(this);
		txtDesc = (TextView) layoutEx.findViewById(R.id.txt_desc);
		txtT = (TextView) layoutEx.findViewById(R.id.txt_t);
		// Same "user" preferences file is the source of userId for every exchange request.
		preferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", "");
	}

	// 刷新余额并重新加载兑换项目
	public void refresh() {
		// Uses the balance already in MyApp.nowScore and does not fetch it; exchangeItems then
		// reloads the items.
		txtNowScore.setText("余额：" + MyApp.nowScore + "元");
		exchangeItems();
	}

	private void exchangeItems() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("ostype", "0");
		NetworkUtils.access("http://www.rewards.example/giftservice/ExchangeItems.ashx", param, activity.getQueue(), new NetworkUtils.OnResponse() {

			@Override
			public void onSuccess(String response) {
				// Fresh lists on each response, so a reload replaces the items rather than adding
				// duplicates.
				qq = new ArrayList<Map<String, String>>();
				zfb = new ArrayList<Map<String, String>>();
				hf = new ArrayList<Map<String, String>>();
				cf = new ArrayList<Map<String, String>>();
				ttkp = new ArrayList<Map<String, String>>();
				lol = new ArrayList<Map<String, String>>();
				try {
					JSONArray jsonArray = new JSONArray(response);
					int size = jsonArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// getInt and getString throw when a key is missing, which ends the loop
						// and skips all the view updates below. Items whose type is outside 0 to 5
						// are dropped. type is stored as a string so userExchange can send it
						// unchanged.
						int type = jsonObject.getInt("type");
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", type + "");
						map.put("title", jsonObject.getString("title"));
						map.put("needscore", jsonObject.getString("needscore"));
						map.put("subtitle", jsonObject.getString("subtitle"));

						if (type == 0) {
							qq.add(map);
						} else if (type == 1) {
							zfb.add(map);
						} else if (type == 2) {
							hf.add(map);
						} else if (type == 3) {
							cf.add(map);
						} else if (type == 4) {
							ttkp.add(map);
						} else if (type == 5) {
							lol.add(map);
						}
					}
					// A section with no items is hidden, e.g. no type 5 items hides layout6.
					layout1.setVisibility(qq.size() == 0 ? View.GONE : View.VISIBLE);
					layout2.setVisibility(zfb.size() == 0 ? View.GONE : View.VISIBLE);
					layout3.setVisibility(hf.size() == 0 ? View.GONE : View.VISIBLE);
					layout4.setVisibility(cf.size() == 0 ? View.GONE : View.VISIBLE);
					layout5.setVisibility(ttkp.size() == 0 ? View.GONE : View.VISIBLE);
					layout6.setVisibility(lol.size() == 0 ? View.GONE : View.VISIBLE);
					listview1.setAdapter(new ExAdapter(activity, qq));
					listview2.setAdapter(new ExAdapter(activity, zfb));
					listview3.setAdapter(new ExAdapter(activity, hf));
					listview4.setAdapter(new ExAdapter(activity, cf));
					listview5.setAdapter(new ExAdapter(activity, ttkp));
					listview6.setAdapter(new ExAdapter(activity, lol));
				} catch (Exception e) {
					Log.i("wo", e.toString());
				}
				// Placed after the try block so the progress dialog closes even when parsing
				// fails.
				progressDialog.cancel();
			}

			// On failure nothing changes; the progress dialog stays up until the user dismisses
			// it.
			@Override
			public void onFail() {
			}
		}, Request.Method.POST);
	}

	/**
	 * type holds the category, 0 to 5, of the last tapped item, and chose holds that item; both
	 * are set only in onItemClick, and chose is null until then.
	 */
	private int type = 0;
	private Map<String, String> chose;

	/**
	 * Needs chose to be set, which happens only when a tap has passed the balance check in
	 * onItemClick.
	 */
	private void userExchange() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("exchangetype", chose.get("type"));// 礼物类型,0:Q币,1:支付宝,2:话费,3-5:游戏
		param.put("exchangescore", chose.get("needscore"));
		param.put("account", edit1.getText().toString());
		// Only type 1 uses the second field; every other type sends an empty name.
		if (type == 1) {
			param.put("name", edit2.getText().toString());
		} else {
			param.put("name", "");
		}
		param.put("ostype", "0");// 平台类型,0:安卓
		param.put("deviceid",  Utils.getImei(activity));// 设备ID
		param.put("osversion", Build.VERSION.RELEASE);// 手机版本号
		param.put("macaddress",  Utils.getLocalMacAddress(activity));// 设备MAC地址
		param.put("devicename", Build.BRAND + Build.MODEL);// 设备型号
		NetworkUtils.access("https://www.rewards.example/giftservice/UserExchange.ashx", param,
				activity.getQueue(), new NetworkUtils.OnResponse() {

					@Override
					public void onSuccess(String response) {
						// The reply is expected to be a JSON object with a msg field, which is
						// shown as a toast; any other reply is ignored without notice.
						try {
							JSONObject jsonObject = new JSONObject(response);
							String desc = jsonObject.getString("msg");
							Utils.toast(desc, activity);
						} catch (Exception e) {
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
		case R.id.txt_record:
			startActivity(new Intent(activity, DhRecordActivity.class));
			break;
		case R.id.to_yw:
			startActivity(new Intent(activity, DhwtActivity.class));
			break;
		case R.id.btn_ex:
			String tost1 = null;
			String tost2 = null;
			// Types 0, 3, 4 and 5 need only edit1, type 1 needs both fields, and type 2 needs
			// edit1. An empty field shows its toast and returns, so nothing is sent and the dialog
			// stays open.
			switch (type) {
			case 0:
			case 3:
			case 4:
			case 5:
				tost1 = "QQ账号不能为空";
				if (Utils.checkIsEmpty(edit1)) {
					Utils.toast(tost1, activity);
					return;
				}
				break;
			case 1:
				tost1 = "支付宝账号不能为空";
				tost2 = "支付宝姓名不能为空";
				if (Utils.checkIsEmpty(edit1)) {
					Utils.toast(tost1, activity);
					return;
				}
				if (Utils.checkIsEmpty(edit2)) {
					Utils.toast(tost2, activity);
					return;
				}
				break;
			case 2:
				tost1 = "电话号码不能为空";
				if (Utils.checkIsEmpty(edit1)) {
					Utils.toast(tost1, activity);
					return;
				}
				break;
			default:
				break;
			}
			// The dialog closes right after the request is queued, without waiting for the
			// server's answer.
			userExchange();
			dialogEx.cancel();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the item from the tapped list's adapter, which holds the same maps as that list.
		Map<String, String> map = (Map<String, String>) ((ListView) parent)
				.getAdapter().getItem(position);
		// Both values are parsed as floats. With a balance of "5.5" and a needscore of "10", 5.5 <
		// 10, so the toast shows and the dialog does not open; equal amounts pass. A non-numeric
		// value throws NumberFormatException.
		if (Float.parseFloat(MyApp.nowScore) < Float.parseFloat(map
				.get("needscore"))) {
			Utils.toast("余额不足", activity);
			return;
		}
		// Clears the input left over from the last item before the dialog is reused.
		edit1.setText("");
		edit2.setText("");
		// Compares by identity to find which section was tapped, which sets type to match the
		// category used in parsing.
		if (parent == listview1) {
			type = 0;
			chose = qq.get(position);
			edit1.setHint("请输入QQ号码");
			edit2.setVisibility(View.GONE);
			txtT.setVisibility(View.GONE);
			txtDesc.setText("请确认QQ号码准确无误，以避免不必要的损失");
			edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (parent == listview2) {
			type = 1;
			chose = zfb.get(position);
			edit1.setHint("请输入支付宝账号");
			edit2.setHint("请输入支付宝姓名");
			edit2.setVisibility(View.VISIBLE);
			txtT.setVisibility(View.GONE);
			txtDesc.setText("请确认账号及姓名准确无误，以避免不必要的损失");
			edit1.setInputType(InputType.TYPE_CLASS_TEXT);
			edit2.setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (parent == listview3) {
			type = 2;
			chose = hf.get(position);
			edit1.setHint("请输入电话号码");
			edit2.setVisibility(View.GONE);
			txtT.setVisibility(View.GONE);
			txtDesc.setText("请确认手机号码准确无误，以避免不必要的损失");
			edit1.setInputType(InputType.TYPE_CLASS_PHONE);
			edit2.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (parent == listview4) {
			type = 3;
			chose = cf.get(position);
			edit1.setHint("请输入游戏名称绑定的QQ号码");
			edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit2.setVisibility(View.GONE);
			txtT.setVisibility(View.VISIBLE);
			// Shows the item's needscore in blue, e.g. a needscore of "10" shows 10 as the amount
			// received.
			txtT.setText(Html.fromHtml("兑换后你将获得<font color=#16a4f3>"
					+ chose.get("needscore") + "</font>Q币"));
			txtDesc.setText("请确保号码无误，以免造成不必要的损失！由于道具充值赠送受限，所兑换道具将统一以等值Q币的形式充入QQ账号。玩家登录游戏后自行选择道具购买。不便之处，敬请谅解！");
		} else if (parent == listview5) {
			type = 4;
			chose = ttkp.get(position);
			edit1.setHint("请输入游戏名称绑定的QQ号码");
			edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit2.setVisibility(View.GONE);
			txtT.setVisibility(View.VISIBLE);
			txtT.setText(Html.fromHtml("兑换后你将获得<font color=#16a4f3>"
					+ chose.get("needscore") + "</font>Q币"));
			txtDesc.setText("请确保号码无误，以免造成不必要的损失！由于道具充值赠送受限，所兑换道具将统一以等值Q币的形式充入QQ账号。玩家登录游戏后自行选择道具购买。不便之处，敬请谅解！");
		} else if (parent == listview6) {
			type = 5;
			chose = lol.get(position);
			edit1.setHint("请输入游戏名称绑定的QQ号码");
			edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit2.setVisibility(View.GONE);
			txtT.setVisibility(View.VISIBLE);
			txtT.setText(Html.fromHtml("兑换后你将获得<font color=#16a4f3>"
					+ chose.get("needscore") + "</font>Q币"));
			txtDesc.setText("请确保号码无误，以免造成不必要的损失！由于道具充值赠送受限，所兑换道具将统一以等值Q币的形式充入QQ账号。玩家登录游戏后自行选择道具购买。不便之处，敬请谅解！");
		}
		// The same dialog instance serves every category; the branches above rewrite its hints,
		// input types and texts before each show.
		dialogEx.show();
	}
}
