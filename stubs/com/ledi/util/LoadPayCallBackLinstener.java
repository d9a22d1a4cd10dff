// Stand-in for the channel SDK com.ledi.util, which can't be had here: the loading and pay-back callbacks SDK implements.
package com.ledi.util;

public interface LoadPayCallBackLinstener {

	void isloadBack(boolean result);

	void isPayBack(boolean result);
}
