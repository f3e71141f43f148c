package ixledex.tool.plugin;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.CursorService;

import com.ixledex.app.IApplication;
import com.ixledex.scene.ISceneTarget;

import java.io.File;

/**
 * Platform-specific behaviour for the tool; each system implements only what it can and leaves the
 * rest as no-ops.
 */
public interface IPlatform {
	//--- Launching ---//
	/** Initialisation done at application creation */
	void doInit(IApplication app);

	/** Exiting the application */
	void doQuit(IApplication app, boolean active);
    
	//--- File & url ---//
	/** Opening a path inside a file browser. */
	void openPathInFiles(File path);
	
	/** Opening a path with the main app. */
	void openPathInApp(File file);

	/** Some systems provide a "traditional" dialog */
	void showTradDialog(File file);
	
	/** Opening an internet url */
	void openUrl(String url);
	
	/** Opening a file to email. */
	void openEmail(String file);

	//--- Getters & info ---//
	/** Some systems have a home directory */
	File getHomeDirectory();

	/** Platform API might give the "system name" of a file */
	String getSystemDisplayName(File file);

	/** Platform API might give the "system type" of a file */
	String getSystemTypeDescription(File file);

	/** Check if application is launched in applet. */
	boolean isApplet(IApplication app);

	/** Some systems require a smaller view */
	boolean isSmallScreen();

	/** Is touch present instead of mouse */
	boolean hasHardMouse();

	/** Is touch present instead of keyboard */
	boolean hasHardKeyboard();

	//--- Interface ---//
	/** Most systems will accept a fullscreen switch. */
	void switchFullscreen(IApplication app);

	/** Touch system will have a virtual keyboard. */
	void showSoftKeyboard();

	/** Touch system will have a virtual keyboard. */
	void hideSoftKeyboard();

	/** Need to have a way to check mouse button. */
	void setSoftMouseButton(int button);

	/** Desktop systems can set system cursors. */
	void setCursor(ISceneTarget target, CursorService.CursorId cursor);

	/** Desktop systems can update system cursors. */
	void updateCursor(ISceneTarget target);
	
	//--- External tool ---//
	/** Open a module as external tool */
	<T extends IModule> boolean openExternalModule(PluginTool startTool, Class<T> tool, IToolAction<T> action);
}
