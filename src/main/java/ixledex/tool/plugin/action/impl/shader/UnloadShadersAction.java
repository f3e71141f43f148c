/*
 * Detaches shaders from a model's materials and then frees the shaders left unreferenced, as an
 * action that runs with the GL API at hand. Detaching walks the model and all its children
 * recursively and touches each material's default surface. A null shader, as set by the shorter
 * constructor and by unassignShaders, clears every surface, while a given shader clears only the
 * surfaces that point to it.
 */
package ixledex.tool.plugin.action.impl.shader;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.action.AsyncGLAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;

/**
 * Unloads the shader(s) for the given model.
 */
public class UnloadShadersAction extends AsyncGLAction<IModule> {
    private final Model model;
    private final MaterialShader shader;
    private final IAnswer<Boolean> callback;

    public UnloadShadersAction(Model model, MaterialShader shader, IAnswer<Boolean> callback) {
        this.model = model;
        this.shader = shader;
        this.callback = callback;
    }

    public UnloadShadersAction(Model model, IAnswer<Boolean> callback) {
        this.model = model;
        this.shader = null;
        this.callback = callback;
    }

    @Override
    protected void runGL(IGLApi gl, IModule accessor) {
        // Surfaces are cleared first so that the two destroy calls find those shaders
        // unreferenced, and the material-side cleanup runs before the GL-side one.
        unassignShader(model, shader);
        model.assets.materials.destroyUnreferencedShader();
        model.assets.shaders.destroyUnreferenced(gl);
        if (callback != null) {
            callback.onValid(true);
        }
    }

    public static void unassignShaders(Model model) {
        unassignShader(model, null);
    }

    private static void unassignShader(Model model, MaterialShader shader) {
        for (int i = 0; i < model.getNumMaterials(); i++) {
            SurfaceStandard standard = model.getMaterial(i).getSurfaceDefault();
            // The test uses reference identity, so an equal but separate shader object is left
            // assigned.
            if (shader == null || standard.getShader() == shader) {
                standard.setShader(null);
            }
        }

        for (Model child : model.getChilds()) {
            unassignShader(child, shader);
        }
    }
}
