/*
 * Robolectric tests that drive the splash, guide, login, forgot-password and change-password
 * screens through their views, then check the activities they start, the alert dialogs, the toasts
 * and the "user" shared preferences. Each test first sets the device id, either a random UUID or a
 * fixed id that its old-user data is tied to. Helpers bundle the repeated steps: started consumes
 * the next launch and checks its target, oldLogin submits the old-user form, and assertSignedIn
 * checks the saved user both locally and through the server's CheckUser answer.
 */
package com.bravevel.libaozhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The launch gate and update, the guide, the sign-ins, the old-user login and the password reset. */
public class LaunchLoginTest extends AppTestCase {

	/** Gives this test its own device, so the sign-in stand-in makes a new identity. */
	private static void device(String id) {
		// Every test calls this before opening any activity, so the screens read the id chosen for
		// that test.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/**
	 * This is the same "user" file the screens use, so the tests can read firstIn, userId and
	 * openid as the activities left them, and can also force firstIn.
	 */
	private static SharedPreferences prefs() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Each call consumes one queued launch. If some other activity was started first, the
	 * class-name assertion fails. The intent is returned so its extras can be checked.
	 */
	private static Intent started(Class<?> clazz) {
		Intent intent = nextStarted();
		assertEquals(clazz.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The tests pass "21" for the screen that splash and guide open, and "22" for the old-user
	 * form with its bind panel.
	 */
	private static LoginActivity login(String type) {
		return open(LoginActivity.class, new Intent(app(), LoginActivity.class).putExtra("type", type));
	}

	/** Fills the old-user form, taps 登录 and waits for the toast. */
	private static void oldLogin(Activity a, String phone, String password, String toast) {
		((EditText) a.findViewById(R.id.account)).setText(phone);
		((EditText) a.findViewById(R.id.password)).setText(password);
		// Both fields are filled before the click, which reads them. This lets one activity take
		// several attempts in a row, as the refusal test does.
		a.findViewById(R.id.btn_login).performClick();
		waitToast(toast);
	}

	/**
	 * The panel counts as shown only when layout_cd is VISIBLE and layout_nm is GONE. An INVISIBLE
	 * layout_nm does not count.
	 */
	private static boolean bindPanel(Activity a) {
		return a.findViewById(R.id.layout_cd).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.layout_nm).getVisibility() == View.GONE;
	}

	/**
	 * Both the local record and the server must agree: the saved userId must match, and CheckUser,
	 * called with that id and the saved openid, must answer result "success". A missing key throws
	 * JSONException, which also fails the test.
	 */
	private static void assertSignedIn(String userId) throws Exception {
		assertEquals(userId, prefs().getString("userId", ""));
		assertEquals("success", new JSONObject(post("CheckUser", "userid", userId, "openid",
				prefs().getString("openid", ""))).getString("result"));
	}

	@Test
	public void splashOpensGuideOnFirstRunThenMainOrLoginByCheckUser() throws Exception {
		device(UUID.randomUUID().toString());
		open(SplashActivity.class);
		started(GuideActivity.class);
		// commit writes synchronously, so the next splash already sees that firstIn is false and
		// takes the login or main path instead of the guide.
		prefs().edit().putBoolean("firstIn", false).commit();
		open(SplashActivity.class);
		assertEquals("21", started(LoginActivity.class).getStringExtra("type"));
		// Once a user exists, the same splash flow leads to MainActivity instead of LoginActivity.
		signUp("");
		open(SplashActivity.class);
		started(MainActivity.class);
	}

	@Test
	public void splashGateRefusesWithoutSimOnEmulatorOrOffline() {
		device(UUID.randomUUID().toString());
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The SIM is made ready again before connectivity is cut, so each refusal is caused by one
		// condition only.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertRefused("非常抱歉！程序运行异常，请检测您的手机是否装有SIM卡！");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertRefused("网络链接异常，请检查是否连接网络");
		// The network is still null at this point, yet the device message is expected. So the
		// splash judges the fingerprint before it checks connectivity.
		ShadowBuild.setFingerprint("generic/sdk/generic:4.4/KK/1:eng/test-keys");
		assertRefused("非常抱歉！程序运行异常，检测到非法设备！");
	}

	/** Opens the splash while the server can't be reached for the call named. */
	private static SplashActivity splashFailing(String name) {
		// A lambda cannot assign a local variable, so this one-slot array carries the activity out
		// of the cut block.
		SplashActivity[] splash = new SplashActivity[1];
		cutting(call(name), () -> {
			splash[0] = open(SplashActivity.class);
			// The wait happens inside the block, so the alert appears while the call is still
			// unreachable.
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		});
		return splash[0];
	}

	@Test
	public void splashToldWhenUpgradeCheckOrCheckUserFails() {
		device(UUID.randomUUID().toString());
		assertRefusedShown("网络链接异常，请检查是否连接网络", splashFailing("AppUpgrade"));
		// The first splash failed on the upgrade check. With the guide skipped, the second splash
		// reaches CheckUser, which fails here.
		prefs().edit().putBoolean("firstIn", false).commit();
		assertRefusedShown("网络链接异常，请检查是否连接网络", splashFailing("CheckUser"));
		// Neither failure may start another screen: not the guide, login or main.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	private static void assertRefused(String msg) {
		assertRefusedShown(msg, open(SplashActivity.class));
	}

	private static void assertRefusedShown(String msg, Activity splash) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message must match exactly.
		assertEquals(msg, shadowOf(dialog).getMessage().toString());
		// The positive button is expected to finish the splash, which the wait below confirms.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing the shadow's record keeps this dialog from being found by the next refusal
		// check.
		ShadowAlertDialog.reset();
		idleUntil(splash::isFinishing);
	}

	@Test
	public void splashUpdateDownloadsTheApkAndOpensTheInstaller() {
		device(UUID.randomUUID().toString());
		// Lowering the installed versionName to 0.9 makes the server's 1.0 newer, so the update
		// dialog opens.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
		SplashActivity splash = open(SplashActivity.class);
		// The wait needs a dialog that is actually showing, not just one that has been created.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((TextView) dialog.findViewById(R.id.versionname)).getText().toString());
		assertEquals("1. 新增夺宝商品\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.updatelog)).getText().toString());
		dialog.findViewById(R.id.btn_update).performClick();
		// The progress footer must appear as soon as update is tapped.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_foot).getVisibility());
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("libaozhushou_update.apk", apk.getName());
		// The saved apk must have exactly the byte length of stubs/giftservice/files/update.apk,
		// which shows the whole file was written.
		assertEquals(new File("stubs/giftservice/files/update.apk").length(), apk.length());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.updateprogressBar)).getProgress());
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress)).getText().toString());
		// Cancelling after the installer has opened closes the dialog and finishes the splash.
		dialog.findViewById(R.id.btn_cancleupdate).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
		// cancelled while its download runs (here at once, its result not yet delivered), no installer opens
		open(SplashActivity.class);
		// The wait needs a showing dialog other than the first one, so the second splash's dialog
		// is used.
		idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog again = ShadowDialog.getLatestDialog();
		// With this executor, AsyncTask background work runs inline on the calling thread. The
		// download therefore finishes inside the click below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		again.findViewById(R.id.btn_update).performClick();
		again.findViewById(R.id.btn_cancleupdate).performClick();
		// Idling now delivers whatever the finished task posted. Because cancel came first, the
		// delivery must not start the installer.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void guideShowsThreePagesAndEnterOpensLogin() {
		device(UUID.randomUUID().toString());
		GuideActivity guide = open(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The guide has exactly three pages, so item 2 is the last one.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager can keep several pages as children. The loop takes the enter view from
		// whichever page shows it. If none does, enter stays null and the click throws.
		View enter = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.enter).getVisibility() == View.VISIBLE)
				enter = pager.getChildAt(i).findViewById(R.id.enter);
		enter.performClick();
		assertEquals("21", started(LoginActivity.class).getStringExtra("type"));
		// Tapping enter records firstIn as false, so later splashes skip the guide.
		assertFalse(prefs().getBoolean("firstIn", true));
	}

	@Test
	public void qqSignInMakesAnAccountSavesItAndOpensMain() throws Exception {
		device(UUID.randomUUID().toString());
		login("21").findViewById(R.id.btn_qq).performClick();
		started(MainActivity.class);
		waitToast("注册成功，获得2.00元新手红包");
		String userId = prefs().getString("userId", "");
		// A QQ sign-in saves an openid that begins with "qq"; the WeChat test below expects
		// "weixin".
		assertTrue(prefs().getString("openid", "").startsWith("qq"));
		assertSignedIn(userId);
		// The new account's server-side name must start with "QQ_".
		assertTrue(new JSONObject(post("UserBaseInfo", "userid", userId)).getString("name").startsWith("QQ_"));
	}

	@Test
	public void oldUserLoginOrSkipShowsBindPanelAndWechatBindsTheOldAccount() throws Exception {
		// Here the device id is fixed, unlike the random ids in the other tests. The skip path
		// below finds old user 100002 (phone 13800000002) for this device.
		device("860000000000002");
		oldLogin(login("22"), "13800000002", "654321", "登录成功，请绑定QQ或微信");
		LoginActivity a = login("22");
		// No form is filled this time. The skip button alone finds the old user by device and
		// shows the masked phone in its toast.
		a.findViewById(R.id.btn_skin).performClick();
		waitToast("找到老用户138****0002，请绑定QQ或微信");
		assertTrue(bindPanel(a));
		a.findViewById(R.id.btn_wx1).performClick();
		started(MainActivity.class);
		waitToast("绑定成功");
		assertTrue(prefs().getString("openid", "").startsWith("weixin"));
		// After the WeChat bind, the saved user is the old account 100002 and not a new one.
		assertSignedIn("100002");
		assertEquals("老玩家二号", new JSONObject(post("UserBaseInfo", "userid", "100002")).getString("name"));
	}

	@Test
	public void oldUserLoginRefusesEmptyOrMalformedPhoneAndWrongPassword() {
		// The refusals are checked in this order: empty account, a 10-digit phone that is one
		// digit short of 11, empty password, and finally a wrong password that reaches the server.
		device(UUID.randomUUID().toString());
		LoginActivity a = login("22");
		oldLogin(a, "", "123456", "账号不能为空");
		oldLogin(a, "1380000000", "123456", "请输入正确格式的手机号码");
		oldLogin(a, "13800000001", "", "密码不能为空");
		cutting(plainHttp("OldUserLogin"), () -> oldLogin(a, "13800000001", "000000", "密码错误"));
		// None of the refused attempts may reveal the bind panel.
		assertFalse(bindPanel(a));
	}

	@Test
	public void resetPasswordThenTheNewPasswordLogsIn() throws Exception {
		// This fixed id belongs to old user 13800000003, whose password the test resets from
		// 111111 to 333333.
		device("860000000000003");
		ForgetPswActivity forget = open(ForgetPswActivity.class);
		((EditText) forget.findViewById(R.id.account)).setText("13800000003");
		forget.findViewById(R.id.btn_check).performClick();
		Intent intent = started(ChangePswActivity.class);
		// The forgot screen passes the checked phone to the change screen as the "phone" extra.
		assertEquals("13800000003", intent.getStringExtra("phone"));
		ChangePswActivity change = open(ChangePswActivity.class, intent);
		((EditText) change.findViewById(R.id.password1)).setText("333333");
		((EditText) change.findViewById(R.id.password2)).setText("333333");
		cutting(plainHttp("OldUserResetPwd"), () -> {
			change.findViewById(R.id.btn_comfirn).performClick();
			waitToast("密码修改成功，请重新登录");
		});
		// The reset screen starts LoginActivity, and the test opens that very intent.
		LoginActivity a = open(LoginActivity.class, started(LoginActivity.class));
		// The old password must now fail and the new one succeed, which proves the reset reached
		// the server.
		oldLogin(a, "13800000003", "111111", "密码错误");
		oldLogin(a, "13800000003", "333333", "登录成功，请绑定QQ或微信");
		assertTrue(bindPanel(a));
	}

	@Test
	public void resetRefusesUnknownPhoneAndDifferentPasswords() {
		device(UUID.randomUUID().toString());
		ForgetPswActivity forget = open(ForgetPswActivity.class);
		((EditText) forget.findViewById(R.id.account)).setText("13900000000");
		forget.findViewById(R.id.btn_check).performClick();
		waitToast("该手机号未注册");
		// The change screen is opened directly with a known phone, so only the mismatch check can
		// refuse it.
		ChangePswActivity change = open(ChangePswActivity.class,
				new Intent(app(), ChangePswActivity.class).putExtra("phone", "13800000002"));
		((EditText) change.findViewById(R.id.password1)).setText("222222");
		((EditText) change.findViewById(R.id.password2)).setText("222223");
		change.findViewById(R.id.btn_comfirn).performClick();
		waitToast("密码和确认密码不一致");
		// Neither refusal may start another screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
