package aga.fdf.grd.os.df;

import aga.fdf.grd.libs.adsbase.text.MessageConstants;
import aga.fdf.grd.libs.adsbase.ui.widget.ToastHelper;

import android.widget.Toast;

/**
 * Reports that the download cap has been reached.
 */
class DownloadLimitTask implements Runnable {
    final AdDownloadManager owner;
    final AdDownloadLimitListener listener;

    DownloadLimitTask(AdDownloadManager owner, AdDownloadLimitListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A supplied listener takes precedence. Without one, a long toast is shown, and any
        // failure to show it is ignored.
        if (listener != null) {
            listener.onReachAdDownloadMaxLimit();
        } else {
            try {
                ToastHelper.makeText(owner.context, MessageConstants.getMaxLimitMessage(),
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {

            }
        }
    }
}
