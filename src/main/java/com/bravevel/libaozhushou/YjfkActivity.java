/*
 * Collects feedback text and a contact from the user and posts them with the saved user id. A
 * second button copies a support number to the clipboard and opens the chat app, but only when
 * that app's package is installed. Both fields must be non-empty before Suggestion runs. A success
 * result closes the screen, and the reply's msg is toasted whether or not the result is success.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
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

// 意见反馈
public class YjfkActivity extends Activity implements OnClickListener {
	private EditText editContent;
	private EditText editConttact;
	private RequestQueue queue;
	private SharedPreferences preferences;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yjfk);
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
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Read once at creation; an empty string is sent when no id was saved.
		userId = preferences.getString("userId", "");
		findViewById(R.id.image_back).setOnClickListener(this);
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
			.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		editContent = (EditText) findViewById(R.id.edit_content);
		editConttact = (EditText) findViewById(R.id.edit_contact);
		findViewById(R.id.btn_tj).setOnClickListener(this);
		findViewById(R.id.txt_kf).setOnClickListener(this);
		// The clipboard service is kept in cmb for the support button.
		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		// 提交
		case R.id.btn_tj:
			// Content is checked before contact, so only the first missing field's toast appears
			// and no request is sent.
			if (Utils.checkIsEmpty(editContent)) {
				Utils.toast("提交的内容不能为空", this);
				return;
			}
			if (Utils.checkIsEmpty(editConttact)) {
				Utils.toast("请填写联系方式", this);
				return;
			}
			Suggestion();
			break;
		case R.id.txt_kf:
			// The copy and the app launch happen only when this package is found; otherwise the
			// user just gets a toast.
			boolean isInstall = Utils.isAppInstalled("com.tencent.mobileqq",
					this);
			if (isInstall) {
				Utils.toast("客服QQ已经复制成功", this);
				cmb.setText("123456789");
				Utils.toQQ(this);
			} else {
				Utils.toast("没有安装QQ", this);
			}
			break;
		default:
			break;
		}
	}

	// 提交请求（意见反馈）
	private void Suggestion() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		// Both field texts are sent as typed; this method does no trimming.
		param.put("suggestion", editContent.getText().toString());
		param.put("contact", editConttact.getText().toString());

		OnResponse response = new OnResponse() {

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject jsonObject = new JSONObject(msg);

					String result = jsonObject.getString("result");
					// On success the screen closes and the server's msg is still toasted; any
					// other result keeps the form open for another try.
					if ("success".equals(result)) {
						finish();
					}
					Utils.toast(jsonObject.getString("msg"), YjfkActivity.this);
				} catch (Exception e) {
					// Reached on unparsable JSON or a missing result or msg key. If msg is missing
					// after a success result, the screen has already closed before this toast.
					Utils.toast("操作失败，请稍后再试", YjfkActivity.this);
				}
			}

			@Override
			public void onFail() {
				// A network failure keeps the form filled so the user can submit again.
				Utils.toast("网络链接异常，请检查是否连接网络", YjfkActivity.this);
			}
		};
		NetworkUtils.access("http://www.giftapi.example/giftservice/Suggestion.ashx", param, queue, response, Request.Method.POST);
	}

	ClipboardManager cmb;
}
