/* Stand-in for the com.zhuanqdai offer-wall SDK (outside SDK, not rebuilt): the listener of the offer list. */
package com.zhuanqdai;

import java.util.List;

public interface GetAdListListener {
	void getAdListSucceeded(List list);

	void getAdListFailed(String errorMessage);
}
