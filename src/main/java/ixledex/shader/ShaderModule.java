/*
 * Entry point of the plugin module: it gets the tool, Context, ShaderUi, UiController and
 * ShaderRenderer through its constructor and exposes them to actions through getters. Each render
 * call first updates the controller and then the renderer with the same GL API. The widget
 * contents and the menu both come from ShaderUi. Tool events come in through listener methods:
 * destroy tears down the UI, and texture or model selection callbacks each become a new action
 * that is run against this module. The class annotation supplies the about-box details.
 */
package ixledex.shader;

import ixledex.shader.action.ui.SelectModelAction;
import ixledex.shader.action.ui.SelectTextureAction;
import ixledex.shader.controller.UiController;
import ixledex.shader.renderer.ShaderRenderer;
import ixledex.shader.ui.ShaderUi;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnDestroyEvent;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.module.AboutConfiguration;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.module.ModuleConfiguration;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

@ModuleConfiguration(about = @AboutConfiguration(
        email = "contact@studio.example", header =
                "Bonzai Engine Shader Editor - studio.example - Jane Doe\n\n" +
                "Powered by Bonzai Engine: studio.example\n" +
                "and third parties:\n" +
                " LWJGL lwjgl.org\n" +
                " nifty-gui nifty-gui.lessvoid.com",
        url = "http://studio.example/?viewer"
))
public class ShaderModule implements IModule
{
    public static final String shaderEditor = "Bonzai Engine Shader Editor";
    public final static String shaderEditorShort = "Shader Editor";
    /**
     * Format string whose %s is filled with a name; the Empty variant below has no placeholder and
     * is used when there is nothing to name.
     */
    public static final String shaderEditorTitle = "%s - Bonzai Engine Shader Editor";
    public static final String shaderEditorTitleEmpty = "Bonzai Engine Shader Editor - studio.example - Jane Doe";

    private final PluginTool tool;
    private final Context context;
    private final ShaderUi shaderUi;
    private final UiController uiController;
    private final ShaderRenderer shaderRenderer;

    public ShaderModule(final PluginTool tool, final Context context, final ShaderUi shaderUi, final UiController menuController,
            final ShaderRenderer shaderRenderer)
    {
        this.tool = tool;
        this.context = context;
        this.shaderUi = shaderUi;
        // The constructor parameter is named menuController, but it is stored and exposed as the
        // UiController.
        this.uiController = menuController;
        this.shaderRenderer = shaderRenderer;
    }

    @Override
    public PluginTool getTool()
    {
        return tool;
    }

    public Context getContext()
    {
        return context;
    }

    public ShaderUi getShaderUi()
    {
        return shaderUi;
    }

    public UiController getUiController()
    {
        return uiController;
    }

    public ShaderRenderer getShaderRenderer()
    {
        return shaderRenderer;
    }

    @Override
    public void render(final IGLApi glApi, final SceneView scene)
    {
        // Within each frame the controller is updated before the renderer, so any state the
        // controller changes is already in place when the renderer draws.
        uiController.update(glApi);
        shaderRenderer.update(glApi);
    }

    @Override
    public Widget getContents()
    {
        return shaderUi.getContents();
    }

    @Override
    public Menu getMenu()
    {
        return shaderUi.getMenu();
    }

    @EventListener(OnDestroyEvent.class)
    public void destroy(final IGLApi glApi)
    {
        // Only the UI is released here; Context frees its material on its own through its OnExit
        // listener.
        shaderUi.destroy(glApi);
    }

    @EventListener(SelectTextureCallbackEvent.class)
    public void selectTexture(final SelectTextureCallbackEvent event)
    {
        // A new action is built for each event and run right away, with this module as its target.
        new SelectTextureAction(event).run(this);
    }

    @EventListener(SelectModelCallbackEvent.class)
    public void selectModel(final SelectModelCallbackEvent event)
    {
        new SelectModelAction(event).run(this);
    }

    @Override
    public String getName()
    {
        return ShaderModule.shaderEditorShort;
    }

    @Override
    public boolean onEscape()
    {
        // Always returns false, whatever the editor state.
        return false;
    }
}
