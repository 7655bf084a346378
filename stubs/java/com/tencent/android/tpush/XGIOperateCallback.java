/*
 * Stand-in for the Tencent push service (XG push), which is not rebuilt here: written from the
 * app's calls, it registers at once with a token that stays the same for this installation.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
