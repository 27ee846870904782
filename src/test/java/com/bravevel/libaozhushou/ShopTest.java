/*
 * Drives the shop screens under Robolectric against the HTTP server that post reaches, and checks
 * what each screen shows against that server's own answers. Each test first builds server state by
 * posting calls directly: new accounts, cart submissions and payments. It then opens an activity,
 * waits for its text, clicks its views and asserts on toasts, dialogs, started intents and
 * follow-up server queries. Helpers can fill a round until a set number of codes is left, so a
 * test can buy the last ones itself and watch the round count down and reveal. Rounds and accounts
 * live on the server, so several tests read its current counts and round numbers instead of
 * assuming fixed ones.
 */
package com.bravevel.libaozhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/** Product grids, a round's page, cart, order and pay, records, calculation, results, wins. */
public class ShopTest extends AppTestCase {

	/** A new account named name on the server; the app stays signed in as it was. */
	private static String account(String name) throws Exception {
		// A random openid matches no existing identity, so every call yields a new userid even
		// when name repeats.
		return new JSONObject(post("UserLogin", "openid", UUID.randomUUID().toString(), "txtype", "0", "txname",
				name, "parentuser", "", "txphoto", "", "ostype", "0", "deviceid", "", "osversion", "15",
				"macaddress", "", "devicename", "r")).getString("userid");
	}

	/**
	 * Tests pass "0" for the open round, and pass the goodstimes read from that answer to keep
	 * addressing the same round after it sells out.
	 */
	private static JSONObject info(String goods, String times) throws Exception {
		return new JSONObject(post("GoodsInfo", "goodsid", goods, "goodstimes", times));
	}

	/** user buys n 人次 of goods' open round from its balance, posting what the cart and order screens post. */
	private static void buy(String user, String goods, int n) {
		// CartSubmit only records the order; the Pay that follows, with paytype 0 (the balance),
		// is what takes the codes.
		post("CartSubmit", "userid", user, "deviceid", "", "jsondata",
				"{\"cartdata\":[{\"goodsid\":" + goods + ",\"number\":" + n + "}]}");
		// Asserting success here makes a failed purchase stop the test at once rather than at some
		// later check.
		assertTrue(post("Pay", "userid", user, "ostype", "0", "paytype", "0", "deviceid", "", "osversion", "15",
				"macaddress", "", "devicename", "r").contains("success"));
	}

	/** New accounts prefix0, prefix1, ... buy goods' open round, 2 each, until left codes remain. */
	private static List<String> fill(String goods, int left, String prefix) throws Exception {
		List<String> users = new ArrayList<>();
		// nowcount is read once and then tracked locally, in steps of at most 2, so exactly left
		// codes remain. With nowcount 5 and left 1 it buys 2 and then 2, using two accounts; with
		// left 0 it buys 2, 2 and then 1, using three.
		for (int now = info(goods, "0").getInt("nowcount"); now > left; now -= Math.min(2, now - left)) {
			// Each account is named prefix plus its index in users, so entry i is named prefix+i,
			// which the winner checks rely on.
			users.add(account(prefix + users.size()));
			buy(users.get(users.size() - 1), goods, Math.min(2, now - left));
		}
		return users;
	}

	/** Lets real time and the main looper's clock run together (handler countdowns) until c holds. */
	private static void runUntil(BooleanSupplier c) throws Exception {
		// The real sleep lets the server's wall-clock time pass, while idleFor advances the main
		// looper by the same 50 ms so handler countdowns tick. The 15-second bound fails the test
		// instead of letting it hang.
		for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void waitReveal(String goods, String times) {
		// Polls the server until GoodsInfo for that round reports state 2; the plain string match
		// depends on the JSON having no space after the colon.
		idleUntil(() -> post("GoodsInfo", "goodsid", goods, "goodstimes", times).contains("\"state\":2"));
	}

	/** The texts of every row of the list, shown on screen or not. */
	private static List<String> rows(AbsListView lv) {
		List<String> out = new ArrayList<>();
		// Each row's view is built fresh through the adapter instead of being read from the child
		// views, so rows that are not laid out are included. A list with no adapter yields an
		// empty list.
		for (int i = 0; lv.getAdapter() != null && i < lv.getCount(); i++)
			out.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		return out;
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static Intent round(Class<?> c, String goods, String times) {
		return new Intent(app(), c).putExtra("goodsid", goods).putExtra("goodstimes", times);
	}

	/** Scrolls the list to its last row and tells the screen the scroll stopped there. */
	private static void scrollToEnd(AbsListView lv, AbsListView.OnScrollListener screen) {
		// setSelection alone lays nothing out, so nothing would count as visible yet.
		lv.setSelection(lv.getCount() - 1);
		// Measuring and laying out at a fixed 480×800 makes getLastVisiblePosition report the real
		// last row.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Asserting that the last row is visible makes a failed layout stop the test here, instead
		// of the screen quietly loading nothing.
		assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
		// No real scroll happens, so the listener is called directly with the idle state, as the
		// screen would be told after a fling ends.
		screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Opens the four category grids and expects each to hold three cells, headed by the listed
	 * first title. On the first grid it then checks that a refresh installs a new adapter, and
	 * that a cell's add button opens the cart and puts goods 1 on the server.
	 */
	@Test
	public void gridsListTheirCategoryRefreshAndAddACellToTheCart() throws Exception {
		String me = signUp("");
		Class<?>[] grids = { CyhxListActivity.class, TtkpActivity.class, YxlmListActivity.class, WzryActivity.class };
		String[] firsts = { "穿越火线 AK47-火麒麟（永久）", "天天酷跑 钻石x60", "英雄联盟 100点券", "王者荣耀 60点券" };
		Activity[] a = new Activity[4];
		for (int i = 0; i < 4; i++) {
			a[i] = open(grids[i].asSubclass(Activity.class));
			waitText(root(a[i]), firsts[i]);
			// The count is exact, so a product added to any of these categories on the server
			// breaks it.
			assertEquals(3, ((AbsListView) a[i].findViewById(R.id.gridview)).getAdapter().getCount());
		}
		CyhxListActivity cyhx = (CyhxListActivity) a[0];
		AbsListView grid = (AbsListView) cyhx.findViewById(R.id.gridview);
		// The adapter object is kept so the wait below detects the refresh by the arrival of a new
		// adapter, since the refreshed content looks the same.
		Object first = grid.getAdapter();
		cyhx.onRefresh();
		idleUntil(() -> grid.getAdapter() != first);
		assertEquals(3, grid.getAdapter().getCount());
		// The first cell is expected to be goods 1, as the CartList check below asserts.
		grid.getChildAt(0).findViewById(R.id.imageying).performClick();
		assertEquals(ShopCartActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitToast("已加入购物车");
		// The server lists cart ids as strings, so the match looks for the quoted "1".
		assertTrue(post("CartList", "userid", me).contains("\"goodsid\":\"1\""));
	}

	/**
	 * Checks the round page of goods 1: this account's codes, buyer records paged 15 at a time,
	 * the details link and adding the goods to the cart.
	 */
	@Test
	public void roundPageShowsMyCodesPagedBuyersDetailsAndAddsToCart() throws Exception {
		// Two separate purchases per account give two buy records each, 16 from others plus this
		// account's one below, so the records run past the first page.
		for (int i = 0; i < 8; i++) {
			String u = account("买家" + i);
			buy(u, "1", 1);
			buy(u, "1", 1);
		}
		String me = signUp("");
		// This single purchase of 2 is the newest record, and its codes are the ones the dialog
		// must show.
		buy(me, "1", 2);
		// codes comes back comma-joined and is split below, one code per check.
		String codes = new JSONObject(post("GoodsUserBuy", "userid", me, "goodsid", "1", "goodstimes", "0")).getString("codes");
		ProductDetailActivity d = open(ProductDetailActivity.class, round(ProductDetailActivity.class, "1", "0"));
		waitText(root(d), "您本期参与了2人次");
		assertTrue(texts(root(d)).contains("进行中"));
		ListView lv = (ListView) d.findViewById(R.id.listview);
		// One header row plus the first page of 15 records.
		assertEquals(1 + 15, lv.getCount());
		scrollToEnd(lv, d);
		// The size of the second page is read from the server rather than assumed, because any
		// earlier buys in the same round also count.
		int more = new JSONObject(post("GoodsBuyRecord", "goodsid", "1", "goodstimes", "0", "pageindex", "2",
				"pagesize", "15")).getJSONArray("data").length();
		// Scrolling to the end asks for page 2, and the list must grow by exactly its rows.
		idleUntil(() -> lv.getCount() == 1 + 15 + more);
		d.findViewById(R.id.txt_check).performClick();
		String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_content)).getText().toString();
		for (String c : codes.split(","))
			assertTrue(shown.contains(c));
		d.findViewById(R.id.image_show).performClick();
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The image opens a web page whose url extra must equal the details link the server gives
		// for this round.
		assertEquals(info("1", "0").getString("details"), web.getStringExtra("url"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
		d.findViewById(R.id.btn_add).performClick();
		assertEquals(ShopCartActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitToast("已加入购物车");
		assertTrue(post("CartList", "userid", me).contains("\"goodsid\":\"1\""));
		main.destroy();
	}

	/**
	 * Checks that the cart clamps counts between 1 and the codes the round still has, updates the
	 * total, deletes a row after a confirm dialog and checks out to an order of the remaining row.
	 */
	@Test
	public void cartKeepsCountsWithinRemainingRemovesAndChecksOut() throws Exception {
		String me = signUp("");
		// Both goods are added with number 0, so the server picks their starting counts; the
		// screen must then show two items totalling 10 yuan.
		for (String g : new String[] { "6", "7" })
			post("CartHandle", "userid", me, "goodsid", g, "number", "0", "action", "add", "deviceid", "");
		// left is how many codes goods 6's open round still has, the cap for the first row's
		// count.
		int left = info("6", "0").getInt("nowcount");
		ShopCartActivity cart = open(ShopCartActivity.class);
		waitText(root(cart), "共2件商品，合计10元");
		ListView lv = (ListView) cart.findViewById(R.id.listview);
		View row = lv.getChildAt(0);
		// Plus raises the first row by one, so the total goes from 10 to 11.
		row.findViewById(R.id.txt_jia).performClick();
		waitText(root(cart), "共2件商品，合计11元");
		EditText count = (EditText) row.findViewById(R.id.edit_num);
		// Typing 99 is clamped at once to left, so the field reads the remaining count.
		count.setText("99");
		assertEquals(left + "", count.getText().toString());
		// Typing 0 and then pressing minus leaves 1, the floor. A total of 6 with the first row at
		// 1 means the second row counts 5.
		count.setText("0");
		row.findViewById(R.id.txt_jian).performClick();
		assertEquals("1", count.getText().toString());
		waitText(root(cart), "共2件商品，合计6元");
		// The second row is goods 7, as the CartList check after the delete asserts.
		lv.getChildAt(1).findViewById(R.id.txt_delete).performClick();
		// The removal happens only after the dialog's confirm view is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_comfirn).performClick();
		waitToast("已从购物车移除");
		waitText(root(cart), "共1件商品，合计1元");
		assertFalse(post("CartList", "userid", me).contains("\"goodsid\":\"7\""));
		// Checkout opens the order screen.
		cart.findViewById(R.id.btn_jiesuan).performClick();
		assertEquals(OrderActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The server's pending order must now be the single remaining row, at 1 yuan.
		assertEquals(1, new JSONObject(post("PayingOrder", "userid", me)).getJSONObject("resdata").getInt("paymoney"));
	}

	/**
	 * Checks that the order screen refuses a coin payment it cannot cover, pays the same order
	 * from the balance, and opens recharge.
	 */
	@Test
	public void orderRefusesCoinsItLacksPaysFromBalanceAndLinksRecharge() throws Exception {
		String me = signUp("");
		// Submits 2 of goods 5 directly, so the order screen has a pending order to load without
		// going through the cart.
		post("CartSubmit", "userid", me, "deviceid", "", "jsondata", "{\"cartdata\":[{\"goodsid\":5,\"number\":2}]}");
		OrderActivity order = open(OrderActivity.class);
		waitText(root(order), "合计需要2元或者2夺宝币");
		// A fresh account is expected to show a 2 yuan balance and no coins, so the coin option is
		// marked as lacking.
		assertTrue(texts(root(order)).containsAll(List.of("余额2元", "剩余0夺宝币", "夺宝币【夺宝币不足】")));
		// lr2 selects coins; the refusal toast is read at once, with no wait, so it must appear
		// synchronously on the click.
		order.findViewById(R.id.lr2).performClick();
		order.findViewById(R.id.btn_confirm).performClick();
		assertEquals("夺宝币不足", ShadowToast.getTextOfLatestToast());
		// lr1 switches back to the balance, which exactly covers the 2 yuan.
		order.findViewById(R.id.lr1).performClick();
		order.findViewById(R.id.btn_confirm).performClick();
		waitToast("支付成功，共参与2人次");
		assertTrue(order.isFinishing());
		assertEquals(2, new JSONObject(post("GoodsUserBuy", "userid", me, "goodsid", "5", "goodstimes", "0"))
				.getString("codes").split(",").length);
		// The balance is spent down to 0.00, read in the server's two-decimal form.
		assertEquals("0.00", new JSONObject(post("UserBaseInfo", "userid", me)).getString("nowscore"));
		order.findViewById(R.id.cz).performClick();
		assertEquals(CzActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Checks that the server, not the screen, refuses a payment when the balance shown on loading
	 * has since been spent.
	 */
	@Test
	public void payRefusedByServerWhenBalanceWasSpentMeanwhile() throws Exception {
		String me = signUp("");
		// The order screen loads while the balance is still 2 yuan.
		post("CartSubmit", "userid", me, "deviceid", "", "jsondata", "{\"cartdata\":[{\"goodsid\":9,\"number\":1}]}");
		OrderActivity order = open(OrderActivity.class);
		waitText(root(order), "余额2元");
		// buy spends the whole 2 yuan behind the screen's back, and its own Pay leaves nothing
		// pending.
		buy(me, "9", 2);
		// The order is therefore submitted again, so the screen's confirm reaches the server and
		// is refused there.
		post("CartSubmit", "userid", me, "deviceid", "", "jsondata", "{\"cartdata\":[{\"goodsid\":9,\"number\":1}]}");
		order.findViewById(R.id.btn_confirm).performClick();
		waitToast("余额不足，请先充值");
		// A refused payment keeps the order screen open.
		assertFalse(order.isFinishing());
	}

	/**
	 * Sells out goods 4's open round with a payment made through the order screen. It checks the
	 * countdown, that a destroyed page's timer stops, and that the revealed code and winner follow
	 * from the server's calculation values.
	 */
	@Test
	public void lastCodesPaidSellOutCountDownAndRevealTheirHolder() throws Exception {
		// The round number is read before filling, so the test can keep addressing this round
		// after it sells out.
		String times = info("4", "0").getString("goodstimes");
		// Other accounts buy all but one code, leaving the last one for the signed-in account to
		// pay through the order screen.
		List<String> users = fill("4", 1, "甲");
		String me = signUp("");
		// users ends with this account, so the last index stands for it in the winner check,
		// expected under the name tester.
		users.add(me);
		post("CartSubmit", "userid", me, "deviceid", "", "jsondata", "{\"cartdata\":[{\"goodsid\":4,\"number\":1}]}");
		OrderActivity order = open(OrderActivity.class);
		waitText(root(order), "合计需要1元或者1夺宝币");
		order.findViewById(R.id.btn_confirm).performClick();
		waitToast("支付成功，共参与1人次");
		ProductDetailActivity d = open(ProductDetailActivity.class, round(ProductDetailActivity.class, "4", times));
		// Once sold out, the round shows 揭晓中 while a countdown runs.
		waitText(root(d), "揭晓中");
		// This second page on the same round exists only to be torn down during its countdown.
		ActivityController<ProductDetailActivity> shut = Robolectric.buildActivity(ProductDetailActivity.class,
				round(ProductDetailActivity.class, "4", times)).setup(); // closed while counting down: it stops
		waitText(root(shut.get()), "揭晓中");
		TextView stopped = (TextView) shut.get().findViewById(R.id.txt_djs);
		// Waits until its timer shows a dd:dd:dd value, so the teardown happens while the
		// countdown is really running.
		runUntil(() -> stopped.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		shut.pause().stop().destroy();
		String left = stopped.getText().toString();
		TextView clock = (TextView) d.findViewById(R.id.txt_djs);
		// The live page counts on until its text matches 00:0[0-3]:dd, which gives the destroyed
		// page many chances to tick.
		runUntil(() -> clock.getText().toString().matches("00:0[0-3]:\\d\\d"));
		// 200 ms more of looper time runs any tick still queued before the stopped text is
		// compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(left, stopped.getText().toString());
		// Real time must pass as well, since the reveal depends on the server's clock.
		runUntil(() -> texts(root(d)).contains("已揭晓"));
		JSONObject calc = new JSONObject(post("CalcDetails", "goodsid", "4", "goodstimes", times));
		// The code is rebuilt from the server's values: for example, value_a 1234 and value_b 56
		// sum to 1290, 1290 % 5 is 0, and the code is 10000001.
		String code = (calc.getLong("value_a") + calc.getLong("value_b")) % 5 + 10000001 + "";
		assertEquals(code, ((TextView) d.findViewById(R.id.txt_wincode)).getText().toString());
		String desc = ((TextView) d.findViewById(R.id.txt_win_desc)).getText().toString();
		// Exactly the holder of that code must head the description's first line: fill's accounts
		// are named 甲0, 甲1 and so on, and the last entry is this account.
		for (int i = 0; i < users.size(); i++) {
			boolean holds = post("GoodsUserBuy", "userid", users.get(i), "goodsid", "4", "goodstimes", times).contains(code);
			assertEquals(holds, desc.startsWith("中奖者：" + (i < users.size() - 1 ? "甲" + i : "tester") + "\n"));
		}
	}

	/**
	 * Checks the records screen: an ongoing round with its codes dialog and buy-again, a pull
	 * refresh, and then a revealed round with its winner.
	 */
	@Test
	public void recordsShowOngoingAndRevealedRoundsCodesAndBuyAgain() throws Exception {
		String me = signUp("");
		String times = info("10", "0").getString("goodstimes");
		// goods 10 is filled to one code, which this account buys, so that round sells out and
		// later reveals, while goods 8's round stays open.
		List<String> users = fill("10", 1, "丙");
		buy(me, "10", 1);
		buy(me, "8", 1);
		String mine = new JSONObject(post("GoodsUserBuy", "userid", me, "goodsid", "8", "goodstimes", "0")).getString("codes");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
		DbRecordActivity rec = open(DbRecordActivity.class);
		waitText(root(rec), "英雄联盟 皮肤礼包");
		// Row 0 is goods 8's record, since its codes dialog must contain this account's goods 8
		// codes.
		View row = ((ListView) rec.findViewById(R.id.listview)).getChildAt(0);
		row.findViewById(R.id.txt_check).performClick();
		Dialog codes = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) codes.findViewById(R.id.txt_content)).getText().toString().contains(mine));
		row.findViewById(R.id.txt_buy).performClick();
		waitToast("已加入购物车");
		assertTrue(post("CartList", "userid", me).contains("\"goodsid\":\"8\""));
		ListView ing = (ListView) rec.findViewById(R.id.listview); // a pull empties the list and says so
		// SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
		// reflection to fire a pull refresh as the screen registered it.
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(ing.getParent())).onRefresh();
		// The list is laid out again so that waitText can find the goods 8 title among its
		// children.
		ing.layout(0, 0, 480, 800);
		waitText(ing, "英雄联盟 皮肤礼包");
		main.destroy();
		// The revealed tab can show the goods 10 round only after the server has revealed it.
		waitReveal("10", times);
		String code = info("10", times).getString("win_code");
		// The signed-in account is the winner by default, unless one of fill's accounts holds the
		// code.
		String winner = "tester";
		for (int i = 0; i < users.size(); i++)
			if (post("GoodsUserBuy", "userid", users.get(i), "goodsid", "10", "goodstimes", times).contains(code))
				winner = "丙" + i;
		rec.findViewById(R.id.txt_jxed).performClick();
		waitText(root(rec), "中奖者：" + winner);
		assertTrue(texts(root(rec)).contains("王者荣耀 60点券"));
	}

	/**
	 * Checks the calculation page of a sold-out round before and after the reveal: the round
	 * total, up to 50 records, their sum A and the final result.
	 */
	@Test
	public void calculationShowsMaxcountAB50RecordsAndResult() throws Exception {
		String times = info("3", "0").getString("goodstimes");
		// fill with left 0 sells out the whole round; last is the index of the final buyer, named
		// 乙 plus last.
		int last = fill("3", 0, "乙").size() - 1;
		Intent intent = round(CalculateDetailActivity.class, "3", times);
		CalculateDetailActivity c = open(CalculateDetailActivity.class, intent);
		waitText(root(c), "计算结果：等待揭晓");
		// goods 3 needs 5 人次 in all, which is also the modulus in the result check.
		assertTrue(texts(root(c)).containsAll(List.of("=5(商品所需总人次)", "=正在等待开奖")));
		c.findViewById(R.id.image).performClick();
		ListView lv = (ListView) c.findViewById(R.id.listview);
		// At most 50 records are shown, newest first, so row 0's name is the last buyer.
		assertTrue(lv.isShown() && lv.getCount() <= 50);
		assertEquals("乙" + last, ((Map<?, ?>) lv.getAdapter().getItem(0)).get("txt3"));
		// A is the sum of every record's txt2 with its first two characters cut off and the rest
		// parsed as a number; the page must show = followed by that sum.
		long a = 0;
		for (int i = 0; i < lv.getCount(); i++)
			a += Long.parseLong(((Map<?, ?>) lv.getAdapter().getItem(i)).get("txt2").toString().substring(2));
		assertTrue(texts(root(c)).contains("=" + a));
		waitReveal("3", times);
		// The page is opened again after the reveal so that it loads the revealed values.
		c = open(CalculateDetailActivity.class, intent);
		TextView b = (TextView) c.findViewById(R.id.txt_b);
		idleUntil(() -> !b.getText().toString().contains("等待"));
		// txt_b loses its first character before parsing. For example, A 123 and B 4 give 127, 127
		// % 5 is 2, and the result is 10000003.
		long code = (a + Long.parseLong(b.getText().toString().substring(1))) % 5 + 10000001;
		waitText(root(c), "计算结果：" + code);
	}

	/**
	 * Checks the revealed-rounds list through to its last page, a refresh that loads no other page
	 * while page 1 is pending, and a product's past rounds with their own refresh.
	 */
	@Test
	public void resultsListRevealedRoundsToTheLastPageAndPastRoundsOfAProduct() throws Exception {
		// Page 1 is read straight from the server at page size 20, which gives the title to wait
		// for and the number of pages to scroll through.
		JSONObject page1 = new JSONObject(post("GoodsFinishList", "pageindex", "1", "pagesize", "20"));
		JxedActivity jx = open(JxedActivity.class);
		waitText(root(jx), page1.getJSONArray("data").getJSONObject(0).getString("title"));
		ListView lv = (ListView) jx.findViewById(R.id.listview);
		// Each scroll to the end starts a load behind a new dialog until the last page. With
		// pagecount 2, the first scroll loads page 2 and the second scroll shows no new dialog.
		for (int p = 1; p <= page1.getInt("pagecount"); p++) {
			Dialog before = ShadowDialog.getLatestDialog();
			scrollToEnd(lv, jx);
			assertEquals(p < page1.getInt("pagecount"), ShadowDialog.getLatestDialog() != before);
			// Each load must finish before the next scroll, or that scroll could be ignored.
			idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		jx.onRefresh();
		assertEquals(0, lv.getCount()); // the list drops the cleared rows at once
		Dialog refreshing = ShadowDialog.getLatestDialog();
		scrollToEnd(lv, jx); // and loads no other page before page 1 answers
		assertTrue(refreshing == ShadowDialog.getLatestDialog());
		idleUntil(() -> !refreshing.isShowing());
		// After the refresh, exactly page 1's rows are back.
		assertEquals(page1.getJSONArray("data").length(), lv.getCount());
		// Round 1 of goods 3 is an earlier, revealed round, whose title and winning code must
		// appear in the past-rounds list.
		JSONObject old = info("3", "1");
		WqjxActivity wq = open(WqjxActivity.class, round(WqjxActivity.class, "3", info("3", "0").getString("goodstimes")));
		ListView rows = (ListView) wq.findViewById(R.id.listview);
		String title = old.getString("title");
		// Each past round is listed with its number and the title, so rows for both 第1期 and 第2期
		// must appear.
		idleUntil(() -> rows(rows).contains("第1期  " + title));
		assertTrue(rows(rows).containsAll(List.of("第2期  " + title, old.getString("win_code"))));
		int n = rows.getCount();
		wq.onRefresh();
		assertEquals(0, rows.getCount());
		scrollToEnd(rows, wq);
		Thread.sleep(500);
		idleUntil(() -> rows.getCount() > 0);
		// The refresh restores the same row count, so the end-of-list scroll made during it loaded
		// nothing extra.
		assertEquals(n, rows.getCount());
	}

	/**
	 * Checks that the wins screen is empty for a new account and lists goods 10 round 1 for its
	 * winner.
	 */
	@Test
	public void myWinsListTheRoundsTheUserWonAndNoneForANewUser() throws Exception {
		signUp("");
		ZjActivity none = open(ZjActivity.class);
		// A fresh account has no wins, so the empty view must show.
		idleUntil(() -> none.findViewById(R.id.empty).isShown());
		JSONObject won = info("10", "1");
		// The test writes the winner's id under userId in the user preferences, with a synchronous
		// commit, and expects the next screen to load that account's wins.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userId", won.getString("win_userid")).commit();
		ZjActivity zj = open(ZjActivity.class);
		waitText(root(zj), won.getString("title"));
		String code = "中奖号码：" + won.getString("win_code") + "\n";
		// The row text starts with the code line and goes on after a newline.
		assertTrue(texts(root(zj)).stream().anyMatch(t -> t.startsWith(code)));
		ListView wins = (ListView) zj.findViewById(R.id.listview); // a pull empties the list and says so
		zj.onRefresh();
		// Laying the list out again after the refresh lets waitText find the title once more.
		wins.layout(0, 0, 480, 800);
		waitText(root(zj), won.getString("title"));
	}
}
