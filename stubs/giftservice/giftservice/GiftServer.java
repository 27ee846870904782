// Replacement for the app's HTTP server (stand-in, not the real backend). It listens on
// 127.0.0.1:18765, where the JVM's http proxy setting sends every placeholder host, answers
// POST /giftservice/<Name>.ashx from the Store's state and serves GET /giftservice/files/<name>
// from stubs/giftservice/files. It also answers the com.cytenor ad SDK's FinishAdTask and DownLoadAd.
// The https calls come through the JVM's https proxy setting as CONNECT tunnels: it ends their TLS
// with the stand-in's own certificate (giftservice.p12, which the tests' JVM trusts) and relays them here.
package giftservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import giftservice.Store.Buy;
import giftservice.Store.Goods;
import giftservice.Store.Round;
import giftservice.Store.User;

public class GiftServer {

	// the port of the JVM's http proxy setting, which sends every placeholder host here
	public static final int PORT = Integer.getInteger("http.proxyPort", 18765);
	public static final int TLS_PORT = Integer.getInteger("https.proxyPort", 18766);
	static final String KEYSTORE = "stubs/giftservice/giftservice.p12";
	static final String FILES = "stubs/giftservice/files";
	static final String OFFERS = "stubs/sdk/offers.json";
	static final long RETRY = 5000; // an identical state-changing call this soon is Volley's retry
	private static boolean started;

	private final Store s;
	private int wishId;

	GiftServer(Store s) {
		this.s = s;
	}

	/** Starts the server once per JVM; its threads are daemons. */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			GiftServer gs = new GiftServer(new Store());
			HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
			h.createContext("/", gs::handle);
			h.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "giftservice");
				t.setDaemon(true);
				return t;
			}));
			Thread t = new Thread(h::start); // the dispatcher thread inherits daemon from here
			t.setDaemon(true);
			t.start();
			t.join();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				ks.load(in, "giftservice".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "giftservice".toCharArray());
			// Conscrypt, as the sandbox's JVM-wide provider leaves the JDK's own TLS unable to start
			SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
			tls.init(kmf.getKeyManagers(), null, null);
			ServerSocket tunnels = new ServerSocket(TLS_PORT, 50, InetAddress.getByName("127.0.0.1"));
			daemon(() -> {
				while (true) {
					Socket c = tunnels.accept();
					daemon(() -> tunnel(tls, c));
				}
			});
		} catch (java.net.BindException e) { // another JVM already serves the port: use that one
			System.err.println("giftservice: port " + PORT + " is in use, using the server already there");
		} catch (Exception e) {
			throw new IllegalStateException("giftservice did not start on port " + PORT, e);
		}
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) { // a tunnel closed by its client
			}
		}, "giftservice-tls");
		t.setDaemon(true);
		t.start();
	}

	/** Answers a CONNECT, ends its TLS and relays the calls inside to the HTTP server. */
	static void tunnel(SSLContext tls, Socket c) throws Exception {
		try (c; Socket plain = new Socket("127.0.0.1", PORT)) {
			InputStream in = c.getInputStream();
			for (int n = 0, b; n < 4 && (b = in.read()) >= 0;) // the CONNECT request ends in a blank line
				n = b == '\r' || b == '\n' ? n + 1 : 0;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), false);
			s.setUseClientMode(false);
			daemon(() -> plain.getInputStream().transferTo(s.getOutputStream()));
			s.getInputStream().transferTo(plain.getOutputStream());
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			int i = path.indexOf("/giftservice/");
			String rest = i < 0 ? "" : path.substring(i + 13);
			if (rest.startsWith("files/")) {
				File f = new File(FILES, rest.substring(6));
				if (rest.indexOf('/', 6) >= 0 || rest.contains("..") || !f.isFile()) {
					send(ex, 404, new byte[0], "text/plain");
				} else {
					String n = f.getName();
					send(ex, 200, Files.readAllBytes(f.toPath()), n.endsWith(".png") ? "image/png"
							: n.endsWith(".apk") ? "application/vnd.android.package-archive"
									: "text/html; charset=utf-8");
				}
				return;
			}
			Object reply = null;
			if (rest.endsWith(".ashx")) {
				Map<String, String> p = form(ex.getRequestURI().getRawQuery());
				p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				p.put("#ip", ex.getRemoteAddress().getAddress().getHostAddress());
				synchronized (s) {
					s.tick(System.currentTimeMillis());
					reply = call(rest.substring(rest.lastIndexOf('/') + 1, rest.length() - 5), p);
				}
			}
			if (reply == null)
				send(ex, 404, new byte[0], "text/plain");
			else
				send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		}
	}

	static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	static Map<String, String> form(String q) {
		Map<String, String> m = new TreeMap<>();
		if (q != null)
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty())
					m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
							e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	Object call(String name, Map<String, String> p) throws Exception {
		User u = s.users.get(v(p, "userid"));
		boolean retryable = u != null && (name.equals("Pay") ? u.pending.isEmpty()
				: name.equals("UserLucky") ? !u.luckyChecked
						: name.matches("UserExchange|WishHandle|UserGiveScore|UserSendMessage|FinishNewTask"));
		String key = name + p;
		long now = System.currentTimeMillis();
		if (retryable && key.equals(u.lastKey) && now - u.lastAt < RETRY)
			return u.lastReply;
		Object r = endpoint(name, p, u);
		if (u != null && r instanceof JSONObject && "success".equals(((JSONObject) r).opt("result"))) {
			u.lastKey = key;
			u.lastAt = now;
			u.lastReply = r;
		}
		return r;
	}

	Object endpoint(String name, Map<String, String> p, User u) throws Exception {
		switch (name) {
		case "CheckUser": return checkUser(p, u);
		case "UserLogin": return userLogin(p);
		case "OldUserLogin": return oldUserLogin(p);
		case "OldUserSkipLogin": return oldUserSkipLogin(p);
		case "OldUserBind": return oldUserBind(p, u);
		case "OldUserResetPwd": return oldUserResetPwd(p);
		case "AppUpgrade": return appUpgrade(p);
		case "Notice": return notice();
		case "HelpCenter": return res("success", "").put("money_link", help("money_link"))
				.put("spread_link", help("spread_link")).put("about_link", help("about_link"))
				.put("role_link", help("role_link"));
		case "ExchangeItems": return s.data.getJSONArray("exchange");
		case "GoodsByCate": return goodsByCate(p);
		case "GoodsInfo": return goodsInfo(p);
		case "GoodsBuyRecord": return goodsBuyRecord(p);
		case "GoodsFinishList": return goodsFinishList(p);
		case "GoodsOldTimes": return goodsOldTimes(p);
		case "CalcDetails": return calcDetails(p);
		case "ShowList": return showList(p);
		case "DownLoadAd": return downLoadAd(p);
		case "FinishAdTask": return finishAdTask(p);
		}
		if (u == null) // every other call is the user's own
			return name.matches("CartList|WishList") ? "" : name.matches("UserScoreList|UserExchangeList|"
					+ "FinishFriendList|UnFinishFriendList") ? new JSONArray() : name.matches("UserRechargeRecord|"
							+ "UserOrder|UserWinRecord") ? page(new ArrayList<>(), p, 10)
									: res("fail", "用户不存在，请重新登录");
		switch (name) {
		case "UserBaseInfo": return res("success", "").put("userid", u.id).put("name", u.name).put("photo", u.photo)
				.put("nowscore", Store.yuan(u.score)).put("nowmoney", String.valueOf(u.money))
				.put("totalscore", Store.yuan(Store.income(u, null, null)))
				.put("todayscore", Store.yuan(Store.income(u, null, today())));
		case "UserQQ": return res("success", "").put("qq_kp", qq(u, "qq_kp")).put("qq_cf", qq(u, "qq_cf"))
				.put("qq_lol", qq(u, "qq_lol")).put("qq_wzry", qq(u, "qq_wzry"));
		case "UserQQSubmit": return userQQSubmit(p, u);
		case "UserScoreList": return userScoreList(u);
		case "UserExchange": return userExchange(p, u);
		case "UserExchangeList": return reversed(u.exchanges);
		case "UserRechargeRecord": return page(new ArrayList<>(u.recharges), p, 20);
		case "UserNewTask": return userNewTask(u);
		case "FinishNewTask": return finishNewTask(p, u);
		case "UserLuckyCheck": return userLuckyCheck(u);
		case "UserLucky": return userLucky(u);
		case "UserSpreadInfo": return userSpreadInfo(u);
		case "FinishFriendList": return friends(u, true);
		case "UnFinishFriendList": return friends(u, false);
		case "UserGiveScore": return userGiveScore(p, u);
		case "UserSendMessage": return userSendMessage(p, u);
		case "UserMessage": return u.messages.isEmpty() ? res("fail", "").put("message", "")
				: res("success", "").put("message", u.messages.remove(0));
		case "Suggestion": return suggestion(p, u);
		case "GoodsUserBuy": return goodsUserBuy(p, u);
		case "CartHandle": return cartHandle(p, u);
		case "CartList": return cartList(u);
		case "CartSubmit": return cartSubmit(p, u);
		case "PayingOrder": return payingOrder(u);
		case "Pay": return pay(p, u);
		case "UserOrder": return userOrder(p, u);
		case "UserWinRecord": return userWinRecord(p, u);
		case "WishList": return u.wishes.isEmpty() ? "" : new JSONArray(u.wishes);
		case "WishHandle": return wishHandle(p, u);
		}
		return null;
	}

	// ---- helpers

	static String v(Map<String, String> p, String k) {
		String x = p.get(k);
		return x == null ? "" : x;
	}

	static JSONObject res(String result, String msg) throws Exception {
		return new JSONObject().put("result", result).put("msg", msg);
	}

	static String today() {
		return Store.time(System.currentTimeMillis(), "yyyy-MM-dd");
	}

	String help(String k) throws Exception {
		return s.data.getJSONObject("help").getString(k);
	}

	static String qq(User u, String k) {
		String x = u.qq.get(k);
		return x == null ? "" : x;
	}

	static int num(String x, int def) {
		try {
			return Integer.parseInt(x.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** One page of rows: {pagecount = ceil(total/pagesize), data}. */
	static JSONObject page(List<JSONObject> rows, Map<String, String> p, int size) throws Exception {
		size = Math.max(1, num(v(p, "pagesize"), size));
		int index = Math.max(1, num(v(p, "pageindex"), 1));
		JSONArray a = new JSONArray();
		for (int i = (index - 1) * size; i < Math.min(rows.size(), index * size); i++)
			a.put(rows.get(i));
		return new JSONObject().put("pagecount", (rows.size() + size - 1) / size).put("data", a);
	}

	static JSONArray reversed(List<JSONObject> l) {
		JSONArray a = new JSONArray();
		for (int i = l.size() - 1; i >= 0; i--)
			a.put(l.get(i));
		return a;
	}

	static String where(Buy b) {
		return !b.u.city.isEmpty() ? b.u.city : b.ip.startsWith("127.") ? "本机地址" : "未知地区";
	}

	Goods goods(Map<String, String> p) {
		return s.goods.get(v(p, "goodsid"));
	}

	Round round(Map<String, String> p) {
		Goods g = goods(p);
		return g == null ? null : g.round(v(p, "goodstimes"));
	}

	/** The round's goods fields and its winner's fields ("" until revealed). */
	static JSONObject roundRow(Round r) throws Exception {
		Buy w = r.winner;
		return new JSONObject().put("goodsid", r.g.id).put("goodstimes", String.valueOf(r.times))
				.put("title", r.g.title).put("thumb", r.g.thumb).put("maxcount", r.g.max).put("nowcount", r.now())
				.put("state", r.state).put("price", String.valueOf(r.g.max))
				.put("win_userid", w == null ? "" : w.u.id).put("win_name", w == null ? "" : w.u.name)
				.put("win_photo", w == null ? "" : w.u.photo).put("win_ipaddress", w == null ? "" : where(w))
				.put("win_code", w == null ? "" : String.valueOf(r.winCode))
				.put("win_number", w == null ? "" : String.valueOf(r.count(w.u)))
				.put("win_time", r.state == 2 ? Store.time(r.revealAt, "yyyy-MM-dd HH:mm:ss.SSS") : "")
				.put("opentime", r.state == 2 ? Store.time(r.revealAt, "yyyy-MM-dd HH:mm:ss") : "");
	}

	List<Round> revealed() {
		List<Round> l = new ArrayList<>();
		for (Goods g : s.goods.values())
			for (Round r : g.rounds)
				if (r.state == 2)
					l.add(r);
		l.sort(Comparator.comparingLong((Round r) -> r.revealAt).reversed());
		return l;
	}

	static String join(List<Integer> codes) {
		StringBuilder b = new StringBuilder();
		for (Integer c : codes)
			b.append(b.length() == 0 ? "" : ",").append(c);
		return b.toString();
	}

	// ---- accounts

	JSONObject checkUser(Map<String, String> p, User u) throws Exception {
		if (u != null && !u.openid.isEmpty() && u.openid.equals(v(p, "openid"))) {
			u.device = v(p, "deviceid");
			return res("success", "").put("loginstate", "");
		}
		boolean old = u != null;
		for (User x : s.users.values())
			old |= !x.phone.isEmpty() && !x.device.isEmpty() && x.device.equals(v(p, "deviceid"));
		return res("fail", "请先登录").put("loginstate", old ? "22" : "21");
	}

	User byIdentity(Map<String, String> p) {
		for (User x : s.users.values())
			if (x.openid.equals(v(p, "openid")) && x.txtype.equals(v(p, "txtype")))
				return x;
		return null;
	}

	JSONObject login(User u, String msg) throws Exception {
		return res("success", msg).put("userid", u.id).put("openid", u.openid);
	}

	JSONObject userLogin(Map<String, String> p) throws Exception {
		if (v(p, "openid").isEmpty())
			return res("fail", "授权信息无效，请重新登录").put("userid", "").put("openid", "");
		User u = byIdentity(p);
		String msg = "登录成功";
		if (u == null) {
			u = s.newUser();
			u.openid = v(p, "openid");
			u.txtype = v(p, "txtype");
			String parent = v(p, "parentuser").trim();
			if (s.users.containsKey(parent) && !parent.equals(u.id))
				u.parent = parent;
			long bonus = s.fenOf("bonus");
			s.move(u, "注册奖励", bonus);
			msg = "注册成功，获得" + Store.yuan(bonus) + "元新手红包";
		}
		if (u.phone.isEmpty()) { // an old account keeps its own profile
			u.name = v(p, "txname");
			u.photo = v(p, "txphoto");
		}
		u.device = v(p, "deviceid");
		return login(u, msg);
	}

	User byPhone(String phone) {
		for (User x : s.users.values())
			if (!x.phone.isEmpty() && x.phone.equals(phone))
				return x;
		return null;
	}

	JSONObject oldUserLogin(Map<String, String> p) throws Exception {
		User u = byPhone(v(p, "uid"));
		String err = !v(p, "uid").matches("1\\d{10}") ? "手机号格式不正确" : u == null ? "该手机号未注册"
				: !u.password.equals(v(p, "password")) ? "密码错误" : null;
		if (err != null)
			return res("fail", err).put("userid", "");
		u.device = v(p, "deviceid");
		u.resetDevice = null;
		s.users.remove(u.id); // most recently used last
		s.users.put(u.id, u);
		return res("success", "登录成功，请绑定QQ或微信").put("userid", u.id);
	}

	JSONObject oldUserSkipLogin(Map<String, String> p) throws Exception {
		User u = null;
		for (User x : s.users.values())
			if (!x.phone.isEmpty() && !x.device.isEmpty() && x.device.equals(v(p, "deviceid")))
				u = x;
		return u == null ? res("fail", "本设备没有老用户记录，请用手机号登录").put("userid", "")
				: res("success", "找到老用户" + u.phone.substring(0, 3) + "****" + u.phone.substring(7) + "，请绑定QQ或微信")
						.put("userid", u.id);
	}

	JSONObject oldUserBind(Map<String, String> p, User u) throws Exception {
		if (u == null || u.phone.isEmpty())
			return res("fail", "老用户不存在").put("userid", "").put("openid", "");
		if (v(p, "openid").isEmpty())
			return res("fail", "授权信息无效，请重新登录").put("userid", "").put("openid", "");
		User other = byIdentity(p);
		if (other != null && other != u)
			other.openid = ""; // the identity moves to the old account
		u.openid = v(p, "openid");
		u.txtype = v(p, "txtype");
		if (u.name.isEmpty())
			u.name = v(p, "txname");
		if (u.photo.isEmpty())
			u.photo = v(p, "txphoto");
		u.device = v(p, "deviceid");
		return login(u, "绑定成功");
	}

	JSONObject oldUserResetPwd(Map<String, String> p) throws Exception {
		User u = byPhone(v(p, "uid"));
		if (u == null)
			return res("fail", "该手机号未注册");
		if ("0".equals(v(p, "action"))) {
			u.resetDevice = v(p, "deviceid");
			return res("success", "请设置新密码");
		}
		if (!"1".equals(v(p, "action")) || !v(p, "deviceid").equals(u.resetDevice))
			return res("fail", "请先验证手机号");
		if (v(p, "password").isEmpty())
			return res("fail", "密码不能为空");
		u.password = v(p, "password");
		return res("success", "密码修改成功，请重新登录");
	}

	JSONObject userQQSubmit(Map<String, String> p, User u) throws Exception {
		String[] keys = { "qq_kp", "qq_cf", "qq_lol", "qq_wzry" };
		boolean any = false;
		for (String k : keys) {
			if (!v(p, k).matches("|[1-9]\\d{4,11}"))
				return res("fail", "QQ号格式不正确");
			any |= !v(p, k).isEmpty();
		}
		if (!any)
			return res("fail", "请至少填写一个QQ号");
		for (String k : keys)
			u.qq.put(k, v(p, k));
		return res("success", "保存成功");
	}

	JSONObject appUpgrade(Map<String, String> p) throws Exception {
		JSONArray apps = s.data.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			if (a.getString("package").equals(v(p, "package")))
				return new JSONObject().put("result", newer(a.getString("version"), v(p, "localversion")))
						.put("appurl", a.getString("appurl")).put("filename", a.getString("filename"))
						.put("comment", a.getString("comment")).put("vername", a.getString("version"));
		}
		return new JSONObject().put("result", false);
	}

	/** Whether dotted version a is above b. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = num(i < x.length ? x[i] : "0", 0) - num(i < y.length ? y[i] : "0", 0);
			if (d != 0)
				return d > 0;
		}
		return false;
	}

	JSONObject notice() throws Exception {
		JSONObject n = s.data.getJSONObject("notice");
		return res(n.getString("content").isEmpty() ? "fail" : "success", "").put("title", n.getString("title"))
				.put("content", n.getString("content"));
	}

	JSONObject suggestion(Map<String, String> p, User u) throws Exception {
		if (v(p, "suggestion").trim().isEmpty())
			return res("fail", "请填写反馈内容");
		s.suggestions.add(new JSONObject().put("userid", u.id).put("suggestion", v(p, "suggestion"))
				.put("contact", v(p, "contact")).put("createtime", Store.time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
		return res("success", "感谢您的反馈，我们会尽快处理");
	}

	// ---- balance and tasks

	JSONArray userScoreList(User u) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = u.ledger.size() - 1; i >= 0; i--) {
			JSONObject o = u.ledger.get(i);
			a.put(new JSONObject().put("type", o.getString("type")).put("createtime", o.getString("createtime"))
					.put("score", o.getString("score")));
		}
		return a;
	}

	JSONObject userExchange(Map<String, String> p, User u) throws Exception {
		JSONArray items = s.data.getJSONArray("exchange");
		JSONObject item = null;
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			try {
				if (o.getString("type").equals(v(p, "exchangetype"))
						&& Store.fen(o.getString("needscore")) == Store.fen(v(p, "exchangescore")))
					item = o;
			} catch (NumberFormatException e) {
			}
		}
		if (item == null)
			return res("fail", "兑换项目不存在");
		String account = v(p, "account").trim();
		if (account.isEmpty() || ("1".equals(v(p, "exchangetype")) && v(p, "name").trim().isEmpty()))
			return res("fail", "请填写完整的兑换信息");
		long price = Store.fen(item.getString("needscore"));
		if (u.score < price)
			return res("fail", "余额不足，还差" + Store.yuan(price - u.score) + "元");
		s.move(u, "兑换" + item.getString("title"), -price);
		u.exchanges.add(new JSONObject().put("exchangecontent", item.getString("title") + "（" + account
				+ (v(p, "name").trim().isEmpty() ? "" : " " + v(p, "name").trim()) + "）")
				.put("exchangetime", Store.time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
				.put("statename", "审核中").put("state", "0").put("remark", ""));
		return res("success", "兑换申请已提交，扣除" + Store.yuan(price) + "元，请等待审核");
	}

	int downloads(User u) {
		return Math.min(3, u.adTasks.size());
	}

	JSONObject userNewTask(User u) throws Exception {
		JSONObject t = s.data.getJSONObject("newtask");
		return res("success", "").put("read_link", t.getString("read_link"))
				.put("share_link", t.getString("share_link") + u.id).put("share_title", t.getString("share_title"))
				.put("share_content", t.getString("share_content")).put("isread", u.tasks.contains("read") ? 1 : 0)
				.put("issharewx", u.tasks.contains("sharewx") ? 1 : 0).put("isdownload", downloads(u))
				.put("isshareqq", u.tasks.contains("shareqq") ? 1 : 0)
				.put("isexchange", u.tasks.contains("exchange") ? 1 : 0);
	}

	static final String[][] TASKS = { { "read", "阅读文章" }, { "sharewx", "分享朋友圈" }, { "shareqq", "分享QQ空间" },
			{ "exchange", "领取1元奖励" } };

	JSONObject finishNewTask(Map<String, String> p, User u) throws Exception {
		String a = v(p, "action");
		if (!a.matches("read|sharewx|shareqq|exchange"))
			return res("fail", "未知的任务");
		if (u.tasks.contains(a))
			return res("fail", "该任务已完成，奖励已领取");
		List<String> todo = new ArrayList<>();
		String label = "";
		for (String[] t : TASKS) {
			if (!t[0].equals("exchange") && !u.tasks.contains(t[0]))
				todo.add(t[1]);
			label = t[0].equals(a) ? t[1] : label;
		}
		if (a.equals("exchange") && !todo.isEmpty())
			return res("fail", "请先完成新手任务：" + String.join("、", todo));
		u.tasks.add(a);
		long fen = s.fenOf(a);
		s.move(u, "新手任务：" + label, fen);
		User parent = s.users.get(u.parent);
		if (a.equals("exchange") && parent != null)
			s.move(parent, "邀请奖励", s.fenOf("invite"));
		return res("success", "任务完成，获得" + Store.yuan(fen) + "元");
	}

	JSONObject userLuckyCheck(User u) throws Exception {
		u.luckyChecked = true;
		return !today().equals(u.luckyDay) ? res("success", "今天还有一次免费抽奖机会")
				: res("fail", "今天的免费抽奖已用完，继续抽奖将花费" + lucky("cost") + "元余额");
	}

	String lucky(String k) throws Exception {
		return s.data.getJSONObject("lucky").getString(k);
	}

	JSONObject userLucky(User u) throws Exception {
		u.luckyChecked = false;
		if (today().equals(u.luckyDay)) {
			long cost = Store.fen(lucky("cost"));
			if (u.score < cost)
				return res("fail", "余额不足" + lucky("cost") + "元，无法抽奖");
			s.move(u, "抽奖消费", -cost);
		}
		u.luckyDay = today();
		JSONArray prizes = s.data.getJSONObject("lucky").getJSONArray("prizes");
		long prize = Store.fen(prizes.getString(Math.floorMod(u.id.hashCode() + u.draws++ * 7, prizes.length())));
		s.move(u, "幸运抽奖", prize);
		return res("success", "恭喜您抽中" + Store.yuan(prize) + "元红包，已存入余额");
	}

	List<User> invitees(User u) {
		List<User> l = new ArrayList<>();
		for (User x : s.users.values())
			if (x.parent.equals(u.id))
				l.add(x);
		return l;
	}

	JSONObject userSpreadInfo(User u) throws Exception {
		JSONObject sp = s.data.getJSONObject("spread");
		int done = 0, all = invitees(u).size();
		for (User x : invitees(u))
			done += s.newbieDone(x) ? 1 : 0;
		String link = sp.getString("share_link") + u.id;
		JSONObject o = res("success", "").put("spreadscore", Store.yuan(Store.income(u, "邀请奖励", null)))
				.put("spreadcount", String.valueOf(all)).put("finishcount", String.valueOf(done))
				.put("nofinishcount", String.valueOf(all - done)).put("share_title", sp.getString("share_title"))
				.put("share_link", link);
		JSONArray c = sp.getJSONArray("contents");
		for (int i = 0; i < 4; i++)
			o.put("share_content" + (i + 1), c.getString(i).replace("{code}", u.id).replace("{link}", link));
		return o;
	}

	JSONArray friends(User u, boolean finished) throws Exception {
		JSONArray a = new JSONArray();
		for (User x : invitees(u))
			if (s.newbieDone(x) == finished)
				a.put(new JSONObject().put("name", x.name).put("touserid", x.id).put("photo", x.photo)
						.put(finished ? "isgive" : "issend", (finished ? u.given : u.sent).contains(x.id) ? "1" : "0"));
		return a;
	}

	JSONObject userGiveScore(Map<String, String> p, User u) throws Exception {
		User f = s.users.get(v(p, "touserid"));
		if (f == null || !f.parent.equals(u.id) || !s.newbieDone(f))
			return res("fail", "该好友还没有完成新手任务");
		if (u.given.contains(f.id))
			return res("fail", "已经打赏过该好友了");
		u.given.add(f.id);
		long fen = s.fenOf("give");
		s.move(f, "好友打赏", fen);
		f.messages.add("<p>您的好友<b>" + u.name + "</b>给您打赏了" + Store.yuan(fen) + "元，已存入余额。</p>");
		return res("success", "打赏成功，好友获得" + Store.yuan(fen) + "元");
	}

	JSONObject userSendMessage(Map<String, String> p, User u) throws Exception {
		User f = s.users.get(v(p, "touserid"));
		if (f == null || !f.parent.equals(u.id) || s.newbieDone(f))
			return res("fail", "该好友不需要提醒");
		if (u.sent.contains(f.id))
			return res("fail", "已经提醒过该好友了");
		u.sent.add(f.id);
		f.messages.add("<p>您的好友<b>" + u.name + "</b>提醒您：完成<font color=\"#ed3d28\">新手任务</font>即可领取奖励，快去完成吧！</p>");
		return res("success", "提醒成功");
	}

	// ---- shop

	JSONObject goodsByCate(Map<String, String> p) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Goods g : s.goods.values())
			if (String.valueOf(g.cate).equals(v(p, "cateid"))) {
				Round r = g.current();
				rows.add(new JSONObject().put("goodsid", g.id).put("goodstimes", String.valueOf(r.times))
						.put("title", g.title).put("thumb", g.thumb).put("maxcount", String.valueOf(g.max))
						.put("nowcount", String.valueOf(r.now())));
			}
		return page(rows, p, 20);
	}

	JSONObject goodsInfo(Map<String, String> p) throws Exception {
		Round r = round(p);
		if (r == null)
			return res("fail", "商品不存在");
		long left = Math.max(0, (r.revealAt - System.currentTimeMillis() + 999) / 1000);
		return roundRow(r).put("result", "success").put("statename", new String[] { "进行中", "揭晓中", "已揭晓" }[r.state])
				.put("details", s.data.getString("details_link") + r.g.id).put("opentime", r.state == 1 ? left : 0);
	}

	JSONObject goodsUserBuy(Map<String, String> p, User u) throws Exception {
		Round r = round(p);
		int n = r == null ? 0 : r.count(u);
		return n == 0 ? res("fail", "您还没有参与本期").put("codes", "")
				: res("success", "您本期参与了" + n + "人次").put("codes", join(r.codes(u)));
	}

	Object goodsBuyRecord(Map<String, String> p) throws Exception {
		Round r = round(p);
		if (r == null)
			return "";
		List<JSONObject> rows = new ArrayList<>();
		for (int i = r.buys.size() - 1; i >= 0; i--) {
			Buy b = r.buys.get(i);
			rows.add(new JSONObject().put("username", b.u.name).put("userid", b.u.id).put("photo", b.u.photo)
					.put("ipaddress", where(b)).put("ip", b.ip).put("number", String.valueOf(b.number))
					.put("createtime", Store.time(b.time, "yyyy-MM-dd HH:mm:ss.SSS")));
		}
		return page(rows, p, 15);
	}

	JSONObject goodsFinishList(Map<String, String> p) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Round r : revealed())
			rows.add(roundRow(r));
		return page(rows, p, 20);
	}

	Object goodsOldTimes(Map<String, String> p) throws Exception {
		Goods g = goods(p);
		if (g == null)
			return "";
		int before = num(v(p, "goodstimes"), 0);
		List<JSONObject> rows = new ArrayList<>();
		for (Round r : revealed())
			if (r.g == g && (before <= 0 || r.times < before))
				rows.add(roundRow(r));
		return page(rows, p, 20);
	}

	Object calcDetails(Map<String, String> p) throws Exception {
		Round r = round(p);
		if (r == null || r.state == 0)
			return "";
		JSONArray a = new JSONArray();
		for (Buy b : r.data50)
			a.put(new JSONObject().put("time1", Store.time(b.time, "yyyy-MM-dd HH:mm:ss.SSS"))
					.put("time2", Store.time(b.time, "HHmmssSSS")).put("username", b.u.name));
		return new JSONObject().put("maxcount", String.valueOf(r.g.max)).put("value_a", String.valueOf(r.valueA))
				.put("value_b", r.state == 2 ? String.format("%05d", r.valueB) : "")
				.put("wincode", r.state == 2 ? String.valueOf(r.winCode) : "")
				.put("openlink", s.data.getString("lottery_link") + r.g.id + "-" + r.times).put("data50", a);
	}

	JSONObject showList(Map<String, String> p) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		JSONArray shows = s.data.getJSONArray("shows");
		for (int i = shows.length() - 1; i >= 0; i--) {
			JSONObject o = shows.getJSONObject(i);
			User w = s.users.get(o.getString("userid"));
			JSONArray pics = new JSONArray();
			for (int j = 0; j < o.getJSONArray("pictures").length(); j++)
				pics.put(new JSONObject().put("picture", o.getJSONArray("pictures").getString(j)));
			rows.add(new JSONObject().put("showid", o.getString("showid")).put("goodsid", o.getString("goodsid"))
					.put("photo", w.photo).put("username", w.name).put("createtime", o.getString("createtime"))
					.put("picdata", pics));
		}
		return page(rows, p, 10);
	}

	JSONObject cartHandle(Map<String, String> p, User u) throws Exception {
		Goods g = goods(p);
		if (g == null)
			return res("fail", "商品不存在");
		if ("add".equals(v(p, "action"))) {
			if (!u.cart.containsKey(g.id))
				u.cart.put(g.id, Math.max(1, Math.min(g.current().now(), 5)));
			return res("success", "已加入购物车");
		}
		if ("remove".equals(v(p, "action"))) {
			u.cart.remove(g.id);
			return res("success", "已从购物车移除");
		}
		return res("fail", "未知的操作");
	}

	Object cartList(User u) throws Exception {
		if (u.cart.isEmpty())
			return "";
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> e : u.cart.entrySet()) {
			Goods g = s.goods.get(e.getKey());
			int n = Math.max(1, Math.min(e.getValue(), g.current().now()));
			a.put(new JSONObject().put("goodsid", g.id).put("title", g.title).put("thumb", g.thumb)
					.put("maxcount", g.max).put("nowcount", g.current().now()).put("number", n).put("price", n));
		}
		return a;
	}

	JSONObject cartSubmit(Map<String, String> p, User u) throws Exception {
		JSONArray a;
		try {
			a = new JSONObject(v(p, "jsondata")).getJSONArray("cartdata");
		} catch (Exception e) {
			return res("fail", "订单数据有误");
		}
		Map<Goods, Integer> order = new java.util.LinkedHashMap<>();
		for (int i = 0; i < a.length(); i++) {
			Goods g = s.goods.get(a.getJSONObject(i).getString("goodsid"));
			int n = a.getJSONObject(i).getInt("number");
			if (g == null)
				return res("fail", "商品不存在");
			if (n > 0)
				order.merge(g, n, Integer::sum);
		}
		if (order.isEmpty())
			return res("fail", "请选择要购买的商品");
		for (Map.Entry<Goods, Integer> e : order.entrySet())
			if (e.getValue() > e.getKey().current().now())
				return res("fail", e.getKey().title + "本期只剩" + e.getKey().current().now() + "人次");
		u.pending.clear();
		for (Map.Entry<Goods, Integer> e : order.entrySet())
			u.pending.add(new Object[] { e.getKey(), e.getValue() });
		return res("success", "订单已提交");
	}

	int total(User u) {
		int t = 0;
		for (Object[] o : u.pending)
			t += Math.min((Integer) o[1], ((Goods) o[0]).current().now());
		return t;
	}

	JSONObject payingOrder(User u) throws Exception {
		if (u.pending.isEmpty())
			return res("fail", "没有待支付的订单");
		JSONArray a = new JSONArray();
		for (Object[] o : u.pending) {
			Goods g = (Goods) o[0];
			a.put(new JSONObject().put("title", g.title).put("thumb", g.thumb)
					.put("number", String.valueOf(Math.min((Integer) o[1], g.current().now()))));
		}
		return res("success", "").put("resdata", new JSONObject().put("paymoney", total(u))
				.put("nowscore", u.score / 100).put("nowmoney", u.money).put("data", a));
	}

	JSONObject pay(Map<String, String> p, User u) throws Exception {
		if (u.pending.isEmpty())
			return res("fail", "没有待支付的订单");
		int total = total(u);
		boolean coins = "1".equals(v(p, "paytype"));
		if (coins ? u.money < total : u.score < total * 100L)
			return res("fail", coins ? "夺宝币不足，请先充值" : "余额不足，请先充值");
		if (coins)
			u.money -= total;
		else
			s.move(u, "夺宝支付", -total * 100L);
		long now = System.currentTimeMillis();
		for (Object[] o : u.pending) {
			Goods g = (Goods) o[0];
			s.buy(u, g.current(), (Integer) o[1], now, p.get("#ip"));
			u.cart.remove(g.id);
		}
		u.pending.clear();
		return res("success", "支付成功，共参与" + total + "人次");
	}

	JSONObject userOrder(Map<String, String> p, User u) throws Exception {
		boolean revealed = "2".equals(v(p, "tag"));
		List<Round> mine = new ArrayList<>();
		for (int i = s.buys.size() - 1; i >= 0; i--) {
			Buy b = s.buys.get(i);
			if (b.u == u && !mine.contains(b.r) && (b.r.state == 2) == revealed)
				mine.add(b.r);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (Round r : mine)
			rows.add(roundRow(r).put("codes", join(r.codes(u))).put("number", r.count(u)));
		return page(rows, p, 10);
	}

	JSONObject userWinRecord(Map<String, String> p, User u) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Round r : revealed())
			if (r.winner != null && r.winner.u == u)
				rows.add(roundRow(r).put("wincode", String.valueOf(r.winCode)).put("number", r.count(u)));
		return page(rows, p, 20);
	}

	JSONObject wishHandle(Map<String, String> p, User u) throws Exception {
		if ("add".equals(v(p, "action"))) {
			if (v(p, "goodstitle").trim().isEmpty())
				return res("fail", "请填写心愿商品名称");
			u.wishes.add(new JSONObject().put("wishid", String.valueOf(++wishId)).put("goodstitle", v(p, "goodstitle"))
					.put("goodscontent", v(p, "goodscontent")));
			return res("success", "心愿已添加");
		}
		if ("remove".equals(v(p, "action"))) {
			for (Iterator<JSONObject> it = u.wishes.iterator(); it.hasNext();)
				if (it.next().getString("wishid").equals(v(p, "wishid")))
					it.remove();
			return res("success", "心愿已删除");
		}
		return res("fail", "未知的操作");
	}

	// ---- the com.cytenor ad SDK's own two calls

	JSONObject downLoadAd(Map<String, String> p) throws Exception {
		int n = s.adCounts.merge(v(p, "adid") + "|" + v(p, "type"), 1, Integer::sum);
		return new JSONObject().put("result", "success").put("count", n);
	}

	JSONObject finishAdTask(Map<String, String> p) throws Exception {
		JSONObject task = null;
		File f = new File(OFFERS);
		JSONArray a = f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("cytenor") : new JSONArray();
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("taskid").equals(v(p, "taskid"))
					&& a.getJSONObject(i).getString("adid").equals(v(p, "adid")))
				task = a.getJSONObject(i);
		User u = s.users.get(v(p, "user"));
		String key = v(p, "taskid") + "|" + v(p, "deviceid");
		String err = task == null ? "任务不存在" : u == null ? "用户不存在" : !v(p, "code").equals(code(p))
				? "任务校验失败" : s.adDone.contains(key) ? "该任务已完成过" : null;
		if (err != null)
			return new JSONObject().put("result", "fail").put("finishtips", err);
		s.adDone.add(key);
		u.adTasks.add(v(p, "taskid"));
		long fen = Long.parseLong(task.getString("point"));
		s.move(u, "试玩奖励", fen);
		return new JSONObject().put("result", "success").put("finishtips",
				"完成" + task.getString("name") + "，获得" + Store.yuan(fen) + "元");
	}

	/** DES/ECB/PKCS5Padding of taskid with the first 8 characters of adid, Base64. */
	static String code(Map<String, String> p) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			byte[] key = v(p, "adid").substring(0, 8).getBytes(StandardCharsets.UTF_8);
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			return Base64.getEncoder().encodeToString(c.doFinal(v(p, "taskid").getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}
}
