/*
 * Screen that hosts a MotionRetargetPanel and forwards its lifecycle to it. setRetargetMapper
 * opens an asset, the EXIT state saves and resets through onExitScreen, and reloadUi rebuilds the
 * panel from its XML and reopens the same asset. contents stays null until reloadUi first runs, so
 * the other methods rely on that having happened.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.opengl.IGLApi;

public final class MotionRetargetStudio implements IScreen {

	private MotionRetargetPanel contents; 

	private final PluginTool tool;
	private final WorldEditorModule module;

	public MotionRetargetStudio(PluginTool tool, WorldEditorModule module) {
		super();
		this.tool = tool;
		this.module = module;
	}

	@Override
	public PluginTool getTool() {
		return tool;
	}

	public WorldEditorModule getModule() {
		return module;
	}

	public final void setRetargetMapper(MotionRetargetInRepo debugMotionRetarget) {
		// Passes true as the edit's init flag.
		contents.init(debugMotionRetarget, true);
	}

	@Override
	public MotionRetargetPanel getContents() {
		return contents;
	}


	@EventListener(LoadUiEvent.class)
	public void reloadUi() {

		// The open asset is read before the old panel is destroyed, so it survives the rebuild.
		final MotionRetargetInRepo motionRetarget;
		if (contents != null) {
			motionRetarget = contents.getMotionRetarget();
			module.destroy(contents);
		}
		else motionRetarget = null;

		// A fresh panel replaces the old one; it is reopened only when an asset was open.
		contents = UiReader.uiRead(module, MotionRetargetPanel.class, false);

		if (motionRetarget != null) setRetargetMapper(motionRetarget);
	}

	@Override
	public void destroy(IGLApi gli) {
		contents.destroy(gli);
	}

	@Override
	public boolean onEscape() {
		return contents.onEscape();
	}

	@Override
	public void onStateChanged(ScreenState state) {
		if (state == ScreenState.EXIT) {
			contents.onExitScreen();
		}
	}

	@Override
	public void update(IGLApi gli) {
		// nothing to do		
	}

}
