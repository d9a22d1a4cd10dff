// Stand-in for the channel SDK com.ledi.util, which can't be had here: the payment result callbacks.
package com.ledi.util;

public interface PayCallBack {

	void paySuccess(String cpId, int money);

	void payFail(String reason);
}
