// Replacement for the app's server (stand-in, not the real backend): the in-memory state of the
// gift service (accounts, ledgers, goods and their rounds, purchases and reveals), seeded from
// stubs/giftservice/data.json. Callers hold the Store's lock.
package giftservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class Store {

	static final String DATA = "stubs/giftservice/data.json";
	static final int CODE_BASE = 10000001;

	static class User {
		String id, openid = "", txtype = "", name = "", photo = "", phone = "", password = "", device = "",
				parent = "", city = "", resetDevice;
		long score; // nowscore in fen (1/100 元)
		int money; // 夺宝币
		final List<JSONObject> ledger = new ArrayList<>(); // {type, createtime, score, fen}
		final Set<String> tasks = new HashSet<>(); // newbie tasks done
		final Set<String> adTasks = new HashSet<>(); // com.cytenor tasks credited
		final Map<String, String> qq = new HashMap<>();
		final List<String> messages = new ArrayList<>();
		final Set<String> given = new HashSet<>(), sent = new HashSet<>();
		final List<JSONObject> exchanges = new ArrayList<>(), recharges = new ArrayList<>(), wishes = new ArrayList<>();
		final Map<String, Integer> cart = new LinkedHashMap<>();
		final List<Object[]> pending = new ArrayList<>(); // {Goods, number}
		String luckyDay = "";
		int draws;
		boolean luckyChecked;
		long lastAt;
		String lastKey = "";
		Object lastReply;
	}

	static class Goods {
		String id, title, thumb;
		int cate, max;
		final List<Round> rounds = new ArrayList<>();

		Round current() {
			return rounds.get(rounds.size() - 1);
		}

		Round round(String times) {
			for (Round r : rounds)
				if (String.valueOf(r.times).equals(times))
					return r;
			return "0".equals(times) || "".equals(times) ? current() : null;
		}
	}

	static class Round {
		Goods g;
		int times, state, winCode;
		long revealAt, valueA, valueB;
		final List<Integer> pool = new ArrayList<>();
		final List<Buy> buys = new ArrayList<>();
		List<Buy> data50 = new ArrayList<>();
		Buy winner;

		int now() {
			return pool.size();
		}

		int count(User u) {
			int n = 0;
			for (Buy b : buys)
				if (b.u == u)
					n += b.number;
			return n;
		}

		List<Integer> codes(User u) {
			List<Integer> c = new ArrayList<>();
			for (Buy b : buys)
				if (b.u == u)
					c.addAll(b.codes);
			return c;
		}
	}

	static class Buy {
		User u;
		Round r;
		int number;
		long time;
		String ip;
		final List<Integer> codes = new ArrayList<>();
	}

	final JSONObject data;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Goods> goods = new LinkedHashMap<>();
	final List<Buy> buys = new ArrayList<>(); // every purchase, oldest first
	final List<JSONObject> suggestions = new ArrayList<>();
	final Map<String, Integer> adCounts = new HashMap<>();
	final Set<String> adDone = new HashSet<>(); // taskid|deviceid
	final long delay;
	int nextId = 100001;
	long lastBuy;

	Store() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		delay = data.getLong("revealdelay") * 1000;
		JSONArray a = data.getJSONArray("goods");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Goods g = new Goods();
			g.id = o.getString("goodsid");
			g.cate = o.getInt("cateid");
			g.title = o.getString("title");
			g.thumb = o.getString("thumb");
			g.max = o.getInt("maxcount");
			goods.put(g.id, g);
			open(g);
		}
		a = data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getString("userid");
			u.phone = o.getString("phone");
			u.password = o.getString("password");
			u.device = o.getString("device");
			u.name = o.getString("name");
			u.photo = o.getString("photo");
			u.city = o.getString("city");
			u.money = o.getInt("nowmoney");
			JSONArray h = o.getJSONArray("history");
			for (int j = 0; j < h.length(); j++)
				ledger(u, h.getJSONObject(j).getString("type"), fen(h.getJSONObject(j).getString("score")),
						h.getJSONObject(j).getString("createtime"));
			u.score = fen(o.getString("nowscore"));
			list(o.optJSONArray("exchanges"), u.exchanges);
			list(o.optJSONArray("recharges"), u.recharges);
			JSONArray m = o.optJSONArray("messages");
			for (int j = 0; m != null && j < m.length(); j++)
				u.messages.add(m.getString(j));
			users.put(u.id, u);
			nextId = Math.max(nextId, Integer.parseInt(u.id) + 1);
		}
		// past rounds: the buys listed are made in order at the given start time, one a minute
		a = data.getJSONArray("pastrounds");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			long t = parse(o.getString("start"), "yyyy-MM-dd HH:mm:ss");
			JSONArray b = o.getJSONArray("buys");
			for (int j = 0; j < b.length(); j++) {
				JSONArray x = b.getJSONArray(j);
				buy(users.get(x.getString(0)), goods.get(o.getString("goodsid")).current(), x.getInt(1),
						t + j * 61237L, "127.0.0.1");
			}
		}
		tick(System.currentTimeMillis());
	}

	static void list(JSONArray from, List<JSONObject> to) throws Exception {
		for (int j = 0; from != null && j < from.length(); j++)
			to.add(from.getJSONObject(j));
	}

	/** Opens the next round of g with its codes in an order fixed by the goods and round. */
	void open(Goods g) {
		Round r = new Round();
		r.g = g;
		r.times = g.rounds.size() + 1;
		for (int c = 0; c < g.max; c++)
			r.pool.add(CODE_BASE + c);
		Collections.shuffle(r.pool, new Random(Long.parseLong(g.id) * 100003L + r.times));
		g.rounds.add(r);
	}

	/** Buys up to n codes of round r (an open round) for u at time t; a sell-out opens the next round. */
	Buy buy(User u, Round r, int n, long t, String ip) {
		n = Math.min(n, r.now());
		if (n <= 0)
			return null;
		Buy b = new Buy();
		b.u = u;
		b.r = r;
		b.number = n;
		b.time = t = Math.max(t, lastBuy + 1);
		lastBuy = t;
		b.ip = ip;
		List<Integer> take = r.pool.subList(r.now() - n, r.now());
		b.codes.addAll(take);
		take.clear();
		Collections.sort(b.codes);
		buys.add(b);
		r.buys.add(b);
		if (r.now() == 0) {
			List<Buy> last = buys.subList(Math.max(0, buys.size() - 50), buys.size());
			r.data50 = new ArrayList<>(last);
			Collections.reverse(r.data50);
			for (Buy x : r.data50)
				r.valueA += Long.parseLong(time(x.time, "HHmmssSSS"));
			r.state = 1;
			r.revealAt = t + delay;
			open(r.g);
		}
		return b;
	}

	/** Reveals every sold-out round whose countdown is over. */
	void tick(long now) {
		for (Goods g : goods.values())
			for (Round r : g.rounds)
				if (r.state == 1 && r.revealAt <= now) {
					r.valueB = lottery(r);
					r.winCode = (int) ((r.valueA + r.valueB) % r.g.max) + CODE_BASE;
					for (Buy b : r.buys)
						if (b.codes.contains(r.winCode))
							r.winner = b;
					r.state = 2;
				}
	}

	/** The round's lottery number B: five digits derived from the goods and round. */
	static long lottery(Round r) {
		return Math.floorMod((Long.parseLong(r.g.id) * 1000003L + r.times * 7919L) * 48271L, 100000L);
	}

	User newUser() {
		User u = new User();
		u.id = String.valueOf(nextId++);
		users.put(u.id, u);
		return u;
	}

	/** A credit (fen > 0) or debit (fen < 0) of the balance, recorded in the ledger. */
	void move(User u, String type, long fen) throws Exception {
		u.score += fen;
		ledger(u, type, fen, time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
	}

	static void ledger(User u, String type, long fen, String when) throws Exception {
		JSONObject o = new JSONObject();
		o.put("type", type);
		o.put("createtime", when);
		o.put("score", yuan(fen));
		o.put("fen", fen);
		u.ledger.add(o);
	}

	/** The sum of credits of type (null: every type) made on day (null: ever). */
	static long income(User u, String type, String day) throws Exception {
		long s = 0;
		for (JSONObject o : u.ledger) {
			long f = o.getLong("fen");
			if (f > 0 && (type == null || type.equals(o.getString("type")))
					&& (day == null || o.getString("createtime").startsWith(day)))
				s += f;
		}
		return s;
	}

	boolean newbieDone(User u) {
		return u.tasks.contains("exchange");
	}

	long fenOf(String key) throws Exception {
		return fen(data.getJSONObject("rewards").getString(key));
	}

	static long fen(String yuan) {
		return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
	}

	static String yuan(long fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	static String time(long t, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.format(new Date(t));
	}

	static long parse(String s, String pattern) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.parse(s).getTime();
	}
}
