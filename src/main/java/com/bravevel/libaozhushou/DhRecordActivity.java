/*
 * Shows the current user's exchange records in a list that is fetched with one POST when the
 * screen is created. Tapping a record in certain states opens a dialog with its remark. onCreate
 * runs initView before UserExchangeList because the request callback uses the queue, user id, list
 * view, empty image and progress dialog that initView sets up. Each JSON record becomes a map in
 * the data list. The adapter shows three keys of each map, and onItemClick reads the other two by
 * position.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兑换记录界面，查看用户兑换记录。
 *
 */
public class DhRecordActivity extends Activity implements OnClickListener,OnItemClickListener{

	private ListView listview;
	private Dialog dialogYy;// 查看原因对话框
	private View nothing;
	private SharedPreferences preferences;
	private TextView txtContent;
	private String userId;
	/**
	 * Backs both the list adapter and onItemClick, so list position i is entry i here; entries are
	 * added only in the request's success callback.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private RequestQueue queue;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dh_record);
		initView();
		UserExchangeList();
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
		// Shown before the request starts and cancelled in onSuccess whether parsing worked or
		// not; it is cancelable, so the user can dismiss it during a slow load.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(true);
		if (Utils.translucentStatus(this)) {
			// With a translucent status bar the title bar is made taller by the status bar height,
			// so its content sits below the status bar.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		nothing = findViewById(R.id.image_nothing);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		queue = Volley.newRequestQueue(this);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		// Falls back to an empty string when no user is stored, and that value is still sent as
		// the userid parameter.
		userId = preferences.getString("userId", "");

		View viewNew = getLayoutInflater().inflate(R.layout.dialog_dh, null);
		viewNew.findViewById(R.id.cancle).setOnClickListener(this);
		txtContent = (TextView) viewNew.findViewById(R.id.txt_content);
		dialogYy = new Dialog(this, R.style.mydialog);
		dialogYy.setContentView(viewNew);

		findViewById(R.id.image_back).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			this.finish();
			break;
		case R.id.cancle:
			dialogYy.cancel();
			break;
		}
	}

	/**
	 * Posts the user id and expects a JSON array of record objects; an empty array shows the
	 * nothing image and no adapter is set.
	 */
	private void UserExchangeList() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		NetworkUtils.access("http://www.appserver.example/giftservice/UserExchangeList.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONArray array = new JSONArray(response);
					int size = array.length();
					if (size == 0) {
						nothing.setVisibility(View.VISIBLE);
					} else {
						for (int i = 0; i < size; i++) {
							// A record missing any of the five keys makes getString throw, so the
							// catch shows the load-failed toast and no adapter is set.
							JSONObject jsonObject = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("txt1", jsonObject.getString("exchangecontent"));// 兑换内容
							map.put("txt2", jsonObject.getString("exchangetime"));// 兑换时间
							map.put("txt3", jsonObject.getString("statename"));// 兑换状态名称
							// Keys 4 and 5 are not bound to any view; they stay in the map only so
							// onItemClick can read the state and the remark.
							map.put("4", jsonObject.getString("state"));// 兑换状态
							map.put("5", jsonObject.getString("remark"));// 用于原因备注
							data.add(map);
						}
						// The key array and the id array pair by index, so txt1 fills R.id.txt1,
						// txt2 fills R.id.txt2 and txt3 fills R.id.txt3 in each row.
						listview.setAdapter(new SimpleAdapter(DhRecordActivity.this, data, R.layout.list_item_dh, new String[] {
								"txt1", "txt2", "txt3" }, new int[] { R.id.txt1, R.id.txt2, R.id.txt3 }));
					}
				} catch (Exception e) {
					Utils.toast("加载失败，请稍后再试", DhRecordActivity.this);
				}
				// Placed after the try/catch so the progress dialog closes after both a good parse
				// and a failed one.
				progressDialog.cancel();
			}

			@Override
			public void onFail() {

			}
		}, Request.Method.POST);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The click position indexes data directly, because data is the list the adapter was built
		// from.
		Map<String, String> map = data.get(position);
		// Only state strings 9 and -1 open the reason dialog, and any other state ignores the
		// click; for example, a record with state 9 and remark X puts X into the dialog text.
		if ("9".equals(map.get("4")) || "-1".equals(map.get("4"))) {
			txtContent.setText(map.get("5"));
			dialogYy.show();
		}
	}
}
