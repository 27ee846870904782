/*
 * Binds string maps to grid cells showing a title, remaining and total counts, a progress bar and
 * a thumbnail. Each map is read for title, nowcount, maxcount and thumb. The two counts are also
 * parsed as integers to set the bar.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.utils.ImageLoader;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams") public class LibaoAdapter extends BaseAdapter{

	private List<Map<String, String>> data;
	private Context context;
	private ImageLoader imageLoader;
	public LibaoAdapter(List<Map<String, String>> data, Context context) {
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
		// A new cell is inflated and its views are looked up once; a recycled cell takes its
		// holder back from the tag.
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_lb,null);
			holder = new ViewHolder();
			holder.bar = (ProgressBar)convertView.findViewById(R.id.progressbar);
			holder.txt1 = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txt2 = (TextView)convertView.findViewById(R.id.txt_now);
			holder.txt3 = (TextView)convertView.findViewById(R.id.txt_total);
			holder.imageShow = (ImageView)convertView.findViewById(R.id.image_show);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		holder.txt1.setText(map.get("title"));
		holder.txt2.setText("剩余："+map.get("nowcount"));
		holder.txt3.setText("总需："+map.get("maxcount"));
		// The image tag and the loader key below are the same position string.
		holder.imageShow.setTag(position+"");
		// Multiplying before dividing keeps integer math from truncating to zero: nowcount 30 and
		// maxcount 120 give 3000 / 120 = 25, and 1 of 3 gives 33. The bar is filled by nowcount
		// itself, whereas TtkpAdapter and WzryAdapter fill it by maxcount minus nowcount. maxcount
		// must be a nonzero integer string.
		holder.bar.setProgress((Integer.parseInt(map.get("nowcount")))*100/(Integer.parseInt(map.get("maxcount"))));
		imageLoader.loadAbsListViewImage(map.get("thumb"), parent, position+"", holder.imageShow, 1);
		return convertView;
	}
	class ViewHolder{
		public TextView txt1;
		public TextView txt2;
		public TextView txt3;
		public ProgressBar bar;
		public ImageView imageShow;
	}

}
