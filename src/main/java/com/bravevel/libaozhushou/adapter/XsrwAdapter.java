/*
 * Lists tasks in rows of list_item_xsrw built from string maps, showing the title and subtitle as
 * HTML and a done or to-do label taken from finish. Any finish value other than "1", a missing one
 * included, shows 去完成. Rows are reused through a holder kept in the view tag, and the caller keeps
 * ownership of the list.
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

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams") public class XsrwAdapter extends BaseAdapter{

	private List<Map<String, String>> data;
	private Context context;
	public XsrwAdapter(Context context,List<Map<String, String>> data) {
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
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_xsrw,null);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
			holder.txtSubTitle = (TextView)convertView.findViewById(R.id.txt_sub_title);
			holder.txtRead = (TextView)convertView.findViewById(R.id.txt_read);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		// title and subTitle may carry HTML markup, which fromHtml renders as styled text.
		holder.txtTitle.setText(Html.fromHtml(map.get("title")));
		holder.txtSubTitle.setText(Html.fromHtml(map.get("subTitle")));
		// finish "1" means the task is done
		holder.txtRead.setText("1".equals(map.get("finish")) ? "已完成" : "去完成");
		return convertView;
	}
	class ViewHolder{
		public TextView txtTitle;
		public TextView txtSubTitle;
		public TextView txtRead;
	}
}
