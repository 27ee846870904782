/*
 * Lists the user's wishes from the server and opens the editor screen for a new or existing wish.
 * Every resume posts the saved user id to the wish list endpoint. A success reply is parsed as a
 * JSON array into data, shown by title, and toggles the empty view; either reply closes the
 * progress dialog. Tapping a row passes that wish's id, title and content to AddXyActivity, while
 * the add button opens it with no extras. Because the list reloads on each return, changes made in
 * the editor appear without extra code.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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

// 心愿清单
public class XyqdActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	private ListView listview;
	private RequestQueue queue;
	private SharedPreferences preferences;
	/**
	 * Wish rows with keys wishid, goodstitle and goodscontent. The list is replaced on each
	 * success reply and indexed by list position in onItemClick.
	 */
	private List<Map<String, String>> data;
	private View empty;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_xyqd);

		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		// Shown only here, at creation, and the back key cannot dismiss it. The first reply from
		// wishList closes it; later resumes reload without showing it again.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...",
				false);
		progressDialog.setCancelable(false);
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.cjsTtile).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}

		empty = findViewById(R.id.empty);
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.txt_add).setOnClickListener(this);
		queue = Volley.newRequestQueue(this);
		// Only the preferences are kept; wishList reads the user id again on every call.
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		listview = (ListView) findViewById(R.id.listview);

		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.txt_add:
			startActivity(new Intent(this, AddXyActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, so a wish saved in AddXyActivity appears when returning here.
		wishList();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	// 心愿清单
	private void wishList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", preferences.getString("userId", ""));
		OnResponse response = new OnResponse() {

			@Override
			public void onSuccess(String msg) {
				data = new ArrayList<Map<String, String>>();
				// An empty body skips parsing and yields an empty list. A parse failure keeps the
				// rows read before the error: if the third object lacks wishid, the first two
				// still show.
				if (!"".equals(msg)) {
					try {
						JSONArray jsonArray = new JSONArray(msg);
						int size = jsonArray.length();
						for (int i = 0; i < size; i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("wishid", obj.getString("wishid"));
							map.put("goodstitle", obj.getString("goodstitle"));
							map.put("goodscontent",
									obj.getString("goodscontent"));
							data.add(map);
						}
					} catch (Exception e) {
					}
				}
				// The adapter is set on every reply, empty or not, so the list shows what data
				// holds and positions match it.
				listview.setAdapter(new SimpleAdapter(XyqdActivity.this,
						data, R.layout.list_item_xy,
						new String[] { "goodstitle" },
						new int[] { R.id.txt1 }));
				// The empty view follows the row count, so an empty body or a parse failure with
				// no rows shows it.
				if (data.size() == 0) {
					empty.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.GONE);
				}
				progressDialog.cancel();
			}

			@Override
			public void onFail() {
				// On failure, data, the adapter and the empty view are left as they were.
				progressDialog.cancel();
			}
		};
		NetworkUtils.access("http://www.giftapi.example/giftservice/WishList.ashx", map, queue, response, Request.Method.POST);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes data directly, since the adapter was built from this same list.
		Intent it = new Intent(this, AddXyActivity.class);
		it.putExtra("wishid", data.get(position).get("wishid"));
		it.putExtra("goodstitle", data.get(position).get("goodstitle"));
		it.putExtra("goodscontent", data.get(position).get("goodscontent"));
		startActivity(it);
	}
}
