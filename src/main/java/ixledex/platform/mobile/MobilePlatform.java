/*
 * Implements IPlatform for Android by reaching the running application through
 * IxleDexApplication.get(): its context starts activities for files, urls and mail, and the GL
 * surface of its scene target takes keyboard focus. Every helper copes with a missing application
 * or surface by returning null or doing nothing, so calls made before start-up are dropped
 * silently. Quitting finds the hosting Activity by walking the surface's parents and context
 * wrappers, and touch emulation is switched through a static field of AndroidEvents.
 */
package ixledex.platform.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ixledex.tool.IxleDexApplication;
import ixledex.tool.plugin.IPlatform;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.CursorService;

import com.ixledex.app.IApplication;
import com.ixledex.io.log.Log;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.android.AndroidEvents;

import java.io.File;

/**
 * The platform of the Android application: files, urls and mails go to other apps through
 * intents, the soft keyboard through the input method manager; windows, cursors and external
 * modules do not exist here.
 */
public class MobilePlatform implements IPlatform {

	/** The application context, or null before the application is created. */
	private static Context getContext() {
		return IxleDexApplication.get();
	}

	/** The view that takes the keyboard input, or null when there is none yet. */
	private static View getView() {
		IxleDexApplication app = IxleDexApplication.get();
		// Before the application or its scene target exists there is no surface to take input.
		if (app == null || app.getSceneTarget() == null) {
			return null;
		}
		return app.getSceneTarget().getGLSurface();
	}

	/**
	 * The activity whose window shows the surface, or null when none does. The surface is made
	 * with the application context, so the activity is found on the views that hold it.
	 */
	private static Activity getActivity() {
		// Walks up the view tree; at the root getParent returns a ViewParent that is not a View,
		// which ends the loop. For each view its context wrappers are unwrapped until an Activity
		// is found, and the first one found is returned.
		for (Object view = getView(); view instanceof View; view = ((View) view).getParent()) {
			for (Context c = ((View) view).getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
				if (c instanceof Activity) {
					return (Activity) c;
				}
			}
		}
		return null;
	}

	/** Starts the intent as a new task, since it is started from the application context. */
	private static void start(Intent intent) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		// startActivity from a context that is not an Activity needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When no app handles the intent the failure is logged and dropped, so callers get no sign
		// that nothing opened.
		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// no app on the device handles the intent
			Log.printStack(t);
		}
	}

	@Override
	public void doInit(IApplication app) {
		// The Android application is set up by IxleDexApplication.onCreate.
	}

	@Override
	public void doQuit(IApplication app, boolean active) {
		// An active app is exited, an inactive one destroyed; either way the activity is then
		// finished.
		if (active) {
			app.exit();
		} else {
			app.destroy();
		}
		// On Android, quitting finishes the activity that shows the surface, on its own thread.
		Activity activity = getActivity();
		if (activity != null) {
			// runOnUiThread runs finish at once on the UI thread and otherwise posts it there.
			activity.runOnUiThread(activity::finish);
		}
	}

	@Override
	public void openPathInFiles(File path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// If no installed app accepts this folder type, start logs the failure and nothing opens.
		intent.setDataAndType(Uri.fromFile(path), "resource/folder");
		start(intent);
	}

	@Override
	public void openPathInApp(File file) {
		// No type is given, so the handling app is chosen from the uri alone.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	@Override
	public void showTradDialog(File file) {
		// No system file dialog; the file browser of the tool is used instead.
	}

	@Override
	public void openUrl(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void openEmail(String file) {
		// The text is appended to "mailto:", so SENDTO opens a mail app addressed to it.
		start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + file)));
	}

	@Override
	public File getHomeDirectory() {
		// Home is the root of external storage.
		return Environment.getExternalStorageDirectory();
	}

	@Override
	public String getSystemDisplayName(File file) {
		return file.getName();
	}

	@Override
	public String getSystemTypeDescription(File file) {
		// Android gives no type description, so this is always null.
		return null;
	}

	@Override
	public boolean isApplet(IApplication app) {
		return false;
	}

	@Override
	public boolean isSmallScreen() {
		// Always true, so the small-screen layout is used.
		return true;
	}

	@Override
	public boolean hasHardMouse() {
		return false;
	}

	@Override
	public boolean hasHardKeyboard() {
		Context context = getContext();
		// Only a QWERTY hardware keyboard counts; a 12-key keyboard, no keyboard or a missing
		// context give false.
		return context != null && context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	}

	@Override
	public void switchFullscreen(IApplication app) {
		// The activities always fill the screen.
	}

	@Override
	public void showSoftKeyboard() {
		View view = getView();
		Context context = getContext();
		if (view == null || context == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both steps are posted to the view's UI thread; the view is focused first because the
		// input method shows only for the focused view.
		view.post(() -> {
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	@Override
	public void hideSoftKeyboard() {
		View view = getView();
		Context context = getContext();
		if (view == null || context == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is read inside the posted task, on the UI thread, instead of when the
		// call is made.
		view.post(() -> imm.hideSoftInputFromWindow(view.getWindowToken(), 0));
	}

	/**
	 * Writes a static field, so the choice holds for every touch in the process; SoftMenuButton
	 * passes 3 while checked and 1 otherwise.
	 */
	@Override
	public void setSoftMouseButton(int button) {
		// Touches report this button from now on.
		AndroidEvents.MOUSE_BUTTON_EMULATED = button;
	}

	@Override
	public void setCursor(ISceneTarget target, CursorService.CursorId cursor) {
		// No pointer cursor on a touch screen.
	}

	@Override
	public void updateCursor(ISceneTarget target) {
		// No pointer cursor on a touch screen.
	}

	/**
	 * false tells the caller nothing was opened in another window.
	 */
	@Override
	public <T extends IModule> boolean openExternalModule(PluginTool startTool, Class<T> tool, IToolAction<T> action) {
		// One window only: the module is opened in the running tool.
		return false;
	}
}
