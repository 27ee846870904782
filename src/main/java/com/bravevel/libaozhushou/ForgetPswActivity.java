/*
 * Starts a password reset from a phone number. The check button validates the field and posts the
 * number with the device id. On a success result it opens ChangePswActivity with the phone number
 * and closes this screen. A non-success result shows the server's msg text, while parse errors and
 * network failures show fixed toasts.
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
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码界面
 *
 */
public class ForgetPswActivity extends Activity implements OnClickListener {

	private EditText account;
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_psw);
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

	private void initView() {
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.btn_check).setOnClickListener(this);
		account = (EditText) findViewById(R.id.account);
		queue = Volley.newRequestQueue(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			this.finish();
			break;
		case R.id.btn_check:
			// Emptiness is checked before format, so an empty field gets the empty-field message
			// rather than the format message; only input that passes both checks sends the
			// request.
			if (Utils.checkIsEmpty(account)) {
				Utils.toast("手机号码不能为空", this);
			} else if (!Utils.checkIsPhone(account)) {
				Utils.toast("请输入正确格式的手机号码", this);
			} else {
				oldUserResetPwd();
			}
			break;
		}
	}

	private void oldUserResetPwd() {
		Map<String, String> map = new HashMap<String, String>();
		// The action parameter is sent as the string 0; the concatenation turns the int into text.
		map.put("action", 0 + "");
		// The phone number is sent as typed, under the uid key.
		map.put("uid", account.getText().toString());
		map.put("deviceid", Utils.getImei(this));
		NetworkUtils.access("http://www.appserver.example/giftservice/OldUserResetPwd.ashx", map, queue, new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if ("success".equals(jsonObject.getString("result"))) {
						Intent intent = new Intent(ForgetPswActivity.this, ChangePswActivity.class);
						// The field is read again when the response arrives, so an edit made while
						// the request was in flight is what gets passed on.
						intent.putExtra("phone", account.getText().toString());
						startActivity(intent);
						// Finishing here means going back from the change screen does not return
						// to this form.
						finish();
					} else {
						// If the reply has no msg key, getString throws and the catch shows the
						// generic failure toast instead.
						Utils.toast(jsonObject.getString("msg"), ForgetPswActivity.this);
					}
				} catch (Exception e) {
					Utils.toast("操作失败，请稍后再试", ForgetPswActivity.this);
				}
			}

			@Override
			public void onFail() {
				Utils.toast("网络链接异常，请检查是否连接网络", ForgetPswActivity.this);
			}
		}, Request.Method.POST);
	}
}
