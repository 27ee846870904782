/*
 * Runs one ad click off the caller's thread. It initializes the SDK with the manager's context and
 * then acts on the ad's form, calling back into AdDownloadManager to save a task record or start a
 * download. Any throwable is caught and logged, so run never throws to the executor.
 */
package aga.fdf.grd.os.df;

import aga.fdf.grd.os.setup.SdkInitializer;
import aga.fdf.grd.os.df.constants.StringConstants;
import aga.fdf.grd.os.stats.click.core.ClickTracker;
import aga.fdf.grd.libs.adsbase.core.record.AdPermissionChecker;
import aga.fdf.grd.libs.common.system.AppLauncher;
import aga.fdf.grd.libs.common.system.PackageChecker;
import aga.fdf.grd.libs.util.log.ErrorLogger;

import android.app.Activity;

class AdLaunchTask implements Runnable {
    final AppDetailObject adObject;
    final AdDownloadManager owner;
    final Activity activity;
    final AdDownloadLimitListener listener;

    AdLaunchTask(AdDownloadManager owner, AppDetailObject adObject, Activity activity, AdDownloadLimitListener listener) {
        this.owner = owner;
        this.adObject = adObject;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            SdkInitializer.init(owner.context);
            // Form 0 needs the permission check to pass; it then counts the click and records the
            // task if the package is installed, or downloads it if not. Form 1 only records for
            // installed packages and never downloads. Form 2 opens the URL. Other forms do
            // nothing.
            switch (adObject.getAdForm()) {
                case 0:
                    if (AdPermissionChecker.checkPermission(owner.context, activity)) {
                        ClickTracker.track(owner.context);
                        if (PackageChecker.isInstalled(owner.context, adObject.getPackageName())) {
                            owner.saveTaskRecord(adObject);
                        } else {
                            owner.startDownload(adObject, listener);
                        }
                    }
                    break;
                case 1:
                    if (PackageChecker.isInstalled(owner.context, adObject.getPackageName())) {
                        owner.saveTaskRecord(adObject);
                    }
                    break;
                case 2:
                    // The appended suffix turns the ad URL into an Android intent URI whose action
                    // is VIEW.
                    AppLauncher.launch(owner.context, adObject.getUrl() + "#Intent;action=android.intent.action.VIEW;end", 0, null);
                    break;
            }
        } catch (Throwable t) {
            ErrorLogger.log(StringConstants.getLaunchErrorText());
        }
    }
}
