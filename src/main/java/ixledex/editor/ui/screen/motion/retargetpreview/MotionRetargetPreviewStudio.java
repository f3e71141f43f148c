/*
 * A screen that owns one MotionRetargetPreviewPanel and passes the screen callbacks on to it.
 * reloadUi, run on each LoadUiEvent, builds a new panel from its UI description. On a later reload
 * it first takes the retarget entry from the old panel and destroys that panel, then re-inits the
 * new panel with the entry. contents is null until the first reload, so setRetargetMapper,
 * destroy, onEscape and the exit state need that reload to have run.
 */
package ixledex.editor.ui.screen.motion.retargetpreview;

import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.opengl.IGLApi;

public final class MotionRetargetPreviewStudio implements IScreen {

	private MotionRetargetPreviewPanel contents;
	private final PluginTool tool;
	private final WorldEditorModule module;

	public MotionRetargetPreviewStudio(PluginTool tool, WorldEditorModule module) {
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

	public final void setRetargetMapper(MotionRetargetInRepo retargetMapper) {
		contents.init(retargetMapper);
	}

	@Override
	public MotionRetargetPreviewPanel getContents() {
		return contents;
	}

	@EventListener(LoadUiEvent.class)
	public void reloadUi() {
		MotionRetargetInRepo retargetMapper = null;
		if (contents != null) {
			// A null entry here leaves the new panel without init being called.
			retargetMapper = contents.getMotionRetarget();
			module.destroy(contents);
		}
		contents = UiReader.<MotionRetargetPreviewPanel> uiRead(module,
			MotionRetargetPreviewPanel.class, false);
		if (retargetMapper != null) {
			setRetargetMapper(retargetMapper);
		}
	}

	@Override
	public void update(IGLApi gl) {

	}

	@Override
	public void destroy(IGLApi gl) {
		contents.destroy(gl);
	}

	@Override
	public boolean onEscape() {
		return contents.onEscape();
	}

	@Override
	public void onStateChanged(ScreenState state) {
		// Only the exit state is handled; it clears both previews and destroys the panel.
		if (state == ScreenState.EXIT) {
			contents.onExitScreen();
		}
	}
}
