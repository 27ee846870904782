/*
 * Sets a new password for the account named by the "phone" extra. onClick requires both password
 * fields to be filled and equal before resetPassword posts action "1", the phone as uid, the
 * device id and the password. A "success" reply closes this screen and starts LoginActivity. The
 * Volley queue made in initView is stopped in onDestroy.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePswActivity extends Activity implements OnClickListener {

	private EditText psw1;
	private EditText psw2;
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_psw);
		initView();
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		queue = Volley.newRequestQueue(this);
		findViewById(R.id.btn_comfirn).setOnClickListener(this);
		psw1 = (EditText) findViewById(R.id.password1);
		psw2 = (EditText) findViewById(R.id.password2);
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
		// Stops the queue's dispatchers once the screen is destroyed, so no further queued
		// requests are sent from it.
		queue.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_comfirn:
			// Emptiness is checked first, so the mismatch message appears only when both fields
			// have text.
			if (Utils.checkIsEmpty(psw1) || Utils.checkIsEmpty(psw2)) {
				Utils.toast("密码和确认密码都不能为空", this);
				return;
			}
			if (!Utils.checkEqual(psw2, psw1)) {
				Utils.toast("密码和确认密码不一致", this);
				return;
			}
			resetPassword();
			break;
		}
	}

	private void resetPassword() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "1");
		// The phone number from the intent is the account id; a missing extra sends null.
		map.put("uid", getIntent().getStringExtra("phone"));
		map.put("deviceid", Utils.getImei(this));
		map.put("password", psw1.getText().toString());
		NetworkUtils.access("https://www.gift-service.example/giftservice/OldUserResetPwd.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// On success the screen closes and the login screen is started; the
							// reply's "msg" is toasted whatever the result.
							if ("success".equals(jsonObject.getString("result"))) {
								finish();
								startActivity(new Intent(ChangePswActivity.this, LoginActivity.class));
							}
							Utils.toast(jsonObject.getString("msg"), ChangePswActivity.this);
						} catch (Exception e) {
							Utils.toast("操作失败，请稍后再试", ChangePswActivity.this);
						}
					}
					
					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}
}
