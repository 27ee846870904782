/*
 * Hosts the four tabs and switches between them in showTab. showTab hides every other created
 * fragment, recolors the bottom icons and texts, and then either adds the chosen fragment under
 * the tag "tab" plus its index or shows the one already there. current holds the shown index, so
 * repeated taps on the same tab do nothing. The activity registers itself in MyApp.mainActivity
 * while it lives, and a set MyApp.FromXSRW makes the next onResume jump to the second tab.
 */
package com.bravevel.libaozhushou;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.fragment.Fragment1;
import com.bravevel.libaozhushou.fragment.Fragment2;
import com.bravevel.libaozhushou.fragment.Fragment3;
import com.bravevel.libaozhushou.fragment.Fragment4;
import com.bravevel.libaozhushou.utils.MyApp;

/**
 * The main screen: four tabs (home, earn, invite, exchange), each a fragment made on first show
 * and then hidden or shown; it holds the one request queue the fragments share.
 */
public class MainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * One icon per tab in index order; PICS_ON holds the highlighted version at the same index.
	 */
	private static final int[] PICS = { R.drawable.pic_1, R.drawable.pic_2, R.drawable.pic_3, R.drawable.pic_4 };
	private static final int[] PICS_ON = { R.drawable.pic_1_on, R.drawable.pic_2_on, R.drawable.pic_3_on,
			R.drawable.pic_4_on };

	private RequestQueue queue;
	/**
	 * Each entry is null until its tab is first shown or restored from the manager.
	 */
	private Fragment[] fragments = new Fragment[4];
	private ImageView[] images = new ImageView[4];
	private TextView[] txts = new TextView[4];
	/**
	 * Starts at -1 so the first showTab call in onCreate always runs.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		MyApp.mainActivity = this;
		// One queue serves the whole activity; fragments reach it through getQueue.
		queue = Volley.newRequestQueue(this);
		int[] layouts = { R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4 };
		int[] imageIds = { R.id.image1, R.id.image2, R.id.image3, R.id.image4 };
		int[] txtIds = { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4 };
		FragmentManager manager = getSupportFragmentManager();
		for (int i = 0; i < 4; i++) {
			findViewById(layouts[i]).setOnClickListener(this);
			images[i] = (ImageView) findViewById(imageIds[i]);
			txts[i] = (TextView) findViewById(txtIds[i]);
			// After a re-creation the manager already holds the fragments.
			fragments[i] = manager.findFragmentByTag("tab" + i);
		}
		// Also hides any fragments other than the first that were restored after re-creation.
		showTab(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The flag is cleared before switching so the jump happens only once.
		if (MyApp.FromXSRW) {
			MyApp.FromXSRW = false;
			showTab(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance made during re-creation may already have replaced the reference, so
		// only this activity's own entry is cleared.
		if (MyApp.mainActivity == this) {
			MyApp.mainActivity = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_1:
			showTab(0);
			break;
		case R.id.layout_2:
			showTab(1);
			break;
		case R.id.layout_3:
			showTab(2);
			break;
		case R.id.layout_4:
			showTab(3);
			break;
		default:
			break;
		}
	}

	private void showTab(int index) {
		// Without this, the same fragment would be shown again on every tap, and the exchange tab
		// refreshed each time.
		if (index == current) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 4; i++) {
			if (i != index && fragments[i] != null) {
				transaction.hide(fragments[i]);
			}
			images[i].setImageResource(i == index ? PICS_ON[i] : PICS[i]);
			txts[i].setTextColor(i == index ? 0xff16a4f3 : 0xff666666);
		}
		// Fragments are created lazily: the first tap on a tab builds and adds it, and later taps
		// only show it.
		if (fragments[index] == null) {
			fragments[index] = index == 0 ? new Fragment1() : index == 1 ? new Fragment2()
					: index == 2 ? new Fragment3() : new Fragment4();
			transaction.add(R.id.content, fragments[index], "tab" + index);
		} else {
			transaction.show(fragments[index]);
			// getView is null until the fragment's view exists, so refresh is called only after
			// that.
			if (index == 3 && fragments[3].getView() != null) {
				// Back on the exchange tab: refresh the balance and the items.
				((Fragment4) fragments[3]).refresh();
			}
		}
		transaction.commit();
		// Updated only after the transaction is committed, so the next call compares against this
		// tab.
		current = index;
	}

	public String getUserId_2() {
		// Read anew on each call, so a changed id in the "user" preferences is picked up; the
		// empty string is returned when none is stored.
		return getSharedPreferences("user", MODE_PRIVATE).getString("userId", "");
	}

	public RequestQueue getQueue() {
		return queue;
	}
}
