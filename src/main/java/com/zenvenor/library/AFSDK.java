/*
 * Holds one shared object with the game's activity, a handler for callback codes, a table from
 * game-side names to SDK method names, and a string key-value store that both sides read and
 * write. init must run before getContext, ToastMessage or sendEmptyMessage are useful, and
 * registerFunction must run for a name before callFunction can reach it. callFunction turns a
 * registered name into a reflective call of a public static SDK method with the same name and
 * argument count.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The framework class through which the game reaches SDK: it holds the game's activity and the
 * handler that receives callback codes, the string values both sides share, and the names under
 * which SDK's methods are called.
 */
public class AFSDK {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final AFSDK instance = new AFSDK();

	/**
	 * Registering the same name twice keeps only the later method name.
	 */
	private final Map<String, String> functions = new HashMap<String, String>();
	private final Map<String, String> values = new HashMap<String, String>();
	/**
	 * Both stay null until init, so sendEmptyMessage before init throws NullPointerException.
	 */
	private Activity activity = null;
	private Handler handler = null;

	public static AFSDK getInstance() {
		return instance;
	}

	/** The game hands in its activity and the handler that receives the callback codes. */
	public void init(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public Context getContext() {
		return activity;
	}

	public void registerFunction(String name, String method) {
		functions.put(name, method);
	}

	/** Runs the public static method of SDK registered under name, with the given arguments. */
	public void callFunction(String name, Object... args) {
		// An unregistered name gives null here, which equals no method name, so the loop finds
		// nothing and the call ends in IllegalArgumentException.
		String method = functions.get(name);
		// Matching uses only the name, the argument count and static, not the parameter types, so
		// wrong argument types fail inside invoke with an uncaught IllegalArgumentException.
		for (Method m : SDK.class.getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length
					&& Modifier.isStatic(m.getModifiers())) {
				try {
					// A null receiver works because only static methods match, and args passes
					// through as the argument array, e.g. callFunction("Fun_Login", true) fills
					// one boolean parameter.
					m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Unwrapping lets SDK's own runtime exceptions, such as NumberFormatException,
					// reach the caller unchanged, while checked ones are wrapped.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				// Only the first match runs.
				return;
			}
		}
		throw new IllegalArgumentException("No function " + name + " with " + args.length + " arguments");
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void sendEmptyMessage(int what) {
		// The code is queued on the handler's looper rather than handled on the spot.
		handler.sendEmptyMessage(what);
	}

	public void ToastMessage(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
