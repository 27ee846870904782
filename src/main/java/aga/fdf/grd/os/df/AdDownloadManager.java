/*
 * Turns a clicked ad into either a saved task record or a download request. onAdClick hands the ad
 * to an AdLaunchTask on TaskSubmitter, which calls back into saveTaskRecord when the package is
 * already installed or into startDownload when it is not. Both paths branch on the ad's task
 * status, 1 or 4, and both build their signed payload with buildRequestInfo. For status 4 both
 * pick the first extra task with mode 3, a positive duration, status 1 and no stored record for
 * the package. The single instance holds only the application context, which AdLaunchTask and
 * DownloadLimitTask read directly.
 */
package aga.fdf.grd.os.df;

import aga.fdf.grd.libs.adsbase.js.request.AdRequestInfo;
import aga.fdf.grd.libs.adsbase.js.request.AdTaskRequest;
import aga.fdf.grd.libs.adsbase.core.record.AdRecord;
import aga.fdf.grd.libs.adsbase.core.record.AdRecordDatabase;
import aga.fdf.grd.libs.adsbase.core.record.AdRecordStore;
import aga.fdf.grd.libs.adsbase.core.record.AdRecordWriter;
import aga.fdf.grd.libs.adsbase.core.device.info.DeviceInfo;
import aga.fdf.grd.libs.adsbase.cache.AdCacheManager;
import aga.fdf.grd.libs.adsbase.ad.info.AdObjectInfo;
import aga.fdf.grd.libs.adsbase.ad.info.AppInfo;
import aga.fdf.grd.libs.adsbase.ad.info.DownloadInfo;
import aga.fdf.grd.libs.adsbase.ad.info.AdSwitches;
import aga.fdf.grd.libs.common.util.ArrayUtils;
import aga.fdf.grd.libs.common.util.JsonUtils;
import aga.fdf.grd.libs.common.system.AppLauncher;
import aga.fdf.grd.libs.common.system.BackgroundExecutor;
import aga.fdf.grd.libs.util.TaskSubmitter;
import aga.fdf.grd.libs.util.log.ErrorLogger;
import aga.fdf.grd.os.df.constants.KeyPairs;
import aga.fdf.grd.os.df.constants.StringConstants;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

class AdDownloadManager {
    /**
     * Package-private so the task classes can read it; it holds the application context so the
     * long-lived singleton does not keep an Activity alive.
     */
    Context context;
    /**
     * Created by the first getInstance call; later calls return it whatever Context they pass.
     */
    private static AdDownloadManager instance;

    private AdDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    static AdDownloadManager getInstance(Context context) {
        // The null check comes first, so a null context fails even after the instance exists.
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (instance == null) {
            instance = new AdDownloadManager(context);
        }
        return instance;
    }

    /**
     * Fills in the signature, device id, app key and type 3, then a JSON body with the ad id, the
     * ad key and a fixed 512 under "entc". Any throwable gives null, so callers must check:
     * saveTaskRecord then writes nothing, while startDownload logs and still submits.
     */
    private AdRequestInfo buildRequestInfo(int id, String adKey) {
        AdRequestInfo info;
        try {
            info = new AdRequestInfo();
            info.setSignature(KeyPairs.buildThirdPair());
            info.setDeviceId(DeviceInfo.getDeviceId());
            info.setAppKey(DeviceInfo.getAppKey());
            info.setType(3);
            JSONObject json = new JSONObject();
            JsonUtils.put(json, "wadid", id);
            JsonUtils.put(json, "adk", adKey);
            JsonUtils.put(json, "entc", 512);
            info.setJson(json.toString());
        } catch (Throwable t) {
            info = null;
        }
        return info;
    }

    /**
     * A null ad is logged and dropped, and a null activity drops the click silently, because
     * AdLaunchTask passes the activity to the permission check.
     */
    void onAdClick(Activity activity, AppDetailObject adObject, AdDownloadLimitListener adDownloadLimitListener) {
        if (adObject == null) {
            ErrorLogger.log(StringConstants.getEmptyAdObjectText());
            return;
        }
        if (activity != null) {
            TaskSubmitter.execute(new AdLaunchTask(this, adObject, activity, adDownloadLimitListener));
        }
    }

    /**
     * Launches the installed app first, so if the launch throws, the catch skips all record
     * saving. Statuses other than 1 and 4 only launch.
     */
    void saveTaskRecord(AppDetailObject app) {
        try {
            String packageName = app.getPackageName();
            AppLauncher.launch(context, packageName);
            switch (app.getAdTaskStatus()) {
                case 1:
                    // Status 1 needs a non-empty Google download URL and a positive duration, and
                    // its duration is stored as given. Status 4 instead multiplies seconds by
                    // 1000, so 30 becomes 30000.
                    if (ArrayUtils.isNotEmpty(app.getGoogleAdDownloadUrl()) && (app.getAdDuration() > 0)) {
                        AdRequestInfo requestInfo = buildRequestInfo(app.getAdId(), app.getAdKey());
                        if (requestInfo != null) {
                            AdRecordStore.saveRequestInfo(context, packageName, requestInfo);
                            // An existing record is written back unchanged. Only a missing one is
                            // built from the ad, with type 0 here and type 1 for status 4.
                            AdRecord record = AdRecordDatabase.getInstance(context).findRecord(packageName);
                            if (record == null) {
                                record = new AdRecord();
                                record.setPackageName(packageName);
                                record.setAppName(app.getAppName());
                                record.setDuration(app.getAdDuration());
                                record.setType(0);
                                record.setExtraText(app.getAdExtraText());
                            }
                            AdRecordWriter.write(context, record);
                        }
                    }
                    break;
                case 4:
                    AppExtraTaskObjectList extraTaskList = app.getExtraTaskList();
                    // Only the first qualifying extra task is used, because the inner break ends
                    // the loop. A null list would throw and be swallowed by the catch.
                    for (int i = 0; i < extraTaskList.size(); i++) {
                        AppExtraTaskObject extra = extraTaskList.get(i);
                        if ((extra != null) && (extra.getEffMode() == 3) && (extra.getDurationSeconds() > 0)
                                && (extra.getStatus() == 1) && !AdRecordStore.hasRecord(context, app.getPackageName())) {
                            AdRequestInfo requestInfo = buildRequestInfo(app.getAdId(), app.getAdKey());
                            if (requestInfo != null) {
                                AdRecordStore.saveRequestInfo(context, packageName, requestInfo);
                                AdRecord record = AdRecordDatabase.getInstance(context).findRecord(packageName);
                                if (record == null) {
                                    record = new AdRecord();
                                    record.setPackageName(packageName);
                                    record.setAppName(app.getAppName());
                                    record.setDuration(extra.getDurationSeconds() * 1000);
                                    record.setType(1);
                                    record.setExtraText(extra.getAdText());
                                }
                                AdRecordWriter.write(context, record);
                            }
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a download unless status 1 has used up its install quota. Every failure is caught, so
     * this method never throws.
     */
    void startDownload(AppDetailObject appDetailObject, AdDownloadLimitListener limitListener) {
        try {

            if (1 == appDetailObject.getAdTaskStatus()) {
                LimitModel limitModel = DiyOfferWallManager.getInstance(context).getLimitInfo();
                // Remaining installs are the limit minus the installs so far. For example, a limit
                // of 5 with 5 installs leaves 0, so DownloadLimitTask is posted on
                // BackgroundExecutor and nothing downloads. A null limit model skips the check.
                if ((null != limitModel) && ((limitModel.getInstallLimit() - limitModel.getInstallTimes()) <= 0)) {
                    BackgroundExecutor.getInstance().execute(new DownloadLimitTask(this, limitListener));
                    return;
                }
            }

            // Both the APK URL and the backup URL must be non-empty. Otherwise the ad id and app
            // name are logged and nothing is submitted.
            if (!ArrayUtils.isNotEmpty(appDetailObject.getApkDownloadUrl())) {
                ErrorLogger.log(StringConstants.getApkUrlCheckText(), appDetailObject.getAdId(), appDetailObject.getAppName());
                return;
            }

            if (!ArrayUtils.isNotEmpty(appDetailObject.getBackupDownloadUrl())) {
                ErrorLogger.log(StringConstants.getBackupUrlCheckText(), appDetailObject.getAdId(), appDetailObject.getAppName());
                return;
            }

            // The ad id is carried as a string alongside type 3, the same type used in buildRequestInfo.
            AdObjectInfo adObjectInfo = new AdObjectInfo(String.valueOf(appDetailObject.getAdId()), 3);

            AppInfo appInfo = new AppInfo();
            appInfo.setAppName(appDetailObject.getAppName());
            appInfo.setPackageName(appDetailObject.getPackageName());

            adObjectInfo.setAppInfo(appInfo);

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setVersionCode(appDetailObject.getVersionCode());
            downloadInfo.setUrl(appDetailObject.getUrl());
            downloadInfo.setBackupUrl(appDetailObject.getBackupDownloadUrl());

            adObjectInfo.setDownloadInfo(downloadInfo);

            AdSwitches adSwitches = new AdSwitches();
            adSwitches.setClickEnabled(appDetailObject.getClickSwitch() != 0);
            adSwitches.setInstallEnabled(appDetailObject.getInstallSwitch() != 0);

            adObjectInfo.setSwitches(adSwitches);

            AdRequestInfo requestInfo = buildRequestInfo(appDetailObject.getAdId(), appDetailObject.getAdKey());
            // A null request info is only logged; the task below is still built and submitted
            // carrying null.
            if (requestInfo == null) {
                ErrorLogger.log(StringConstants.getNullRequestInfoText());
            }

            AdTaskRequest task = new AdTaskRequest();
            task.setAdObjectInfo(adObjectInfo);

            task.setRequestInfo(requestInfo);

            task.setAdSource(appDetailObject.getAdSource());
            task.setFlagOne(true);
            task.setFlagTwo(true);

            // Status 1 takes the extra text and duration as given. Status 4 uses the same
            // selection as saveTaskRecord and also sets flagThree. If no extra task matches, none
            // of these are set.
            if (1 == appDetailObject.getAdTaskStatus()) {
                task.setExtraText(appDetailObject.getAdExtraText());
                task.setDuration(appDetailObject.getAdDuration());
            } else if (4 == appDetailObject.getAdTaskStatus()) {
                AppExtraTaskObjectList taskObjectList = appDetailObject.getExtraTaskList();
                for (int i = 0; i < taskObjectList.size(); i++) {
                    AppExtraTaskObject taskObject = taskObjectList.get(i);
                    if (taskObject != null) {
                        if ((taskObject.getEffMode() == 3) && (taskObject.getDurationSeconds() > 0)
                                && taskObject.getStatus() == 1 && !AdRecordStore.hasRecord(context, appDetailObject.getPackageName())) {
                            task.setExtraText(taskObject.getAdText());
                            task.setDuration(taskObject.getDurationSeconds() * 1000);
                            task.setFlagThree(true);
                            break;
                        }
                    }
                }
            }

            // register the install tracker with the cache manager before submitting
            AdCacheManager.getInstance(context).saveDetail(InstallTracker.getInstance());

            AdCacheManager.getInstance(context).saveSnapshot(InstallTracker.getInstance());

            // Submission is the last step, after the tracker has been saved as both detail and
            // snapshot.
            AdCacheManager.getInstance(context).submitRequest(task, null);
        } catch (Throwable t) {
            // On any failure, unTrackInstall is called with the ad id. Its own errors are ignored,
            // including the one a null appDetailObject would raise.
            try {
                InstallTracker.getInstance().unTrackInstall(appDetailObject.getAdId());
            } catch (Throwable ignored) {

            }
        }
    }
}
