/*
 * Binds a list of string maps to rows showing an avatar, a name and one action button, for a
 * HyRecordActivity. The int type chosen at construction sets the mode: 0 reads the isgive flag and
 * offers a give action, and any other value reads issend and offers a send-message action. getView
 * stores the row position in the button's tag and registers this adapter as its listener. onClick
 * reads that tag back, changes the label, and hands the row's touserid and the button to the
 * activity's UserGiveScore or UserSendMessage.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevel.libaozhushou.HyRecordActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.utils.ImageLoader;

import java.util.List;
import java.util.Map;

@SuppressLint({ "ViewHolder", "InflateParams" }) public class HyAdapter extends BaseAdapter  implements OnClickListener{
	private List<Map<String,String>> data;
	// Typed as HyRecordActivity rather than Context because onClick calls its UserGiveScore and
	// UserSendMessage methods.
	private HyRecordActivity context;
	private ImageLoader imageLoader;
	// Fixed for the adapter's lifetime; only 0 is tested, so every other value selects the message
	// mode.
	private int type;
	public HyAdapter(List<Map<String,String>> data,HyRecordActivity context,int type) {
		this.data = data;
		this.context = context;
		this.type = type;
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
		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// kept in its tag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_hy,null);
			holder.imageTx = (ImageView)convertView.findViewById(R.id.image_tx);
			holder.txtname = (TextView)convertView.findViewById(R.id.txt_name);
			holder.btn = (TextView)convertView.findViewById(R.id.txt_ds);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		String photo = map.get("photo");
		// The null test runs first, so a missing photo key falls to the default drawable without
		// calling equals on null.
		if(map.get("photo") != null&&!photo.equals("")){
			imageLoader.loadAbsListViewImage_1(map.get("photo"), parent, position+"", holder.imageTx,1);
			holder.imageTx.setTag(position+"");
		}else{
			holder.imageTx.setImageResource(R.drawable.zhuan);
		}
		holder.txtname.setText(map.get("name"));
		if(type == 0){
			// isgive must hold an integer string. 0 keeps the button clickable; any other number
			// shows the done label and removes the listener, which also clears a listener left on
			// a recycled button.
			if(Integer.parseInt(map.get("isgive")) == 0){
				holder.btn.setText("打赏");
				holder.btn.setBackgroundResource(R.drawable.selector_button3);
				holder.btn.setTag(position);
				holder.btn.setOnClickListener(this);
			}else{
				holder.btn.setText("已打赏");
				holder.btn.setBackgroundResource(R.drawable.shape7);
				holder.btn.setOnClickListener(null);
			}
		}else{
			if(Integer.parseInt(map.get("issend")) == 0){
				holder.btn.setText("提醒");
				holder.btn.setBackgroundResource(R.drawable.selector_button3);
				holder.btn.setTag(position);
				holder.btn.setOnClickListener(this);
			}else{
				holder.btn.setText("已提醒");
				holder.btn.setBackgroundResource(R.drawable.shape7);
				holder.btn.setOnClickListener(null);
			}
		}
		return convertView;
	}
	class ViewHolder{
		public ImageView imageTx;
		public TextView txtname;
		public TextView btn;
	}
	@Override
	public void onClick(View v) {
		// The tag is the Integer set in getView, so it indexes data directly. The label changes
		// here before the activity call, and the row map itself is not updated.
		int pos = (Integer)v.getTag();
		Map<String,String> map = data.get(pos);
		if(type == 0){
			((TextView)v).setText("已打赏");
			context.UserGiveScore(map.get("touserid"), v);
		}else{
			((TextView)v).setText("已提醒");
			context.UserSendMessage(map.get("touserid"), v);
		}
	}
	
}
