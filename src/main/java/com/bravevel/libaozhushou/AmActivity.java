/*
 * Loads and saves four QQ numbers tied to the current user. onCreate builds the views and then
 * calls UserQQ, which fills the four fields from the reply. Save goes through onClick, which needs
 * at least one non-empty field before UserQQSubmit posts all four. Both requests use the userId
 * read once from the "user" preferences. The JSON keys map to edit1 through edit4 in the same
 * order for loading and saving.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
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

public class AmActivity extends Activity implements OnClickListener {

	private EditText edit1;
	private EditText edit2;
	private EditText edit3;
	private EditText edit4;
	private Button btnSave;
	private RequestQueue queue;
	/**
	 * An empty string when the preferences hold no "userId"; it is read once in initView and sent
	 * with both requests.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_am);
		initView();
		// Must run after initView, because the request uses queue, userId and the four fields that
		// initView sets.
		UserQQ();
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		edit1 = (EditText) findViewById(R.id.account1);
		edit2 = (EditText) findViewById(R.id.account2);
		edit3 = (EditText) findViewById(R.id.account3);
		edit4 = (EditText) findViewById(R.id.account4);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		queue = Volley.newRequestQueue(this);
		userId = getSharedPreferences("user", MODE_PRIVATE).getString("userId",
				"");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_save:
			// Save is refused only when all four are empty. For example, with just edit3 filled it
			// passes, and the three empty fields are still submitted as empty strings.
			if (Utils.checkIsEmpty(edit1) && Utils.checkIsEmpty(edit2) && Utils.checkIsEmpty(edit3) && Utils.checkIsEmpty(edit4)) {
				Utils.toast("请至少输入一个QQ号", this);
				return;
			}
			UserQQSubmit();
			break;
		}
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
	 * Fills edit1 to edit4 from qq_kp, qq_cf, qq_lol and qq_wzry in that order. A missing key
	 * throws part-way, so fields set before it keep their new text and the load-failure toast is
	 * shown.
	 */
	private void UserQQ() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		NetworkUtils.access("http://www.gift-service.example/giftservice/UserQQ.ashx", map, queue,
			new NetworkUtils.OnResponse() {
					
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							edit1.setText(jsonObject.getString("qq_kp"));
							edit2.setText(jsonObject.getString("qq_cf"));
							edit3.setText(jsonObject.getString("qq_lol"));
							edit4.setText(jsonObject.getString("qq_wzry"));
						} catch (Exception e) {
							Utils.toast("加载失败，请稍后再试", AmActivity.this);
						}
					}
					
					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Sends the four fields under the same keys UserQQ reads, so saved values come back into the
	 * same boxes on the next load.
	 */
	private void UserQQSubmit() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		map.put("qq_kp", edit1.getText().toString());
		map.put("qq_cf", edit2.getText().toString());
		map.put("qq_lol", edit3.getText().toString());
		map.put("qq_wzry", edit4.getText().toString());
		NetworkUtils.access("http://www.gift-service.example/giftservice/UserQQSubmit.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// The screen closes only on "success"; the reply's "msg" is toasted
							// either way.
							if ("success".equals(jsonObject.getString("result"))) {
								finish();
							}
							Utils.toast(jsonObject.getString("msg"), AmActivity.this);
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}
}
