/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the offer list. */
package aga.fdf.grd.os.df;

import java.util.ArrayList;

public class AppSummaryObjectList extends ArrayList<AppSummaryObject> {
}
