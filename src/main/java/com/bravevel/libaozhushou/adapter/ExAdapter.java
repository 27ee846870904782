/*
 * Fills rows of list_ex_item from a list of string maps, showing the title, subtitle and required
 * score of each item. Rows are reused through a holder stored in the view tag. The list is held by
 * reference, so the owner's changes appear after notifyDataSetChanged.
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

@SuppressLint("InflateParams") public class ExAdapter extends BaseAdapter{

	private List<Map<String, String>> data;
	private Context context;
	public ExAdapter(Context context,List<Map<String, String>> data) {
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
		// The first time a row is made, its three text views are looked up and kept; later uses of
		// the same view read them from the tag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_ex_item,null);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
			holder.txtDesc = (TextView)convertView.findViewById(R.id.txt_desc);
			holder.txtM = (TextView)convertView.findViewById(R.id.txt_m);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		holder.txtTitle.setText(map.get("title"));
		holder.txtDesc.setText(map.get("subtitle"));
		// needscore is shown exactly as the map holds it, with no unit added.
		holder.txtM.setText(map.get("needscore"));
		return convertView;
	}
	class ViewHolder{
		public TextView txtTitle;
		public TextView txtDesc;
		public TextView txtM;
	}
}
