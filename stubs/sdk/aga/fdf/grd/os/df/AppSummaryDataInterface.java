/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the callback of the offer list. */
package aga.fdf.grd.os.df;

import android.content.Context;

public interface AppSummaryDataInterface {
	void onLoadAppSumDataSuccess(Context context, AppSummaryObjectList list);

	void onLoadAppSumDataFailedWithErrorCode(int code);

	void onLoadAppSumDataFailed();
}
