/*
 * Shows three full-screen guide pages in a ViewPager with a dot indicator, and a visible, wired
 * enter button only on the last page. Pressing it posts the stored user id and openid with device
 * details. A success result opens MainActivity; anything else opens LoginActivity with the
 * server's loginstate and sets firstIn to false in the user preferences. The screen finishes only
 * after a response parses; on a parse error or network failure it stays open and only logs.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.myview.ViewPagerIndicator;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 导航引导页
 * 
 */
public class GuideActivity extends Activity implements OnClickListener {

	/**
	 * One page is inflated per drawable, so the page count follows this array's length, while
	 * setPointNum(3) below is a fixed number that has to match it.
	 */
	private int[] draws = { R.drawable.guid1, R.drawable.guid2, R.drawable.guid3 };
	private List<View> views = new ArrayList<View>();
	private ViewPager viewpager;
	private ViewPagerIndicator indicator;
	private RequestQueue queue;
	private SharedPreferences preferences;
	private String openid;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);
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
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		userId = preferences.getString("userId", "");
		openid = preferences.getString("openid", "");
		queue = Volley.newRequestQueue(this);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
		// The bottom margin is 9% of screen height; for example, a 1920-pixel screen gives 172,
		// since 172.8 is truncated.
		indicatorLayoutParams.bottomMargin = (int) (Utils.getScreenHeight(this) * 0.09f);
		indicator.setPointNum(3);
		for (int i = 0; i < draws.length; i++) {
			// Inflated with a null parent because the pager adapter attaches each view itself when
			// the page is instantiated.
			View view = getLayoutInflater().inflate(R.layout.layout_guide_item, null);
			view.setBackgroundResource(draws[i]);
			views.add(view);
			// Only the last page's button gets a listener and is made visible; the buttons on the
			// other pages keep whatever visibility the layout gives them.
			if(i==draws.length-1){
				Button enter = (Button) view.findViewById(R.id.enter);
				RelativeLayout.LayoutParams enterLayoutParams = (RelativeLayout.LayoutParams) enter.getLayoutParams();
				// 21% of screen height; for example, 1920 pixels gives 403, since 403.2 is
				// truncated.
				enterLayoutParams.bottomMargin = (int) (Utils.getScreenHeight(this) * 0.21f);
				enter.setOnClickListener(this);
				enter.setVisibility(View.VISIBLE);// 最后一页显示进入按钮
			}
		}

		// Every page view is built up front and kept in views; instantiateItem attaches the stored
		// view for a position and returns it as the key, which is why isViewFromObject can compare
		// by identity.
		viewpager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				View layout = views.get(position);
				viewpager.addView(layout);
				return layout;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				View layout = views.get(position);
				viewpager.removeView(layout);
			}
		});

		viewpager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Called repeatedly while scrolling: position is the page at the left and
				// positionOffset runs from 0 toward 1 as the next page slides in, so the indicator
				// can move its dot between points.
				indicator.updatePoint(positionOffset);
				indicator.setCurrIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter:
			checkEnter();
			break;
		}
	}

	private void checkEnter() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		map.put("openid", openid);
		// The ostype parameter is sent as the string 0; the OS version, brand and model are read
		// from Build when the request is made.
		map.put("ostype", 0 + "");
		map.put("deviceid", Utils.getImei(this));
		// deviceid:设备号
		// osversion:系统版本
		// macaddress:mac
		// devicename:手机名称
		map.put("osversion", android.os.Build.VERSION.RELEASE);
		map.put("macaddress", Utils.getLocalMacAddress(this));
		map.put("devicename", Build.BRAND + Build.MODEL);
		Log.i("wo", map.toString());
		NetworkUtils.access("http://www.appserver.example/giftservice/CheckUser.ashx", map, queue, new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					Intent intent;
					// Only a success result goes to MainActivity; the firstIn flag is written only
					// on the other branch.
					if ("success".equals(jsonObject.getString("result"))) {
						intent = new Intent(GuideActivity.this, MainActivity.class);
					} else {
						intent = new Intent(GuideActivity.this, LoginActivity.class);
						intent.putExtra("type", jsonObject.getString("loginstate"));
						Editor edit = preferences.edit();
						edit.putBoolean("firstIn", false);
						// commit writes the flag synchronously, before the login screen is
						// started.
						edit.commit();
					}
					startActivity(intent);
					// Finishing removes the guide from the back stack whichever screen was opened.
					finish();
				} catch (Exception e) {
					Log.i("wo", e.toString());
				}
			}

			@Override
			public void onFail() {
				Log.i("wo", "onFail");
			}
		}, Request.Method.POST);
	}
}
