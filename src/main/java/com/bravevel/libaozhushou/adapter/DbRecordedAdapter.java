/*
 * Lists Product records that carry winner details, one row each, with the goods thumbnail, the
 * winner's avatar, name, code, entry count and open time, and the product's own number. Each row's
 * check button carries its position as tag. Clicking it fills one shared dialog with that
 * product's number and codes, then shows it. The dialog's confirm button closes it. The dialog and
 * its two text views are built once in the constructor and reused for every row.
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
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.myview.MyAlertDialog;
import com.bravevel.libaozhushou.myview.RoundImageView;
import com.bravevel.libaozhushou.utils.ImageLoader;

import java.util.List;

public class DbRecordedAdapter extends BaseAdapter implements View.OnClickListener{

	private List<Product> data;
	private Context context;
	private ImageLoader imageLoader;
	private Dialog alertDialog;
	/**
	 * Text views inside the shared dialog, rewritten on each check click.
	 */
	private TextView txtCy;
	private TextView txtContent;

	public DbRecordedAdapter(List<Product> data, Context context) {
		super();
		this.data = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_check_dbcode, null);
		// The adapter handles both the dialog's confirm button and every row's check button;
		// onClick tells them apart by id.
		view.findViewById(R.id.txt_confirm).setOnClickListener(this);
		txtCy = (TextView) view.findViewById(R.id.txt_cy);
		txtContent = (TextView) view.findViewById(R.id.txt_content);
		alertDialog = new MyAlertDialog(context, view);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_dbrecorded, null);
			holder.imageShow = (ImageView) convertView.findViewById(R.id.image_show);
			holder.roundImageView = (RoundImageView) convertView.findViewById(R.id.image_tx);
			holder.txtCheck = (TextView) convertView.findViewById(R.id.txt_check);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtTotal = (TextView) convertView.findViewById(R.id.txt_total);
			holder.txtWinnerName = (TextView) convertView.findViewById(R.id.txt_winner_name);
			holder.txtWinnerDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			holder.txtCount = (TextView) convertView.findViewById(R.id.txt_count);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		Product product = data.get(position);
		holder.imageShow.setTag(position+"imageview");
		imageLoader.loadAbsListViewImage(product.thumb_home, parent, position+"imageview", holder.imageShow,2);
		//设置头像
		holder.roundImageView.setTag(position+"touxiang");
		imageLoader.loadAbsListViewImage(product.winnerPhoto, parent, position+"touxiang", holder.roundImageView,2);
		holder.txtTotal.setText("总需："+product.maxcount);
		holder.txtName.setText(product.title);
		holder.txtWinnerName.setText(Html.fromHtml("中奖者：<font color =#DEBE60>"+product.winnerName+"</font>"));
		holder.txtWinnerDesc.setText(Html.fromHtml("中奖号码：<font color =#f55b56>"+product.winnerCode+
				"</font><br>本期参与：<font color =#f55b56>"+product.winnerNum+"</font>人次<br>揭晓时间："+product.opentime));
		holder.txtCount.setText(Html.fromHtml("本次参与人次：<font color =#f55b56>"+product.number+"</font>人次"));
		holder.txtCheck.setOnClickListener(this);
		// Stored as a boxed Integer, which onClick casts back to int.
		holder.txtCheck.setTag(position);
		return convertView;
	}
	
	class ViewHolder{
		public ImageView imageShow;
		public TextView txtName;
		public TextView txtTotal;
		public TextView txtCount;
		public TextView txtWinnerName;
		public TextView txtWinnerDesc;
		public TextView txtCheck;
		public RoundImageView roundImageView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_confirm) {
			alertDialog.cancel();
		}else {
			// Any click other than confirm comes from a row's check button, so its tag is the
			// Integer position.
			int positon = (int) v.getTag();
			Product prodcut = data.get(positon);
			txtCy.setText(Html.fromHtml("本次参与人次：<font color =#f55b56>"+prodcut.number+"</font>人次"));
			// codes is a comma-separated string; String.split drops trailing empty entries.
			String[] codes = prodcut.codes.split(",");
			String strCodes="";
			for (int i = 0; i < codes.length; i++) {
				strCodes += codes[i]+"<font>&nbsp&nbsp&nbsp&nbsp&nbsp</font>";
				// A line break follows every third code, so seven codes give rows of 3, 3 and 1.
				// Each code is followed by five &nbsp entities.
				if ((i+1)%3 == 0) {
					strCodes += "<br>";
				}
			}
			txtContent.setText(Html.fromHtml(strCodes));
			alertDialog.show();
		}
	}
	
	

}
