/*
 * Runs an app-install-and-launch task flow as a bound service. A caller binds, gets the instance
 * through ZhuoenBinder and calls download, which stores the task and caller details in fields
 * shared by every later step. If the package is missing, it is downloaded with a progress
 * notification and handed to Utils.installApk. A PACKAGE_ADDED broadcast for that package then
 * launches it, as download does at once when it is already installed. MyRunnable then polls
 * Utils.istop every two seconds and reports completion to FinishAdTask.ashx if the time window
 * passes with istop still true, while DownLoadAdCount reports the "start" and "down" steps.
 */
package com.cytenor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZhuoenService extends Service
{
    /**
     * Task being worked on; the receiver, runnable, download task and network calls all read this
     * field when they run rather than capturing it, so a new download call redirects every pending
     * step to the new task.
     */
    private ZhuoenTask currTask;

    private PackageManager packageManager;
    /**
     * Latest polling runnable, kept so a later download call can set its stop flag.
     */
    private MyRunnable myRunnable;
    /**
     * Created during service construction, which happens on the main thread, so polling callbacks
     * run there too.
     */
    private Handler handle = new Handler();
    private InstallReceiver installReceiver;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;

    /**
     * Caller's context from download, used for dialogs and toasts; it stays null until download is
     * first called.
     */
    private Context acitivy;
    private RequestQueue queue;
    private String userId;
    private String appId;

    /**
     * Set true when a download starts and false when progress 100 is published.
     */
    public boolean downloading;
    private ZhuoEnAd.OnAddPointsListener onAddPointsListener;

    public class ZhuoenBinder extends Binder
    {
        public ZhuoenService getService()
        {
            return ZhuoenService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {

        // Each bind gets a new binder, but every one returns this same service instance.
        return new ZhuoenBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        packageManager = getPackageManager();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        // Registered for the service's whole life and unregistered in onDestroy; the package
        // scheme is needed or PACKAGE_ADDED broadcasts do not match the filter.
        installReceiver = new InstallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);

        queue = Volley.newRequestQueue(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (installReceiver != null)
        {
            unregisterReceiver(installReceiver);
        }
    }

    /**
     * First check comes 1 s after launch; MyRunnable then reschedules itself every 2 s.
     */
    private void startCount()
    {
        long markTime = System.currentTimeMillis();
        myRunnable = new MyRunnable(markTime);
        handle.postDelayed(myRunnable, 1000);
    }

    class MyRunnable implements Runnable
    {
        private long markTime;
        /**
         * Checked only at the start of run, so setting it true drops the next scheduled check and
         * ends the chain.
         */
        public boolean stop;

        public MyRunnable(long markTime)
        {
            this.markTime = markTime;
        }

        @Override
        public void run()
        {
            if (stop)
            {
                return;
            }
            // Type "0" gets a 3-minute window and type "1" a 60-second one; any other type makes
            // run return without rescheduling, so nothing is reported.
            if ("0".equals(currTask.tasktype))
            {

                // A check inside the window that finds istop false stops polling for good and
                // shows starttips again, so completion is only reported if istop stays true
                // through every check until the window passes.
                if (System.currentTimeMillis() - markTime <= 3 * 60 * 1000)
                {
                    if (Utils.istop(ZhuoenService.this, currTask.packname))
                    {
                        handle.postDelayed(this, 2000);
                    } else
                    {
                        handle.removeCallbacks(this);
                        Utils.toast(currTask.starttips, acitivy);
                    }
                } else
                {

                    // Past the window: polling ends and completion is reported only if istop is
                    // still true. For type "0" the checks fall at 1, 3, …, 179 s and the one at
                    // 181 s lands here.
                    handle.removeCallbacks(this);
                    if (Utils.istop(ZhuoenService.this, currTask.packname))
                    {
                        taskFinishVolley();
                    }
                }
            }

            else if ("1".equals(currTask.tasktype))
            {

                // Example: checks at 1, 3, …, 59 s are inside the 60 s window; the one at 61 s
                // exceeds it and goes to the else branch.
                if (System.currentTimeMillis() - markTime <= 60 * 1000)
                {
                    if (Utils.istop(ZhuoenService.this, currTask.packname))
                    {
                        handle.postDelayed(this, 2000);
                    } else
                    {
                        handle.removeCallbacks(this);
                        Utils.toast(currTask.starttips, acitivy);
                    }
                } else
                {
                    handle.removeCallbacks(this);

                    if (Utils.istop(ZhuoenService.this, currTask.packname))
                    {
                        taskFinishVolley();
                    }
                }
            }
        }
    }

    /**
     * Posts the completion report; unlike DownLoadAdCount it also sends the user id and a computed
     * code.
     */
    private void taskFinishVolley()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appid", appId);
        map.put("adid", currTask.adid);
        map.put("taskid", currTask.taskid);
        map.put("tasktype", currTask.tasktype);

        map.put("packname", currTask.packname);
        map.put("deviceid", Utils.getImei(this));
        map.put("devicename", Build.BRAND + Build.MODEL);
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("macaddress", Utils.getLocalMacAddress(this));
        map.put("user", userId);
        try
        {
            // The key is the first 8 characters of adid; a shorter adid, or any failure in
            // Encrypt, throws, the catch swallows it and the request goes out without "code".
            map.put("code", Utils.Encrypt(currTask.taskid, currTask.adid.substring(0, 8)));
        } catch (Exception e)
        {
        }

        Log.i("wo", "map" + map.toString());

        NetworkUtils.access(Utils.ROOT_URL + "FinishAdTask.ashx", map, queue, new NetworkUtils.OnResponse()
        {
            @Override
            public void onSuccess(String result)
            {
                Log.i("wo", "map" + result);
                try
                {
                    JSONObject jsobj = new JSONObject(result);
                    // Points are credited and finishtips shown only for a "success" result; other
                    // results, JSON errors and network failures are ignored without notice.
                    if ("success".equals(jsobj.get("result")))
                    {
                        if (onAddPointsListener != null)
                        {
                            onAddPointsListener.addZnPointsSucceeded(currTask.name, currTask.packname, currTask.point);
                        }

                        Utils.toast(jsobj.getString("finishtips"), acitivy);
                    }
                } catch (Exception e)
                {
                }
            }

            @Override
            public void onFail()
            {
            }
        }, Request.Method.POST);
    }

    class InstallReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The broadcast data has the form "package:<name>", so the part after the colon is the
            // package name compared with the task.
            if (action.equals("android.intent.action.PACKAGE_ADDED"))
            {
                String dataString = intent.getDataString();
                if (currTask != null)
                {
                    String packName = dataString.split(":")[1];
                    if (packName.equals(currTask.packname))
                    {

                        startTo3App();
                    }
                }
            }
        }

    }

    /**
     * Launches the task's package through its launcher activity, then starts polling and reports
     * "start".
     */
    private void startTo3App()
    {
        // The code takes an empty getTopActivty result as missing usage access and offers a
        // shortcut to the usage access settings instead of launching.
        if (!"".equals(Utils.getTopActivty(this)))
        {

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> mAllApps = packageManager.queryIntentActivities(mainIntent, 0);

            // Launch, polling and the "start" report happen for the first matching launcher
            // activity only; if the package has none, nothing happens.
            for (ResolveInfo resolveInfo : mAllApps)
            {
                if (resolveInfo.activityInfo.packageName.equals(currTask.packname))
                {
                    ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name);
                    Intent i = new Intent();
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setComponent(cn);
                    startActivity(i);
                    startCount();
                    DownLoadAdCount("start");
                    Utils.toast(currTask.starttips, acitivy);
                    break;
                }
            }
        } else
        {
            // 没有权限
            new AlertDialog.Builder(acitivy).setTitle("提示").setMessage("未授权无法正常获取虚拟币，点击确定进入授权。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }

    /**
     * Entry point for a bound client; it replaces the shared task state before branching, so it
     * must be called before any other step can run.
     */
    public void download(Context activity, ZhuoenTask zhuoenTask, ZhuoEnAd.OnAddPointsListener onAddPointsListener,
            String appId, String userId)
    {
        // Stops the previous task's polling so it cannot report completion against the new
        // currTask.
        if (myRunnable != null)
        {
            myRunnable.stop = true;
        }
        currTask = zhuoenTask;
        this.acitivy = activity;
        this.appId = appId;
        this.userId = userId;
        this.onAddPointsListener = onAddPointsListener;
        if (Utils.isAppInstalled(zhuoenTask.packname, this))
        {
            startTo3App();
        } else
        {
            // The usage access check happens before downloading, so without that access the
            // package is never fetched.
            if ("".equals(Utils.getTopActivty(activity)))
            {
                // 没有权限
                new AlertDialog.Builder(acitivy).setTitle("提示").setMessage("未授权无法正常获取虚拟币，点击确定进入授权。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", null).show();
            } else
            {

                Intent intent = new Intent();
                final PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, 8);

                mBuilder.setContentTitle(currTask.name).setContentText("下载进度0%").setContentIntent(contentIntent)
                        .setTicker(currTask.name + " " + "下载通知").setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true).setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download);

                // Notification id 1 is shared by all tasks, so a new download replaces the
                // previous progress notification.
                notificationManager.notify(1, mBuilder.build());
                Utils.toast("下载任务" + currTask.name, activity);
                downloading = true;
                new DownloadTask().execute();
            }
        }
    }

    /**
     * Downloads currTask.applink into the "zhuoenAd" cache directory; progress goes to the UI
     * thread, and progress 100 also triggers install.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Void>
    {
        private File file;

        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                URL url = new URL(currTask.applink);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = conn.getInputStream();

                    int total = conn.getContentLength();
                    // Both paths are made canonical so a task name with path separators or ".."
                    // that would resolve outside the cache directory ends the download early.
                    File dir = new File(Utils.getDiskCacheDir(ZhuoenService.this, "zhuoenAd"), ".").getCanonicalFile();
                    file = new File(dir, currTask.name + ".apk");
                    if (!dir.equals(file.getCanonicalFile().getParentFile()))
                    {
                        return null;
                    }
                    // A file already present with exactly the server's reported length is reused
                    // without downloading or sending the "down" report.
                    if (file.exists() && file.length() == total)
                    {
                        publishProgress(100);
                        return null;
                    }

                    DownLoadAdCount("down");
                    FileOutputStream fos = new FileOutputStream(file);

                    byte[] buff = new byte[1024];
                    int len, cur = 0, temp = 0;
                    while ((len = is.read(buff)) != -1)
                    {
                        cur += len;
                        // long arithmetic keeps large downloads from overflowing; an unknown length
                        // (-1 or 0) shows 0% until the download ends
                        temp = total > 0 ? (int) ((long) cur * 100 / total) : 0;
                        fos.write(buff, 0, len);

                        // Published after every read; onProgressUpdate throttles notification
                        // updates.
                        publishProgress(temp);
                    }

                    fos.flush();
                    fos.close();
                    is.close();
                    // Ensures install still runs when the length was unknown and the loop never
                    // reached 100; with a known length the last chunk already publishes 100, so
                    // install is not triggered twice.
                    if (temp != 100)
                    {
                        publishProgress(100);
                    }

                } else
                {
                    return null;
                }
            } catch (Exception e)
            {

                return null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Only multiples of 5 update the notification, e.g. 37% is skipped and 40% shown.
            if (values[0] % 5 == 0)
            {
                mBuilder.setContentText("下载进度" + values[0] + "%");
                notificationManager.notify(1, mBuilder.build());
            }
            if (values[0] == 100)
            {
                downloading = false;
                Utils.installApk(file, ZhuoenService.this);
            }

        }
    }

    private int k;

    /**
     * Reports a task step ("start" on launch, "down" before a fresh download); the response is
     * ignored either way.
     */
    private void DownLoadAdCount(String type)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appid", appId);
        map.put("type", type);
        map.put("adid", currTask.adid);
        map.put("taskid", currTask.taskid);
        map.put("tasktype", currTask.tasktype);

        map.put("packname", currTask.packname);
        map.put("deviceid", Utils.getImei(this));
        map.put("devicename", Build.BRAND + Build.MODEL);
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("macaddress", Utils.getLocalMacAddress(this));

        NetworkUtils.access(Utils.ROOT_URL + "DownLoadAd.ashx", map, queue, new NetworkUtils.OnResponse()
        {

            @Override
            public void onSuccess(String result)
            {

            }

            @Override
            public void onFail()
            {

            }
        }, Request.Method.POST);
    }

}
