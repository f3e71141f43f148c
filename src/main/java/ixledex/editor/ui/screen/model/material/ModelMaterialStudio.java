package ixledex.editor.ui.screen.model.material;

import ixledex.assetrepo.ModelInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.opengl.IGLApi;

/** Screen editing the materials of a model. */
public class ModelMaterialStudio implements IScreen {
	private final PluginTool tool;
	private final WorldEditorModule module;
	private ModelMaterialStudioPanel contents;

	/** Constructs a model material studio for the given module. */
	public ModelMaterialStudio(PluginTool tool, WorldEditorModule module) {
		this.tool = tool;
		this.module = module;
	}

	@Override
	public PluginTool getTool() {
		return tool;
	}

	/** @return the module. */
	public WorldEditorModule getModule() {
		return module;
	}

	@Override
	public ModelMaterialStudioPanel getContents() {
		return contents;
	}

	/** Sets the model to edit. */
	public final void setModel(ModelInRepo modelInRepo) {
		// contents must exist; it is created by reloadUi, so calling this earlier throws.
		contents.init(modelInRepo, true);
	}

	@Override
	public void update(IGLApi api) {
	}

	@EventListener(LoadUiEvent.class)
	public void reloadUi() {
		// Destroy the current UI, if any. While keeping the associated model.
		ModelInRepo modelInRepo = null;
		if (contents != null) {
			// The model is read before the panel is destroyed so the reloaded UI can reopen it.
			modelInRepo = contents.getModelInRepo();
			module.destroy(contents);
		}
		// Load the new UI.
		contents = UiReader.uiRead(module, ModelMaterialStudioPanel.class, false);
		// Recover the model.
		if (modelInRepo != null)
			setModel(modelInRepo);
	}

	@Override
	public void destroy(IGLApi api) {
		// Assumes reloadUi has run; contents is null until then.
		contents.destroy(api);
	}

	@Override
	public boolean onEscape() {
		return contents.onEscape();
	}

	@Override
	public void onStateChanged(ScreenState newState) {
		if (newState == ScreenState.EXIT) {
			contents.onExitScreen();
		}
	}
}
