package com.bravevel.libaozhushou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import giftservice.GiftServiceRunner;

/** Shared steps of the tests: they drive the app's activities against the server replacement. */
@RunWith(GiftServiceRunner.class)
public abstract class AppTestCase {

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; Volley answers from its own threads. */
	protected static void idleUntil(BooleanSupplier condition) {
		// Gives up after 15 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs queued main-thread work, including replies the background threads have posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	protected static Intent nextStarted() {
		// Peeks first so the intent is taken only once one exists.
		idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	protected static <T extends Activity> T open(Class<T> clazz, Intent intent) {
		// setup runs create, start, resume and makes the window visible.
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> clazz) {
		return open(clazz, new Intent(app(), clazz));
	}

	/** Waits until a toast with this text shows. */
	protected static void waitToast(String text) {
		idleUntil(() -> ShadowToast.showedToast(text));
	}

	/** Waits until the view tree shows this text. */
	protected static void waitText(View root, String text) {
		idleUntil(() -> texts(root).contains(text));
	}

	/** The texts of the visible TextViews under root. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Skips invisible views and their whole subtree; empty texts are skipped too.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Runs body while the calls that cut picks can't reach the server: their proxy is a closed port. */
	protected static void cutting(Predicate<URI> cut, Runnable body) {
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Loopback port 1 refuses the connection, so the picked calls fail quickly.
				return cut.test(uri) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
						: previous.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			body.run();
		} finally {
			// The previous selector is restored even when body throws.
			ProxySelector.setDefault(previous);
		}
	}

	/** Picks the calls of this name. */
	protected static Predicate<URI> call(String name) {
		// Matches on the path suffix only, for any host or scheme.
		return uri -> uri.getPath().endsWith("/" + name + ".ashx");
	}

	/** Cuts the plain-HTTP calls of this name: it must travel over TLS to get through. */
	protected static Predicate<URI> plainHttp(String name) {
		return call(name).and(uri -> "http".equals(uri.getScheme()));
	}

	/** Posts a form to the server replacement, as the app does, and returns its reply. */
	protected static String post(String name, String... keyValues) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://www.giftshop.example/giftservice/" + name + ".ashx")
					.openConnection();
			c.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			// keyValues alternates key and value. Only values are URL-encoded, and an odd count
			// throws.
			for (int i = 0; i < keyValues.length; i += 2)
				body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.toString().getBytes("UTF-8"));
			}
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Makes a new account on the server and signs the app in as it, as LoginActivity saves it. */
	protected static String signUp(String parentUser) throws Exception {
		// A random openid makes a new account on every call. An empty parentUser means no inviter.
		JSONObject reply = new JSONObject(post("UserLogin", "openid", UUID.randomUUID().toString(), "txtype", "0",
				"txname", "tester", "parentuser", parentUser, "txphoto", "", "ostype", "0", "deviceid", "",
				"osversion", "15", "macaddress", "", "devicename", "robolectric"));
		String userId = reply.getString("userid");
		// commit writes synchronously, so the next activity opened reads this user.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userId", userId)
				.putString("openid", reply.getString("openid")).commit();
		return userId;
	}
}
