/*
 * Connects a host framework, reached through AFSDK, to the login, payment and floating-window
 * library reached through Operate. androidOnCreate must run first, because it caches the context,
 * the activity and the Volley queue that later calls use. SDK_Init starts the library. Its
 * callbacks store the session and uid and post messages to a main-thread handler, which either
 * opens the login screen or checks the session with a POST to Client_Url plus /check_session.
 * Results go back to the host as numeric codes through AFSDK.sendEmptyMessage, and settings are
 * read and written as strings with getValue and setValue.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.zenvenor.library.AFSDK;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ledi.util.CallbackListener;
import com.ledi.util.LoadPayCallBackLinstener;
import com.ledi.util.Operate;
import com.ledi.util.PayCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK {

	/**
	 * These are the message codes for the local handler: 1000 opens the login screen and 1001 runs
	 * the server session check in tryEnterGame.
	 */
	private static final int LOGIN = 1000;
	private static final int CHECK_LOGIN = 1001;

	private static Context mContext = null;
	private static Activity mActivity = null;
	private static String mChannelId = null;
	private static RequestQueue mHttpQueue = null;
	/**
	 * mSession and mUid hold the values from the last loginReback and both session checks send
	 * them as form parameters; they stay null until the first login callback.
	 */
	private static String mSession = null;
	private static String mUid = null;
	/**
	 * Set to true wherever the floating view is shown and to false wherever it is destroyed; the
	 * code shown here only writes it and never reads it.
	 */
	private static boolean mShowFloat = false;

	/**
	 * Bound to the main looper, so login and session checks posted from library callbacks run on
	 * the UI thread whatever thread the callback used. Both delayed posts go through this handler.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN:
				SDK_Login();
				break;
			case CHECK_LOGIN:
				tryEnterGame();
				break;
			}
		}
	};

	/**
	 * Must run before every other method, since mContext, mActivity and mHttpQueue are null until
	 * it does. The host context is cast to Activity, so a non-Activity context throws
	 * ClassCastException here. Each registered string equals a method name in this class, so
	 * renaming a method means changing its string too.
	 */
	public static void androidOnCreate() {
		log("androidOnCreate");
		mContext = AFSDK.getInstance().getContext();
		mActivity = (Activity) mContext;
		mHttpQueue = Volley.newRequestQueue(mContext);
		// 开放app lifecycle虚方法
		AFSDK.getInstance().registerFunction("Fun_Android_On_Start", "androidOnStart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "androidOnStop");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "androidOnResume");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "androidOnPause");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "androidOnRestart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "androidOnNewIntent");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "androidOnActivityResult");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Configuration_Changed", "androidOnConfigurationChanged");
		AFSDK.getInstance().registerFunction("Fun_Android_Get_Focus", "androidGetFocus");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Window_Focus_Changed", "androidOnWindowFocusChanged");
	}

	public static void androidOnStart() {

	}

	public static void androidOnStop() {

	}

	public static void androidOnDestroy() {

	}

	public static void androidOnResume() {

	}

	/**
	 * Acts only after a login callback has set a non-empty mUid. Pausing removes the floating
	 * view, and androidGetFocus shows it again.
	 */
	public static void androidOnPause() {
		if(mUid != null && !mUid.equals("")){
			log("androidOnPause");
			mShowFloat = false;
			Operate.destoryFloatView(mContext);
		}
	}

	public static void androidOnNewIntent() {

	}

	public static void androidOnActivityResult() {

	}

	public static void androidOnRestart() {

	}

	public static void androidOnConfigurationChanged() {

	}

	public static void androidOnWindowFocusChanged(boolean hasFocus) {

	}

	public static void androidOnWindowAttributesChanged(final WindowManager.LayoutParams params) {

	}

	/**
	 * Shows the floating view again at x 0, y 200, the same place tryEnterGame uses after a valid
	 * session. Before any login nothing is shown.
	 */
	public static void androidGetFocus() {
		if(mUid != null && !mUid.equals("")){
			log("androidGetFocus");
			mShowFloat = true;
			Operate.showFloatView((Activity)mContext, 0, 200, false);
		}
	}

	/**
	 * The body is empty, so every log call in this class prints nothing; only the Log.d and
	 * System.out calls produce output.
	 */
	private static void log(String info) {
	}

	/**
	 * Maps the game-facing Fun_ keys to the SDK_ methods. Fun_Init should be invoked first,
	 * because SDK_Init sets mChannelId and starts the library that delivers login callbacks.
	 */
	public static void globalInit() {
		log("globalInit");
		// java 参与委托注册
		AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");// 弹出登陆界面
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");// 运行到先前状态
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");// 切换账号
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");// 弹出退出界面
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");// 进入用户中心
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");// 创建角色
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
	}

	private static void doInit() {
		log("doInit");
	}

	public static void SDK_Init() {
		log("SDK_Init");

		String game_id = AFSDK.getInstance().getValue("Game_Id");
		mChannelId = AFSDK.getInstance().getValue("Channel_Id");
		String package_name = getPackageName();
		String main_activity_name = AFSDK.getInstance().getValue("Main_Activity_Name");

		// The first listener handles login and init results; the second handles load and
		// pay-cancel results.
		Operate.init((Activity) mContext, game_id, package_name, main_activity_name, new CallbackListener() {

			@Override
			public void loginReback(String session, String uid) {
				log("SDK_Init--loginReback  session:" + session + "uid" + uid);
				Log.d("Unity", "!!! loginReback uid = " + uid);
				mSession = session;
				mUid = uid;

				log("handler.sendEmptyMessageDelayed(CHECK_LOGIN, 1001);");
				// Stores the session and uid first, then queues CHECK_LOGIN about one second
				// later, so tryEnterGame sends the values just stored.
				handler.sendEmptyMessageDelayed(CHECK_LOGIN, 1001);

			}

			@Override
			public void loginBackKey(boolean result) {
				Log.d("Unity", "!!! loginReback result = " + result);
				// A false result reopens the login screen after 1000 ms, so closing it without
				// logging in brings it back.
				if (!result) {
					/* 重新弹出登陆界面 */
					handler.sendEmptyMessageDelayed(LOGIN, 1000);
				}
			}

			@Override
			public boolean init(boolean result) {
				log("init result:" + result);
				// Forwards code 1000 on success and code 1001 on failure to AFSDK, not to the
				// local handler. The method returns false in both branches.
				if (result) {// 初始化成功
					log("AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_INIT_SUCCESS);");
					AFSDK.getInstance().sendEmptyMessage(LOGIN);
				} else {// 初始化失败
					log("AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_INIT_FAILED);");
					AFSDK.getInstance().sendEmptyMessage(CHECK_LOGIN);
				}
				return false;
			}
		}, new LoadPayCallBackLinstener() {

			@Override
			public void isloadBack(boolean result) {
				log("LoadPayCallBackLinstener---isloadBack  result：" + result);
				// A true load result opens the login screen after 1000 ms through the handler.
				if (result) {
					handler.sendEmptyMessageDelayed(LOGIN, 1000);
				}
			}

			@Override
			public void isPayBack(boolean result) {
				Log.d("Unity", "!!! isPayBack result = " + result);
				// Shows a cancel-recharge toast when the result is true; a false result does
				// nothing.
				if (result) {
					AFSDK.getInstance().ToastMessage("取消充值");
				}
			}
		});
	}

	/**
	 * Returns the fixed literal when mContext.getPackageName throws, for example with a
	 * NullPointerException when androidOnCreate has not yet set mContext.
	 */
	private static String getPackageName() {
		String packageName = "com.qitian.wzzb.c1wan44755";
		try {
			packageName = mContext.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	// 运行到先前状态
	public static void SDK_CheckSession() {
		log("SDK_CheckSession");
		// 客户端判断session
		// sessionid有效时通知游戏登陆成功，无效时通知游戏弹出登陆界面

		String url = AFSDK.getInstance().getValue("Client_Url");
		// Checks the stored uid and session with the server and reports the result as 1006 or
		// 1007. Unlike tryEnterGame, it neither writes Game_Sdk_Uid nor shows the floating view.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url + "/check_session",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						log("tryEnterGame----onResponse response:" + response);
						boolean isOK = false;
						try {
							JSONObject json = new JSONObject(response);
							String validStr = json.getString("valid");
							// Only a "valid" value that reads as the text true counts as valid. A
							// missing key or unparsable body throws, the catch swallows it, and
							// isOK stays false.
							if (validStr.equals("true")) {
								isOK = true;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						// An invalid session and a network error both end in 1007, so the game
						// gets a single code for every failure.
						if (!isOK) {
							AFSDK.getInstance().sendEmptyMessage(1007);
						} else {
							AFSDK.getInstance().sendEmptyMessage(1006);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("tryEnterGame----onErrorResponse response:" + error.toString());
						// 网络连接失败，返回登陆试图
						AFSDK.getInstance().sendEmptyMessage(1007);
					}
				}) {

			// Volley calls getParams while building the POST body, so it reads mUid and mSession
			// when the request is sent, not when it is queued.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mUid);
				map.put("session_id", mSession);
				return map;
			}
		};
		mHttpQueue.add(postRequest);
	}

	/**
	 * 登陆接口
	 */
	public static void SDK_Login() {
		log("SDK_Login");
		 // 跳转到登录界面
		 Operate.startMain(mActivity);
	}

	/**
	 * SDK登陆回调后向服务器校验session
	 */
	private static void tryEnterGame() {
		// Runs through CHECK_LOGIN after loginReback. Failure codes are 1003 and success is 1002.
		// Only JSONException is caught here, not every Exception as in SDK_CheckSession.
		log("tryEnterGame");
		// 客户端判断session
		// sessionid有效时设置uid并通知游戏，无效时通知游戏失败
		String url = AFSDK.getInstance().getValue("Client_Url");
		StringRequest postRequest = new StringRequest(Request.Method.POST, url + "/check_session",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						log("tryEnterGame----onResponse response:" + response);
						boolean isOK = false;
						try {
							JSONObject json = new JSONObject(response);
							String validStr = json.getString("valid");

							System.out.println("!!!! 成功" + response);
							if (validStr.equals("true")) {
								isOK = true;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (!isOK) {
							AFSDK.getInstance().sendEmptyMessage(1003);
						} else {
							if (mChannelId != null && mChannelId.length() > 0) {
								// With Channel_Id "44" and uid "123", Game_Sdk_Uid becomes
								// "44_123". An empty or null channel stores the bare uid.
								AFSDK.getInstance().setValue("Game_Sdk_Uid", mChannelId + "_" + mUid);
							} else {
								AFSDK.getInstance().setValue("Game_Sdk_Uid", mUid);
							}
							AFSDK.getInstance().sendEmptyMessage(1002);

							mShowFloat = true;
							// The floating view appears only after the session is valid and
							// Game_Sdk_Uid has been set.
							Operate.showFloatView((Activity)mContext, 0, 200, false);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("tryEnterGame----onErrorResponse response:" + error.toString());
						// 网络连接失败
						AFSDK.getInstance().sendEmptyMessage(1003);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mUid);
				map.put("session_id", mSession);
				return map;
			}
		};
		mHttpQueue.add(postRequest);
	}

	/**
	 * Removes the floating view and clears both uid values before reopening login. mUid keeps its
	 * old value, so pause and focus still toggle the view until the next loginReback.
	 */
	public static void SDK_SwitchAccount() {
		mShowFloat = false;
		Operate.destoryFloatView(mContext);
		AFSDK.getInstance().setValue("Game_Used_Uid", "");
		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
		SDK_Login();
	}

	public static void SDK_QuitDialog() {
		// A true result finishes the activity and then calls System.exit(0), which ends the whole
		// process; a false result keeps the game running.
		Operate.finishGame(mContext, new Operate.QuitListener() {

			@Override
			public void isComeForum(boolean result) {
				if (result) {
					((Activity) mContext).finish();
					System.exit(0);
				}
			}
		});
	}

	// 进入用户中心
	public static void SDK_EnterUserCenter() {
		// 请通过悬浮窗进行操作
		AFSDK.getInstance().ToastMessage("请通过悬浮窗进行操作");
	}

	// 充值
	public static void SDK_ChargeCoin() {
		log("--------------------SDK_ChargeCoin");
		// Integer.parseInt throws NumberFormatException if the type, count, server id or money
		// value is missing or not numeric, and nothing here catches it.
		int coin_type = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_CoinType"));// 类型
		int charge_coinnum = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_CoinNum"));// 数量
		String product_name = "元宝";
		// The product key is built from the count and type. For example, count 1200 with type 1
		// gives "1200周卡", and count 60 with type 2 gives "60元宝". The key is then used to read a
		// product id from AFSDK.
		if (charge_coinnum == 3000 && coin_type == 1) {
			product_name = 3000 + "月卡";
		} else if (charge_coinnum == 1200 && coin_type == 1) {
			product_name = 1200 + "周卡";
		} else if (charge_coinnum == 16800 && coin_type == 1) {
			product_name = 16800 + "超级投资";
		} else if (charge_coinnum == 18800 && coin_type == 1) {
			product_name = 18800 + "永久卡";
		} else {
			product_name = charge_coinnum + "元宝";
		}
		String productId = AFSDK.getInstance().getValue(product_name);// 商品ID
		String gameServerName = AFSDK.getInstance().getValue("Game_Server_Name");
		String serverID = AFSDK.getInstance().getValue("Game_Server_Id"); // "游戏中服务器ID，字符串转int";
		int serverID_int = Integer.parseInt(serverID);
		String pay_money_str = AFSDK.getInstance().getValue("Game_Charge_Money"); // 单位分
		// The conversion uses integer division, so fractions of a yuan are dropped: 3000 fen
		// becomes 30, and 650 becomes 6.
		int pay_money = Integer.parseInt(pay_money_str) / 100; // 单位元
		String cpId = AFSDK.getInstance().getValue("Game_Charge_Cpid");// "充值接口的cpId参数"
		log("------------gameServerName:" + gameServerName + "----------serverID:" + serverID + "-----pay_money_str:"
				+ pay_money_str + "+++++pay_money:" + pay_money + "=====cpId:" + cpId + "=-=-=-=-=-coin_type：" + coin_type);
		// Payment results are reported to the host as 1004 on success and 1005 on failure; the
		// callback's cpId and money are not used.
		Operate.payMoney(gameServerName, (Activity) mContext, serverID_int, pay_money, cpId, new PayCallBack() {

			@Override
			public void paySuccess(String cpId, int money) {
				log("充值成功  AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_PAY_SUCCESS);");
				AFSDK.getInstance().sendEmptyMessage(1004);
			}

			@Override
			public void payFail(String reason) {
				log("充值失败  AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_PAY_FAILED);");
				AFSDK.getInstance().sendEmptyMessage(1005);
			}
		});
	}

	public static void SDK_OnRoleCreate() {
		log("SDK_OnRoleCreate");
	}

	public static void SDK_OnEnterGame() {
		log("SDK_OnEnterGame");
		// Entering the game is the only event here that reports role data to the library; role
		// creation and level-up only call log.
		submitExtendData();
	}

	public static void SDK_OnRoleLevelUp() {
		log("SDK_OnRoleLevelUp");
	}

	private static void submitExtendData() {
		String game_id = AFSDK.getInstance().getValue("Game_Id");
		String roleGameMoney = AFSDK.getInstance().getValue("Game_Role_Money");
		String vipLevel = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
		String roleLevel = AFSDK.getInstance().getValue("Game_Role_Level");
		// The trim below turns "S1-Hero" into "Hero". With no dash, indexOf returns -1, so the
		// substring starts at 0 and keeps the whole name. A null name throws NullPointerException.
		String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
		// 去掉角色名中第一个"-"及其之前的部分
		roleName = roleName.substring(roleName.indexOf("-") + 1);
		String roleId = AFSDK.getInstance().getValue("Game_Role_Id");
		String serverName = AFSDK.getInstance().getValue("Game_Server_Name");
		String serverId = AFSDK.getInstance().getValue("Game_Server_Id");
		String gameMoney = AFSDK.getInstance().getValue("Game_Role_Money");
		log("gameid:" + game_id + "----muid:" + mUid + "----roleGameMoney:" + roleGameMoney + "----roleName:" + roleName
				+ "----roleLevel:" + roleLevel + "----serverName:" + serverName + "----roleId:" + roleId + "---vip:"
				+ vipLevel + "----severid:" + serverId + "---gameMoney:" + gameMoney);
		// roleGameMoney and gameMoney both read Game_Role_Money, but only gameMoney is passed,
		// together with the fixed "0" before it. vipLevel is read and logged but not sent.
		Operate.roleInfo(game_id, mUid, roleId, roleName, roleLevel, serverId, serverName, "0", gameMoney);
	}
}
