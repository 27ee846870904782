/*
 * Binds string maps to feed rows with a round user photo, a user name, a creation time and up to
 * two pictures from a comma-separated list. getView stores the row position in the tag of one view
 * in the row and registers this adapter as that view's click listener. onClick reads the position
 * back and, for that view's id, opens ProductDetailActivity with the row's goodsid.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevel.libaozhushou.ProductDetailActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.myview.RoundImageView;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams") public class SdAdapter extends BaseAdapter implements OnClickListener{

	private List<Map<String, String>> data;
	private Context context;
	private ImageLoader imageLoader;
	public SdAdapter(List<Map<String, String>> data,Context context) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sd,null);
			
			holder.winnerName = (TextView)convertView.findViewById(R.id.txt_winnername);
			holder.txtDesc = (TextView)convertView.findViewById(R.id.txt_desc);
			holder.txtDate = (TextView)convertView.findViewById(R.id.txt_date);
			holder.images[0] = (ImageView)convertView.findViewById(R.id.image1);
			holder.images[1] = (ImageView)convertView.findViewById(R.id.image3);
			holder.roundImageView = (RoundImageView)convertView.findViewById(R.id.image_tx);
			// Kept as a plain View because only its tag and click listener are used; it is the
			// only view this adapter listens to.
			holder.txtRight = convertView.findViewById(R.id.txt_rigth);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		// Tag and listener are set on every bind, not only on inflate, so a recycled row always
		// points at its current position.
		holder.txtRight.setTag(position);
		holder.txtRight.setOnClickListener(this);
		holder.txtDate.setText(map.get("createtime"));
		holder.winnerName.setText(map.get("username"));
		String url = map.get("photo");
		// The kk suffix keeps this key apart from the plain position keys, and the same string is
		// passed to the loader below.
		holder.roundImageView.setTag(position+"kk");
		holder.roundImageView.setImageBitmap(MyApp.tm);
		imageLoader.loadAbsListViewImage_1(url, parent, position+"kk", holder.roundImageView,2);
		
		// Both pictures are hidden and retagged before loading. A recycled row that earlier showed
		// two pictures therefore shows only as many as this row has.
		holder.images[0].setVisibility(View.INVISIBLE);
		holder.images[1].setVisibility(View.INVISIBLE);
		holder.images[0].setTag(position);
		holder.images[1].setTag(position);
		// An empty pics string means no pictures. Otherwise the string is split on commas, so
		// "a,b,c" yields three URLs, of which only the first two load.
		if(!"".equals(map.get("pics"))){
			String[] urls = map.get("pics").split(",");
			// show at most two pictures
			int length = urls.length;
			if(length>=2){
				length = 2;
			}
			for (int i = 0; i < length; i++) {
				// Target width uses integer math: with a 1080-pixel screen and dp105 at 315, (1080
				// - 315) / 3 = 255, times 2 = 510. The height passed is dp90.
				imageLoader.loadImageSuleitu(urls[i], holder.images[i], position,(Utils.getScreenWidth(context) - MyApp.dp105 ) /3*2,MyApp.dp90);
				holder.images[i].setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
	class ViewHolder{
		public RoundImageView roundImageView;
		public TextView txtZan;
		public TextView winnerName;
		public TextView txtDate;
		public TextView txtDesc;
		public View txtRight;
		public ImageView[] images = new ImageView[2]; 
	}
	@Override
	public void onClick(View v) {
		int pos = (Integer)v.getTag();
		Map<String,String> map = data.get(pos);
		Log.i("wo",map.toString());
		// Only txt_rigth is handled; a click from any other id does nothing after the map is
		// logged.
		switch(v.getId()){
			case R.id.txt_rigth:
				Intent intent = new Intent(context,ProductDetailActivity.class);
				Log.i("wo",map.get("goodsid"));
				intent.putExtra("goodsid", map.get("goodsid"));
				intent.putExtra("goodstimes", "0");
				context.startActivity(intent);
				break;
		}
	}

}
