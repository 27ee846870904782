/*
 * Binds a list of records, each a map of strings, to rows of list_item_czjl through a view holder.
 * The list is kept by reference, so the owner changes it and calls notifyDataSetChanged to redraw.
 * getItem returns the row's map and the item id is the position.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams") public class CzjlAdapter extends BaseAdapter{

	private List<Map<String, String>> data;
	private Context context;
	public CzjlAdapter(List<Map<String, String>> data,Context context) {
		this.data = data;
		this.context = context;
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
		// A new row inflates the layout once and keeps its four text views in a holder set as the
		// view tag. A recycled row takes the holder back from the tag, so findViewById runs only
		// when the row is first created.
		if(convertView==null){
			holder = new ViewHolder();
			// With a null parent, the row root's layout size attributes are not applied, and the
			// list gives the row default layout parameters.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_czjl,null);
			holder.txtType = (TextView)convertView.findViewById(R.id.txt_type);
			holder.txtMoney = (TextView)convertView.findViewById(R.id.txt_money);
			holder.txtDate = (TextView)convertView.findViewById(R.id.txt_date);
			holder.txtStatus = (TextView)convertView.findViewById(R.id.txt_status);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The server sends readable values, so they are shown as they come.
		Map<String,String> map = data.get(position);
		// The row at position i shows the map at index i of the caller's list.
		holder.txtType.setText(map.get("paytype"));
		holder.txtMoney.setText(map.get("money"));
		holder.txtDate.setText(map.get("paytime"));
		holder.txtStatus.setText(map.get("paystate"));
		return convertView;
	}
	class ViewHolder{
		public TextView txtType;
		public TextView txtMoney;
		public TextView txtDate;
		public TextView txtStatus;
	}
}
