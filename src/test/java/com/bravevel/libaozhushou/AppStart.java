package com.bravevel.libaozhushou;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The start: runs the launcher activity under Robolectric against the server replacement and lets
 * the Splash -> Guide -> Login -> Main flow run as a new user would, printing each screen it reaches.
 * Run it with the README's start command; the test run leaves it out.
 */
public class AppStart extends AppTestCase {

	private static Activity show(Activity a) {
		// Prints the screen's class name and its visible texts.
		System.out.println("== " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
		return a;
	}

	private static Activity follow() {
		Intent intent = nextStarted();
		try {
			// Builds whatever activity the last started intent names, passing that same intent.
			return show(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void start() {
		show(open(SplashActivity.class));
		Activity guide = follow();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// Moves to the third guide page, then clicks whichever page's enter view is visible.
		pager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View enter = pager.getChildAt(i).findViewById(R.id.enter);
			if (enter.getVisibility() == View.VISIBLE)
				enter.performClick();
		}
		Activity login = follow();
		// Only a LoginActivity gets the sign-in clicks; any other next screen ends the run.
		if (login instanceof LoginActivity) {
			login.findViewById(R.id.txt_xyh).performClick();
			View qq = login.findViewById(R.id.btn_qq);
			System.out.println("-- sign in with QQ");
			qq.performClick();
			follow();
		}
	}
}
