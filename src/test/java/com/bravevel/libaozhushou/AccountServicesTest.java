/*
 * Drives the account-side screens under Robolectric against the server replacement. Most tests
 * sign up a fresh user, who starts at 2.00, or reuse account 100001. Each test clicks through an
 * activity and waits for toasts, texts or dialogs, then checks the server's figures with direct
 * posts. The exchange, wish, game account, recharge, help and feedback flows each check a refused
 * case as well as the accepted one, so changes are confirmed both on screen and on the server.
 */
package com.bravevel.libaozhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import billing.BillingClient;
import com.bravevel.libaozhushou.utils.MyApp;

/** Exchange, show-off posts, wish list, welfare hub, game QQ, recharge, help and web page. */
public class AccountServicesTest extends AppTestCase {

	/** Opens MainActivity for the signed-in user and waits for Fragment1's UserBaseInfo balance. */
	private static MainActivity main(String score) {
		// MyApp.nowScore is static and survives earlier tests, so it is cleared first; otherwise
		// the wait could pass on a stale balance before Fragment1 has loaded this user's.
		MyApp.nowScore = null;
		MainActivity m = open(MainActivity.class);
		idleUntil(() -> score.equals(MyApp.nowScore));
		return m;
	}

	/** The exchange tab with its items loaded; returns the Q币 list. */
	private static ListView exchangeTab(MainActivity m) {
		m.findViewById(R.id.layout_4).performClick();
		// Waits for both the view and its adapter, since the lists have no adapter until the items
		// arrive.
		idleUntil(() -> m.findViewById(R.id.listview1) != null
				&& ((ListView) m.findViewById(R.id.listview1)).getAdapter() != null);
		return (ListView) m.findViewById(R.id.listview1);
	}

	private static String score(String userId) throws Exception {
		return new JSONObject(post("UserBaseInfo", "userid", userId)).getString("nowscore");
	}

	private static void asOldAccount() {
		// Signs in as user 100001 without creating an account; the record tests rely on the rows
		// the server replacement already holds for it.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userId", "100001").commit();
	}

	@Test
	public void exchangeDeductsBalanceAndShowsInRecord() throws Exception {
		String id = signUp("");
		MainActivity m = main("2.00");
		ListView qq = exchangeTab(m);
		int[] lists = { R.id.listview1, R.id.listview2, R.id.listview3, R.id.listview4, R.id.listview5, R.id.listview6 };
		// Expected row counts of the six exchange lists, in the same order as lists.
		int[] counts = { 2, 2, 2, 1, 1, 1 };
		for (int i = 0; i < 6; i++)
			assertEquals(counts[i], ((ListView) m.findViewById(lists[i])).getAdapter().getCount());
		assertEquals("支付宝50元", ((Map<?, ?>) ((ListView) m.findViewById(R.id.listview2)).getAdapter().getItem(1)).get("title"));
		qq.performItemClick(null, 0, 0); // 1个Q币, 1.00
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit1)).setText("12345");
		// plainHttp cuts only unencrypted UserExchange calls, so the success toast and the later
		// 2.00 - 1.00 = 1.00 balance prove the exchange went over TLS.
		cutting(plainHttp("UserExchange"), () -> {
			d.findViewById(R.id.btn_ex).performClick();
			waitToast("兑换申请已提交，扣除1.00元，请等待审核");
		});
		assertFalse(d.isShowing());
		assertEquals("1.00", score(id));
		m.findViewById(R.id.txt_record).performClick();
		// The record screen is built from the intent the click started, so it opens with the same
		// extras.
		DhRecordActivity r = open(DhRecordActivity.class, nextStarted());
		waitText(r.getWindow().getDecorView(), "1个Q币（12345）");
		assertTrue(texts(r.getWindow().getDecorView()).contains("审核中"));
	}

	@Test
	public void exchangeRefusedLocallyForLowBalanceAndEmptyAccount() throws Exception {
		String id = signUp("");
		ListView qq = exchangeTab(main("2.00"));
		qq.performItemClick(null, 1, 1); // 10个Q币 costs more than 2.00
		waitToast("余额不足");
		// No exchange dialog opens for the dearer item: the latest dialog has no exchange button.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ex));
		qq.performItemClick(null, 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_ex).performClick();
		// An empty account is refused; the dialog stays open and the balance stays 2.00.
		waitToast("QQ账号不能为空");
		assertTrue(d.isShowing());
		assertEquals("2.00", score(id));
	}

	@Test
	public void exchangeRecordShowsRemarkOfRefusedExchange() {
		asOldAccount();
		DhRecordActivity r = open(DhRecordActivity.class);
		ListView list = (ListView) r.findViewById(R.id.listview);
		waitText(list, "兑换失败");
		int[] row = new int[2]; // rows of the done and the refused exchange
		for (int i = 0; i < list.getCount(); i++)
			row["兑换失败".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("txt3")) ? 1 : 0] = i;
		list.performItemClick(null, row[0], row[0]); // done: no dialog
		// Clicking a completed exchange opens no remark dialog, so the latest dialog lacks
		// txt_content.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_content));
		list.performItemClick(null, row[1], row[1]);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("充值号码无法识别，金额已退回余额", ((TextView) d.findViewById(R.id.txt_content)).getText().toString());
	}

	@Test
	public void showOffPostsOpenPictureAndProduct() {
		SdActivity a = open(SdActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitText(list, "老玩家一号"); // newest post, goods 10
		View row = list.getChildAt(0);
		ImageView pic = (ImageView) row.findViewById(R.id.image1);
		// The row's picture loads asynchronously, so the click waits for it; the dialog's picture
		// is then checked as set.
		idleUntil(() -> pic.getDrawable() != null);
		list.performItemClick(row, 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(((ImageView) d.findViewById(R.id.image_pic)).getDrawable());
		row.findViewById(R.id.txt_rigth).performClick();
		Intent i = nextStarted();
		assertEquals(ProductDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10", i.getStringExtra("goodsid"));
		// onRefresh empties the list at once and then reloads it, so the count is 0 right after
		// the call and the newest post comes back later.
		a.onRefresh();
		assertEquals(0, list.getCount());
		waitText(list, "老玩家一号");
	}

	@Test
	public void wishIsAddedAndRemoved() throws Exception {
		String id = signUp("");
		ActivityController<XyqdActivity> c = Robolectric.buildActivity(XyqdActivity.class).setup();
		// A new user starts with no wishes, so the empty view shows.
		idleUntil(() -> c.get().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		c.get().findViewById(R.id.txt_add).performClick();
		AddXyActivity add = open(AddXyActivity.class, nextStarted());
		((EditText) add.findViewById(R.id.edit_title)).setText("火麒麟");
		((EditText) add.findViewById(R.id.edit_content)).setText("永久版");
		add.findViewById(R.id.btn_add).performClick();
		waitToast("心愿已添加");
		assertTrue(add.isFinishing());
		// Pausing and resuming the wish list reloads it from the server, which is how the new wish
		// appears without reopening the activity.
		c.pause().resume();
		ListView list = (ListView) c.get().findViewById(R.id.listview);
		waitText(list, "火麒麟");
		list.performItemClick(null, 0, 0);
		AddXyActivity edit = open(AddXyActivity.class, nextStarted());
		assertEquals("永久版", ((EditText) edit.findViewById(R.id.edit_content)).getText().toString());
		edit.findViewById(R.id.txt_del).performClick();
		waitToast("心愿已删除");
		// The server replies with an empty body when the user has no wishes.
		assertEquals("", post("WishList", "userid", id));
		c.pause().resume();
		idleUntil(() -> c.get().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void wishWithoutTitleIsRefused() throws Exception {
		String id = signUp("");
		AddXyActivity add = open(AddXyActivity.class);
		((EditText) add.findViewById(R.id.edit_title)).setText("  ");
		add.findViewById(R.id.btn_add).performClick();
		waitToast("商品名称不能为空");
		assertFalse(add.isFinishing());
		assertEquals("", post("WishList", "userid", id));
	}

	@Test
	public void welfareHubShowsBalancesCartDotAndLinks() throws Exception {
		String id = signUp("");
		// Puts one cart item on the server so the hub's cart dot should show.
		post("CartHandle", "userid", id, "goodsid", "1", "number", "0", "action", "add", "deviceid", "");
		// Opened first so the balance gets loaded; the hub then shows 2.00.
		main("2.00");
		WdlbActivity w = open(WdlbActivity.class);
		View root = w.getWindow().getDecorView();
		waitText(root, "0夺宝币");
		assertTrue(texts(root).contains("2.00"));
		assertTrue(texts(root).contains("昵称：tester"));
		idleUntil(() -> w.findViewById(R.id.circle).getVisibility() == View.VISIBLE);
		int[] ids = { R.id.layout_zhgl, R.id.layout_lbd, R.id.layout_cyjl, R.id.layout_zjjl, R.id.layout_wdxy,
				R.id.layout_yb, R.id.to_sy };
		Class<?>[] screens = { AmActivity.class, ShopCartActivity.class, DbRecordActivity.class, ZjActivity.class,
				XyqdActivity.class, CzRecordActivity.class, SyRecordActivity.class };
		// Each tile must start the screen at the same index of screens.
		for (int i = 0; i < ids.length; i++) {
			w.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void gameQqAccountsAreStoredAndShown() throws Exception {
		String id = signUp("");
		AmActivity a = open(AmActivity.class);
		((EditText) a.findViewById(R.id.account2)).setText("123456");
		// Only the second account field is filled; the server stores it under qq_cf and the
		// reopened screen reads it back.
		a.findViewById(R.id.btn_save).performClick();
		waitToast("保存成功");
		assertTrue(a.isFinishing());
		assertEquals("123456", new JSONObject(post("UserQQ", "userid", id)).getString("qq_cf"));
		EditText cf = (EditText) open(AmActivity.class).findViewById(R.id.account2);
		idleUntil(() -> "123456".equals(cf.getText().toString()));
	}

	@Test
	public void gameQqSaveNeedsOneAccount() throws Exception {
		String id = signUp("");
		AmActivity a = open(AmActivity.class);
		a.findViewById(R.id.btn_save).performClick();
		waitToast("请至少输入一个QQ号");
		assertFalse(a.isFinishing());
		// Nothing is saved, so another account key, qq_kp, is still empty.
		assertEquals("", new JSONObject(post("UserQQ", "userid", id)).getString("qq_kp"));
	}

	@Test
	public void rechargeGoesThroughBillingAndRecordPages() {
		CzActivity cz = open(CzActivity.class);
		TextView answer = (TextView) cz.findViewById(R.id.txt_name);
		cz.findViewById(R.id.btn_confirm).performClick();
		// Confirming without a chosen amount is refused with a toast.
		waitToast("请选择充值金额");
		((android.widget.GridView) cz.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		cz.findViewById(R.id.btn_confirm).performClick();
		// With BillingClient not set to paid, paying the first grid amount ends as not completed.
		assertEquals("支付未完成", answer.getText().toString());
		try {
			BillingClient.setPaid(true);
			cz.findViewById(R.id.btn_confirm).performClick();
			assertEquals("支付成功：10元", answer.getText().toString());
		} finally {
			// setPaid is static, so it is reset even when an assertion fails, leaving later tests
			// unpaid.
			BillingClient.setPaid(false);
		}
		asOldAccount();
		CzRecordActivity r = open(CzRecordActivity.class);
		View root = r.getWindow().getDecorView();
		waitText(root, "100.00");
		// Account 100001's recharge records hold two rows.
		assertEquals(2, ((ListView) r.findViewById(R.id.listview)).getAdapter().getCount());
		assertTrue(texts(root).contains("支付宝"));
		assertTrue(texts(root).contains("已支付"));
	}

	@Test
	public void helpShowsInfoCopiesAccountAndOpensLinks() throws Exception {
		String id = signUp("");
		main("2.00");
		HelpActivity h = open(HelpActivity.class);
		ListView list = (ListView) h.findViewById(R.id.listview);
		list.performItemClick(null, 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("礼包助手ID：" + id, ((TextView) d.findViewById(R.id.txt_userid)).getText().toString());
		// Row 4 first fails with a not-installed toast. Installing that package through the shadow
		// package manager then makes the same row copy the account name to the clipboard.
		list.performItemClick(null, 4, 4);
		waitToast("未安装微信");
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(wx);
		list.performItemClick(null, 4, 4);
		waitToast("微信公众号已经复制成功");
		assertEquals("demo_account", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// A one-slot array lets the lambda hand out the intent it found for use after the wait.
		Intent[] web = new Intent[1];
		idleUntil(() -> { // the link is known once HelpCenter has answered
			list.performItemClick(null, 1, 1);
			web[0] = shadowOf(app()).getNextStartedActivity();
			return web[0] != null && web[0].getStringExtra("url") != null;
		});
		WebActivity page = open(WebActivity.class, web[0]);
		assertTrue(texts(page.getWindow().getDecorView()).contains("赚钱攻略"));
		// The page shows the article title and loads the link the help list received.
		assertEquals("http://www.giftshop.example/giftservice/files/money.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void feedbackChecksBothFieldsThenSends() throws Exception {
		signUp("");
		YjfkActivity y = open(YjfkActivity.class);
		// Content is checked before contact, and both must be filled before the screen finishes.
		y.findViewById(R.id.btn_tj).performClick();
		waitToast("提交的内容不能为空");
		((EditText) y.findViewById(R.id.edit_content)).setText("兑换太慢了");
		y.findViewById(R.id.btn_tj).performClick();
		waitToast("请填写联系方式");
		assertFalse(y.isFinishing());
		((EditText) y.findViewById(R.id.edit_contact)).setText("12345678");
		y.findViewById(R.id.btn_tj).performClick();
		waitToast("感谢您的反馈，我们会尽快处理");
		assertTrue(y.isFinishing());
	}

	@Test
	public void webPageDownloadCompletesAndOpensInstaller() {
		// Opens a type 1 page, then fires the page's download listener by hand with an APK URL and
		// a length of 3310.
		Intent in = new Intent(app(), WebActivity.class).putExtra("url", "http://www.giftshop.example/giftservice/files/about.html")
				.putExtra("type", "1");
		WebActivity page = open(WebActivity.class, in);
		shadowOf((WebView) page.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
				"http://www.giftshop.example/giftservice/files/update.apk", "", "", "application/vnd.android.package-archive", 3310);
		ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waiting for the install intent also lets the background download finish, since
		// nextStarted runs the looper until then.
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(100, p.getProgress());
		assertFalse(p.isShowing());
		// The saved file has the same length as stubs/giftservice/files/update.apk, so the body
		// was copied whole.
		assertEquals(new File("stubs/giftservice/files/update.apk").length(), new File(install.getData().getPath()).length());
	}
}
