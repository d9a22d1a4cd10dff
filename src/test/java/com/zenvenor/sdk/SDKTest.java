/*
 * Checks SDK against Operate and SessionServer with the same script steps GameRun uses. Each test
 * asserts on the callback codes, dialogs, toasts and the lines logged under the Operate tag. setUp
 * reruns GameRun.start, clears SDK's static mUid and mSession by reflection so that no login
 * carries over from an earlier test, and sets an empty Channel_Id and Game_Id 42. tearDown resets
 * Operate.paid because it is static and would otherwise make later payments succeed.
 */
package com.zenvenor.sdk;

import static com.zenvenor.sdk.GameRun.codes;
import static com.zenvenor.sdk.GameRun.dialog;
import static com.zenvenor.sdk.GameRun.dialogText;
import static com.zenvenor.sdk.GameRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.AlertDialog;

import com.ledi.util.Operate;
import com.zenvenor.library.AFSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = GameRun.start();
		// The fields are named by string, so renaming them in SDK breaks setUp at run time, not at
		// compile time.
		setStaticField(SDK.class, "mUid", null);
		setStaticField(SDK.class, "mSession", null);
		// An empty channel is what lets loginWithoutChannel expect the bare account as uid.
		run("Channel_Id=");
		run("Game_Id=42");
	}

	@After
	public void tearDown() {
		Operate.paid = false;
	}

	/**
	 * Needs Fun_Init to open the Login dialog, then types the account and presses its positive
	 * button.
	 */
	private static void login(String account) throws Exception {
		run("Fun_Init");
		run("type " + account);
		run("ok");
	}

	/**
	 * Collects only Operate's float view and role lines; ShadowLog.reset inside a test drops the
	 * earlier ones.
	 */
	private static List<String> operateLog() {
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Operate")) {
			log.add(item.msg);
		}
		return log;
	}

	@Test
	public void wiringCallsEachRegisteredAndroidName() throws Exception {
		for (String name : Arrays.asList("Start", "Stop", "Destroy", "Resume", "Pause", "Restart", "New_Intent",
				"Activity_Result", "Configuration_Changed")) {
			run("Fun_Android_On_" + name);
		}
		run("Fun_Android_On_Window_Focus_Changed true");
		run("Fun_Android_Get_Focus");
		// An unregistered name reaches AFSDK's no-match exception.
		assertThrows(IllegalArgumentException.class, () -> run("Fun_Unknown"));
		assertTrue(codes.isEmpty());
	}

	@Test
	public void initReportsSuccessAndOpensLogin() throws Exception {
		run("Fun_Init");
		// Code 1000 is expected for a successful init.
		assertEquals(Arrays.asList(1000), codes);
		assertTrue(dialog().isShowing());
		assertEquals("Login", shadowOf(dialog()).getTitle());
	}

	@Test
	public void initWithoutGameIdFails() throws Exception {
		// A null Game_Id makes Operate.init report false, which the test expects as 1001 with no
		// dialog.
		AFSDK.getInstance().setValue("Game_Id", null);
		run("Fun_Init");
		assertEquals(Arrays.asList(1001), codes);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginChecksSessionSetsUidAndShowsFloatView() throws Exception {
		run("Channel_Id=7");
		login("alice");
		assertEquals(Arrays.asList(1000, 1002), codes);
		// With Channel_Id 7 and account alice, the uid is expected as "7_alice".
		assertEquals("7_alice", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
		assertEquals(Arrays.asList("float view shown at 0, 200"), operateLog());
	}

	@Test
	public void loginWithoutChannelKeepsUidAndBackKeyReopensLogin() throws Exception {
		login("bob");
		assertEquals("bob", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
		AlertDialog first = dialog();
		run("Fun_Login");
		// Back cancels the second Login dialog, which Operate reports as loginBackKey(false), and
		// a fresh Login dialog is expected in its place.
		run("back");
		assertTrue(dialog() != first && dialog().isShowing());
		assertEquals("Login", shadowOf(dialog()).getTitle());
	}

	@Test
	public void loginWithUnknownSessionOrNoServerFails() throws Exception {
		run("Fun_Init");
		run("type carol");
		// The click skips settle, and mSession is replaced before the looper advances, so the
		// first 1003 is expected from the forged session and the second from the unreachable URL.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		setStaticField(SDK.class, "mSession", "forged");
		// Port 1 on loopback is expected to refuse the connection.
		run("Client_Url=http://127.0.0.1:1");
		run("Fun_Login");
		run("type carol");
		run("ok");
		assertEquals(Arrays.asList(1000, 1003, 1003), codes);
		assertTrue(operateLog().isEmpty());
	}

	@Test
	public void checkSessionReportsValidAndInvalidWithoutFloatView() throws Exception {
		login("dave");
		// Clears the login's float view line so that the assertion below covers only the two
		// checks.
		ShadowLog.reset();
		run("Fun_CheckSession");
		setStaticField(SDK.class, "mSession", "forged");
		run("Fun_CheckSession");
		// A valid session is expected to give 1006 and a forged one 1007.
		assertEquals(Arrays.asList(1000, 1002, 1006, 1007), codes);
		assertTrue(operateLog().isEmpty());
	}

	@Test
	public void switchAccountClearsUidsAndOpensLogin() throws Exception {
		login("erin");
		run("Game_Used_Uid=erin");
		run("Fun_SwitchAccount");
		// Both uids are expected to be emptied to "" rather than null.
		assertEquals("", AFSDK.getInstance().getValue("Game_Used_Uid"));
		assertEquals("", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
		// Index 1, because index 0 holds the float view line from login.
		assertEquals("float view removed", operateLog().get(1));
		assertTrue(dialog().isShowing());
		assertEquals("Login", shadowOf(dialog()).getTitle());
	}

	@Test
	public void quitDialogCancelledKeepsGameRunning() throws Exception {
		run("Fun_QuitDialog");
		assertEquals("Quit", shadowOf(dialog()).getTitle());
		run("cancel");
		// Cancel answers isComeForum(false), so the activity must keep running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void userCenterShowsToast() throws Exception {
		run("Fun_EnterUserCenter");
		assertEquals("请通过悬浮窗进行操作", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets every value a charge reads, then calls Fun_Charge.
	 */
	private static void charge(String type, String num, String money) throws Exception {
		run("Game_Server_Name=S1");
		run("Game_Server_Id=5");
		run("Game_Charge_Cpid=cp");
		run("Game_Charge_CoinType=" + type);
		run("Game_Charge_CoinNum=" + num);
		run("Game_Charge_Money=" + money);
		run("Fun_Charge");
	}

	@Test
	public void chargeOpensPayDialogAndReportsUnpaid() throws Exception {
		charge("1", "3000", "3000");
		// The amount is expected as Game_Charge_Money divided by 100 with the remainder dropped,
		// so 3000 gives 30.
		assertEquals("Pay: S1 (5): 30 yuan, cp", dialogText());
		run("ok");
		// Paying while Operate.paid is false gives payFail, which is expected as 1005.
		assertEquals(Arrays.asList(1005), codes);
		charge("1", "60", "99");
		// By the same rule, 99 gives 0.
		assertEquals("Pay: S1 (5): 0 yuan, cp", dialogText());
		// Back fires isPayBack(true), which is expected to produce the cancel toast.
		run("back");
		assertEquals("取消充值", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chargePaidAndBadNumbers() throws Exception {
		Operate.paid = true;
		charge("1", "60", "600");
		run("ok");
		// A paid charge is expected as 1004.
		assertEquals(Arrays.asList(1004), codes);
		AlertDialog paid = dialog();
		// A non-numeric coin count is expected to throw NumberFormatException, which AFSDK passes
		// up unchanged.
		assertThrows(NumberFormatException.class, () -> charge("1", "many", "600"));
		run("Game_Charge_CoinNum=60");
		run("Game_Server_Id=S5");
		// Operate.payMoney takes an int server id, and "S5" is expected to fail its parse.
		assertThrows(NumberFormatException.class, () -> run("Fun_Charge"));
		// Neither failed charge may open a new pay dialog.
		assertTrue(dialog() == paid);
	}

	@Test
	public void enterGameReportsRole() throws Exception {
		login("frank");
		run("Game_Role_Id=r1");
		run("Game_Role_Name=S1-Hero-X");
		run("Game_Role_Level=10");
		run("Game_Server_Id=5");
		run("Game_Server_Name=S1");
		run("Game_Role_Money=500");
		run("Fun_OnEnterGame");
		// Role name "S1-Hero-X" is expected as "Hero-X", the VIP level as 0, and the game id as 42
		// from setUp.
		assertEquals("role 42, frank, r1, Hero-X, 10, 5, S1, 0, 500", operateLog().get(1));
	}

	@Test
	public void roleCreateAndLevelUpChangeNothing() throws Exception {
		run("Fun_OnRoleCreate");
		run("Fun_OnRoleLevelUp");
		assertTrue(codes.isEmpty());
		assertTrue(operateLog().isEmpty());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void floatViewFollowsLifecycleOnlyAfterLogin() throws Exception {
		// Before login, pause and focus must leave the float view alone; after login, pause
		// removes it and focus shows it again.
		run("Fun_Android_On_Pause");
		run("Fun_Android_Get_Focus");
		assertTrue(operateLog().isEmpty());
		login("gina");
		run("Fun_Android_On_Pause");
		run("Fun_Android_Get_Focus");
		assertEquals(Arrays.asList("float view shown at 0, 200", "float view removed", "float view shown at 0, 200"),
				operateLog());
	}
}
