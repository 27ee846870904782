/* Stand-in for the com.zhuanqdai offer-wall SDK (outside SDK, not rebuilt): the listener of the task list. */
package com.zhuanqdai;

import java.util.List;

public interface GetAdTaskListListener {
	void getAdListSucceeded(List list);

	void getAdListFailed(String errorMessage);
}
