/*
 * Binds a list of string maps, one per buyer record, into rows of list_item_br, each with a round
 * avatar, a user name and an HTML-formatted description. getView reuses rows through the
 * ViewHolder kept as the row tag. It sets MyApp.tm on the avatar first, then asks the shared
 * ImageLoader to load the photo key into it, using a key built from the position.
 */
package com.bravevel.libaozhushou.adapter;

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

public class BuyerRecrodAapter extends BaseAdapter{
	
	private List<Map<String,String>> data;
	private Context context;
	private ImageLoader imageLoader;

	public BuyerRecrodAapter(List<Map<String, String>> data,Context context) {
		super();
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_br, null);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.roundImageView = (RoundImageView) convertView.findViewById(R.id.image_tx);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, String> map = data.get(position);
		holder.roundImageView.setImageBitmap(MyApp.tm);
		// The tag, e.g. "3imageview" for row 3, is the same string passed to
		// loadAbsListViewImage_1 as its key, so a recycled row's tag and key always match its
		// current position.
		holder.roundImageView.setTag(position+"imageview");
		imageLoader.loadAbsListViewImage_1(map.get("photo"), parent, position+"imageview", holder.roundImageView,2);
		holder.txtName.setText(map.get("username"));
		// The description is two HTML lines: ipaddress and ip separated by two spaces, then the
		// number value in a coloured font followed by createtime. A missing key shows as the text
		// "null" through string concatenation.
		holder.txtDesc.setText(Html.fromHtml(map.get("ipaddress")+"<font>&nbsp&nbsp</font>"+map.get("ip")
				+"<br>参与了<font color = #f55b56>"+map.get("number")+"</font>人次<font>&nbsp&nbsp</font>"+map.get("createtime")));
		return convertView;
	}

	
	class ViewHolder{
		public RoundImageView roundImageView;
		public TextView txtName;
		public TextView txtDesc;
	}
}
