/*
 * Reaches the Android clipboard without a Context passed in. It fetches the current Application
 * through reflection and asks it for the clipboard service.
 */
package com.ixledex.io.input;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ixledex.io.log.Log;

/**
 * Puts text on the system clipboard of the application the engine runs in.
 */
public final class Clipboard {
	private Clipboard() {}
	
	
	/**
	 * Returns the running application, or {@code null} outside of one.
	 */
	private static Application currentApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		}
		catch (ReflectiveOperationException | LinkageError e) {
			// Off Android, the class lookup fails with a reflective error or a LinkageError, and
			// both map to null.
			return null;
		}
	}
	
	/**
	 * Replaces the content of the system clipboard with a text.
	 * 
	 * @return {@code true} if the text reached the clipboard; {@code false} outside of an
	 * 		application or when the clipboard refused it
	 */
	public static boolean set(String text) {
		Application application = currentApplication();
		if (application == null) {
			return false;
		}
		try {
			ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard == null) {
				return false;
			}
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
			return true;
		}
		catch (RuntimeException e) {
			// Errors from the clipboard service are logged and turned into false, so callers only
			// see the result.
			Log.printStack(e);
			return false;
		}
	}
}
