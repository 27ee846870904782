/*
 * Shows past winners in rows of list_item_wqjx, one string map per row. Each row has a round
 * avatar loaded from win_photo, the period and title, the winner's name, a two-line HTML text with
 * address and entry count, and the winning code. The list is kept by reference, and rows are
 * reused through a holder kept in the view tag.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.myview.RoundImageView;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams") public class WqjxAdapter extends BaseAdapter{

	private List<Map<String, String>> data;
	private Context context;
	private ImageLoader imageLoader;
	public WqjxAdapter(List<Map<String, String>> data,Context context) {
		this.data = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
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
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_wqjx,null);
			holder.roundImageView = (RoundImageView)convertView.findViewById(R.id.image_tx);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
			holder.txtName = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txtDesc = (TextView)convertView.findViewById(R.id.txt_desc);
			holder.txtWincode = (TextView)convertView.findViewById(R.id.txt_wincode);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		// The placeholder bitmap replaces a recycled row's old avatar before loading starts.
		holder.roundImageView.setImageBitmap(MyApp.tm);
		// The tag equals the key passed to the loader on the next line, for example "5imageview"
		// for row 5.
		holder.roundImageView.setTag(position+"imageview");
		imageLoader.loadAbsListViewImage_1(map.get("win_photo"), parent, position+"imageview", holder.roundImageView,2);
		// Example: goodstimes "12" and title "Phone" give "第12期  Phone"; a missing key is joined
		// as the text "null".
		holder.txtTitle.setText("第"+map.get("goodstimes")+"期  "+map.get("title"));
		holder.txtName.setText(map.get("win_name"));
		// fromHtml turns the br tag into a line break and colors the entry count red.
		holder.txtDesc.setText(Html.fromHtml("用户地址："+map.get("win_ipaddress")
				+"<br>本期参与：<font color = #f55b56>"+map.get("win_number")+"</font>人次"));
		holder.txtWincode.setText(map.get("win_code"));
		return convertView;
	}
	class ViewHolder{
		public RoundImageView roundImageView;
		public TextView txtTitle;
		public TextView txtName;
		public TextView txtDesc;
		public TextView txtWincode;
	}
}
