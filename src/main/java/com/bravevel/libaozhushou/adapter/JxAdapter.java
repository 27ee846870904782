/*
 * Fills list rows from Product objects, showing a round image, a title and two HTML-formatted
 * lines built from the product's price, winner name, winner count and open time. getView reuses a
 * cached ViewHolder for recycled rows. It then hands the thumbnail URL to the shared ImageLoader,
 * using the row position as the key.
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
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.myview.CircleView;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;

import java.util.List;

@SuppressLint("InflateParams") public class JxAdapter extends BaseAdapter{

	private List<Product> data;
	private Context context;
	private ImageLoader imageLoader;
	public JxAdapter(List<Product> data,Context context) {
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
		// Inflation and findViewById run only for a new row; a recycled row gets its holder back
		// from the view's tag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_jxed,null);
			holder.image = (CircleView)convertView.findViewById(R.id.image_show);
			holder.txtDesc1 = (TextView)convertView.findViewById(R.id.txt_desc1);
			holder.txtDesc2 = (TextView)convertView.findViewById(R.id.txt_desc2);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Product product = data.get(position);
		holder.txtTitle.setText(product.title);
		// Html.fromHtml turns the font tags into colored spans and the &nbsp entities into spaces,
		// so price and winner name show in red with a gap between them.
		holder.txtDesc1.setText(Html.fromHtml("价值<font color=red>￥"+product.price+"</font>元<font>&nbsp&nbsp&nbsp</font>中奖者："+"<font color = red>"+product.winnerName+"</font>"));
		// The br tag splits this text onto two lines, the count on the first and the open time on
		// the second.
		holder.txtDesc2.setText(Html.fromHtml("参与人次：<font color=red>"+product.winnerNum+"</font>人次<br>揭晓时间："+product.opentime));
		// The tag is the same position string given to the loader as its key. MyApp.tm is set
		// first, so a recycled row stops showing the previous product's bitmap before the new load
		// starts.
		holder.image.setTag(position+"");
		holder.image.setRound();
		holder.image.setImageBitmap(MyApp.tm);
		imageLoader.loadAbsListViewImage(product.thumb_home, parent, position+"", holder.image, 1);
		return convertView;
	}
	class ViewHolder{
		public CircleView image;
		public TextView txtTitle;
		public TextView txtDesc1;
		public TextView txtDesc2;
	}
}
