/* Stand-in for the com.zhuanqdai offer-wall SDK (outside SDK, not rebuilt): the list an offer or task belongs to. */
package com.zhuanqdai;

public enum AdType {
	ADLIST, ADSIGNTASKLIST, ADTIMETASKLIST, ADINSTALLTASKLIST
}
