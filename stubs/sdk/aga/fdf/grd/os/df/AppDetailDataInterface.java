/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the callback of an offer's detail. */
package aga.fdf.grd.os.df;

import android.content.Context;

public interface AppDetailDataInterface {
	void onLoadAppDetailDataSuccess(Context context, AppDetailObject detail);

	void onLoadAppDetailDataFailedWithErrorCode(int code);

	void onLoadAppDetailDataFailed();
}
