/*
 * Runs the login screen: a phone-and-password login or a device-only login links an existing
 * account, and a QQ or WeChat authorization then signs the user in. Both existing-account requests
 * store the server's userid in oldRetrunUserId and swap layoutNm for layoutCd on success. A
 * platform login runs login, then getUserInfo, then either oldUserBind (when oldRetrunUserId is
 * set) or userLogin. Those two server calls, on success, save userId and openid in the private
 * "user" preferences, open MainActivity and finish this activity. progressDialog is created when
 * authorization starts and cancelled by whichever later callback ends the flow.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue.IdleHandler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.NetworkUtils.OnResponse;
import com.bravevel.libaozhushou.utils.Utils;
import com.bravevel.libaozhushou.utils.YoumengShare;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	private TextView txtLyh, txtXyh;
	private View layoutLyh, layoutXyh, layoutNm, layoutCd, layoutControll, root;
	private PopupWindow popupWindow;
	private EditText account, password;
	private SharedPreferences preferences;
	private UMSocialService mController;
	private RequestQueue queue;
	/**
	 * Assigned only by the success branches of oldUserSkipLogin and oldUserLogin. While it is
	 * null, a finished platform login goes to userLogin; otherwise it goes to oldUserBind with
	 * this id.
	 */
	private String oldRetrunUserId;
	/**
	 * Created in the onStart callback of login. It is cancelled by the auth error, cancel and
	 * empty-uid paths, or by the response callbacks of userLogin and oldUserBind.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		Intent intent = getIntent();
		queue = Volley.newRequestQueue(this);
		/**
		 * 透明状态栏
		 */
		if (Utils.translucentStatus(this)) {
			// With a translucent status bar, the title bar is made as tall as the action bar plus
			// the status bar, so its contents sit below the status bar.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils
					.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		root = findViewById(R.id.layout_root);
		String type = intent.getStringExtra("type");
		txtLyh = (TextView) findViewById(R.id.txt_lyh);
		txtLyh.setOnClickListener(this);
		txtXyh = (TextView) findViewById(R.id.txt_xyh);
		txtXyh.setOnClickListener(this);

		layoutLyh = findViewById(R.id.layout_lyh);
		layoutXyh = findViewById(R.id.layout_xyh);
		layoutCd = findViewById(R.id.layout_cd);
		layoutNm = findViewById(R.id.layout_nm);
		layoutControll = findViewById(R.id.layout_c);
		findViewById(R.id.forget_password).setOnClickListener(this);// 忘记密码
		account = (EditText) findViewById(R.id.account);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		// The "type" extra picks the starting state. "11" shows layoutCd instead of layoutNm and
		// opens the popup. "21" selects the txtXyh tab, and "22" selects the txtLyh tab. "12"
		// hides the tab bar and layoutXyh. Null or any other value keeps the inflated layout; the
		// literal-first equals makes a null extra safe.
		if ("11".equals(type)) {
			layoutNm.setVisibility(View.GONE);
			layoutCd.setVisibility(View.VISIBLE);
			// The popup waits for the first idle moment because showAtLocation needs root attached
			// to a window, which has not happened yet during onCreate. Returning false removes the
			// handler after one run.
			Looper.myQueue().addIdleHandler(new IdleHandler() {
				@Override
				public boolean queueIdle() {
					showPopupWindow();
					return false;
				}
			});
		} else if ("21".equals(type)) {
			cleanClick(txtXyh, R.drawable.shape3);
			layoutLyh.setVisibility(View.GONE);
			layoutXyh.setVisibility(View.VISIBLE);
		} else if ("22".equals(type)) {
			cleanClick(txtLyh, R.drawable.shape2);
			layoutLyh.setVisibility(View.VISIBLE);
			layoutXyh.setVisibility(View.GONE);
		} else if ("12".equals(type)) {
			layoutControll.setVisibility(View.GONE);
			layoutXyh.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_qq1).setOnClickListener(this);
		findViewById(R.id.btn_wx).setOnClickListener(this);
		findViewById(R.id.btn_wx1).setOnClickListener(this);
		findViewById(R.id.btn_skin).setOnClickListener(this);
		// The shared static controller from YoumengShare serves both the OAuth call and the
		// profile lookup.
		mController = YoumengShare.mController;
		YoumengShare.configPlatforms("www.baidu.com", "dfdfdfdf", "dfdfdfdf", this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking needs this onResume call paired with the onPause call below.
		MobclickAgent.onResume(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the popup's close button uses this id, and its listener is set in showPopupWindow,
		// so popupWindow already exists here.
		case R.id.close:
			popupWindow.dismiss();
			break;
		case R.id.txt_lyh:
			cleanClick(txtLyh, R.drawable.shape2);
			layoutLyh.setVisibility(View.VISIBLE);
			layoutXyh.setVisibility(View.GONE);
			break;
		case R.id.txt_xyh:
			cleanClick(txtXyh, R.drawable.shape3);
			layoutLyh.setVisibility(View.GONE);
			layoutXyh.setVisibility(View.VISIBLE);
			break;
		// Each platform has two buttons, and both start the same OAuth flow.
		case R.id.btn_qq:
		case R.id.btn_qq1:
			login(SHARE_MEDIA.QQ);
			break;
		case R.id.btn_wx:
		case R.id.btn_wx1:
			login(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.btn_login:
			// The checks run in order (empty account, phone format, empty password), and only the
			// first failure is shown.
			if (Utils.checkIsEmpty(account)) {
				Utils.toast("账号不能为空", this);
			} else if (!Utils.checkIsPhone(account)) {
				Utils.toast("请输入正确格式的手机号码", this);
			} else if (Utils.checkIsEmpty(password)) {
				Utils.toast("密码不能为空", this);
			} else {
				oldUserLogin();
			}
			break;
		case R.id.btn_skin:
			oldUserSkipLogin();
			break;
		case R.id.forget_password:
			startActivity(new Intent(this, ForgetPswActivity.class));
			break;
		}
	}

	private void showPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_login, null);
		contentView.findViewById(R.id.close).setOnClickListener(this);
		// The popup fills the width and 70% of the screen height, for example 1344 px on a 1920 px
		// screen. The final true makes it focusable.
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				(int) (Utils.getScreenHeight(this) * 0.7f), true);
		popupWindow.setTouchable(true);
		// Returning false passes every touch on to the popup's own views.
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Giving the popup a background drawable lets older Android versions dismiss it on an
		// outside touch or Back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(root, Gravity.TOP, 0, 0);

	}

	/**
	 * 老用户无密码登录
	 */
	private void oldUserSkipLogin() {
		Map<String, String> param = new HashMap<String, String>();
		// Only the device id is sent, so the server finds the account from the device alone.
		param.put("deviceid", Utils.getImei(this));
		NetworkUtils.access("http://www.giftservice.example/giftservice/OldUserSkipLogin.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// On "success" the account id is kept and the form panel gives way to
					// layoutCd, so the next platform login binds to it. The server's msg is
					// toasted either way. Malformed JSON and network failure are ignored silently.
					if ("success".equals(jsonObject.getString("result"))) {
						oldRetrunUserId = jsonObject.getString("userid");
						layoutNm.setVisibility(View.GONE);
						layoutCd.setVisibility(View.VISIBLE);
					}
					Utils.toast(jsonObject.getString("msg"), LoginActivity.this);
				} catch (Exception e) {

				}

			}

			@Override
			public void onFail() {

			}

		}, Request.Method.POST);
	}

	/**
	 * 老用户登录
	 */
	private void oldUserLogin() {
		Map<String, String> param = new HashMap<String, String>();
		// The phone number checked in onClick goes out as "uid".
		param.put("uid", account.getText().toString());
		param.put("password", password.getText().toString());
		param.put("deviceid", Utils.getImei(this));
		NetworkUtils.access("https://www.giftservice.example/giftservice/OldUserLogin.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// This success handling is the same as in oldUserSkipLogin.
					if ("success".equals(jsonObject.getString("result"))) {
						oldRetrunUserId = jsonObject.getString("userid");
						layoutNm.setVisibility(View.GONE);
						layoutCd.setVisibility(View.VISIBLE);
					}
					Utils.toast(jsonObject.getString("msg"), LoginActivity.this);
				} catch (Exception e) {

				}

			}

			@Override
			public void onFail() {

			}

		}, Request.Method.POST);
	}

	/**
	 * 读取assets中UserConfig的内容
	 */
	private String getUserCode() {
		// Returns null if the asset cannot be opened or read, and that null then goes out as the
		// parentuser parameter.
		String yourInfo = null;
		try {
			InputStream in = getAssets().open("UserConfig");
			// available() is used as the whole asset size, and a single read fills the buffer,
			// which is then decoded as GB2312.
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			yourInfo = new String(buffer, "GB2312");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return yourInfo;
	}

	/**
	 * 第三方登录
	 */
	private void userLogin(String openid, String txtype, String txname, String txphoto) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("openid", openid);
		param.put("txtype", txtype);
		param.put("txname", txname);
		// parentuser carries the contents of the UserConfig asset.
		param.put("parentuser", getUserCode());
		param.put("txphoto", txphoto);
		param.put("ostype", "0");
		param.put("deviceid", Utils.getImei(this));
		param.put("osversion", android.os.Build.VERSION.RELEASE);
		param.put("macaddress", Utils.getLocalMacAddress(this));
		param.put("devicename", android.os.Build.BRAND + android.os.Build.MODEL);
		NetworkUtils.access("http://www.giftservice.example/giftservice/UserLogin.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// On success the userid and openid returned by the server, not the local
					// values, are written with commit, which writes to disk before returning.
					// MainActivity then opens and this activity finishes.
					if ("success".equals(jsonObject.getString("result"))) {
						Editor editor = preferences.edit();
						editor.putString("userId", jsonObject.getString("userid"));
						editor.putString("openid", jsonObject.getString("openid"));
						editor.commit();
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
					Utils.toast(jsonObject.getString("msg"), LoginActivity.this);
				} catch (Exception e) {

				}
				// Placed after the try block, so the dialog also closes when parsing fails.
				progressDialog.cancel();

			}

			@Override
			public void onFail() {
				progressDialog.cancel();
				Utils.toast("登录失败,请重新登录", LoginActivity.this);
			}

		}, Request.Method.POST);
	}

	/**
	 * 老用户绑定
	 */
	private void oldUserBind(String userid, String openid, String txtype, String txname, String txphoto) {
		Map<String, String> param = new HashMap<String, String>();
		// Same request as userLogin, plus the id of the existing account that the platform
		// identity is bound to.
		param.put("userid", userid);
		param.put("openid", openid);
		param.put("txtype", txtype);
		param.put("txname", txname);
		param.put("parentuser", getUserCode());
		param.put("txphoto", txphoto);
		param.put("ostype", "0");
		param.put("deviceid", Utils.getImei(this));
		param.put("osversion", android.os.Build.VERSION.RELEASE);
		param.put("macaddress", Utils.getLocalMacAddress(this));
		param.put("devicename", android.os.Build.BRAND + android.os.Build.MODEL);
		NetworkUtils.access("http://www.giftservice.example/giftservice/OldUserBind.ashx", param, queue, new OnResponse() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if ("success".equals(jsonObject.getString("result"))) {
						Editor editor = preferences.edit();
						editor.putString("userId", jsonObject.getString("userid"));
						editor.putString("openid", jsonObject.getString("openid"));
						editor.commit();
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
					Utils.toast(jsonObject.getString("msg"), LoginActivity.this);
				} catch (Exception e) {

				}
				progressDialog.cancel();

			}

			@Override
			public void onFail() {
				progressDialog.cancel();
				Utils.toast("登录失败,请重新登录", LoginActivity.this);
			}

		}, Request.Method.POST);
	}

	/**
	 * 切换类型
	 */
	private void cleanClick(TextView textview, int rsid) {
		// Both tabs are first reset to the same text color and a transparent background. Then the
		// chosen one gets white text and the given background drawable.
		txtXyh.setTextColor(0xffed3d28);
		txtLyh.setTextColor(0xffed3d28);
		txtXyh.setBackgroundColor(Color.TRANSPARENT);
		txtLyh.setBackgroundColor(Color.TRANSPARENT);
		textview.setTextColor(Color.WHITE);
		textview.setBackgroundResource(rsid);
	}

	@Override
	public void onBackPressed() {
		// Confirming calls System.exit, which ends the whole process rather than just this
		// activity. The negative button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出礼包助手吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 登陆
	 */
	private void login(SHARE_MEDIA platform) {
		// onStart shows the progress dialog. A completed authorization with a non-empty uid moves
		// on to getUserInfo; errors, cancels and an empty uid close the dialog.
		mController.doOauthVerify(this, platform, new UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {
				progressDialog = ProgressDialog.show(LoginActivity.this, null, "正在登录，请稍等...", false);
				progressDialog.setCancelable(true);
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				progressDialog.cancel();
				Utils.toast("登录失败,请重新登录", LoginActivity.this);
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				final String uid = value.getString("uid");
				// The uid only decides success. It is the "openid" value from the same bundle that
				// goes on to the server.
				if (!TextUtils.isEmpty(uid)) {
					getUserInfo(platform, value.getString("openid"));
				} else {
					progressDialog.cancel();
					Toast.makeText(LoginActivity.this, "授权失败...", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				progressDialog.cancel();
			}
		});
	}

	/**
	 * 得到用户信息
	 */
	private void getUserInfo(final SHARE_MEDIA platform, final String openid) {
		mController.getPlatformInfo(LoginActivity.this, platform, new UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// QQ sends txtype "0" with screen_name and profile_image_url, and WeChat sends "1"
				// with nickname and headimgurl. A missing key becomes the text "null" through
				// string concatenation. With null info or any other platform, no request is sent.
				if (info != null) {
					if (platform == SHARE_MEDIA.QQ) {
						if (oldRetrunUserId != null) {
							oldUserBind(oldRetrunUserId, openid, "0", info.get("screen_name") + "",
									info.get("profile_image_url") + "");
						} else {
							userLogin(openid, "0", info.get("screen_name") + "", info.get("profile_image_url") + "");
						}

					} else if (platform == SHARE_MEDIA.WEIXIN) {
						if (oldRetrunUserId != null) {
							oldUserBind(oldRetrunUserId, openid, "1", info.get("nickname") + "",
									info.get("headimgurl") + "");
						} else {
							userLogin(openid, "1", info.get("nickname") + "", info.get("headimgurl") + "");
						}
					}
				}

			}
		});
	}
}
