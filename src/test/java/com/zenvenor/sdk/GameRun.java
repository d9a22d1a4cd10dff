/*
 * Drives SDK the way a game would, under Robolectric. start runs the session server, stores its
 * URL as Client_Url, creates an activity, installs a main-looper handler that records each code,
 * and runs SDK's startup hooks. run then sends each script line to the dialog on screen, to
 * AFSDK.callFunction or to the value store, and settle advances the paused main looper so posted
 * work and server replies arrive. codes, shown and toasts are static and shared with SDKTest, so
 * start resets them first.
 */
package com.zenvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.zenvenor.library.AFSDK;
import com.zenvenor.server.SessionServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the game's part, which a game engine does in real use, with Robolectric as the Android
 * host. Run it as mvn -q test -Dtest=GameRun -Dplay=FILE. Each line of FILE is KEY=VALUE (sets a
 * value), KEY (prints it), a registered name such as Fun_Login optionally followed by true or false,
 * or type TEXT, ok, cancel or back for the dialog on screen. It prints the codes the game receives,
 * each new dialog and toast, and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

	/**
	 * Every code the handler received, in arrival order; SDKTest asserts on it directly.
	 */
	static final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * The last dialog printed and the toast count already printed, so that settle prints each one
	 * only once.
	 */
	private static Dialog shown;
	private static int toasts;

	@Test
	public void play() throws Exception {
		start();
		// Without -Dplay the property is null and the path lookup throws before any line runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
			if (!line.isBlank()) {
				run(line.trim());
			}
		}
	}

	/** Starts the session server, hands an activity and a handler to AFSDK and starts SDK as a game does. */
	static Activity start() throws Exception {
		ShadowLog.stream = System.out;
		codes.clear();
		shown = null;
		toasts = 0;
		// This is set before SDK starts, and tests can later point it at another address.
		AFSDK.getInstance().setValue("Client_Url", SessionServer.start());
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Messages land only when the main looper is advanced, so codes stays unchanged until
		// settle runs.
		AFSDK.getInstance().init(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("code " + msg.what);
				codes.add(msg.what);
			}
		});
		SDK.androidOnCreate();
		SDK.globalInit();
		return activity;
	}

	static void run(String line) throws Exception {
		System.out.println("> " + line);
		// The line splits into at most two parts, so "type a b" types "a b".
		String[] words = line.split(" ", 2);
		// For type, ok, cancel or back with no dialog shown yet, this is null and the next call
		// throws NullPointerException.
		AlertDialog dialog = dialog();
		if (words[0].equals("type")) {
			((EditText) dialog.findViewById(android.R.id.edit)).setText(words.length > 1 ? words[1] : "");
		} else if (words[0].equals("ok")) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (words[0].equals("cancel")) {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if (words[0].equals("back")) {
			dialog.cancel();
		} else if (words[0].startsWith("Fun_")) {
			// Boolean.valueOf makes every word except a case-insensitive "true" into false, e.g.
			// "Fun_Login yes" passes false.
			AFSDK.getInstance().callFunction(words[0],
					words.length > 1 ? new Object[] { Boolean.valueOf(words[1]) } : new Object[0]);
		} else if (line.contains("=")) {
			// The split is at the first '=', so "A=b=c" stores "b=c" and "Channel_Id=" stores an
			// empty string.
			AFSDK.getInstance().setValue(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		} else {
			// A key that was never set prints as KEY=null.
			System.out.println(line + "=" + AFSDK.getInstance().getValue(line));
		}
		settle();
	}

	/** Lets the main looper run through SDK's one-second delays and the server's answer. */
	private static void settle() throws InterruptedException {
		// Thirty 100 ms steps advance three seconds of looper time, and the 20 ms real sleeps give
		// the server thread time to post its reply between steps.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		Dialog latest = dialog();
		// Only a dialog that is new and still showing is printed.
		if (latest != shown && latest != null && latest.isShowing()) {
			shown = latest;
			System.out.println("dialog " + dialogText());
		}
		// When several toasts appear during one settle, only the latest is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		// This is null when no dialog has been shown, and throws ClassCastException if the latest
		// dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		// For example "Pay: S1 (5): 30 yuan, cp".
		return shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
	}
}
