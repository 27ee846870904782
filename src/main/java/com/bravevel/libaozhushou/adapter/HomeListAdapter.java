/*
 * Lays out a mixed list of offer entries two per row. Each entry is a Map carrying a wallType of
 * 1, 2 or 3, an AppSummaryObject, or a ZhuoenTask, and the row shows its name, size, icon and
 * reward in 元. Tapping either half of a row calls prepareDialog, which fills one shared detail
 * dialog from that entry. It also remembers the entry in the map or appSummaryObject field and
 * stores it as the download button's tag. Clicking the button starts the matching download path
 * and closes the dialog, while progress and reward callbacks update that same button or show a
 * toast.
 */
package com.bravevel.libaozhushou.adapter;

import aga.fdf.grd.os.df.AppDetailDataInterface;
import aga.fdf.grd.os.df.AppDetailObject;
import aga.fdf.grd.os.df.AppSummaryObject;
import aga.fdf.grd.os.df.DiyAppNotify;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dow.android.DOW;
import cn.dow.android.listener.DownloadListener;

import com.zhuanqdai.AdType;
import com.zhuanqdai.DevInit;
import com.zhuanqdai.OnAddPointsListener;
import com.cytenor.ZhuoEnAd;
import com.cytenor.ZhuoenTask;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.utils.ImageLoader;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.List;
import java.util.Map;

public class HomeListAdapter extends BaseAdapter implements View.OnClickListener,
		OnAddPointsListener, DiyAppNotify, DownloadListener,com.cytenor.ZhuoEnAd.OnAddPointsListener {
	private List<Object> data;
	private Context context;
	private ImageLoader imageLoader;
	private TextView txtTitle, txtSm, txtDesc;
	private ImageView imageIcon;
	private Button btnDownload;
	private Dialog dialog;

	/**
	 * Registering with DiyOfferWallManager and DOW before the dialog is built lets progress events
	 * reach onDownloadProgressUpdate and onProgressChange. The dialog's views are looked up once
	 * into fields that prepareDialog refills for each entry.
	 */
	public HomeListAdapter(List<Object> data, Context context) {
		this.data = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		DiyOfferWallManager.getInstance(context).registerListener(this);
		DOW.getInstance(context).registerDownLoadListener(this);
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_wall_show, null);
		txtTitle = (TextView) v.findViewById(R.id.txt_title);
		txtSm = (TextView) v.findViewById(R.id.txt_sm);
		txtDesc = (TextView) v.findViewById(R.id.txt_desc);
		imageIcon = (ImageView) v.findViewById(R.id.image_icon);
		btnDownload = (Button) v.findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(this);
		// 使用自定义dialog
		dialog = new Dialog(context, R.style.mydialog);
		dialog.setContentView(v);

	}

	@Override
	public int getCount() {
		// The row count is the item count halved and rounded up. For example, 5 items give 5/2 +
		// 5%2 = 2 + 1 = 3 rows, and 0 items give 0 rows.
		return data.size() / 2 + data.size() % 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_home, null);
			holder.icon1 = (ImageView) convertView.findViewById(R.id.image_icon1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.image_icon2);
			holder.title1 = (TextView) convertView.findViewById(R.id.txt_title1);
			holder.title2 = (TextView) convertView.findViewById(R.id.txt_title2);
			holder.tsize1 = (TextView) convertView.findViewById(R.id.txt_size1);
			holder.tsize2 = (TextView) convertView.findViewById(R.id.txt_size2);
			holder.tm1 = (TextView) convertView.findViewById(R.id.txt_m1);
			holder.tm2 = (TextView) convertView.findViewById(R.id.txt_m2);
			holder.layout2 = convertView.findViewById(R.id.layout2);
			holder.layout1 = convertView.findViewById(R.id.layout1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// each row shows two items
		int pos1=position*2;
		// Row 2 covers data indices 4 and 5. The first index always exists because getCount rounds
		// up, but the second may run past the end and is checked further down.
		int pos2=position*2+1;
		
		Object obj1=data.get(pos1);
		float num;
		float num1;
		if (obj1 instanceof Map) {
			Map<String, Object> map1=(Map<String, Object>) obj1;
			// Appending "" turns a missing value into the text "null" instead of passing null to
			// setText.
			holder.title1.setText(map1.get("name") + "");
			holder.tsize1.setText(map1.get("size") + "");
			// Rewards are stored in hundredths, so a number of "250" shows as "+2.5元".
			num = (Float.parseFloat(map1.get("number").toString()) / 100f);
			holder.tm1.setText("+" + num + "元");
			// wallType chooses both the title suffix and the icon source. Types 1 and 3 load the
			// entry's icon URL. Type 2 gets no suffix and uses the bundled zhuan drawable.
			int wallType = Integer.parseInt(map1.get("wallType").toString());
			if (wallType == 1) {
				holder.title1.setText(map1.get("name") + "点乐");
			} else if (wallType == 3) {
				holder.title1.setText(map1.get("name") + "多盟");
			} 
			if (wallType == 1 || wallType == 3) {
				imageLoader.loadAbsListViewImage(map1.get("icon").toString(),
						parent, pos1+ "imageview", holder.icon1,
						1);
			} else if (wallType == 2) {
				holder.icon1.setImageResource(R.drawable.zhuan);
			} 
		}else if(obj1 instanceof AppSummaryObject){
			AppSummaryObject appSummaryObject=(AppSummaryObject) obj1;
			holder.title1.setText(appSummaryObject.getAppName() + "有米");
			holder.tsize1.setText(appSummaryObject.getAppSize());
			num1 = (appSummaryObject.getPoints() / 100f);
			holder.tm1.setText("+" + num1 + "元");
			imageLoader.loadAbsListViewImage(appSummaryObject.getIconUrl(),
					parent, pos1+ "imageview", holder.icon1,
					1);
		}else if (obj1 instanceof ZhuoenTask) {
			ZhuoenTask zhuoenTask=(ZhuoenTask) obj1;
			holder.title1.setText(zhuoenTask.name + "卓恩");
			holder.tsize1.setText(zhuoenTask.size);
			num1 = (Float.parseFloat(zhuoenTask.point) / 100f);
			holder.tm1.setText("+" + num1 + "元");
			// ZhuoenTask logos go through loadAbsListViewImage_1 instead of loadAbsListViewImage.
			imageLoader.loadAbsListViewImage_1(zhuoenTask.logo,
					parent, pos1+ "imageview", holder.icon1,
					1);
		}
		holder.icon1.setTag(pos1+ "imageview");
		
		// With an odd item count, the last row has no second entry. Its right half is hidden with
		// INVISIBLE, which keeps its space in the layout, and its click listener is not rebound.
		if (pos2<data.size()) {
			Object obj2=data.get(pos2);
			if (obj2 instanceof Map) {
				Map<String, Object> map2=(Map<String, Object>) obj2;
				holder.title2.setText(map2.get("name") + "");
				holder.tsize2.setText(map2.get("size") + "");
				num = (Float.parseFloat(map2.get("number").toString()) / 100f);
				holder.tm2.setText("+" + num + "元");
				holder.icon2.setTag(pos2+ "imageview");
				int wallType = Integer.parseInt(map2.get("wallType").toString());
				if (wallType == 1) {
					holder.title2.setText(map2.get("name") + "点乐");
				} else if (wallType == 3) {
					holder.title2.setText(map2.get("name") + "多盟");
				}
				if (wallType == 1 || wallType == 3) {
					imageLoader.loadAbsListViewImage(map2.get("icon").toString(),
							parent, pos2+ "imageview", holder.icon2,
							1);
				} else if (wallType == 2) {
					holder.icon2.setImageResource(R.drawable.zhuan);
				} 
			}else if(obj2 instanceof AppSummaryObject){
				AppSummaryObject appSummaryObject=(AppSummaryObject) obj2;
				holder.title2.setText(appSummaryObject.getAppName() + "有米");
				holder.tsize2.setText(appSummaryObject.getAppSize());
				num1 = (appSummaryObject.getPoints() / 100f);
				holder.tm2.setText("+" + num1 + "元");
				imageLoader.loadAbsListViewImage(appSummaryObject.getIconUrl(),
						parent, pos2+ "imageview", holder.icon2,
						1);
				holder.icon2.setTag(pos2+ "imageview");
			}else if (obj2 instanceof ZhuoenTask) {
				ZhuoenTask zhuoenTask=(ZhuoenTask) obj2;
				holder.title2.setText(zhuoenTask.name + "卓恩");
				holder.tsize2.setText(zhuoenTask.size);
				num1 = (Float.parseFloat(zhuoenTask.point) / 100f);
				holder.tm2.setText("+" + num1 + "元");
				imageLoader.loadAbsListViewImage_1(zhuoenTask.logo,
						parent, pos2+ "imageview", holder.icon2,
						1);
				holder.icon2.setTag(pos2+ "imageview");
			}
			holder.layout2.setVisibility(View.VISIBLE);
			// The layouts carry the data index rather than the row position, so prepareDialog can
			// read the entry directly from data.
			holder.layout2.setTag(pos2);
			holder.layout2.setOnClickListener(this);
		} else {
			holder.layout2.setVisibility(View.INVISIBLE);
		}
		// layout1 is bound on every row, since each row has at least its first entry.
		holder.layout1.setTag(pos1);
		holder.layout1.setOnClickListener(this);
		
		return convertView;
	}

	/**
	 * These hold the entry last shown in the dialog. prepareDialog leaves at most one of them
	 * non-null, and the two progress callbacks compare incoming download ids against them.
	 */
	private Map<String, Object> map;
	private AppSummaryObject appSummaryObject;


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout1:
			prepareDialog(v);
			break;
		case R.id.layout2:
			prepareDialog(v);
			break;
		// The tag is whichever entry prepareDialog stored last, so this case relies on a dialog
		// having been prepared first.
		case R.id.btn_download:
			Object obj=v.getTag();
			if (obj instanceof AppSummaryObject) {
				// type records the path taken: 0 for an AppSummaryObject, or the entry's wallType
				// for a Map.
				type=0;
				requestYMDetailData((AppSummaryObject) obj);
			}else if (obj instanceof Map) {
				Map<String, Object> map= (Map<String, Object>) obj;
				int wallType = Integer.parseInt(map.get("wallType").toString());
				type=wallType;
				// wallType 1 downloads by name through DevInit, with this adapter as the points
				// listener. Type 3 goes through DOW using the numeric id and pack_name. Type 2
				// starts nothing here, but the dialog still closes.
				if (wallType == 1) {
					String name = (String) map.get("name");
					DevInit.download(context, name, AdType.ADLIST,
							this);
				} else if (wallType == 3) {
					DOW.getInstance(context).download(
							context,
							Integer.parseInt(map.get("id").toString()),
							map.get("pack_name").toString());
				}
			}else if (obj instanceof ZhuoenTask) {
				ZhuoenTask zhuoenTask=(ZhuoenTask) obj;
				ZhuoEnAd.getInstance().download(context, zhuoenTask, this);
			}
			dialog.cancel();
			break;
		}
	}

	/**
	 * The data index comes from the clicked layout's tag, which getView sets on every bind.
	 */
	private void prepareDialog(View clickv) {
		int pos = (Integer) clickv.getTag();
		Object obj = data.get(pos);
		if (obj instanceof Map) {
			appSummaryObject=null;
			map = (Map<String, Object>) obj;
			Integer.parseInt(map.get("wallType").toString());
			// The dialog icon is loaded with no parent and no key, unlike the list rows.
			imageLoader.loadAbsListViewImage(map.get("icon").toString(), null,
					null, imageIcon, 1);
			txtDesc.setText(Html.fromHtml(map.get("text") + "<br>"
					+ map.get("setup_tips")));
			txtTitle.setText(map.get("name") + "");
			txtSm.setText(Html.fromHtml("<font color =#ffa340>+"
					+ Float.parseFloat(map.get("number").toString()) / 100f
					+ "元&nbsp&nbsp&nbsp</font>" + map.get("size")));
			btnDownload.setTag(map);
			// The button label depends on whether the entry's package is already installed on the
			// device.
			if (Utils.isAppInstalled(map.get("pack_name").toString(), context)) {
				btnDownload.setText("签到");
			} else {
				btnDownload.setText("下载");
			}
		}else if (obj instanceof AppSummaryObject) {
			// Dropping the last shown map stops progress events from matching it.
			map = null;
			appSummaryObject=(AppSummaryObject) obj;
			imageLoader.loadAbsListViewImage(appSummaryObject.getIconUrl(), null, null, imageIcon, 1);
			txtTitle.setText(appSummaryObject.getAppName());
			txtSm.setText(Html.fromHtml("<font color =#ffa340>+"
					+ appSummaryObject.getPoints() / 100f + "元&nbsp&nbsp&nbsp</font>"+appSummaryObject.getAppSize()));
			txtDesc.setText(appSummaryObject.getAdSlogan()+"\n"+ appSummaryObject.getTaskSteps());
			btnDownload.setTag(appSummaryObject);
			if (Utils.isAppInstalled(appSummaryObject.getPackageName(), context)) {
				btnDownload.setText("签到");
			} else {
				btnDownload.setText("下载");
			}
		}else if (obj instanceof ZhuoenTask) {
			map = null;
			appSummaryObject=null;
			ZhuoenTask zhuoenTask=(ZhuoenTask) obj;
			// ZhuoenTask icons use loadImage directly rather than the list loader.
			imageLoader.loadImage(zhuoenTask.logo, imageIcon);
			txtTitle.setText(zhuoenTask.name);
			txtSm.setText(Html.fromHtml("<font color =#ffa340>+"
					+ Float.parseFloat(zhuoenTask.point) / 100f + "元&nbsp&nbsp&nbsp</font>"+zhuoenTask.size));
			txtDesc.setText(Html.fromHtml(zhuoenTask.description+"<br>"
					+ zhuoenTask.starttips));
			if (Utils.isAppInstalled(zhuoenTask.packname, context)) {
				btnDownload.setText("签到");
			} else {
				btnDownload.setText("下载");
			}
			btnDownload.setTag(zhuoenTask);
		}
		dialog.show();
	}

	@Override
	public void addPointsFailed(String errorMessage) {

	}

	@Override
	public void addPointsSucceeded(String orderId, String appId, int amount) {
		// amount is divided by 100 in the same way as the list rewards, so 150 is shown as 1.5.
		Utils.toast("获得奖励:" + amount / 100f, context);
	}

	class ViewHolder {
		public ImageView icon1,icon2;
		public TextView title1,title2, tm1,tm2, tsize1,tsize2;
		public View layout2, layout1;
	}

	/**
	 * Detail data loads asynchronously, and only the success callback opens or downloads the app.
	 * That callback casts the adapter's context to Activity, so this path needs the adapter to be
	 * built with an Activity context.
	 */
	private void requestYMDetailData(AppSummaryObject appSummaryObject) {
		// 在开启下载或者打开广告落地页前需要调用此接口提前获取广告详细信息
		DiyOfferWallManager.getInstance(context).loadAppDetailData(
				appSummaryObject, new AppDetailDataInterface() {

					// 成功获取广告详细信息后回调此接口
					@Override
					public void onLoadAppDetailDataSuccess(Context context,
							AppDetailObject detailData) {
						DiyOfferWallManager.getInstance(
								HomeListAdapter.this.context).openOrDownloadApp(
								(Activity) HomeListAdapter.this.context,
								detailData);
					}

					@Override
					public void onLoadAppDetailDataFailedWithErrorCode(int arg0) {

					}

					// 获取广告详细信息失败后回调此接口
					@Override
					public void onLoadAppDetailDataFailed() {

					}
				});
	}

	@Override
	public void onDownloadFailed(int arg0) {
		
	}

	@Override
	public void onDownloadProgressUpdate(int adId, long arg1, long arg2,
			int precent, long arg4) {
		// This matches only when the last dialog showed an AppSummaryObject with this ad id. Any
		// other event sets the label back to 下载.
		if (appSummaryObject != null && appSummaryObject.getAdId() == adId) {
			btnDownload.setText(String.format("正在下载,已完成%d%%", precent));
		} else {
			btnDownload.setText("下载");
		}
	}

	@Override
	public void onDownloadStart(int arg0) {
		
	}

	@Override
	public void onDownloadSuccess(int arg0) {
		
	}

	@Override
	public void onInstallSuccess(int arg0) {
		
	}
	private  int type=-1;
	@Override
	public void onDownloadFailed(int arg0, String arg1) {
		
	}

	@Override
	public void onProgressChange(int id, long total, long finished) {
		// Only the entry last shown from a map tracks download progress. The other dialog branches
		// drop the map so progress events no longer match it.
		if (map != null && map.get("id")!=null && Integer.parseInt(map.get("id").toString())==id) {
			// Example: finished 30 of total 120 gives 30*100/120 = 25, shown as 25%.
			int percent = (int) ((finished * 100) / total);
			btnDownload.setText(String.format("正在下载,已完成%d%%", percent));
		} else {
			btnDownload.setText("下载");
		}
	}

	@Override
	public void addZnPointsFailed(String arg0) {
		
	}

	@Override
	public void addZnPointsSucceeded(String activeCode, String pointsName,
			String num) {
		// num arrives as a string in hundredths, so "300" is shown as 3.0.
		Utils.toast("获得奖励:" + Float.parseFloat(num) / 100f, context);
	}
}
