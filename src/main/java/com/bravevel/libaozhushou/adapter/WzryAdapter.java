/*
 * Binds product maps to grid cells with a name, total and remaining counts, a sold-progress bar, a
 * thumbnail and a buy area. Tapping the buy area reads the row position from its tag and calls
 * cartHandle with the add action, the stored user id and the queue. cartHandle posts userid,
 * goodsid, number, action and deviceid through NetworkUtils.access. It opens ShopCartActivity when
 * the JSON result is success and toasts the server's msg, while parse errors and failed requests
 * show nothing.
 */
package com.bravevel.libaozhushou.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.ShopCartActivity;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams") public class WzryAdapter extends BaseAdapter implements OnClickListener{

	private Context context;
	private List<Map<String, String>> data;
	/**
	 * Supplied by the caller and sent unchanged as userid on every cart request.
	 */
	private String userId;
	private RequestQueue queue;
	private ImageLoader imageLoader;
	public WzryAdapter(Context context,List<Map<String, String>> data,String userId,RequestQueue queue) {
		this.context = context;
		this.data = data;
		this.queue = queue;
		this.userId = userId;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_wzry,null);
			holder.txtName = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txtTotal = (TextView)convertView.findViewById(R.id.txt_total);
			holder.txtNow = (TextView)convertView.findViewById(R.id.txt_now);
			holder.imageShow = (ImageView)convertView.findViewById(R.id.image_show);
			// The buy area is held as a plain View because only its tag and click listener are
			// used.
			holder.buy = convertView.findViewById(R.id.layout_buy);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressbar);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,String> map = data.get(position);
		holder.txtName.setText(map.get("title"));
		holder.txtTotal.setText("总需:"+map.get("maxcount"));
		holder.txtNow.setText("剩余:"+map.get("nowcount"));
		// Same consumed-share formula: maxcount 40 and nowcount 10 give (40 - 10) * 100 / 40 = 75.
		// maxcount must be a nonzero integer string.
		holder.progressBar.setProgress((Integer.parseInt(map.get("maxcount")) - Integer.parseInt(map.get("nowcount")))*100/Integer.parseInt(map.get("maxcount")));
		holder.imageShow.setTag(position+"");
		// MyApp.tm replaces a recycled cell's old bitmap before loading with the same position key
		// as the tag.
		holder.imageShow.setImageBitmap(MyApp.tm);
		imageLoader.loadAbsListViewImage(map.get("thumb"), parent, position+"", holder.imageShow, 1);
		// Tag and listener are reset on each bind, so a recycled cell buys its current product.
		holder.buy.setTag(position);
		holder.buy.setOnClickListener(this);
		return convertView;
	}
	class ViewHolder{
		public ImageView imageShow;
		public TextView txtName;
		public TextView txtTotal;
		public TextView txtNow;
		public View buy;
		public ProgressBar progressBar;
	}
	@Override
	public void onClick(View v) {
		// The tag was stored as an Integer and is read back through toString and parseInt.
		int position = Integer.parseInt(v.getTag().toString());
		cartHandle("add", data.get(position).get("goodsid"), userId,queue);
	}
	/**
	 * flag becomes the action parameter, and number is always "0". The request is sent through the
	 * queue parameter rather than the field.
	 */
	public void cartHandle(String flag,String goodsid,String userid,RequestQueue queue){
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("goodsid", goodsid);
		map.put("number", "0");
		map.put("action", flag);
		map.put("deviceid", Utils.getImei(context));
		NetworkUtils.access("http://www.giftshop.example/giftservice/CartHandle.ashx", map, queue,new NetworkUtils.OnResponse() {
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// ShopCartActivity opens only on a success result; the msg toast appears for
					// any response that parses, and exceptions are dropped by the empty catch
					// below.
					if("success".equals(jsonObject.getString("result"))){
						Intent intent = new Intent(context,ShopCartActivity.class);
						context.startActivity(intent);
					}
					Utils.toast(jsonObject.getString("msg"), context);
				} catch (Exception e) {
				}
			}
			
			// A reported network failure is ignored, so the user sees no message.
			@Override
			public void onFail() {
			}
		},Request.Method.POST);
	}

}
