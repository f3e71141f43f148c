/*
 * Builds a Model from an ASE token stream by dispatching on the section tokens "*MATERIAL_LIST",
 * "*GEOMOBJECT" and "*SHAPEOBJECT" and passing each section to a Max3dsReader that shares the
 * tokenizer. Meshes are attached under a parent found by name, or at the top level when there is
 * no parent name or no match. Tokens outside these sections are skipped one at a time.
 */
package com.ixledex.model.reader.ase;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

import collada.Max3dsReader;

/** <pre>
 * Reader for the ASE (ASCII scene export) file format.
 * </pre> */
public final class AseReader
        implements IModelReader {
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "ase".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings)
            throws IOException {
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        // The tokenizer is closed when the block exits, whether or not parsing succeeds.
        try (FileTokenizer tokenizer = new FileTokenizer(stream)) {
            tokenizer.open();
            settings.fireStreamAccess(stream);
            Max3dsReader reader = new Max3dsReader(settings, tokenizer);
            // readMaterials fills this map and each later readMesh call reads from it, so only
            // materials already read are visible to a mesh.
            HashMap materials = new HashMap();
            while (reader.tokenizer.hasMoreTokens()) {
                String token = reader.tokenizer.nextString();
                if ("*MATERIAL_LIST".equals(token)) {
                    reader.readMaterials(model, materials);
                } else if ("*GEOMOBJECT".equals(token)) {
                    StringBuilder parentName = new StringBuilder();
                    Mesh mesh = reader.readMesh(parentName, materials);
                    if (mesh != null) {
                        Array<Mesh> meshes;
                        // A mesh whose named parent is not found is added at the top level instead
                        // of being dropped.
                        if (parentName.length() > 0) {
                            Mesh parent = Utils.getMesh(model, parentName
                                    .toString(), 0);
                            if (parent != null) {
                                parent.addChild(mesh);
                                continue;
                            }
                            meshes = model.getMeshes();
                        } else {
                            meshes = model.getMeshes();
                        }
                        meshes.add(mesh);
                    }
                } else if ("*SHAPEOBJECT".equals(token)) {
                    // Spline data is only read when the settings supply an extra asset to receive
                    // it.
                    IExtraAsset extraAsset = reader.settings.extraAsset;
                    if (extraAsset != null) {
                        reader.readSplines(extraAsset);
                    }
                }
            }
        }
        settings.postProcess(model);
    }
}
