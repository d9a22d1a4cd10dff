// Stand-in for the channel SDK com.ledi.util, which can't be had here: the login callbacks SDK implements.
package com.ledi.util;

public interface CallbackListener {

	void loginReback(String session, String uid);

	void loginBackKey(boolean result);

	boolean init(boolean result);
}
