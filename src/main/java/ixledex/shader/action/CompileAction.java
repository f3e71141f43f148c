/*
 * Recompiles the current material's surface shader from new vertex and fragment source, and runGL
 * receives the GL API it needs to do so. It sets the source, destroys shaders that are no longer
 * referenced in the asset store, loads the surface shader and tells the controller. Then it
 * appends the outcome to the UI log. A material must already be set in the Context, because the
 * code uses it without a null check.
 */
package ixledex.shader.action;

import ixledex.shader.Context;
import ixledex.shader.ShaderModule;
import ixledex.shader.controller.UiController;
import ixledex.shader.ui.ShaderUi;
import ixledex.tool.plugin.action.AsyncGLAction;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.material.ISurface;
import com.ixledex.opengl.IGLApi;
import com.ixledex.shader.Shader;

public class CompileAction extends AsyncGLAction<ShaderModule>
{
    private final String vertex;
    private final String fragment;

    public CompileAction(final String vertex, final String fragment)
    {
        this.vertex = vertex;
        this.fragment = fragment;
    }

    @Override
    protected void runGL(final IGLApi glApi, final ShaderModule shaderViewer)
    {
        final Context context = shaderViewer.getContext();
        final ShaderUi shaderUi = shaderViewer.getShaderUi();
        final UiController uiController = shaderViewer.getUiController();

        final ISurface surface = context.getMaterial().getSurface(null);
        surface.getShader().set(vertex, fragment);
        // This cleanup runs after the new source is set and before the load, so shaders that are
        // left unreferenced are freed before the new one compiles.
        surface.getShader().getAssets().shaders.destroyUnreferenced(glApi);

        final Shader surfaceShader = surface.getSurfaceShader(null, -1, -1);
        final boolean loaded = surfaceShader.load(glApi);
        // The controller is notified whether or not the load succeeded.
        uiController.onShaderStateChanged();

        logCompileResult(shaderUi, loaded, surfaceShader.getLoadError());
    }

    private void logCompileResult(final ShaderUi shaderUi, final boolean loaded, final String loadError)
    {
        // log result
        final StringBuilder logEntry = new StringBuilder();
        if(loaded)
        {
            logEntry.append(TTxt.shaderCompileOk);
            logEntry.append("\n");
        }
        else
        {
            logEntry.append(TTxt.shaderCompileKo);
            logEntry.append("\n");
        }
        // The error text is added whenever it is present, even after a successful load. For
        // example, a failure with error "e" logs the failure label, a newline, then "e" and
        // another newline.
        if(loadError != null)
        {
            logEntry.append(loadError);
            logEntry.append("\n");
        }
        shaderUi.getLog().appends(logEntry.toString());
    }
}
