/*
 * Runs a lucky draw in two requests. Pressing the draw button disables it and posts a check for
 * the user; a success result goes straight to the draw request. Otherwise an alert shows the
 * server's msg and offers to draw anyway or leave the screen. The draw request shows the returned
 * msg in a custom dialog on success, or as a toast otherwise. The button is enabled again once the
 * check request answers or fails.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 幸运抽奖界面
 * 
 */
public class HbActivity extends Activity implements OnClickListener {

	private Dialog dialogHb;
	private TextView txtM;
	private View btnHb;
	private SharedPreferences preferences;
	private String userId;
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hb);
		initView();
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
		// Stops the queue's dispatchers before teardown, so it sends no more of this screen's
		// requests.
		queue.stop();
		super.onDestroy();
	}

	private void initView() {

		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);

		}

		findViewById(R.id.image_back).setOnClickListener(this);
		btnHb = findViewById(R.id.btn_hb);
		btnHb.setOnClickListener(this);
		RelativeLayout.LayoutParams btnHbLayoutParams = (RelativeLayout.LayoutParams) btnHb.getLayoutParams();
		// The bottom margin is 22% of screen height; for example, a 1280-pixel screen gives 281,
		// since 281.6 is truncated.
		btnHbLayoutParams.bottomMargin = (int) (Utils.getScreenHeight(this)*0.22f);
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		userId = preferences.getString("userId", "");
		View layoutHb = getLayoutInflater().inflate(R.layout.dialog_hb, null);
		dialogHb = new Dialog(this, R.style.mydialog);
		dialogHb.setContentView(layoutHb);
		txtM = (TextView) layoutHb.findViewById(R.id.txt_m);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_hb:
			// The button is disabled right after the check is queued and is enabled again only in
			// the check's callbacks, so repeated presses are blocked until the check answers.
			UserLuckyCheck();// 判断用户是否需要确认
			v.setEnabled(false);
			break;
		}
	}

	// 用户幸运抽奖
	private void userLucky() {
		// Posts the user id; only a success result opens the dialog, and any other result or an
		// unparsable reply shows a toast. It never touches btnHb, which the check callback has
		// already enabled again by the time this runs.
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.appserver.example/giftservice/UserLucky.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if ("success".equals(jsonObject.getString("result"))) {
						// The server's msg text is shown as it arrives.
						txtM.setText(jsonObject.getString("msg"));
						dialogHb.show();
					} else {
						Utils.toast(jsonObject.getString("msg"), HbActivity.this);
					}
				} catch (Exception e) {
					Utils.toast("抽奖失败，请稍后再试", HbActivity.this);
				}

			}

			@Override
			public void onFail() {

			}
		}, Request.Method.POST);
	}

	// 判断用户是否能够抽奖
	private void UserLuckyCheck() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.appserver.example/giftservice/UserLuckyCheck.ashx", param, queue, new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if ("success".equals(jsonObject.getString("result"))) {
						// Passing the check starts the draw at once, with no prompt.
						userLucky();
					} else {
						// The positive button runs the draw anyway, and the negative button closes
						// this screen.
						new AlertDialog.Builder(HbActivity.this).setTitle("提示").setMessage(jsonObject.getString("msg"))
								.setPositiveButton("继续抽奖", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										userLucky();
									}
								}).setNegativeButton("赶紧赚钱", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				} catch (Exception e) {
				}
				// Reached after either branch or a parse error, so the button is usable again even
				// while the alert is still showing.
				btnHb.setEnabled(true);
			}

			@Override
			public void onFail() {
				btnHb.setEnabled(true);
			}
		}, Request.Method.POST);
	}

}
