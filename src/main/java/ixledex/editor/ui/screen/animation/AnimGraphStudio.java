/*
 * Hosts the animation graph studio as an editor screen and delegates everything visible to an
 * AnimGraphStudioPanel built from UI markup. The panel is created only when a LoadUiEvent reaches
 * reloadUi, so contents stays null until then. The escape, exit and destroy calls therefore assume
 * that event has already fired. On a UI reload the graph being edited is carried over into the
 * fresh panel.
 */
package ixledex.editor.ui.screen.animation;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.opengl.IGLApi;

public class AnimGraphStudio implements IScreen {
    /**
     * Replaced on each UI reload; the module destroys the old instance before the new one is read.
     */
    private AnimGraphStudioPanel contents;
    private final PluginTool tool;
    private final WorldEditorModule module;


    public AnimGraphStudio(PluginTool tool, WorldEditorModule module) {
        this.tool=tool;
        this.module=module;
    }


    @Override
    public PluginTool getTool() {
        return tool;
    }

    public WorldEditorModule getModule() {
        return module;
    }

    @Override
    public AnimGraphStudioPanel getContents() {
        return contents;
    }


    public void setAnimGraph(AssetNode<AnimGraph> animGraph) {
        contents.init(animGraph);
    }


    @EventListener(LoadUiEvent.class)
    public void reloadUi() {
        // Captured before the old panel is destroyed so the new panel can reopen the same graph;
        // stays null on the first load.
        AssetNode<AnimGraph> animGraph = null;
        if (contents!=null) {
            animGraph = contents.getAnimGraph();
            module.destroy(contents);
        }
        this.contents = UiReader.uiRead(module, AnimGraphStudioPanel.class, false);

        if (animGraph!=null)
            setAnimGraph(animGraph);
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
        // Only the EXIT state is forwarded, which lets the panel save pending edits and release
        // itself.
        if (state==ScreenState.EXIT)
            contents.onExitScreen();
    }

}
