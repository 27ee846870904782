/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an offer's extra tasks. */
package aga.fdf.grd.os.df;

import java.util.ArrayList;

public class AppExtraTaskObjectList extends ArrayList<AppExtraTaskObject> {
}
