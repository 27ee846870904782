/*
 * Runs the home screen. initView lays out four image tiles in a 2x2 grid sized to fit the screen,
 * hooks every tappable view to one onClick switch, and builds up to three dialogs. Four POST
 * requests then fill the screen: income labels and MyApp fields, a one-time message dialog, a
 * notice dialog, and the cart dot on the HomeCircleView. initView must run first because it sets
 * activity and creates the views and dialogs that every request and callback uses.
 * SharedPreferences "user" holds the keys thb, contentmd5 and isshow, which decide whether a
 * dialog is shown.
 */
package com.bravevel.libaozhushou.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.Request;
import com.bravevel.libaozhushou.CyhxListActivity;
import com.bravevel.libaozhushou.HbActivity;
import com.bravevel.libaozhushou.HelpActivity;
import com.bravevel.libaozhushou.JxedActivity;
import com.bravevel.libaozhushou.MainActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.SyRecordActivity;
import com.bravevel.libaozhushou.TtkpActivity;
import com.bravevel.libaozhushou.WdlbActivity;
import com.bravevel.libaozhushou.WzryActivity;
import com.bravevel.libaozhushou.XsrwActivity;
import com.bravevel.libaozhushou.YxlmListActivity;
import com.bravevel.libaozhushou.myview.HomeCircleView;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;
import com.bravevel.libaozhushou.utils.passwordMD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment1 extends Fragment implements OnClickListener {
	private MainActivity activity;
	private TextView txtTotal, txtToday, txtNow, txtGg, txtContent, txtContent1,
			txtTitle;
	private Dialog dialogNew, dialogNew1, dialogLhb;
	private HomeCircleView wdlb;
	private SharedPreferences preferences;

	/**
	 * Income and the cart dot are fetched again each time the screen returns to the front. On
	 * first display, cartList therefore runs twice, once from onCreateView and once here.
	 */
	@Override
	public void onResume() {
		userBaseInfo();
		cartList();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View layout = inflater.inflate(R.layout.fragment_fragment1, container,
				false);
		// This must come before the three requests: they read activity, and their callbacks write
		// into views and dialogs that initView creates.
		initView(layout);
		UserMessage();
		Notice();
		cartList();
		return layout;
	}

	private void initView(View layout) {
		activity = (MainActivity) getActivity();
		preferences = activity.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// With a translucent status bar, the header grows to 160dp plus the status bar height so
		// its content is not drawn under the bar.
		if (Utils.translucentStatus(activity)) {
			layout.findViewById(R.id.layout_s).getLayoutParams().height = Utils
					.dip2px(activity, 160) + Utils.getStatusHeight(activity);
		}
		final ImageView image1 = new ImageView(activity), image2 = new ImageView(
				activity), image3 = new ImageView(activity), image4 = new ImageView(
				activity);

		// All four tiles share this fragment's onClick; it tells them apart by the ids 1 to 4 set
		// below.
		image1.setOnClickListener(this);
		image2.setOnClickListener(this);
		image3.setOnClickListener(this);
		image4.setOnClickListener(this);
		int width = Utils.getScreenWidth(activity);
		// Height left for the grid is the screen height minus 220dp, the status bar and a quarter
		// of the width.
		int height = Utils.getScreenHeight(activity) - Utils.dip2px(activity, 220)
				- Utils.getStatusHeight(activity) - width / 4;
		// Each tile fits the smaller side. For example, with width 1080, height 915 and jianju 15,
		// height wins: h = (915 - 45) / 2 = 435 and w = (int) (435 * 1.08) = 469. If width wins, w
		// = (width - 3 * jianju) / 2 and h = w / 1.08. If the two sides are equal, the width
		// branch is taken.
		int s = Math.min(width, height);
		int w = 0, h = 0, jianju = Utils.dip2px(activity, 5);
		if (s == width) {
			w = (width - jianju * 3) / 2;
			h = (int) (w / 1.08f);
		} else if (s == height) {
			h = (height - jianju * 3) / 2;
			w = (int) (h * 1.08f);
		}

		final RelativeLayout relativeLayout = (RelativeLayout) layout
				.findViewById(R.id.layout1);
		LayoutParams params1 = new RelativeLayout.LayoutParams(w, h);
		image1.setLayoutParams(params1);
		// The ids 1 to 4 act both as anchors for the RIGHT_OF and BELOW rules and as the first
		// four cases in onClick.
		image1.setId(1);
		image1.setBackgroundResource(R.drawable.cyhx1);
		relativeLayout.addView(image1);

		LayoutParams params2 = new RelativeLayout.LayoutParams(w, h);
		// A left margin of 3 * jianju matches the 3 * jianju subtracted when w was computed, so in
		// the width branch the two tiles fill the row exactly.
		params2.leftMargin = 3 * jianju;
		params2.addRule(RelativeLayout.RIGHT_OF, image1.getId());
		image2.setBackgroundResource(R.drawable.ttkp2);
		image2.setId(2);
		image2.setLayoutParams(params2);
		relativeLayout.addView(image2);

		LayoutParams params3 = new RelativeLayout.LayoutParams(w, h);
		params3.topMargin = jianju;
		params3.addRule(RelativeLayout.BELOW, image1.getId());
		image3.setBackgroundResource(R.drawable.wzry3);
		image3.setId(3);
		image3.setLayoutParams(params3);
		relativeLayout.addView(image3);

		LayoutParams params4 = new RelativeLayout.LayoutParams(w, h);
		params4.topMargin = jianju;
		params4.leftMargin = 3 * jianju;
		params4.addRule(RelativeLayout.RIGHT_OF, image3.getId());
		// Tile 4 is placed by two rules: to the right of tile 3 and below tile 2.
		params4.addRule(RelativeLayout.BELOW, image2.getId());
		image4.setBackgroundResource(R.drawable.yxlm4);
		image4.setLayoutParams(params4);
		image4.setId(4);
		relativeLayout.addView(image4);

		layout.findViewById(R.id.to_jx).setOnClickListener(this);
		layout.findViewById(R.id.to_xsrw).setOnClickListener(this);
		layout.findViewById(R.id.to_hb).setOnClickListener(this);
		layout.findViewById(R.id.layout_wd).setOnClickListener(this);
		wdlb = (HomeCircleView) layout.findViewById(R.id.to_wdlb);
		wdlb.setOnClickListener(this);
		layout.findViewById(R.id.to_sy).setOnClickListener(this);
		((TextView) layout.findViewById(R.id.txt_wd)).getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG);
		// 初始化收入
		txtTotal = (TextView) layout.findViewById(R.id.txt_total);
		txtToday = (TextView) layout.findViewById(R.id.txt_today);
		txtNow = (TextView) layout.findViewById(R.id.txt_now);
		// 初始化公告
		txtGg = (TextView) layout.findViewById(R.id.gonggao);

		View viewNew = activity.getLayoutInflater().inflate(
				R.layout.dialog_new, null);
		dialogNew = new Dialog(activity, R.style.mydialog);
		// This dialog has its own cancel listener because its button shares the id R.id.cancle
		// with dialogNew1's button, and the switch in onClick would close dialogNew1 instead.
		viewNew.findViewById(R.id.cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogNew.cancel();
					}
				});
		txtContent = (TextView) viewNew.findViewById(R.id.txt_content);
		dialogNew.setContentView(viewNew);

		View viewNew1 = activity.getLayoutInflater().inflate(
				R.layout.dialog_new1, null);
		// These two buttons go through onClick: cancle closes dialogNew1, and nomore also stores
		// isshow = false.
		viewNew1.findViewById(R.id.cancle).setOnClickListener(this);
		viewNew1.findViewById(R.id.nomore).setOnClickListener(this);
		txtContent1 = (TextView) viewNew1.findViewById(R.id.txt_content);
		txtTitle = (TextView) viewNew1.findViewById(R.id.txt_title);
		dialogNew1 = new Dialog(activity, R.style.mydialog);
		dialogNew1.setContentView(viewNew1);

		// 此用户没有领取红包
		if (!preferences.getBoolean("thb", false)) {
			View viewLhb = activity.getLayoutInflater().inflate(
					R.layout.dialog_linghb, null);
			ImageView imageHb = (ImageView) viewLhb.findViewById(R.id.image);
			View layoutHb = viewLhb.findViewById(R.id.layout);
			viewLhb.findViewById(R.id.btn_thb).setOnClickListener(this);
			Bitmap bitmapHb = BitmapFactory.decodeResource(getResources(),
					R.drawable.lgb);

			layoutHb.getLayoutParams().width = Utils.getScreenWidth(activity);
			imageHb.getLayoutParams().width = Utils.getScreenWidth(activity);

			// Both views are sized to the screen width with a height that keeps the bitmap's
			// ratio. For example, a 600x800 bitmap gives bi = 0.75, so a 1080-wide screen gets a
			// height of 1080 / 0.75 = 1440.
			float bi = (float) bitmapHb.getWidth() / bitmapHb.getHeight();
			layoutHb.getLayoutParams().height = (int) (Utils
					.getScreenWidth(activity) / bi);
			imageHb.getLayoutParams().height = (int) (Utils
					.getScreenWidth(activity) / bi);

			dialogLhb = new Dialog(activity, R.style.mydialog);
			dialogLhb.setContentView(viewLhb);
		}
	}

	/**
	 * Shows dialogNew with the HTML message whenever the result is "success". It runs only from
	 * onCreateView, so it fires again each time the view is recreated. Failures and bad JSON are
	 * ignored.
	 */
	private void UserMessage() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", activity.getUserId_2());
		NetworkUtils.access("http://www.gift-host.example/giftservice/UserMessage.ashx", map, activity.getQueue(),
				new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success".equals(jsonObject
									.getString("result"))) {
								txtContent.setText(Html.fromHtml(jsonObject
										.getString("message")));
								dialogNew.show();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Decides whether to show the notice dialog by comparing the MD5 of the content with the hash
	 * stored in contentmd5.
	 */
	private void Notice() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", activity.getUserId_2());
		NetworkUtils.access("http://www.gift-host.example/giftservice/Notice.ashx", map, activity.getQueue(),
				new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success".equals(jsonObject
									.getString("result"))) {
								String contentmd5 = preferences.getString(
										"contentmd5", "");
								boolean isshow = preferences.getBoolean("isshow",
										true);
								// New content always shows, and it resets isshow to true even
								// after "no more" was chosen. The new hash is stored, so the same
								// content is not treated as new again.
								if (!passwordMD5.pwdMD5(
										jsonObject.getString("content")).equals(
										contentmd5)) {
									txtTitle.setText(jsonObject
											.getString("title"));
									txtContent1.setText(jsonObject
											.getString("content"));
									dialogNew1.show();
									Editor eidtor = preferences.edit();
									eidtor.putBoolean("isshow", true);
									eidtor.putString("contentmd5",
											passwordMD5.pwdMD5(jsonObject
													.getString("content")));
									eidtor.commit();
								} else {
									// The same content shows again only until the user presses
									// nomore, which sets isshow to false.
									if (isshow) {
										txtTitle.setText(jsonObject
												.getString("title"));
										txtContent1.setText(jsonObject
												.getString("content"));
										dialogNew1.show();
									}
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * Turns the dot on the HomeCircleView on when the reply is a non-empty JSON array. An empty
	 * reply or an empty array turns it off. invalidate makes the view redraw with the new flag. A
	 * reply that is not an array throws, and the dot keeps its previous state.
	 */
	private void cartList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", activity.getUserId_2());
		NetworkUtils.access("http://www.gift-host.example/giftservice/CartList.ashx", map, activity.getQueue(),
				new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							if(!"".equals(response)){
								JSONArray jsonArray = new JSONArray(response);
								int length = jsonArray.length();
								if (length != 0) {
									wdlb.isshowCircle = true;
									wdlb.invalidate();
								} else {
									wdlb.isshowCircle = false;
									wdlb.invalidate();
								}
							}else{
								wdlb.isshowCircle = false;
								wdlb.invalidate();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * On a "success" result, fills the three income labels and copies photo, name, userid and
	 * nowscore into static MyApp fields for other screens. If any key is missing, getString throws
	 * and the later steps are skipped.
	 */
	private void userBaseInfo() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userid", activity.getUserId_2());
		NetworkUtils.access("http://www.gift-host.example/giftservice/UserBaseInfo.ashx", param, activity.getQueue(),
				new OnResponse() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if ("success".equals(jsonObject
									.getString("result"))) {
								txtTotal.setText("总收入："
										+ jsonObject.getString("totalscore")
										+ "元");
								txtToday.setText("今日收入："
										+ jsonObject.getString("todayscore")
										+ "元");
								txtNow.setText(jsonObject.getString("nowscore"));
								MyApp.photo = jsonObject.getString("photo");
								MyApp.name = jsonObject.getString("name");
								MyApp.userid = jsonObject.getString("userid");
								MyApp.nowScore = jsonObject
										.getString("nowscore");
								// The dialog opens only when totalscore is exactly the string
								// "2.00", dialogLhb was built, and thb is still false.
								if ("2.00"
										.equals(jsonObject
												.getString("totalscore"))) {
									if (dialogLhb != null && !preferences.getBoolean("thb", false)) {
										dialogLhb.show();
									}
								}
								// thb is set after the first successful reply whether or not the
								// dialog was shown, so the red-packet dialog can appear at most
								// once for this preference store.
								if (!preferences.getBoolean("thb", false)) {
									Editor eidtor = preferences.edit();
									eidtor.putBoolean("thb", true);
									eidtor.commit();
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFail() {
					}
				}, Request.Method.POST);
	}

	/**
	 * One switch handles the four tiles (ids 1 to 4), the layout's navigation views and the
	 * buttons inside dialogNew1 and dialogLhb. Any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 1:
			startActivity(new Intent(activity, CyhxListActivity.class));
			break;
		case 2:
			startActivity(new Intent(activity, TtkpActivity.class));
			break;
		case 3:
			startActivity(new Intent(activity, WzryActivity.class));
			break;
		case 4:
			startActivity(new Intent(activity, YxlmListActivity.class));
			break;
		case R.id.to_hb:
			startActivity(new Intent(activity, HbActivity.class));
			break;
		case R.id.to_sy:
			startActivity(new Intent(activity, SyRecordActivity.class));
			break;
		case R.id.to_xsrw:
			startActivity(new Intent(activity, XsrwActivity.class));
			break;
		case R.id.to_jx:
			startActivity(new Intent(activity, JxedActivity.class));
			break;
		case R.id.to_wdlb:
			startActivity(new Intent(activity, WdlbActivity.class));
			break;
		case R.id.cancle:
			dialogNew1.cancel();
			break;
		// This listener exists only when dialogLhb was built in initView, so dialogLhb is not null
		// here.
		case R.id.btn_thb:
			dialogLhb.cancel();
			break;
		// Stores isshow = false so that unchanged notice content stays hidden until new content
		// arrives.
		case R.id.nomore:
			Editor editor = preferences.edit();
			editor.putBoolean("isshow", false);
			editor.commit();
			dialogNew1.cancel();
			break;
		case R.id.layout_wd:
			startActivity(new Intent(activity,HelpActivity.class));
			break;
		default:
			break;
		}
	}

}
