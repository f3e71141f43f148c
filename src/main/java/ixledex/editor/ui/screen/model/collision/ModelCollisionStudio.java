/*
 * Screen that hosts a ModelCollisionStudioPanel read from a UI description. set hands a game
 * object asset, its collision shapes and an answer callback to the panel in a new
 * CollisionContext. On each LoadUiEvent the old panel is destroyed and a new one is read, keeping
 * the old context so that the open edit survives. contents stays null until reloadUi first runs,
 * so set, destroy, onEscape and onStateChanged depend on that call having happened.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.opengl.IGLApi;

public class ModelCollisionStudio implements IScreen {

    private ModelCollisionStudioPanel contents;
    private final PluginTool tool;
    private final WorldEditorModule module;

    public ModelCollisionStudio(PluginTool tool, WorldEditorModule module) {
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

    @Override
    public ModelCollisionStudioPanel getContents() {
        return contents;
    }

    @Override
    public void update(IGLApi gl) {

    }

    public final void set(GameObjectAsset asset,
                          CollisionShapeAsset[] shapes, IAnswer<CollisionShapeAsset[]> answer) {
        // The fourth context argument is left null.
        contents.init(new CollisionContext(asset, shapes, answer, null));
    }

    @EventListener(LoadUiEvent.class)
    public void reloadUi() {
        CollisionContext context;
        // The context is taken before destroy so that it can be passed to the newly read panel.
        if (contents != null) {
            context = contents.context;
            module.destroy(contents);
        } else
            context = null;
        contents = UiReader.uiRead(module, ModelCollisionStudioPanel.class, false);
        if (context != null)
            contents.init(context);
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
        // Only EXIT is forwarded to the panel; other states are ignored.
        if (state == ScreenState.EXIT)
            contents.onExitScreen();
    }
}
