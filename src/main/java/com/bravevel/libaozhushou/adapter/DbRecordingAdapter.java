/*
 * Binds a list of Product records to rows that show a thumbnail, a progress bar, the total and
 * remaining counts, and this record's participation count. A single dialog is inflated in the
 * constructor and shared by every row. Tapping a row's check label fills that dialog with the
 * product's comma-separated codes and shows it, and the dialog's confirm label closes it. Tapping
 * the buy label passes the product to NetworkUtils.cartHandle with the "add" action. Each row
 * stores its list position in both labels' tags, so the one onClick can find the product.
 */
package com.bravevel.libaozhushou.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.myview.MyAlertDialog;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;

import java.util.List;

public class DbRecordingAdapter extends BaseAdapter implements View.OnClickListener {
	private List<Product> data;
	private Context context;
	private Dialog alertDialog;
	private TextView txtCy, txtContent;
	private ImageLoader imageLoader;

	/**
	 * The dialog's views are looked up once here and kept in fields, so every later check tap
	 * refills the same txtCy and txtContent instead of inflating a new layout.
	 */
	public DbRecordingAdapter(List<Product> data, Context context) {
		this.data = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_check_dbcode, null);
		v.findViewById(R.id.txt_confirm).setOnClickListener(this);
		txtCy = (TextView) v.findViewById(R.id.txt_cy);
		txtContent = (TextView) v.findViewById(R.id.txt_content);
		alertDialog = new MyAlertDialog(context, v);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_dbrecording, null);
			holder.imageShow = (ImageView) convertView
					.findViewById(R.id.image_show);
			holder.progressbar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);
			holder.txtCheck = (TextView) convertView
					.findViewById(R.id.txt_check);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtTotal = (TextView) convertView
					.findViewById(R.id.txt_total);
			holder.txtLast = (TextView) convertView.findViewById(R.id.txt_last);
			holder.txtCount = (TextView) convertView
					.findViewById(R.id.txt_count);
			holder.txtBuy = (TextView) convertView.findViewById(R.id.txt_buy);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Product product = data.get(position);
		// The same position-based key is set as the view's tag and passed to the loader, so the
		// key the loader receives matches the tag this row now carries.
		holder.imageShow.setTag(position + "imageview");
		imageLoader.loadAbsListViewImage(product.thumb_home, parent, position
				+ "imageview", holder.imageShow, 2);

		// Shows the share already taken. With maxcount 200 and nowcount 50 this is
		// (200-50)*100/200 = 75. Integer division truncates, so 1 left out of 3 gives 66, not 67.
		holder.progressbar
				.setProgress((product.maxcount - product.nowcount) * 100
						/ product.maxcount);
		holder.txtLast.setText(Html.fromHtml("剩余：" + "<font color = #f55b56>"
				+ product.nowcount + "</font>"));
		holder.txtTotal.setText("总需：" + product.maxcount);
		holder.txtName.setText(product.title);
		holder.txtCount.setText(Html.fromHtml("本次参与人次："
				+ "<font color =#f55b56>" + product.number + "</font>人次"));
		// Tags are rewritten on every bind, so a recycled view always points at the position it
		// now shows and not the one it was created for.
		holder.txtCheck.setOnClickListener(this);
		holder.txtBuy.setOnClickListener(this);
		holder.txtBuy.setTag(position);
		holder.txtCheck.setTag(position);
		return convertView;
	}

	class ViewHolder {
		public ProgressBar progressbar;
		public TextView txtTotal, txtLast, txtName, txtCheck, txtCount, txtBuy;
		public ImageView imageShow;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_confirm) {
			alertDialog.cancel();
		} else {
			// Only txt_buy and txt_check reach this branch, and getView has set their tags to the
			// Integer position.
			int positon = (Integer) v.getTag();
			Product prodcut = data.get(positon);
			if (v.getId() == R.id.txt_buy) {
				NetworkUtils.cartHandle("add", prodcut,
						MyApp.mainActivity.getUserId_2(), MyApp.mainActivity,
						MyApp.mainActivity.getQueue());
			} else {
				txtCy.setText(Html.fromHtml("本次参与人次："
						+ "<font color =red>" + prodcut.number + "</font>人次"));
				// Example: codes "11,12,13,14" puts 11, 12 and 13 with spacing on the first line,
				// then a <br>, then 14 on its own.
				String[] codes = prodcut.codes.split(",");
				String strCodes = "";
				for (int i = 0; i < codes.length; i++) {
					strCodes += codes[i]
							+ "<font>&nbsp&nbsp&nbsp&nbsp&nbsp</font>";
					// three codes per line
					if ((i + 1) % 3 == 0) {
						strCodes += "<br>";
					}
				}
				txtContent.setText(Html.fromHtml(strCodes));
				alertDialog.show();
			}
		}

	}

}
