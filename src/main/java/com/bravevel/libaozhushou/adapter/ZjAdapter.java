/*
 * Binds each Product to a recycled list_item_zj row: a thumbnail through the shared ImageLoader,
 * the title, and an HTML block with the winning code, the participation count and the open time.
 * Child views are cached in a ViewHolder kept in the row's tag, so lookups happen only on first
 * inflation.
 */
package com.bravevel.libaozhushou.adapter;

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
import com.bravevel.libaozhushou.utils.ImageLoader;

import java.util.List;

public class ZjAdapter extends BaseAdapter {

	private List<Product> data;
	private Context context;
	private ImageLoader imageloader;

	public ZjAdapter(List<Product> data, Context context) {
		super();
		this.data = data;
		this.context = context;
		imageloader = ImageLoader.getInstance();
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
		ViewHolder hodler;
		if (convertView == null) {
			hodler = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_zj, null);
			hodler.imageShow = (ImageView) convertView
					.findViewById(R.id.image_show);
			hodler.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			hodler.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			// Kept as a plain View because only its tag is used here.
			hodler.btnSd = convertView.findViewById(R.id.txt_sd);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHolder) convertView.getTag();
		}
		Product product = data.get(position);
		// This tag string is the same as the key passed to the loader on the next line.
		hodler.imageShow.setTag(position + "imageview");
		imageloader.loadAbsListViewImage(product.thumb_home, parent, position
				+ "imageview", hodler.imageShow, 2);
		hodler.txtName.setText(product.title);
		hodler.btnSd.setTag(position);
		// Html.fromHtml renders the font colours and the <br> breaks. A null field shows as the
		// text "null" because of string concatenation.
		hodler.txtDesc.setText(Html.fromHtml("中奖号码：<font color = #f55b56>"
				+ product.winnerCode + "</font><br>本期参与：<font color =#f55b56>"
				+ product.winnerNum + "</font>人次<br>揭晓时间：" + product.opentime));
		return convertView;
	}

	class ViewHolder {
		public ImageView imageShow;
		public TextView txtName, txtDesc;
		public View btnSd;
	}

}
