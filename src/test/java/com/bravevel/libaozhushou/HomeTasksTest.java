/*
 * Tests the home, invite and task screens under Robolectric against the server replacement. Each
 * test signs up a fresh user and seeds server state by direct posts, such as inviting friends,
 * finishing newbie tasks or adding a cart item. It then opens activities and waits for the texts,
 * toasts and dialogs that state should produce. Activity controllers are kept where a test needs
 * pause and resume, which make the screens reload. Balances are checked on the server through
 * UserBaseInfo, with sums traced from the 2.00 sign-up balance and each credited reward.
 */
package com.bravevel.libaozhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.libaozhushou.myview.HomeCircleView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The home tab, invite tab, friends, newbie tasks, lucky draw, income record. */
public class HomeTasksTest extends AppTestCase {

	/** The texts of the dialogs of this activity now showing. */
	private static List<String> dialogTexts(Activity a) {
		// getShownDialogs lists the dialogs of every activity opened in the test, so only those
		// whose base context is this activity and that are still showing are read.
		List<String> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (((ContextWrapper) d.getContext()).getBaseContext() == a && d.isShowing())
				out.addAll(texts(d.getWindow().getDecorView()));
		return out;
	}

	/** A friend invited by inviter, with the newbie tasks done or not; the app is signed back in as the inviter. */
	private static String friend(String inviter, boolean finished) throws Exception {
		// signUp also signs the app in as the friend, so the inviter is written back last.
		String f = signUp(inviter);
		// Finishing all four tasks makes the friend count as done.
		for (String a : finished ? new String[] { "read", "sharewx", "shareqq", "exchange" } : new String[0])
			post("FinishNewTask", "userid", f, "action", a);
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userId", inviter).commit();
		return f;
	}

	/** The activity's list once its adapter is set. */
	private static ListView listOf(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// The adapter is set once the list data arrives, so this waits for it.
		idleUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	/** The text of view id in row pos of the list, as its adapter draws it. */
	private static String cell(ListView lv, int pos, int id) {
		// Draws a fresh row from the adapter instead of reading a laid-out child, so the row
		// exists even if the list has not laid it out.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static String nowscore(String user) throws Exception {
		return new JSONObject(post("UserBaseInfo", "userid", user)).getString("nowscore");
	}

	@Test
	public void homeShowsIncomeMessageNoticeRedPacketOnceAndCartDot() throws Exception {
		String inviter = signUp("");
		// The app ends signed in as me, the invited user; the inviter then sends it a message.
		String me = signUp(inviter);
		post("UserSendMessage", "userid", inviter, "touserid", me);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		waitText(main.getWindow().getDecorView(), "总收入：2.00元");
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.contains("今日收入：2.00元") && shown.contains("2.00"));
		// The home screen raises three dialogs: a red packet, the platform notice and the message
		// containing the reminder phrase.
		idleUntil(() -> dialogTexts(main).contains("领取红包") && dialogTexts(main).contains("平台公告")
				&& dialogTexts(main).stream().anyMatch(t -> t.contains("提醒您")));
		// Takes the red packet through its btn_thb button, on whichever dialog has it.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.btn_thb) != null)
				d.findViewById(R.id.btn_thb).performClick();
		HomeCircleView cart = (HomeCircleView) main.findViewById(R.id.to_wdlb);
		assertFalse(cart.isshowCircle);
		// Adds a cart item on the server after the home screen has loaded.
		post("CartHandle", "userid", me, "goodsid", "1", "number", "0", "action", "add", "deviceid", "");
		c.pause().resume(); // back from another screen: the dot shows, the red packet taken stays away
		idleUntil(() -> cart.isshowCircle);
		assertFalse(dialogTexts(main).contains("领取红包"));
		// Next launch: the red packet was taken and the message delivered; the notice stays.
		MainActivity again = open(MainActivity.class);
		idleUntil(() -> dialogTexts(again).contains("平台公告"));
		waitText(again.getWindow().getDecorView(), "总收入：2.00元");
		assertFalse(dialogTexts(again).contains("领取红包"));
		assertFalse(dialogTexts(again).stream().anyMatch(t -> t.contains("提醒您")));
	}

	@Test
	public void noticeNoMoreStopsItNextTime() throws Exception {
		signUp("");
		MainActivity first = open(MainActivity.class);
		idleUntil(() -> dialogTexts(first).contains("平台公告"));
		// Closing the notice with cancle does not stop it: the second launch shows it again.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.nomore) != null)
				d.findViewById(R.id.cancle).performClick();
		MainActivity second = open(MainActivity.class);
		idleUntil(() -> dialogTexts(second).contains("平台公告"));
		// The first launch's dialog is still listed, so the click goes only to the notice owned by
		// second.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.nomore) != null && ((ContextWrapper) d.getContext()).getBaseContext() == second)
				d.findViewById(R.id.nomore).performClick();
		MainActivity third = open(MainActivity.class);
		waitText(third.getWindow().getDecorView(), "总收入：2.00元");
		// Runs any work left after the balance shows, so a late notice would still be caught by
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogTexts(third).contains("平台公告"));
	}

	@Test
	public void tilesShortcutsAndTabsOpenTheirScreens() throws Exception {
		String me = signUp("");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		// The first four entries are plain view ids 1 to 4, not R.id values; each link is clicked
		// and must start its class.
		Object[][] links = { { 1, CyhxListActivity.class }, { 2, TtkpActivity.class }, { 3, WzryActivity.class },
				{ 4, YxlmListActivity.class }, { R.id.to_jx, JxedActivity.class }, { R.id.to_xsrw, XsrwActivity.class },
				{ R.id.to_hb, HbActivity.class }, { R.id.to_sy, SyRecordActivity.class },
				{ R.id.to_wdlb, WdlbActivity.class }, { R.id.layout_wd, HelpActivity.class } };
		for (Object[] l : links) {
			main.findViewById((Integer) l[0]).performClick();
			assertEquals(((Class<?>) l[1]).getName(), nextStarted().getComponent().getClassName());
		}
		TextView now = (TextView) main.findViewById(R.id.txt_now);
		idleUntil(() -> "2.00".equals(now.getText().toString()));
		int[] tabs = { R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4 };
		// Goes from the last tab to the first and checks each time that only that tab's fragment,
		// tagged tab0 to tab3, is visible.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = 0; j < 4; j++) {
				android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("tab" + j);
				assertEquals(i == j, f != null && f.isVisible());
			}
		}
		TextView balance = (TextView) main.findViewById(R.id.txt_nowscore);
		assertEquals("余额：2.00元", balance.getText().toString());
		// Back on the exchange tab after the balance changed, it shows the new balance.
		post("FinishNewTask", "userid", me, "action", "read");
		c.pause().resume();
		idleUntil(() -> "2.15".equals(now.getText().toString()));
		main.findViewById(R.id.layout_4).performClick();
		// The exchange tab already shows the new balance without waiting.
		assertEquals("余额：2.15元", balance.getText().toString());
	}

	@Test
	public void inviteTabShowsFiguresTextsCopyAndQrCode() throws Exception {
		String me = signUp("");
		// One friend with all tasks done and one with none, giving the counts below: 2 invited, 1
		// done and 1 not done.
		friend(me, true);
		friend(me, false);
		JSONObject info = new JSONObject(post("UserSpreadInfo", "userid", me));
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.layout_3).performClick();
		View root = main.getWindow().getDecorView();
		waitText(root, "1.00元");
		assertEquals("2人", ((TextView) main.findViewById(R.id.txt_yqrs)).getText().toString());
		assertEquals("1人", ((TextView) main.findViewById(R.id.txt_wcrw)).getText().toString());
		assertEquals("1人", ((TextView) main.findViewById(R.id.txt_wwcrw)).getText().toString());
		TextView desc = (TextView) main.findViewById(R.id.txt_desc);
		assertEquals(info.getString("share_content1"), desc.getText().toString());
		// Choosing the third text replaces the description, and the copy button copies the text
		// now chosen.
		main.findViewById(R.id.ly3).performClick();
		assertEquals(info.getString("share_content3"), desc.getText().toString());
		main.findViewById(R.id.btn_cp).performClick();
		waitToast("复制成功");
		assertEquals(info.getString("share_content3"),
				((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		main.findViewById(R.id.btn_qr).performClick();
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
		// The QR image's pixels are copied into an int array so ZXing can decode them back to the
		// share link.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertEquals(info.getString("share_link"), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
	}

	@Test
	public void friendsAreRewardedOnceAndReminded() throws Exception {
		String me = signUp("");
		String done = friend(me, true), todo = friend(me, false);
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.layout_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// layout_f opens the list of friends who finished, which holds only done.
		main.findViewById(R.id.layout_f).performClick();
		ListView lv = listOf(open(HyRecordActivity.class, nextStarted()));
		assertEquals(1, lv.getAdapter().getCount());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt_ds).performClick();
		waitToast("打赏成功，好友获得0.20元");
		// layout_nf opens the unfinished friends, where the same button reads as a reminder.
		main.findViewById(R.id.layout_nf).performClick();
		lv = listOf(open(HyRecordActivity.class, nextStarted()));
		assertEquals("提醒", cell(lv, 0, R.id.txt_ds));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt_ds).performClick();
		waitToast("提醒成功");
		// A second reward (not a retry: the last call was the reminder) is refused; the friend got it once.
		assertEquals("已经打赏过该好友了", new JSONObject(post("UserGiveScore", "userid", me, "touserid", done)).getString("msg"));
		// The reward was credited once: 3.80 holds the friend's 2.00 sign-up balance, four
		// finished tasks and one 0.20 reward, so the tasks make 1.60.
		assertEquals("3.80", nowscore(done));
		// The reminder reaches the unfinished friend as a message.
		assertTrue(new JSONObject(post("UserMessage", "userid", todo)).getString("message").contains("提醒您"));
		Intent list = new Intent(app(), HyRecordActivity.class);
		// The same intent is reused, so the second putExtra overwrites type 0 with 1. Type 0 lists
		// finished friends and type 1 unfinished ones, each now showing its done label.
		assertEquals("已打赏", cell(listOf(open(HyRecordActivity.class, list.putExtra("type", 0))), 0, R.id.txt_ds));
		assertEquals("已提醒", cell(listOf(open(HyRecordActivity.class, list.putExtra("type", 1))), 0, R.id.txt_ds));
	}

	@Test
	@Config(instrumentedPackages = "com.bravevel.libaozhushou") // the page timer reads the looper clock
	public void newbieTasksReadShareExchangeAndDownloadRows() throws Exception {
		String me = signUp("");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		mc.get().findViewById(R.id.to_xsrw).performClick();
		ActivityController<XsrwActivity> xc = Robolectric.buildActivity(XsrwActivity.class, nextStarted()).setup();
		// The main screen is paused while the tasks run, so its later resume is a valid lifecycle
		// step and refreshes the tab.
		mc.pause();
		ListView lv = listOf(xc.get());
		for (int i = 0; i < 7; i++)
			assertEquals("去完成", cell(lv, i, R.id.txt_read));
		// The exchange row is refused while other tasks are open.
		lv.performItemClick(null, 6, 6);
		// The toast text is checked only by prefix.
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请先完成新手任务"));
		lv.performItemClick(null, 0, 0);
		Intent read = nextStarted();
		assertEquals("0", read.getStringExtra("type"));
		// The task list is paused while the page is open and resumed after, as when the page is
		// stacked on it.
		xc.pause();
		WebActivity web = open(WebActivity.class, read);
		waitToast("需要在此页面停留30秒");
		// Advances the looper clock past the 30 s stay, which fires the page timer.
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
		waitToast("任务完成，获得0.15元");
		web.onBackPressed();
		xc.resume();
		// Rows 1 and 5 report completion by toast alone. Row 6, the exchange task, is then
		// accepted once rows 0, 1 and 5 are done; the download rows are not needed for it.
		lv.performItemClick(null, 1, 1);
		waitToast("任务完成，获得0.25元");
		lv.performItemClick(null, 5, 5);
		waitToast("任务完成，获得0.20元");
		lv.performItemClick(null, 6, 6);
		waitToast("任务完成，获得1.00元");
		// The rows show as done only after pause and resume reload the list.
		xc.pause().resume();
		idleUntil(() -> "已完成".equals(cell(lv, 6, R.id.txt_read)));
		for (int i : new int[] { 0, 1, 5 })
			assertEquals("已完成", cell(lv, i, R.id.txt_read));
		// 2.00 + 0.15 + 0.25 + 0.20 + 1.00 = 3.60.
		assertEquals("3.60", nowscore(me));
		// A download row goes back to the earn tab.
		lv.performItemClick(null, 2, 2);
		assertTrue(xc.get().isFinishing());
		// Resuming main after the task screen finishes shows the earn tab, tab1.
		mc.resume();
		assertTrue(mc.get().getSupportFragmentManager().findFragmentByTag("tab1").isVisible());
	}

	@Test
	public void luckyDrawIsFreeOnceThenAsksAndCharges() throws Exception {
		String me = signUp("");
		HbActivity hb = open(HbActivity.class);
		cutting(call("UserLuckyCheck"), () -> { // the check fails: the button comes back
			hb.findViewById(R.id.btn_hb).performClick();
			// The button is disabled while the check is in flight and re-enabled after it fails.
			assertFalse(hb.findViewById(R.id.btn_hb).isEnabled());
			idleUntil(() -> hb.findViewById(R.id.btn_hb).isEnabled());
		});
		hb.findViewById(R.id.btn_hb).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog prize = ShadowDialog.getLatestDialog();
		// The first draw is free and shows its amount in txt_m.
		String first = ((TextView) prize.findViewById(R.id.txt_m)).getText().toString();
		prize.dismiss();
		hb.findViewById(R.id.btn_hb).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("今天的免费抽奖已用完，继续抽奖将花费0.10元余额", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the charge reuses the same prize dialog for the second amount.
		idleUntil(prize::isShowing);
		String second = ((TextView) prize.findViewById(R.id.txt_m)).getText().toString();
		BigDecimal expected = new BigDecimal("1.90"); // 2.00 sign-up bonus - 0.10 for the second draw
		for (String t : new String[] { first, second }) {
			// Adds each drawn amount to the expected balance.
			Matcher m = Pattern.compile("恭喜您抽中(.+)元红包").matcher(t);
			assertTrue(t, m.find());
			expected = expected.add(new BigDecimal(m.group(1)));
		}
		assertEquals(expected.toPlainString(), nowscore(me));
		// Resets the shadow's record of alert dialogs so the wait below sees only the new charge
		// prompt.
		ShadowAlertDialog.reset();
		hb.findViewById(R.id.btn_hb).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Declining the charge closes the screen and leaves the balance unchanged.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hb.isFinishing());
		assertEquals(expected.toPlainString(), nowscore(me));
	}

	@Test
	public void incomeRecordListsTheCredits() throws Exception {
		String me = signUp("");
		post("FinishNewTask", "userid", me, "action", "read");
		SyRecordActivity sy = open(SyRecordActivity.class);
		ListView lv = listOf(sy);
		// Two credits exist, sign-up first and then the read task, and the list shows the newest
		// on top.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("新手任务：阅读文章", cell(lv, 0, R.id.txt1));
		assertEquals("0.15", cell(lv, 0, R.id.txt3));
		assertEquals("注册奖励", cell(lv, 1, R.id.txt1));
		assertEquals("2.00", cell(lv, 1, R.id.txt3));
		// With rows present, the nothing image is not visible.
		assertTrue(sy.findViewById(R.id.image_nothing).getVisibility() != View.VISIBLE);
	}
}
