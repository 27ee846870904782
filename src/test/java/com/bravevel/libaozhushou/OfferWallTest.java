/*
 * Robolectric tests for MainActivity's earn tab and SignActivity's task lists. They check list
 * rows, the offer dialog's download button text, toasts, installer and launch intents, and reward
 * totals read back from the server with UserBaseInfo. The config instruments com.cytenor so
 * ZhuoenService runs under Robolectric. It also gives a tall h2000dp screen so the rows reached
 * with getChildAt are laid out. Helpers register packages with launcher activities, add foreground
 * usage events and click rows by their DeepTask text.
 */
package com.bravevel.libaozhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dow.android.DOW;
import cn.dow.android.listener.DLoadListener;

import com.bravevel.libaozhushou.bean.DeepTask;
import com.cytenor.ZhuoenService;

/** The earn tab and the sign-in tasks: the offer-wall SDK stand-ins joined to the app's screens. */
@Config(instrumentedPackages = "com.cytenor", qualifiers = "h2000dp")
public class OfferWallTest extends AppTestCase {

	/**
	 * This taps the earn tab, then waits until the list exists and has more than two laid-out
	 * rows, since the tests index rows 1 to 3.
	 */
	private static ListView earnList(MainActivity main) {
		main.findViewById(R.id.layout_2).performClick();
		idleUntil(() -> main.findViewById(R.id.listview) != null
				&& ((ListView) main.findViewById(R.id.listview)).getChildCount() > 2);
		return (ListView) main.findViewById(R.id.listview);
	}

	@Test
	public void earnTabListsFourWallsAndAgaDownloadShowsProgress() throws Exception {
		signUp("");
		ListView list = earnList(open(MainActivity.class));
		// rows: zhuanqdai, aga, cytenor (days 0), dow
		assertTrue(texts(list).containsAll(Arrays.asList("拼图游戏点乐", "记账本有米", "单词卡片卓恩", "记事便签卓恩", "小说阅读多盟")));
		// a ZhuoEn task in the right-hand cell gets its icon
		ImageView icon2 = (ImageView) list.getChildAt(2).findViewById(R.id.image_icon2);
		// The icon view carries the tag "5imageview" before its bitmap arrives. The wait that
		// follows needs a BitmapDrawable to be set.
		assertEquals("5imageview", icon2.getTag());
		idleUntil(() -> icon2.getDrawable() instanceof BitmapDrawable);

		list.getChildAt(1).findViewById(R.id.layout1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("记账本"));
		Button download = (Button) dialog.findViewById(R.id.btn_download);
		assertEquals("下载", download.getText().toString());
		download.performClick();
		// The button's own text reports progress, and the wait needs it to reach 100%.
		idleUntil(() -> download.getText().toString().equals("正在下载,已完成100%"));
		// that status-1 download used the wall's cap of 1; the next one reaches DownloadLimitTask
		list.getChildAt(1).findViewById(R.id.layout1).performClick();
		download.performClick();
		waitToast("");
		shadowOf(Looper.getMainLooper()).idle();
		// A refused download leaves the button reading "下载", its text before any download.
		assertEquals("下载", download.getText().toString());
		// a status-4 offer is not capped
		list.getChildAt(1).findViewById(R.id.layout2).performClick();
		download.performClick();
		idleUntil(() -> download.getText().toString().equals("正在下载,已完成100%"));
		// a DOW offer, another offer, then the DOW offer again downloads to its progress
		list.getChildAt(3).findViewById(R.id.layout1).performClick();
		list.getChildAt(1).findViewById(R.id.layout1).performClick();
		list.getChildAt(3).findViewById(R.id.layout1).performClick();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("小说阅读"));
		download.performClick();
		idleUntil(() -> download.getText().toString().equals("正在下载,已完成100%"));
		// the DOW wall failing to start still lets the other walls' offers show
		Field dow = DOW.class.getDeclaredField("instance");
		dow.setAccessible(true);
		dow.set(null, new DOW() {
			@Override
			public void init(String userId, DLoadListener listener) {
				listener.onFail();
			}
		});
		try {
			assertFalse(texts(earnList(open(MainActivity.class))).contains("小说阅读多盟"));
		} finally {
			// Setting the field back to null in finally keeps the failing instance out of later
			// tests, even when the assertion fails.
			dow.set(null, null);
		}
	}

	@Test
	public void zhuoenTaskRunsThroughServiceToRewardCreditedOnce() throws Exception {
		String userId = signUp("");
		// Binding to ZhuoenService returns the binder of a real service instance set up by
		// Robolectric.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ZhuoenService.class),
				Robolectric.setupService(ZhuoenService.class).onBind(null));
		String pkg = "com.example.offer.words";
		// The app itself is marked foreground before the task starts.
		foreground(app().getPackageName());
		ListView list = earnList(open(MainActivity.class));
		String before = score(userId);
		// Run 0 downloads and installs the offer. Run 1 finds it installed, so the tap goes
		// straight to the launch.
		for (int run = 0; run < 2; run++) {
			list.getChildAt(2).findViewById(R.id.layout1).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
			if (run == 0) {
				waitToast("下载任务单词卡片");
				Intent install = nextStarted();
				assertEquals("application/vnd.android.package-archive", install.getType());
				install(pkg);
				// ACTION_PACKAGE_ADDED with a package: URI announces the install, after which the
				// offer is launched.
				app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
			}
			assertEquals(pkg, nextStarted().getComponent().getPackageName());
			waitToast("请在应用内停留1分钟");
			foreground(pkg);
			// The test advances the looper clock 62 seconds while the offer is in the foreground,
			// which is past the required one minute.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
			if (run == 0) {
				waitToast("获得奖励:1.2");
				waitToast("完成单词卡片，获得1.20元");
				// BigDecimal.equals compares scale, so the server's nowscore must keep two
				// decimals. For example, "2.00" plus 1.20 must come back as "3.20".
				assertEquals(new BigDecimal(before).add(new BigDecimal("1.20")), new BigDecimal(score(userId)));
				// The app is put back in the foreground so run 1 starts from the same state as run
				// 0.
				foreground(app().getPackageName());
			}
		}
		Thread.sleep(2000); // the second FinishAdTask is refused: nothing shows it
		// The total must still be only one 1.20 above the start.
		assertEquals(new BigDecimal(before).add(new BigDecimal("1.20")), new BigDecimal(score(userId)));
	}

	@Test
	public void signTasksListInstalledOffersAndRunTodaysOnly() throws Exception {
		signUp("");
		earnList(open(MainActivity.class));
		// setup drives the activity to resumed. The controller is kept so that pause and resume
		// can trigger a reload later.
		ActivityController<SignActivity> controller = Robolectric.buildActivity(SignActivity.class).setup();
		SignActivity sign = controller.get();
		// nothing installed: the aga offers and DevInit's list are left out
		waitTotals(sign, "6.8", "1.7");
		assertFalse(texts(sign.findViewById(R.id.listview1)).contains("记账本"));
		for (String pkg : new String[] { "com.example.offer.ledger", "com.example.offer.weather",
				"com.example.offer.puzzle", "com.example.offer.camera" })
			install(pkg);
		// The reload starts here, after four packages have been installed.
		controller.pause().resume();
		// a tap before the reload answers acts on the row shown
		click(sign.findViewById(R.id.listview2), "明日试玩3分钟");
		waitToast("此任务当前不可做");
		// Clearing the toasts stops the next waits from matching the toast just shown.
		ShadowToast.reset();
		// With the packages installed, the totals rise from 6.8 to 11.4 for today and from 1.7 to
		// 2.4 for tomorrow.
		waitTotals(sign, "11.4", "2.4");
		assertTrue(texts(sign.findViewById(R.id.listview1)).contains("记账本"));
		click(sign.findViewById(R.id.listview1), "今日签到打开");
		waitToast("获得奖励:0.4");
		click(sign.findViewById(R.id.listview2), "明日试玩3分钟");
		waitToast("此任务当前不可做");
		// today's DOW row downloads to the earn tab's listener, no earn-tab dialog shown yet
		click(sign.findViewById(R.id.listview1), "打开阅读3分钟");
		// The DOW row's download is written to the cache directory as offer_3.apk.
		File apk = new File(app().getCacheDir(), "offer_3.apk");
		// The wait ends when the file's length equals that of stubs/giftservice/files/offer_3.apk.
		idleUntil(() -> apk.length() == new File("stubs/giftservice/files/offer_3.apk").length());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitTotals(SignActivity sign, String today, String tomorrow) {
		// All texts are joined with "|" and matched in order, today's label before tomorrow's.
		// "星期." accepts any weekday character, so the check does not depend on the date.
		idleUntil(() -> String.join("|", texts(sign.getWindow().getDecorView()))
				.matches(".*今天（星期.）" + today + "元.*明天（星期.）" + tomorrow + "元.*"));
	}

	private static void click(View view, String text) {
		ListView list = (ListView) view;
		// Index 0 is never compared. Every later adapter item is cast to DeepTask and matched on
		// its text field.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (text.equals(((DeepTask) list.getAdapter().getItem(i)).text)) {
				// The row view is found by subtracting the first visible position from the adapter
				// index. fail below reports any text that is not found.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		fail(text);
	}

	/** Installs pkg with a launcher activity. */
	private static void install(String pkg) {
		// The package is registered and a MAIN/LAUNCHER resolve entry named pkg + ".Main" is
		// added, so a launcher query for pkg finds an activity.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = pkg + ".Main";
		shadowOf(app().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	private static void foreground(String pkg) {
		// Each event is stamped with SystemClock.uptimeMillis, which idleFor advances. An event
		// added later therefore carries a later timestamp.
		shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder
				.buildEvent().setPackage(pkg).setTimeStamp(SystemClock.uptimeMillis())
				.setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
	}

	private static String score(String userId) throws Exception {
		// The score stays a string, so BigDecimal parses it with its exact decimals.
		return new JSONObject(post("UserBaseInfo", "userid", userId)).getString("nowscore");
	}
}
