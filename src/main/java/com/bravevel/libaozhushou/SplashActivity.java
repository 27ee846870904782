/*
 * Startup gate that decides which screen the app opens first. onCreate reads the saved user record
 * and checks for a SIM, then for an emulator, then for a network, in that order. Only when all
 * three pass does appUpgrade ask the server for a newer version. A newer version opens a dialog
 * whose buttons drive the download through UpdateManager. Otherwise a first launch goes to
 * GuideActivity, and later launches ask CheckUser, which leads to MainActivity or LoginActivity.
 * Failure paths end in buildErrorDialog, whose button finishes the activity.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.UpdateManager;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 闪屏
 */
public class SplashActivity extends Activity implements OnClickListener {

	/**
	 * Same "user" preferences file that the other screens read userId from.
	 */
	private SharedPreferences preferences;
	/**
	 * apkurl and fileName are filled only from an upgrade reply whose result is true, and they are
	 * read when the update button is pressed.
	 */
	private String userId, openid, apkurl, fileName;
	private RequestQueue queue;
	private Dialog updateDialog;
	/**
	 * head holds the update text and buttons, and foot holds the download progress; onClick swaps
	 * which one is visible.
	 */
	private View head, foot;
	private boolean firstIn;
	private TextView progress;
	private ProgressBar progressBar;
	private UpdateManager updateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		queue = Volley.newRequestQueue(this);

		preferences = getSharedPreferences("user", MODE_PRIVATE);
		userId = preferences.getString("userId", "");
		openid = preferences.getString("openid", "");
		// A missing key defaults to true, so a fresh install counts as a first launch; no code
		// here writes the flag back.
		firstIn = preferences.getBoolean("firstIn", true);

		// The checks are nested, so only the first one that fails shows its message; for example,
		// a device without a SIM never reaches the emulator or network check.
		if (Utils.isSim(this)) {
			if (!com.cytenor.Utils.isEmulator(this)) {
				if (Utils.isNetworkAvailable(this)) {
					appUpgrade();
				} else {
					buildErrorDialog("网络链接异常，请检查是否连接网络");
				}
			} else {
				buildErrorDialog("非常抱歉！程序运行异常，检测到非法设备！");
			}
		} else {
			buildErrorDialog("非常抱歉！程序运行异常，请检测您的手机是否装有SIM卡！");
		}

		// Push setup runs whatever the checks decided, even while an error dialog is showing; any
		// exception it throws is swallowed, so it cannot stop startup.
		try {
			PushAgent mPushAgent = PushAgent.getInstance(this);
			mPushAgent.onAppStart();
			mPushAgent.enable();
		} catch (Exception e) {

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
	 * Pressing the button closes the splash screen, so the user must relaunch the app to try
	 * again.
	 */
	public void buildErrorDialog(String msg) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}

	/**
	 * type "0" and the local version name let the server decide whether this package needs an
	 * update.
	 */
	private void appUpgrade() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("type", "0");
		param.put("package", Utils.getPackageName(this));
		param.put("localversion", Utils.getVersionName(this));
		NetworkUtils.access("http://www.gift-backend.example/giftservice/AppUpgrade.ashx", param, queue, new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Routing continues only when the result is false; an available update holds
					// the user on this screen until the dialog is handled.
					if (jsonObject.getBoolean("result")) {
						apkurl = jsonObject.getString("appurl");
						fileName = jsonObject.getString("filename");
						String updateContent = jsonObject.getString("comment");
						String verName = jsonObject.getString("vername");
						buildUpdateDialog(verName, updateContent);
					} else {
						// First-run users go to the guide and skip the CheckUser request here.
						if (firstIn) {
							go(GuideActivity.class);
						} else {
							checkEnter();
						}
					}
				} catch (Exception e) {
					// Any missing key or malformed JSON lands here and is reported to the user as
					// a network error.
					buildErrorDialog("网络链接异常，请检查是否连接网络");
				}
			}

			@Override
			public void onFail() {
				buildErrorDialog("网络链接异常，请检查是否连接网络");
			}

		}, Request.Method.POST);

	}

	/**
	 * Sends the stored ids plus device details; ostype "0" matches the type "0" sent by
	 * appUpgrade.
	 */
	private void checkEnter() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		map.put("openid", openid);
		map.put("ostype", "0");
		map.put("deviceid", Utils.getImei(this));
		map.put("osversion", Build.VERSION.RELEASE);
		map.put("macaddress", Utils.getLocalMacAddress(this));
		// Brand and model are joined with no separator, so brand "Xyz" and model "A1" are sent as
		// "XyzA1".
		map.put("devicename", Build.BRAND + Build.MODEL);
		NetworkUtils.access("http://www.gift-backend.example/giftservice/CheckUser.ashx", map, queue, new OnResponse() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only the exact string "success" opens the main screen; any other result goes
					// to login.
					if ("success".equals(jsonObject.getString("result"))) {
						go(MainActivity.class);
					} else {
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						// The server's loginstate is passed to LoginActivity under the key "type".
						intent.putExtra("type", jsonObject.getString("loginstate"));
						startActivity(intent);
						finish();
					}
				} catch (Exception e) {
					buildErrorDialog("网络链接异常，请检查是否连接网络");
				}
			}

			@Override
			public void onFail() {
				buildErrorDialog("网络链接异常，请检查是否连接网络");
			}
		}, Request.Method.POST);
	}

	/**
	 * Calling finish keeps the splash off the back stack, so Back from the next screen does not
	 * return here.
	 */
	private void go(Class clazz) {
		startActivity(new Intent(this, clazz));
		finish();
	}

	/**
	 * head, foot, progressBar and progress are kept in fields because onClick and UpdateManager
	 * use them after this method returns.
	 */
	private void buildUpdateDialog(String verName, String updateContent) {
		View viewUpdate = getLayoutInflater().inflate(R.layout.update_dialog, null);
		TextView updatelog = (TextView) viewUpdate.findViewById(R.id.updatelog);
		Button btn_update = (Button) viewUpdate.findViewById(R.id.btn_update);
		Button btn_cancle = (Button) viewUpdate.findViewById(R.id.btn_cancle);
		Button btn_updatecancle = (Button) viewUpdate.findViewById(R.id.btn_cancleupdate);
		head = viewUpdate.findViewById(R.id.update_head);
		foot = viewUpdate.findViewById(R.id.update_foot);
		TextView versionname = (TextView) viewUpdate.findViewById(R.id.versionname);
		versionname.setText(verName);
		progressBar = (ProgressBar) viewUpdate.findViewById(R.id.updateprogressBar);
		progress = (TextView) viewUpdate.findViewById(R.id.progress);
		updatelog.setText(updateContent);
		btn_update.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		btn_updatecancle.setOnClickListener(this);
		updateDialog = new Dialog(this, R.style.mydialog);
		updateDialog.setContentView(viewUpdate);
		// The dialog cannot be cancelled, so Back does not dismiss it; only its buttons close it.
		updateDialog.setCancelable(false);
		updateDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			head.setVisibility(View.GONE);
			foot.setVisibility(View.VISIBLE);
			// The progress widgets built in buildUpdateDialog are handed over so the download can
			// report its progress into them.
			updateManager = new UpdateManager(progressBar, progress, this);
			updateManager.execute(apkurl, fileName);
			break;
		// There is no break here: after cancelling the download, control falls through to the
		// plain cancel case, which closes the dialog and the activity.
		case R.id.btn_cancleupdate:
			// A cancelled download stops and opens no installer.
			updateManager.cancel(true);
		// Skipping the update finishes the splash without routing to any other screen.
		case R.id.btn_cancle:
			updateDialog.cancel();
			finish();
			break;
		default:
			break;
		}
	}

}
