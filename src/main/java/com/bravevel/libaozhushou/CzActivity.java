/*
 * Lets the user pick one of the fixed amounts in a grid and starts a payment for it. A tap on a
 * cell stores its position in selected and repaints the grid. The confirm button checks that an
 * amount is chosen and passes the matching string to BillingClient.pay, and the listener puts the
 * returned message into txtName and a toast. The inner adapter reads AMOUNTS and selected
 * directly, so both must stay in step with the grid positions.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.bravevel.libaozhushou.utils.Utils;

import billing.BillingClient;

/**
 * Recharge: pick one of a few fixed amounts and pay it through the billing client; the screen
 * shows the billing answer.
 */
public class CzActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Amounts in yuan, as strings; a cell's position indexes this array.
	 */
	private static final String[] AMOUNTS = { "10", "20", "50", "100" };

	private GridView gridview;
	private TextView txtName;
	private CzAdapter czAdapter;
	/**
	 * -1 means nothing is chosen yet; otherwise it is a valid index into AMOUNTS.
	 */
	private int selected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cz);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			// The title bar grows by the status bar height so its content sits below a translucent
			// status bar.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		findViewById(R.id.image_back).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		txtName = (TextView) findViewById(R.id.txt_name);
		gridview = (GridView) findViewById(R.id.gridview);
		czAdapter = new CzAdapter();
		gridview.setAdapter(czAdapter);
		gridview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_confirm:
			// Without this check, AMOUNTS[-1] would throw when nothing is chosen.
			if (selected < 0) {
				Utils.toast("请选择充值金额", this);
				break;
			}
			// Example: with the third cell chosen, selected is 2 and "50" is paid.
			BillingClient.pay(this, AMOUNTS[selected], new BillingClient.PayListener() {
				@Override
				public void onPayResult(boolean paid, String msg) {
					// The message is shown whatever the outcome of the payment.
					txtName.setText(msg);
					Utils.toast(msg, CzActivity.this);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selected = position;
		// Repaints every cell, so the old choice loses its highlight and the new one gains it.
		czAdapter.notifyDataSetChanged();
	}

	private class CzAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return AMOUNTS.length;
		}

		@Override
		public Object getItem(int position) {
			return AMOUNTS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_item_cz, parent, false);
			}
			TextView txtk = (TextView) convertView.findViewById(R.id.txtk);
			txtk.setText(AMOUNTS[position] + "元");
			// The chosen cell gets white text on blue and the others grey on light grey. Both
			// colors are set every time because a recycled cell keeps its previous colors.
			txtk.setTextColor(position == selected ? 0xffffffff : 0xff666666);
			convertView.findViewById(R.id.layout_buy).setBackgroundColor(position == selected ? 0xff16a4f3 : 0xffeeeeee);
			return convertView;
		}
	}
}
