/*
 * Lets the user add a wish made of a goods title and content or, when opened with a "wishid"
 * extra, view that wish and delete it. initView wires the buttons and picks the mode from the
 * intent. onClick validates input and passes an action to wishHandel, which posts a form map
 * through the activity's Volley queue. The user id in each request comes from the "user"
 * preferences. A JSON reply whose "result" is "success" closes the screen.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class AddXyActivity extends Activity implements OnClickListener {

	private SharedPreferences preferences;
	private RequestQueue queue;
	/**
	 * Null means add mode; a non-null value switches the screen to delete mode and is the id sent
	 * with the remove action.
	 */
	private String wishid;
	private EditText editTitle;
	private EditText editContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_xy);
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
		// With a translucent status bar, the title bar height is set to the action bar size plus
		// the status bar height, so the bar covers both.
		if(Utils.translucentStatus(this)){
			findViewById(R.id.cjsTtile).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		queue = Volley.newRequestQueue(this);
		preferences = this.getSharedPreferences("user", MODE_PRIVATE);
		findViewById(R.id.image_back).setOnClickListener(this);
		View btnAdd = findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		View txtDel = findViewById(R.id.txt_del);
		txtDel.setOnClickListener(this);
		editTitle = (EditText) findViewById(R.id.edit_title);
		editContent = (EditText) findViewById(R.id.edit_content);

		// An existing wish is opened for deletion instead of adding
		wishid = getIntent().getStringExtra("wishid");
		// Only one action is reachable per mode: delete mode hides the add button, shows the
		// delete text and prefills both fields from extras.
		if(wishid != null){
			txtDel.setVisibility(View.VISIBLE);
			btnAdd.setVisibility(View.GONE);
			editTitle.setText(getIntent().getStringExtra("goodstitle"));
			editContent.setText(getIntent().getStringExtra("goodscontent"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_add:
			// Only the title is required; empty content is sent as an empty string.
			if (Utils.checkIsEmpty(editTitle)) {
				Utils.toast("商品名称不能为空", this);
				return;
			}
			// A new wish has no id yet, so "0" is sent in the wishid field.
			wishHandel("add","0",editTitle.getText().toString(),editContent.getText().toString());
			break;
		case R.id.txt_del:
			// Remove reuses the same request shape with empty title and content.
			wishHandel("remove", wishid, "", "");
			break;
		}
	}
	
	/**
	 * flag is sent as "action". The userid is an empty string when no "userId" is stored.
	 */
	private void wishHandel(String flag, String wishid, String title,String content){
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		map.put("action", flag);
		map.put("wishid", wishid);
		map.put("goodstitle", title);
		map.put("goodscontent", content);
		Log.i("wo", map.toString());
		NetworkUtils.access("http://www.gift-service.example/giftservice/WishHandle.ashx", map, queue,
				new NetworkUtils.OnResponse() {
					
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Only "success" closes the screen, but the reply's "msg" is toasted
							// in every case. A reply that is not JSON or lacks "result" or "msg"
							// throws and falls to the generic failure toast.
							if ("success".equals(jsonObject.getString("result"))) {
								finish();
							}
							Utils.toast(jsonObject.getString("msg"), AddXyActivity.this);
						} catch (Exception e) {
							Utils.toast("操作失败，请稍后再试", AddXyActivity.this);
						}
					}
					
					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}
}
