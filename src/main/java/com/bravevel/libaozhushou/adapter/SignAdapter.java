/*
 * Binds sign-in tasks to rows of list_item_sign. Each element of data is cast to DeepTask, its
 * icon is loaded through the ImageLoader, and its reward and sign state are turned into text.
 * Every element must be a DeepTask, or the cast throws when its row is drawn. A number of "250"
 * appears as 2.5元 and "100" as 1.0元. Any data_diff other than "0", null included, shows 明日.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.SignActivity;
import com.bravevel.libaozhushou.bean.DeepTask;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;

import java.util.List;

@SuppressLint("InflateParams") public class SignAdapter extends BaseAdapter{

	private List<Object> data;
	private SignActivity context;
	private ImageLoader imageLoader;
	public SignAdapter(List<Object> data,SignActivity context) {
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
			// The SignActivity passed in serves here only as the context for the inflater.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sign,null);
			holder.imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
			holder.txtName = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txtDesc = (TextView)convertView.findViewById(R.id.txt_desc);
			holder.txtM = (TextView)convertView.findViewById(R.id.txt_m);
			holder.txtSign = (TextView)convertView.findViewById(R.id.txt_sign);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		DeepTask task = (DeepTask)data.get(position);
		// The placeholder bitmap is set first so a recycled row does not keep the previous row's
		// icon while the new one loads.
		holder.imageIcon.setImageBitmap(MyApp.tm);
		// The same string, such as "3sign" for row 3, is set as the tag and passed as the key to
		// the loader.
		holder.imageIcon.setTag(position+"sign");
		imageLoader.loadAbsListViewImage_1(task.icon, parent, position+"sign", holder.imageIcon,1);
		holder.txtName.setText(task.name);
		holder.txtDesc.setText(task.text);
		// number is in hundredths of a yuan, shown the way SignActivity shows its totals
		holder.txtM.setText(Float.parseFloat(task.number) / 100f + "元");
		// data_diff "0" can be done today, "1" tomorrow
		holder.txtSign.setText("0".equals(task.data_diff) ? "签到" : "明日");
		return convertView;
	}
	class ViewHolder{
		public ImageView imageIcon;
		public TextView txtName;
		public TextView txtDesc;
		public TextView txtM;
		public TextView txtSign;
	}
}
