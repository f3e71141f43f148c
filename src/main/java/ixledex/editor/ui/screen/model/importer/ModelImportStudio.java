/*
 * Hosts a model import dialog as an editor screen. On each LoadUiEvent a new ModelImport instance
 * replaces the previous one, which is hidden first. The new instance is preset to extract FBX
 * textures, use high-accuracy double conversion and keep the id fixed. While the screen is shown,
 * update polls the import and leaves the screen once the import is no longer active, and an EXIT
 * state hides it. The file browser's last folder and filter are read from and written to Settings.
 */
package ixledex.editor.ui.screen.model.importer;

import ixledex.editor.Settings;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenManager;
import ixledex.tool.plugin.ui.screen.ScreenState;
import ixledex.tool.ui.importer.ModelImport;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Options;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

public class ModelImportStudio implements IScreen {

    private final PluginTool tool;
    private final ScreenManager screenManager;
    private final FileBrowserComponent fileBrowserComponent;
    /**
     * Null until reloadUi first runs. update, getContents, onEscape and onStateChanged use it
     * without a check, so the UI must be loaded before the screen is shown.
     */
    private ModelImport modelImport;

    public ModelImportStudio(PluginTool tool, ScreenManager screenManager, FileBrowserComponent fileBrowserComponent) {
        this.tool = tool;
        this.screenManager = screenManager;
        this.fileBrowserComponent = fileBrowserComponent;
    }

    @Override
    public PluginTool getTool() {
        return tool;
    }

    public ModelImport getModelImport() {
        return modelImport;
    }

    @EventListener(LoadUiEvent.class)
    public void reloadUi() {
        // The previous instance is hidden before it is replaced; on the first load there is none,
        // so this step is skipped.
        if(modelImport != null) {
            modelImport.onHide();
        }
        modelImport = new ModelImport(tool);
        var settings = new ModelReaderSettings();
        // Only the options part of a fresh ModelReaderSettings is used, and it becomes the
        // importer's defaults.
        Options options = settings.options;
        options.setReaderFbxExtractTexture(true);
        options.setReaderFbxHighAccuracyDoubleConversion(true);
        modelImport.setDefaultOptions(options);
        modelImport.setIdEditable(false);
    }

    public void readSettings(Settings settings) {
        fileBrowserComponent.setOpenFolder(settings.getModelImportFolder());
        fileBrowserComponent.setOpenFilter(settings.getModelImportFilter());
    }

    public void writeSettings(Settings settings) {
        settings.setModelImportFolder(fileBrowserComponent.getOpenFolder());
        settings.setModelImportFilter(fileBrowserComponent.getOpenFilter());
    }

    @Override
    public void update(IGLApi api) {
        // Checked on every update; once the import reports inactive, the screen removes itself
        // through the manager.
        if(!modelImport.isActive()) {
            screenManager.exitScreen(this);
        }
    }

    @Override
    public final Widget getContents() {
        return modelImport.getContents();
    }

    @Override
    public boolean onEscape() {
        // Escape handling is delegated entirely, so the returned flag comes from the importer.
        return modelImport.onEscape();
    }

    @Override
    public void onStateChanged(ScreenState state) {
        if(state == ScreenState.EXIT) {
            modelImport.onHide();
        }
    }

    @Override
    public void destroy(IGLApi api) {
        // nothing to do
    }

}
