/*
 * Shows a fixed help menu and sends each row to its target: a profile dialog, a web page whose
 * link comes from the server, a copy-and-launch step for an app found by package name, or the
 * feedback screen. onCreate calls initView, which builds the list, the dialog and a Volley queue.
 * It then calls HelpCenter, which posts one request whose reply fills the four link fields.
 * onItemClick later puts those links into WebActivity intents. HelpCenter must run after initView,
 * because it needs the queue that initView creates and onDestroy stops.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HelpActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listview;

	/**
	 * titles and subTitles are paired by index, so both need the same length and order. The row
	 * position is also what onItemClick switches on, so reordering them changes which action a row
	 * opens.
	 */
	private String[] titles = { "个人信息", "赚钱攻略", "夺宝规则", "推广攻略", "关注微信公众号",
			"问题反馈", "关于我们" };
	private String[] subTitles = { "个人账号信息", "如何赚的更多、更快", "了解礼包夺宝的游戏规则和计算方式",
			"如何通过推广来赚钱", "关注微信公众号：demo_account", "有什么问题和建议呢", "我们一直在努力" };

	private ClipboardManager cmb;
	private Dialog dialogGrxx;
	/**
	 * These are set only by a HelpCenter reply whose result is "success". Until then they are
	 * null, and onItemClick passes null as the url extra.
	 */
	private String moneyLink, spreadLink, aboutLink, roleLink;
	private RequestQueue queue;
	private ImageView imageTx;
	private TextView txtUserid, txtNick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, because Android throws if
		// a window feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		initView();
		HelpCenter();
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
		super.onDestroy();
		// Stops the Volley queue created in initView, so its dispatchers do not outlive the
		// activity.
		queue.stop();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (Utils.translucentStatus(this)) {
			// With a translucent status bar, the title bar's height becomes the action-bar height
			// plus the status-bar height.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		listview = (ListView) findViewById(R.id.listview);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titles[i]);
			map.put("subTitle", subTitles[i]);
			data.add(map);
		}
		listview.setAdapter(new SimpleAdapter(this, data,
				R.layout.list_item_help, new String[] { "title", "subTitle" },
				new int[] { R.id.txt_title, R.id.txt_sub_title }));
		findViewById(R.id.image_back).setOnClickListener(this);
		listview.setOnItemClickListener(this);
		// The profile dialog is built once, from MyApp.name, MyApp.userid and MyApp.photo. It
		// shows the values they held when the screen opened, not later changes.
		View viewGrxx = getLayoutInflater().inflate(R.layout.dialog_grxx, null);
		imageTx = (ImageView) viewGrxx.findViewById(R.id.image_tx);
		txtUserid = (TextView) viewGrxx.findViewById(R.id.txt_userid);
		txtNick = (TextView) viewGrxx.findViewById(R.id.txt_nick);
		txtNick.setText("昵称：" + MyApp.name);
		txtUserid.setText("礼包助手ID：" + MyApp.userid);
		dialogGrxx = new Dialog(this, R.style.mydialog);
		dialogGrxx.setContentView(viewGrxx);
		ImageLoader.getInstance().loadImage(MyApp.photo, imageTx);
		queue = Volley.newRequestQueue(this);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to 6 follow the titles array. Cases 1, 2, 3 and 6 differ only in the title
		// text and in which link field becomes the url extra.
		switch (position) {
		case 0:
			dialogGrxx.show();
			break;
		case 1:
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", "赚钱攻略");
			intent.putExtra("url", moneyLink);
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		case 2:
			Intent intent2 = new Intent(this, WebActivity.class);
			intent2.putExtra("title", "夺宝规则");
			intent2.putExtra("url", roleLink);
			intent2.putExtra("type", "1");
			startActivity(intent2);
			break;
		case 3:
			Intent intent3 = new Intent(this, WebActivity.class);
			intent3.putExtra("title", "推广攻略");
			intent3.putExtra("url", spreadLink);
			intent3.putExtra("type", "1");
			startActivity(intent3);
			break;
		case 4:
			// The account name is copied and the app launched only when the package is installed.
			// Otherwise only a toast appears and the clipboard is left as it was.
			if (Utils.isIntalledApp(this, "com.tencent.mm")) {
				Utils.toast("微信公众号已经复制成功", HelpActivity.this);
				cmb.setText("demo_account");
				Utils.toWeixin(this);
			} else {
				Utils.toast("未安装微信", HelpActivity.this);
			}
			break;
		case 5:
			startActivity(new Intent(this, YjfkActivity.class));
			break;
		case 6:
			Intent intent4 = new Intent(this, WebActivity.class);
			intent4.putExtra("title", "关于我们");
			intent4.putExtra("url", aboutLink);
			intent4.putExtra("type", "1");
			startActivity(intent4);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts with no parameters. A reply whose result is not "success" leaves the links unchanged,
	 * a reply that does not parse shows a toast, and onFail does nothing.
	 */
	private void HelpCenter() {
		NetworkUtils.access("http://www.giftapi.example/giftservice/HelpCenter.ashx", null, queue,
				new NetworkUtils.OnResponse() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success".equals(jsonObject.getString("result"))) {
								moneyLink = jsonObject.getString("money_link");
								spreadLink = jsonObject
										.getString("spread_link");
								aboutLink = jsonObject.getString("about_link");
								roleLink = jsonObject.getString("role_link");
							}
						} catch (Exception e) {
							Utils.toast("加载失败，请稍后再试", HelpActivity.this);
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}
}
