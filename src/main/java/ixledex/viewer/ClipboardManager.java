/*
 * Moves parts of the viewer's model between the model tree and the shared clipboard service. Copy
 * clones standard and shader materials into the clipboard. Cut detaches models, meshes or standard
 * materials from the viewer's current model, stores them and drops their tree node. Paste takes
 * the top clipboard item, attaches it under the selected node and asks the controller to resync
 * the matching part of the tree. A listener registered after construction frees the GL or asset
 * resources of items the service drops.
 */
package ixledex.viewer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.service.ClipboardService;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.viewer.controller.ViewerController;
import ixledex.viewer.ui.ModelTree;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.shader.Shader;
import com.ixledex.util.Tree;

public class ClipboardManager {
    private final PluginTool tool;
    private final ClipboardService clipboardService;
    private final ViewerController viewerController;
    private final ModelTree modelTree;
    private final ViewerModule viewerModule;

    public ClipboardManager(PluginTool tool, ViewerModule viewerModule, ViewerController viewerController, ModelTree modelTree, ClipboardService clipboardService) {
        this.tool = tool;
        this.viewerModule = viewerModule;
        this.viewerController = viewerController;
        this.modelTree = modelTree;
        this.clipboardService = clipboardService;
    }

    @PostConstruct
    private void postConstruct() {
        // Release allocated resources when an object was removed from clipboard
        clipboardService.register(o -> {
            // Models, meshes and shaders are matched by exact class, so a subclass of one of these
            // lands in the final branch and throws, while materials are matched by interface.
            Class<?> cls = o.getClass();
            if (cls == Model.class) {
                Model model = (Model) o;
                // Model and mesh buffers belong to the GL context, so their destruction is handed
                // to the GL thread.
                tool.runInGLThread(gl -> model.destroy(gl));
            } else if (cls == Mesh.class) {
                Mesh mesh = (Mesh) o;
                tool.runInGLThread(gl -> mesh.destroy(gl));
            } else if (o instanceof IMaterial) {
                IMaterial material = (IMaterial) o;
                material.unreferenceAssets();
            } else if (cls == Shader.class) {
            } else {
                // Any other type reaching the clipboard is treated as an error state; shaders,
                // handled just above, need no release.
                throw new IllegalStateException("Clipboard lost: " + cls);
            }
        });
    }

    /**
     * Copy
     *
     * @param ref from Tree
     */
    public void copy(Tree<Object> ref) {
        Object value = ref.get();
        if (value instanceof MaterialStandard) {
            MaterialStandard material = (MaterialStandard) value;
            // The clone is made and stored only once the user confirms a name in the prompt, which
            // is prefilled with the material name plus the clone suffix; nothing is stored before
            // then.
            tool.getHud().askInput(name -> {
                MaterialStandard clone = material.clone();
                clone.setName(name);
                clipboardService.store(clone);
            }, null, ViewerTxt.copyName, material.getName() + ViewerTxt.clone, null);
        } else if (value instanceof MaterialShader) {
            MaterialShader material = (MaterialShader) value;
            // Shader materials are cloned at once, built on the source's assets object, with the
            // suffixed name and the same vertex and fragment shaders.
            MaterialShader clone = new MaterialShader(material.getAssets(), material.getName() + ViewerTxt.clone);
            clone.set(material.getVertex(), material.getFragment());
            clipboardService.store(clone);
        } else {
            tool.getHud().showDialog(Dialog.notSupported);
        }
    }

    /**
     * Cut
     *
     * @param ref from Tree
     */
    public void cut(Tree<Object> ref) {
        Model model = viewerModule.getModel();
        Object value = ref.get();
        if (value instanceof Model) {
            Model asset = (Model) value;
            // A null result means the model could not be detached from the current model; then
            // nothing is stored and the tree stays as it was.
            if (Utils.removeModel(model, asset) != null) {
                clipboardService.store(asset);
                viewerController.removeNode(ref);
            } else {
                tool.getHud().show(ViewerTxt.failToRemovex.get(model.name));
            }
        } else if (value instanceof Mesh) {
            Mesh asset = (Mesh) value;
            if (Utils.removeMesh(model, asset) != null) {
                clipboardService.store(asset);
                viewerController.removeNode(ref);
            } else {
                tool.getHud().show(ViewerTxt.failToRemovex.get(model.name));
            }
        } else if (value instanceof MaterialStandard) {
            MaterialStandard material = (MaterialStandard) value;
            if (Utils.removeMaterial(model, material)) {
                clipboardService.store(material);
                viewerController.removeNode(ref);
            } else {
                tool.getHud().show(ViewerTxt.failToRemovex.get(model.name));
            }
        } else {
            tool.getHud().showDialog(Dialog.notSupported);
        }
    }

    public void paste(Tree<Object> ref) {
        Model model = viewerModule.getModel();
        Object value = ref.get();
        if (value instanceof Model) {
            Model asset = (Model) value;
            // Only the top clipboard item is examined: a model becomes a child model, a mesh is
            // added at the target's current LOD level, and anything else reports an empty
            // clipboard.
            Object clip = clipboardService.peek();
            if (clip != null && clip instanceof Model) {
                asset.addChild((Model) clip);
                viewerController.syncModels();
                return;
            } else if (clip != null && clip instanceof Mesh) {
                Mesh mesh = (Mesh) clip;
                asset.addMesh(asset.getLodLevel(), mesh);
                viewerController.syncModels();
                return;
            } else {
                tool.getHud().show(ViewerTxt.noDataInClipboard);
            }
        } else if (value instanceof Mesh) {
            Mesh asset = (Mesh) value;
            Object clip = clipboardService.peek();
            if (clip != null && clip instanceof Mesh) {
                // Under a mesh only another mesh can be pasted, and it becomes a child mesh.
                asset.addChild((Mesh) clip);
                viewerController.syncModels();
                return;
            } else {
                tool.getHud().show(ViewerTxt.noDataInClipboard);
            }
        } else if (value instanceof String) {
            // String nodes are group labels; the model tree decides whether this one is the
            // materials group or the shaders group, and each group accepts only its own material
            // type.
            if (modelTree.isMaterials(ref)) {
                Object clip = clipboardService.peek();
                if (clip != null && clip instanceof MaterialStandard) {
                    model.addMaterial((MaterialStandard) clip);
                    viewerController.syncMaterials();
                    return;
                }
            } else if (modelTree.isShaders(ref)) {
                Object clip = clipboardService.peek();
                if (clip != null && clip instanceof MaterialShader) {
                    MaterialShader material = (MaterialShader) clip;
                    // Shader materials go into the model's asset material store, not into the
                    // model's material list the way standard materials do.
                    model.assets.materials.addShader(material);
                    viewerController.syncShaders();
                    return;
                }
            }
            // Reached for either group when the clipboard is empty or holds the wrong type, and
            // for any other label.
            tool.getHud().show(ViewerTxt.noDataInClipboard);
        } else {
            tool.getHud().showDialog(Dialog.notSupported);
        }
    }

    public void clear() {
        clipboardService.clear();
    }

}
