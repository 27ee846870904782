/*
 * Builds one task list from four offer-wall sources and shows it in a pull-to-refresh list. Each
 * source is queried asynchronously. Every reply, success or failure, appends any offers to the
 * shared data list, adds one to task and pings handler, which fills the list only once task
 * reaches four. getDianleWall has to start each round because it replaces data with a fresh list
 * and turns on the refresh spinner. The DOW list is first fetched only after that SDK's init
 * succeeds, and a failed init still counts as one reply.
 */
package com.bravevel.libaozhushou.fragment;

import aga.fdf.grd.os.df.AppSummaryDataInterface;
import aga.fdf.grd.os.df.AppSummaryObjectList;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dow.android.DOW;
import cn.dow.android.listener.DLoadListener;
import cn.dow.android.listener.DataListener;

import com.zhuanqdai.DevInit;
import com.zhuanqdai.GetAdListListener;
import com.cytenor.ZhuoEnAd;
import com.cytenor.ZhuoenTask;
import com.bravevel.libaozhushou.MainActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.SignActivity;
import com.bravevel.libaozhushou.adapter.HomeListAdapter;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
	private MainActivity activity;
	/**
	 * Shared result list for one loading round. It holds maps tagged with wallType and the SDKs'
	 * own list objects side by side.
	 */
	private ArrayList<Object> data;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * True while a round is running; onRefresh ignores pulls until handler clears it.
	 */
	private boolean loading;
	private ListView listview;
	private ProgressDialog progressDialog;
	private String userId;
	/**
	 * Number of sources that have answered in the current round; handler resets it to 0 after the
	 * fourth reply.
	 */
	private int task;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_fragment2, container, false);
		activity = (MainActivity) getActivity();
		
		// On KitKat and later the title area is sized to the action-bar height plus the status-bar
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			layout.findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(activity) + Utils.getStatusHeight(activity);
		}
		
		// Empty string when no user id has been stored; it is passed to the DOW SDK init as is.
		userId = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userId", "");
		
		initView(layout);
		
		// getDianleWall goes first because it creates the data list that the other loaders add to.
		getDianleWall();
		requestYoumi();
		zhuoen();
		
		return layout;
	}
	
	private void initView(View layout)
	{
		// Not cancelable, so it stays up until handler cancels it after all four sources reply.
		progressDialog = ProgressDialog.show(activity, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(false);
		
		listview = (ListView) layout.findViewById(R.id.listview);
		refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
		
		ImageView imageSign = (ImageView) layout.findViewById(R.id.to_sign);
		imageSign.setOnClickListener(this);
		
		// Scales the banner to the screen width while keeping its aspect ratio. A 720x240 image
		// gives bi 3.0, so on a screen 1080 pixels wide its height becomes 360.
		Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.to_sign);
		float bi = (float) sign.getWidth() / (float) sign.getHeight();
		int screenWidth = Utils.getScreenWidth(activity);
		imageSign.getLayoutParams().height = (int) ((float) screenWidth / bi);
		imageSign.setImageBitmap(sign);
		
		DOW.getInstance(activity).init(userId, new DLoadListener()
		{
			@Override
			public void onStart()
			{
			}
			
			@Override
			public void onSuccess()
			{
				// Paired with onAOWExit in onDestroy.
				DOW.getInstance(activity).onAOWLaunch();
				
				DOW.getInstance(activity).addMissionListener(activity, new DataListener()
				{
					@Override
					public void onResponse(Object... arg1)
					{
						
					}
					
					@Override
					public void onError(String arg0)
					{
						
					}
				});
				
				// In the first round the DOW list is requested only here, after init succeeds.
				loadDmData();
			}
			
			@Override
			public void onLoading()
			{
			}
			
			@Override
			public void onFail()
			{
				// the DOW wall will not answer, so it counts as answered with no offers
				task += 1;
				handler.sendEmptyMessage(0);
			}
		});
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.to_sign:
				startActivity(new Intent(activity, SignActivity.class));
				
				break;
		}
	}
	
	@Override
	public void onRefresh()
	{
		// A pull during a running round is ignored, so replies from two rounds are not mixed in
		// task.
		if (!loading)
		{
			loading = true;
			getDianleWall();
			requestYoumi();
			// Here the DOW list is requested directly, without waiting for that SDK's init
			// callback.
			loadDmData();
			zhuoen();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		DOW.getInstance(activity).onAOWExit();
	}
	
	// Shows the list once all four ad walls have reported back
	private Handler handler = new Handler()
	{
		// Each reply sends message 0, and only task is checked. After three replies task is 3 and
		// nothing happens. The fourth makes it 4, so the counter is reset, the dialog and spinner
		// are closed and a new adapter is built over data.
		public void handleMessage(android.os.Message msg)
		{
			if (task == 4)
			{
				task = 0;
				progressDialog.cancel();
				loading = false;
				
				if (refreshLayout.isRefreshing())
				{
					refreshLayout.setRefreshing(false);
				}
				
				listview.setAdapter(new HomeListAdapter(data, activity));
				
				// When no source returned any entry, a toast is shown as well.
				if (data.size() == 0)
				{
					Utils.toast("你太厉害了，把所有任务都做完了！", activity);
				}
			}
		}
	};
	
	private void zhuoen()
	{
		ZhuoEnAd.getInstance().getCommAdList(activity, 1, 20, new ZhuoEnAd.GetAdListListener()
		{
			@Override
			public void getAdListSucceeded(List<ZhuoenTask> list)
			{
				// A null list still counts as a reply, with nothing added.
				if (list != null)
				{
					data.addAll(list);
				}
				
				task += 1;
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void getAdListFailed(String errorMessage)
			{
				task += 1;
				handler.sendEmptyMessage(0);
			}
		});
	}
	
	private void requestYoumi()
	{
		DiyOfferWallManager.getInstance(activity).loadOfferWallAdList(1, 1, 20, new AppSummaryDataInterface()
		{
			@Override
			public void onLoadAppSumDataSuccess(Context context, AppSummaryObjectList arg1)
			{
				// Offers whose package is already installed on the device are left out.
				for (int i = 0; i < arg1.size(); i++)
				{
					if (!Utils.isAppInstalled(arg1.get(i).getPackageName(), activity))
					{
						data.add(arg1.get(i));
					}
				}
				
				task += 1;
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void onLoadAppSumDataFailedWithErrorCode(int arg0)
			{
				task += 1;
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void onLoadAppSumDataFailed()
			{
				task += 1;
				handler.sendEmptyMessage(0);
			}
		});
	}
	
	private void loadDmData()
	{
		DOW.getInstance(activity).getNormalAdList(activity, 0, new DataListener()
		{
			@Override
			public void onResponse(Object... response)
			{
				if (response != null)
				{
					// The first response argument is taken as the list of ad maps.
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> list = (List<Map<String, Object>>) response[0];
					
					if (list != null)
					{
						// Each map is tagged wallType 3, and its point, brife_desc and logo values
						// are copied to number, text and a trimmed icon.
						for (Map<String, Object> map : list)
						{
							map.put("wallType", 3);
							
							map.put("number", map.get("point"));
							
							map.put("text", map.get("brife_desc"));
							
							map.put("id", map.get("id"));
							
							map.put("icon", map.get("logo").toString().trim());
						}
						
						data.addAll(list);
					}
				}
				
				task += 1;
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void onError(String error)
			{
				// The error text is shown to the user before the reply is counted.
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
				
				task += 1;
				handler.sendEmptyMessage(0);
			}
		});
	}
	
	private void getDianleWall()
	{
		// Starts a new round by replacing the list and showing the spinner. loading is set here as
		// well, which covers the first round started from onCreateView.
		data = new ArrayList<Object>();
		
		refreshLayout.setRefreshing(true);
		loading = true;
		DevInit.getList(activity, 1, 20, new GetAdListListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void getAdListSucceeded(List list)
			{
				// Maps from this source are tagged wallType 1. A null or empty list adds nothing
				// but still counts as a reply.
				if (list != null && list.size() != 0)
				{
					for (Map<String, Object> map : (List<Map<String, Object>>) list)
					{
						map.put("wallType", 1);
					}
					
					data.addAll(list);
				}
				
				task += 1;
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void getAdListFailed(String errorMessage)
			{
				task += 1;
				handler.sendEmptyMessage(0);
			}
		});
	}
}
