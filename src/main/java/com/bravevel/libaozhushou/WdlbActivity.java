/*
 * Personal center screen. initView wires the menu rows and fills the header from values cached in
 * MyApp. onResume then refreshes the cart badge and the score fields from the server each time the
 * screen comes back into view. Both requests use the user id and request queue held by
 * MyApp.mainActivity, so that activity must already be set up. onClick maps each row to the screen
 * it opens.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的福利
 */
public class WdlbActivity extends Activity implements OnClickListener {

	private TextView txtNick, txtDb, txtNow;
	private ImageView imageTx;
	private View circle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wdlb);
		initView();
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			// The header height becomes 180dp, converted by Utils.dip2px, plus the status bar
			// height.
			findViewById(R.id.layout_s).getLayoutParams().height = Utils.getStatusHeight(this) + Utils.dip2px(this, 180);
		}
		findViewById(R.id.layout_zhgl).setOnClickListener(this);
		findViewById(R.id.layout_lbd).setOnClickListener(this);
		findViewById(R.id.layout_cyjl).setOnClickListener(this);
		findViewById(R.id.layout_zjjl).setOnClickListener(this);
		findViewById(R.id.layout_wdxy).setOnClickListener(this);
		findViewById(R.id.layout_yb).setOnClickListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.to_sy).setOnClickListener(this);
		// circle is a badge shown only while the cart has items.
		circle = findViewById(R.id.circle);
		imageTx = (ImageView) findViewById(R.id.image_tx);
		ImageLoader.getInstance().loadImage(MyApp.photo, imageTx);
		txtNow = (TextView) findViewById(R.id.txt_now);
		txtNick = (TextView) findViewById(R.id.txt_nick);
		txtDb = (TextView) findViewById(R.id.txt_mydb);
		// The cached values appear immediately; userBaseInfo replaces the score once the server
		// replies.
		txtNow.setText(MyApp.nowScore);
		txtNick.setText("昵称：" + MyApp.name);
	}

	@Override
	protected void onResume() {
		// Both requests run on every resume, so returning from the cart or a recharge screen shows
		// fresh values.
		cartList();
		userBaseInfo();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.to_sy:
			startActivity(new Intent(this, SyRecordActivity.class));
			break;
		case R.id.layout_zhgl:// 账户管理
			startActivity(new Intent(this, AmActivity.class));
			break;
		case R.id.layout_yb:
			startActivity(new Intent(this, CzRecordActivity.class));
			break;
		case R.id.layout_lbd:// 礼包袋
			startActivity(new Intent(this, ShopCartActivity.class));
			break;
		case R.id.layout_cyjl:// 参与记录
			startActivity(new Intent(this, DbRecordActivity.class));
			break;
		case R.id.layout_zjjl:// 中奖记录
			startActivity(new Intent(this, ZjActivity.class));
			break;
		case R.id.layout_wdxy:
			startActivity(new Intent(this, XyqdActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 购物车项目统计
	 */
	private void cartList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", MyApp.mainActivity.getUserId_2());
		NetworkUtils.access("http://www.gift-backend.example/giftservice/CartList.ashx", map, MyApp.mainActivity.getQueue(), new NetworkUtils.OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					// An empty body is treated like an empty array and hides the badge.
					if (!"".equals(response)) {
						JSONArray jsonArray = new JSONArray(response);
						int length = jsonArray.length();
						// Any non-zero item count shows the badge; the count itself is not
						// displayed.
						if (length != 0) {
							circle.setVisibility(View.VISIBLE);
						} else {
							circle.setVisibility(View.GONE);
						}
					} else {
						circle.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}
			}

			// A failed request leaves the badge as it was.
			@Override
			public void onFail() {

			}
		}, Request.Method.POST);
	}

	/**
	 * 获取信息
	 */
	private void userBaseInfo() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", MyApp.mainActivity.getUserId_2());
		NetworkUtils.access("http://www.gift-backend.example/giftservice/UserBaseInfo.ashx", param, MyApp.mainActivity.getQueue(), new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only the exact "success" result updates the fields; any other result leaves
					// the previous text in place.
					if ("success".equals(jsonObject.getString("result"))) {
						txtNow.setText(jsonObject.getString("nowscore"));
						txtDb.setText(jsonObject.getString("nowmoney") + "夺宝币");
						// The score is stored back into MyApp so the next initView starts from it.
						MyApp.nowScore = jsonObject.getString("nowscore");
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFail() {

			}
		}, Request.Method.POST);
	}
}
