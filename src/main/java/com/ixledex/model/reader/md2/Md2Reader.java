/*
 * Reads an MD2 morph model through a seekable little-endian stream. The header supplies counts and
 * offsets, and each section is read after seeking to its own offset: material names, texture
 * coordinates, faces, then frames. Each section is stored on a MorphModelReader, which then builds
 * the model. Afterwards, if a texture stream is given and meshes were built, one standard material
 * is created with a diffuse map from that texture and a normal map whose name is derived from it.
 * That material's name is then set as the model's material key.
 */
package com.ixledex.model.reader.md2;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.nio.ByteOrder;

import collada.MorphModelReader;

public final class Md2Reader implements IModelReader {
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "md2".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        try {
            try (IByteInputStream.Seekable in = IByteInputStream.ofSeekable(stream, ByteOrder.LITTLE_ENDIAN)) {
                settings.fireStreamAccess(stream);
                MorphModelReader morphReader = new MorphModelReader();
                morphReader.header = new MorphModelReader.MorphHeader(in);

                int vertexCount = morphReader.header.vertexCount;
                // Reading stops with an IOException unless the header field read as vertexCount
                // equals 8; the header reference is dropped before throwing.
                if (vertexCount != 8) {
                    morphReader.header = null;
                    throw new IOException("Wrong header version: " + vertexCount);
                }
                in.seek(morphReader.header.materialNamesOffset);

                // Each material name is read from a fixed 64-length slot and terminated at its
                // first null inside that slot.
                morphReader.materialNames = new String[morphReader.header.materialCount];
                for (int i = 0; i < morphReader.header.materialCount; ++i) {
                    morphReader.materialNames[i] = in.readStringNullTerminatedFixedLength(64);
                }
                in.seek(morphReader.header.texCoordsOffset);

                morphReader.texCoords = new MorphModelReader.TexCoordData(in, morphReader.header);
                in.seek(morphReader.header.facesOffset);

                morphReader.faces = new MorphModelReader.MorphFaceData(in, morphReader.header.faceCount);
                in.seek(morphReader.header.framesOffset);

                // Without animation only the first frame is read, so a file with 40 frames still
                // yields a one-element array and the later frames are never reached.
                int frameCount = settings.animated ? morphReader.header.frameCount : 1;
                morphReader.frames = new MorphModelReader.MorphFrame[frameCount];
                for (int i = 0; i < frameCount; ++i) {
                    morphReader.frames[i] = new MorphModelReader.MorphFrame(in, morphReader.header.frameVertexCount);
                }

                ///////////////////////////////
                // Build Model
                ///////////////////////////////
                morphReader.build(model, settings);

                // Releases the parsed sections once build has returned, so the MorphModelReader
                // keeps no file data.
                morphReader.header = null;
                morphReader.materialNames = null;
                morphReader.texCoords = null;
                morphReader.faces = null;
                morphReader.frames = null;

            }

        } finally {
            stream.close();
        }

        ///////////////////////////////
        // Material + texture
        ///////////////////////////////
        if (settings.textureStream != null && !model.getMeshes().isEmpty()) {
            Stream textureStream = settings.textureStream;

            // The texture's folder is added to the finder so that the diffuse name and the derived
            // bump name can be found beside the texture.
            model.assets.getTextureFinder().addFolder(textureStream.getLocation());
            MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureStream.getName(), true, true));
            MapList mapList = material.getSurfaceDefault().getMapList();
            model.addMaterial(material);

            Map map = new Map(Map.MapType.Diffuse);
            map.setTexture(model.assets, settings.textureName(textureStream.getName()));
            mapList.put(map);
            String textureName = map.getTextureName();
            String ext = new Stream(textureName).getExtension();

            String normalTextureName = null;
            if (ext != null) {
                // The bump name puts _bump before the extension. For skin.pcx, ext is pcx, the
                // substring keeps the first 8 - 3 - 1 = 4 characters, and the result is
                // skin_bump.pcx.
                normalTextureName = textureName.substring(0, textureName.length() - ext.length() - 1) + "_bump." + ext;
            }
            if (normalTextureName != null) {
                map = new Map(Map.MapType.Normal);
                map.setTexture(model.assets, settings.textureName(normalTextureName));
                mapList.put(map);
            }

            Utils.setMaterialKey(model, material.getName());
        }

        settings.postProcess(model);
    }
}
