/*
 * Shows a screen of deep tasks from five ad sources, split into a today list and a tomorrow list,
 * each headed by its day name and its reward total. Each onResume clears both lists and totals and
 * starts all five requests at once. Every answer, success or failure, turns its entries into
 * DeepTask items, adds them to today or tomorrow with their points, bumps the shared task counter
 * and posts to the handler. The handler calls showLists once the counter reaches five. Tapping a
 * today item starts that item's task through the source named by its type; tapping a tomorrow item
 * shows a toast instead.
 */
package com.bravevel.libaozhushou;

import aga.fdf.grd.os.df.AppDetailDataInterface;
import aga.fdf.grd.os.df.AppDetailObject;
import aga.fdf.grd.os.df.AppExtraTaskObject;
import aga.fdf.grd.os.df.AppExtraTaskObjectList;
import aga.fdf.grd.os.df.AppSummaryDataInterface;
import aga.fdf.grd.os.df.AppSummaryObject;
import aga.fdf.grd.os.df.AppSummaryObjectList;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dow.android.DOW;
import cn.dow.android.listener.DataListener;

import com.umeng.analytics.MobclickAgent;
import com.zhuanqdai.AdType;
import com.zhuanqdai.DevInit;
import com.zhuanqdai.GetAdListListener;
import com.zhuanqdai.GetAdTaskListListener;
import com.zhuanqdai.OnAddPointsListener;
import com.cytenor.ZhuoEnAd;
import com.cytenor.ZhuoenTask;
import com.bravevel.libaozhushou.adapter.SignAdapter;
import com.bravevel.libaozhushou.bean.DeepTask;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SignActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		OnAddPointsListener, SwipeRefreshLayout.OnRefreshListener, ZhuoEnAd.OnAddPointsListener {
	private ListView listview1, listview2;
	private View nothing;
	private List<Object> today;
	private List<Object> tomorrow;
	private TextView txt1, txt2;
	private Calendar calendar;
	/**
	 * Indexed 0 for Sunday up to 6 for Saturday, so Calendar.DAY_OF_WEEK minus one selects today's
	 * name.
	 */
	private String[] weeks = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private ProgressDialog progressDialog;
	/**
	 * Sums of points, not money; showLists divides by 100 for yuan, so 1530 is shown as 15.3元.
	 */
	private int todayNum, tomorrowNum;
	// number of finished ad source requests; the lists are shown once all five have answered
	private int task;

	/**
	 * Messages that arrive while fewer than five sources have answered do nothing. The counter is
	 * reset before showLists so the next onResume round counts again from zero.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (task == 5) {
				task = 0;
				showLists();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sign);
		initView();
	}

	private void initView() {
		if (Utils.translucentStatus(this)) {
			// Under a translucent status bar, the title bar is made 50dp plus the status bar
			// height so its content sits below the status bar.
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.dip2px(this, 50) + Utils.getStatusHeight(this);
		}
		// The dialog stays up until showLists runs after all five sources have answered; it is
		// cancelable so the user is not stuck if one never does.
		progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
		progressDialog.setCancelable(true);
		findViewById(R.id.image_back).setOnClickListener(this);
		listview1 = (ListView) findViewById(R.id.listview1);
		listview2 = (ListView) findViewById(R.id.listview2);
		// Each list gets its own inflated header because one view can be the header of only one
		// list; both headers hold a txt1 that showLists fills with the day total.
		View viewSigntop1 = getLayoutInflater().inflate(R.layout.sign_top, null);
		View viewSigntop2 = getLayoutInflater().inflate(R.layout.sign_top, null);
		txt1 = (TextView) viewSigntop1.findViewById(R.id.txt1);
		txt2 = (TextView) viewSigntop2.findViewById(R.id.txt1);
		calendar = Calendar.getInstance();
		// The header takes position 0 in each list, which onItemClick skips.
		listview1.addHeaderView(viewSigntop1);
		listview2.addHeaderView(viewSigntop2);
		listview1.setOnItemClickListener(this);
		listview2.setOnItemClickListener(this);
		nothing = findViewById(R.id.image_nothing);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Fresh list objects are made here, so adapters already set keep the items they show until
		// showLists swaps in new adapters.
		todayNum = tomorrowNum = 0;
		today = new ArrayList<Object>();
		tomorrow = new ArrayList<Object>();
		// The five calls may answer in any order. Each callback in this class increments task
		// once, so showLists runs only after all five have answered.
		requestYoumiSign();
		getDlDeepTask();
		getDeepTask();
		getDmSignData();
		getZhuoenDeep();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;

		}
	}

	/**
	 * Type 0 items keep their AppSummaryObject so a click can load its detail data through
	 * requestYMDetailData.
	 */
	private void requestYoumiSign() {
		DiyOfferWallManager.getInstance(this).loadOfferWallAdList(1, 1, 20, new AppSummaryDataInterface() {

			@Override
			public void onLoadAppSumDataSuccess(Context arg0, AppSummaryObjectList arg1) {
				// Only offers whose app is installed are listed. The offer itself is added to today
				// once when its status is 1, and then each extra task is sorted by its own status.
				for (int i = 0; i < arg1.size(); i++) {
					AppSummaryObject appSummaryObject = arg1.get(i);
					if (Utils.isAppInstalled(appSummaryObject.getPackageName(), SignActivity.this)) {
						DeepTask deepTask = new DeepTask();
						deepTask.icon = appSummaryObject.getIconUrl();
						deepTask.name = appSummaryObject.getAppName();
						deepTask.type = 0;
						deepTask.number = appSummaryObject.getPoints() + "";
						deepTask.appSummaryObject = appSummaryObject;
						switch (appSummaryObject.getAdTaskStatus()) {
						case 1: {
							deepTask.text = appSummaryObject.getTaskSteps();
							deepTask.data_diff = "0";
							todayNum += appSummaryObject.getPoints();
							today.add(deepTask);
						}
							break;
						default:
							break;
						}
						AppExtraTaskObjectList objs = appSummaryObject.getExtraTaskList();
						int size = objs.size();
						for (int j = 0; j < size; j++) {
							AppExtraTaskObject task = objs.get(j);
							deepTask = new DeepTask();
							deepTask.icon = appSummaryObject.getIconUrl();
							deepTask.name = appSummaryObject.getAppName();
							deepTask.type = 0;
							deepTask.text = task.getAdText();
							deepTask.number = task.getPoints() + "";
							deepTask.appSummaryObject = appSummaryObject;
							// Status 1 goes to today and status 0 to tomorrow; other statuses are
							// dropped. The break stops the loop, so each offer adds at most one
							// extra task to tomorrow and skips the extra tasks after it.
							if (1 == task.getStatus()) {
								deepTask.data_diff = "0";
								todayNum += Integer.parseInt(deepTask.number);
								today.add(deepTask);
							} else if (task.getStatus() == 0) {
								deepTask.data_diff = "1";
								tomorrowNum += Integer.parseInt(deepTask.number);
								tomorrow.add(deepTask);
								break;
							}
						}
					}
				}
				// Counted even when no listed app is installed and nothing was added.
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onLoadAppSumDataFailedWithErrorCode(int arg0) {
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onLoadAppSumDataFailed() {
				task++;
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Click path for type 0 items: the detail data is loaded first and then passed to
	 * openOrDownloadApp. Both failure callbacks are empty, so a failed load leaves the tap with no
	 * visible effect.
	 */
	private void requestYMDetailData(AppSummaryObject appSummaryObject) {
		DiyOfferWallManager.getInstance(this).loadAppDetailData(appSummaryObject, new AppDetailDataInterface() {

			@Override
			public void onLoadAppDetailDataSuccess(Context context, AppDetailObject appDetailObject) {
				DiyOfferWallManager.getInstance(SignActivity.this).openOrDownloadApp(SignActivity.this, appDetailObject);
			}

			@Override
			public void onLoadAppDetailDataFailedWithErrorCode(int arg0) {
			}

			@Override
			public void onLoadAppDetailDataFailed() {
			}
		});
	}

	/**
	 * Type 3 items keep the numeric id and package name that DOW's download needs on click.
	 */
	private void getDmSignData() {
		DOW.getInstance(this).getReopenAdList(this, 0, new DataListener() {
			@Override
			public void onResponse(Object... objects) {
				if (objects != null) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) objects[0];
					if (list != null) {
						for (Map<String, Object> map : list) {
							DeepTask deepTask = new DeepTask();
							deepTask.icon = map.get("logo").toString().trim();
							deepTask.name = map.get("name").toString();
							deepTask.type = 3;
							deepTask.id = Integer.parseInt(map.get("id").toString());
							deepTask.packageName = map.get("pack_name").toString();
							try {
								JSONArray tasks = new JSONArray(map.get("tasks").toString());
								// Only the first entry's desc is used; if tasks is missing or not
								// a JSON array, text stays at DeepTask's default.
								deepTask.text = tasks.getJSONObject(0).getString("desc");
							} catch (Exception e) {
							}
							deepTask.number = map.get("point").toString();
							if ("true".equals(map.get("executable").toString())) {
								deepTask.data_diff = "0";
								// The point string is parsed as a float, and the compound
								// assignment narrows the sum back to int: 100 plus 12.5 stores
								// 112.
								todayNum += Float.parseFloat(deepTask.number);
								today.add(deepTask);
							} else if ("false".equals(map.get("executable").toString())) {
								deepTask.data_diff = "1";
								tomorrowNum += Float.parseFloat(deepTask.number);
								tomorrow.add(deepTask);
							}
						}
					}
				}
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onError(String error) {
				task++;
				handler.sendEmptyMessage(0);
				// The error text is shown after the counter is bumped, so a failing source still
				// lets the lists appear.
				Toast.makeText(SignActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only installed apps are listed and all go to today. task_type "3" makes a click download by
	 * name with AdType.ADLIST.
	 */
	private void getDlDeepTask() {
		DevInit.getList(this, 1, 20, new GetAdListListener() {

			@Override
			public void getAdListSucceeded(List list) {
				for (Map<String, Object> map : (List<Map<String, Object>>) list) {
					if (Utils.isAppInstalled(map.get("pack_name").toString(), SignActivity.this)) {
						DeepTask deepTask = new DeepTask();
						deepTask.icon = map.get("icon").toString();
						deepTask.name = map.get("name").toString();
						deepTask.number = map.get("number").toString();
						deepTask.type = 1;
						deepTask.task_type = "3";
						deepTask.text = map.get("setup_tips").toString();
						deepTask.data_diff = "0";
						todayNum += Integer.parseInt(deepTask.number);
						today.add(deepTask);
					}
				}
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void getAdListFailed(String error) {
				task++;
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * days "0" goes to today and "1" to tomorrow; other values are dropped. The ZhuoenTask is kept
	 * because ZhuoEnAd.download takes it on click.
	 */
	private void getZhuoenDeep() {
		ZhuoEnAd.getInstance().getDeepAdList(this, new ZhuoEnAd.GetAdTaskListListener() {

			@Override
			public void getAdListSucceeded(List<ZhuoenTask> list) {
				for (ZhuoenTask zhuoenTask : list) {
					DeepTask deepTask = new DeepTask();
					deepTask.icon = zhuoenTask.logo;
					deepTask.name = zhuoenTask.name;
					deepTask.number = zhuoenTask.point;
					deepTask.type = 4;
					deepTask.text = zhuoenTask.starttips;
					deepTask.zhuoenTask = zhuoenTask;
					if ("0".equals(zhuoenTask.days)) {
						deepTask.data_diff = "0";
						todayNum += Integer.parseInt(deepTask.number);
						today.add(deepTask);
					} else if ("1".equals(zhuoenTask.days)) {
						deepTask.data_diff = "1";
						tomorrowNum += Integer.parseInt(deepTask.number);
						tomorrow.add(deepTask);
					}
				}
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void getAdListFailed(String s) {
				task++;
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * task_id and task_type are kept for the click, where task_type 0 to 2 selects the AdType for
	 * DevInit.download. date_diff "0" goes to today and "1" to tomorrow.
	 */
	private void getDeepTask() {
		DevInit.getTaskAdList(this, new GetAdTaskListListener() {

			@Override
			public void getAdListSucceeded(List list) {
				for (Map<String, Object> map : (List<Map<String, Object>>) list) {
					DeepTask deepTask = new DeepTask();
					deepTask.icon = map.get("icon").toString();
					deepTask.name = map.get("name").toString();
					deepTask.number = map.get("number").toString() + "";
					deepTask.type = 1;
					deepTask.task_id = map.get("task_id").toString();
					deepTask.task_type = map.get("task_type").toString();
					deepTask.text = map.get("text").toString();
					if (map.get("date_diff").toString().equals("0")) {
						deepTask.data_diff = "0";
						todayNum += Integer.parseInt(deepTask.number);
						today.add(deepTask);
					} else if (map.get("date_diff").toString().equals("1")) {
						deepTask.data_diff = "1";
						tomorrowNum += Integer.parseInt(deepTask.number);
						tomorrow.add(deepTask);
					}
				}
				task++;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void getAdListFailed(String s) {
				task++;
				handler.sendEmptyMessage(0);
			}
		});
	}

	public void showLists() {
		// Tomorrow's name wraps with modulo 7: Saturday is DAY_OF_WEEK 7, 7 % 7 is 0 and gives
		// 星期日, while Wednesday, 4, gives index 4 and 星期四.
		txt1.setText("今天（" + weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "）" + todayNum / 100f + "元");
		txt2.setText("明天（" + weeks[(calendar.get(Calendar.DAY_OF_WEEK)) % 7] + "）" + tomorrowNum / 100f + "元");
		if (today.size() != 0) {
			listview1.setVisibility(View.VISIBLE);
		} else {
			listview1.setVisibility(View.GONE);
		}
		if (tomorrow.size() != 0) {
			listview2.setVisibility(View.VISIBLE);
		} else {
			listview2.setVisibility(View.GONE);
		}
		// The empty image appears only when both lists are empty; with one list empty, only that
		// list is hidden.
		if (today.size() == 0 && tomorrow.size() == 0) {
			nothing.setVisibility(View.VISIBLE);
		} else {
			nothing.setVisibility(View.GONE);
		}
		listview1.setAdapter(new SignAdapter(today, this));
		listview2.setAdapter(new SignAdapter(tomorrow, this));
		// Closes the loading dialog that initView opened.
		progressDialog.cancel();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// position 0 is the list header
		if (arg2 != 0) {
			// The item comes from the list's own adapter, which still holds the shown items while
			// a later onResume reloads today and tomorrow.
			DeepTask deepTask = (DeepTask) arg0.getItemAtPosition(arg2);
			// Only today items act. The nested if chain without braces belongs to type 1 alone,
			// and the type 0, 3 and 4 checks after it run separately, so each type reaches exactly
			// one branch.
			if (deepTask.data_diff.equals("0")) {
				// Both sources of type 1 items set task_type, so parseInt gets a value. A
				// task_type outside 0 to 3 falls through every branch and the tap does nothing.
				if (deepTask.type == 1)
					if (Integer.parseInt(deepTask.task_type) == 0)
						DevInit.download(this, deepTask.task_id, AdType.ADSIGNTASKLIST, this);
					else if (Integer.parseInt(deepTask.task_type) == 1)
						DevInit.download(this, deepTask.task_id, AdType.ADTIMETASKLIST, this);
					else if (Integer.parseInt(deepTask.task_type) == 2)
						DevInit.download(this, deepTask.task_id, AdType.ADINSTALLTASKLIST, this);
					else if (Integer.parseInt(deepTask.task_type) == 3)
						DevInit.download(this, deepTask.name, AdType.ADLIST, this);
				if (deepTask.type == 0) {
					requestYMDetailData(deepTask.appSummaryObject);
				} else if (deepTask.type == 3) {
					DOW.getInstance(this).download(this, deepTask.id, deepTask.packageName);
				} else if (deepTask.type == 4) {
					ZhuoEnAd.getInstance().download(this, deepTask.zhuoenTask, this);
				}
			} else {
				Utils.toast("此任务当前不可做", this);
			}
		}
	}

	/**
	 * This activity is passed as the listener to DevInit.download; points are shown divided by
	 * 100, so 50 appears as 0.5.
	 */
	@Override
	public void addPointsSucceeded(String ordernumber, String adname, int points) {
		Utils.toast("获得奖励:" + points / 100f, this);
	}

	@Override
	public void addPointsFailed(String msg) {
	}

	/**
	 * Left empty, so a refresh request reloads nothing; lists reload only in onResume.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * The ZhuoEnAd points callbacks are empty, so ZhuoEnAd rewards show no toast, unlike DevInit
	 * rewards.
	 */
	@Override
	public void addZnPointsFailed(String arg0) {
	}

	@Override
	public void addZnPointsSucceeded(String arg0, String arg1, String arg2) {
	}
}
