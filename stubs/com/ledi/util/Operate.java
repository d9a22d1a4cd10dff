// Stand-in for the channel SDK com.ledi.util, which can't be had here: plain dialogs for sign-in, payment
// and quitting, and a log line for the float view and the role report. Payments answer unpaid unless a test sets paid.
package com.ledi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Operate {

	public interface QuitListener {
		void isComeForum(boolean result);
	}

	private static final String TAG = "Operate";
	/** The session issued to each account; the session server stand-in checks against it. */
	private static final Map<String, String> sessions = new HashMap<String, String>();
	/** Only a test sets this, to make the pay button answer paid. */
	public static boolean paid = false;
	private static CallbackListener callback;
	private static LoadPayCallBackLinstener loadPay;

	public static void init(Activity activity, String gameId, String packageName, String mainActivityName,
			CallbackListener callbackListener, LoadPayCallBackLinstener loadPayListener) {
		callback = callbackListener;
		loadPay = loadPayListener;
		if (gameId != null && !gameId.isEmpty()) {
			callback.init(true);
			loadPay.isloadBack(true);
		} else {
			callback.init(false);
		}
	}

	public static boolean issued(String uid, String session) {
		return session != null && session.equals(sessions.get(uid));
	}

	public static void startMain(Activity activity) {
		final EditText account = new EditText(activity);
		account.setId(android.R.id.edit);
		new AlertDialog.Builder(activity).setTitle("Login").setView(account)
				.setPositiveButton("Login", (dialog, which) -> {
					String uid = account.getText().toString();
					if (!uid.isEmpty()) {
						String session = UUID.randomUUID().toString();
						sessions.put(uid, session);
						callback.loginReback(session, uid);
					}
				}).setOnCancelListener(dialog -> callback.loginBackKey(false)).show();
	}

	public static void showFloatView(Activity activity, int x, int y, boolean right) {
		Log.d(TAG, "float view shown at " + x + ", " + y);
	}

	public static void destoryFloatView(Context context) {
		Log.d(TAG, "float view removed");
	}

	public static void finishGame(Context context, final QuitListener listener) {
		new AlertDialog.Builder(context).setTitle("Quit")
				.setPositiveButton("Quit", (dialog, which) -> listener.isComeForum(true))
				.setNegativeButton("Cancel", (dialog, which) -> listener.isComeForum(false)).show();
	}

	public static void payMoney(String serverName, Activity activity, int serverId, final int money, final String cpId,
			final PayCallBack payCallBack) {
		new AlertDialog.Builder(activity).setTitle("Pay")
				.setMessage(serverName + " (" + serverId + "): " + money + " yuan, " + cpId)
				.setPositiveButton("Pay", (dialog, which) -> {
					if (paid) {
						payCallBack.paySuccess(cpId, money);
					} else {
						payCallBack.payFail("unpaid");
					}
				}).setOnCancelListener(dialog -> loadPay.isPayBack(true)).show();
	}

	public static void roleInfo(String gameId, String uid, String roleId, String roleName, String roleLevel,
			String serverId, String serverName, String vipLevel, String roleMoney) {
		Log.d(TAG, "role " + String.join(", ", gameId, uid, roleId, roleName, roleLevel, serverId, serverName,
				vipLevel, roleMoney));
	}
}
