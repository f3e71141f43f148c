/*
 * Each constant is a preview shape that load turns into a fresh ModelInstance with its own
 * RenderOptions. A built-in shape reads a bundled OBJ resource once, centers it at the origin,
 * turns tangents on and caches the model on the constant, so every caller shares it. custom
 * instead wraps the AsyncModel that PreviewArea last stored in external.
 */
package ixledex.tool.ui.mateditor;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.RenderOptions;

import java.util.Arrays;

public enum PreviewModelShape {

    teapot,
    sphere,
    cube,
    quad,
    room,
    // async
    custom;

    /**
     * Set by PreviewArea before custom is loaded; while null, custom has nothing to load and load
     * returns null.
     */
    AsyncModel external;
    /**
     * Cached built-in model, filled on the first successful load; it stays null after a failure,
     * so the next call tries again.
     */
    private Model model;

    final ModelInstance load(AssetManager assets) {
        AsyncModel asyncModel;
        if (this == custom) {
            asyncModel = external;
        } else {
            if (model == null) {
                // Lighting mode differs by shape: teapot uses the default, sphere per-vertex, and
                // cube, quad and room per-face.
                try {
                    ModelReaderSettings settings = new ModelReaderSettings();
                    switch (this) {
                        case teapot:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/teapot.obj");
                            settings.lighting = LightingMode.Default;
                            break;
                        case sphere:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/sphere.obj");
                            settings.lighting = LightingMode.PerVertex;
                            break;
                        case cube:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/cube.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case quad:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/quad.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case room:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/room.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case custom:
                            throw new IllegalStateException();
                    }
                    Model createdModel = assets.loadModelSync(settings);
                    // Centers the model's bounding box on the origin.
                    Utils.moveToOrigin(createdModel, Utils.BoxPosition.Center, false);
                    for (Mesh mesh : Utils.listMeshes(createdModel, 0, true)) {
                        // Enables tangents for every geometry of each mesh.
                        boolean[] tangents = new boolean[mesh.getNumGeometries()];
                        Arrays.fill(tangents, true);
                        mesh.useTangents(tangents);
                    }
                    model = createdModel;
                } catch (Throwable e) {
                    // Any failure, including a missing resource, is logged and leaves model null,
                    // so load returns null.
                    Log.printStack(e);
                }
            }
            asyncModel = model != null ? new AsyncModel(model) : null;
        }
        if (asyncModel == null) {
            return null;
        }
        ModelInstance modelInstance = new ModelInstance("PreviewBank");
        modelInstance.instanciate(asyncModel, true, true, false);
        modelInstance.renderOptions = new RenderOptions();
        return modelInstance;
    }
}
