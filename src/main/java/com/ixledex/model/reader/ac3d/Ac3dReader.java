/*
 * Parses a line-based text model whose first line must start with "AC3D" into a Model. MATERIAL
 * lines become materials appended in order, and OBJECT blocks become meshes nested according to
 * their "kids" counts. read opens the stream, checks the header and calls readObjects, which
 * passes each OBJECT to readObject; readObject consumes the object's property lines up to "kids",
 * building positions and, through readSurface, per-material indexed polygons with texture
 * coordinates. The reader and settings fields are set when read starts and cleared at its end, so
 * the other methods only work inside a read call.
 */
package com.ixledex.model.reader.ac3d;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import static com.ixledex.io.ParserUtils.parseFloat;
import static com.ixledex.io.ParserUtils.parseInt;

/** <pre>
 * AC3D file parser
 * </pre> */
public final class Ac3dReader
        implements IModelReader {
    /**
     * Set by read and cleared in its finally block; every line-reading method pulls from this one
     * shared reader, so they advance a single position in the file.
     */
    private BufferedReader reader = null;
    /**
     * Assigned at the start of read and set back to null after post-processing; readObject takes
     * the lighting mode, smoothing angle and texture naming from it.
     */
    private ModelReaderSettings settings;

    /**
     * Used wherever a record must follow, such as vertex and surface lines, so that a truncated
     * file fails with an IOException instead of passing null to StringTokenizer.
     */
    private String nextLine() throws IOException {
        String s = reader.readLine();
        if (s == null) {
            throw new IOException("Unexpected end of file");
        }
        return s;
    }

    /**
     * Consumes one object's property lines and returns the count given on its "kids" line, or -1
     * if the stream ends first; in both cases the collected faces are converted into geometries on
     * the mesh.
     */
    private int readObject(Model model, Mesh mesh) throws IOException {
        String texture = null;
        float texRepU = 1f, texRepV = 1f;
        int vertexCount = 0;
        // Polygons are grouped here by the material index from each surface's "mat" line and only
        // become geometries once "kids" or the end of the stream is reached.
        GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
        VertexData vertexData = new VertexData();
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            StringTokenizer tokens = new StringTokenizer(line);
            String val = tokens.nextToken();
            // Keywords not tested in this chain are ignored, one line at a time.
            if (val.equals("name")) {
                mesh.name = ModelReaderSettings
                        .materialName(tokens.nextToken());
            } else if (val.equals("data")) {
            } else if (val.equals("texture")) {
                // Only remembered here; the diffuse map is built when the "kids" line is reached,
                // so a texture appearing after "kids" belongs to the next object.
                texture = tokens.nextToken();
            } else if (val.equals("texrep")) {
                texRepU = parseFloat(tokens.nextToken());
                texRepV = parseFloat(tokens.nextToken());
            } else if (val.equals("rot")) {
                // Both "rot" and "loc" lazily create a single Transform and then edit the first
                // one, so the two keywords can appear in either order.
                if (mesh.getTransforms() == null) {
                    mesh.transform(new Transform());
                }
                Transform transform = mesh.getTransforms().getValueAt(0);
                // The nine values fill the upper-left 3x3 block row by row, and the translation
                // column starts at zero.
                Mat4x4 mat = new Mat4x4(
                        parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), 0f,
                        parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), 0f,
                        parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), 0f,
                        0f, 0f, 0f, 1f);
                // The current position is read before the matrix is replaced, so a "loc" seen
                // earlier survives the rotation.
                Vec3 pos = new Vec3();
                transform.getPosition(pos);
                mat.setTranslationWorld(pos);
                transform.setMatrix(mat);
            } else if (val.equals("loc")) {
                if (mesh.getTransforms() == null) {
                    mesh.transform(new Transform());
                }
                Transform transform = mesh.getTransforms().getValueAt(0);
                transform.setPosition(new Vec3(
                        parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken()), parseFloat(tokens.nextToken())));
            } else if (val.equals("url")) {
            } else if (val.equals("numvert")) {
                int numVert = parseInt(tokens.nextToken());
                if (numVert < 0) {
                    throw new IOException("Invalid vertex count");
                }
                // Coordinates are buffered first and then copied into a Vec3Array of exactly
                // numVert entries.
                ArrayList<float[]> coords = new ArrayList<>();
                for (int i = 0; i < numVert; ++i) {
                    String s = nextLine();
                    StringTokenizer toks = new StringTokenizer(s);
                    float x = parseFloat(toks.nextToken());
                    float y = parseFloat(toks.nextToken());
                    float z = parseFloat(toks.nextToken());
                    coords.add(new float[]{x, y, z});
                }
                // Kept so the later "numsurf" branch can size its texture coordinate builder.
                vertexCount = coords.size();
                vertexData.positions = new Vec3Array(vertexCount);
                for (int i = 0; i < vertexCount; ++i) {
                    float[] c = coords.get(i);
                    vertexData.positions.set(i, c[0], c[1], c[2]);
                }
            } else if (val.equals("numsurf")) {
                int numSurfaces = parseInt(tokens.nextToken());
                if (numSurfaces < 0) {
                    throw new IOException("Invalid surface count");
                }
                // Capacity hint only: with 10 surfaces and 4 vertices it is min(10, 4) * 3 = 12;
                // with no vertices the max keeps it at least 3.
                Vec2Array.Builder texCoords = new Vec2Array.Builder(
                        Math.min(numSurfaces, Math.max(vertexCount, 1)) * 3);
                for (int i = 0; i < numSurfaces; ++i) {
                    // Surfaces index into the positions from the most recent "numvert" line of
                    // this object.
                    readSurface(storage, texCoords, vertexData.positions);
                }
                // Each "numsurf" line replaces the texture coordinates, which match the indices
                // that readSurface stored in the face storage.
                vertexData.texCoords = texCoords.build();
            } else if (val.equals("kids")) {
                // Default resolves to SmoothAngle when a positive smoothing angle is set and to
                // PerVertex otherwise; the end-of-stream path below applies the same rule.
                LightingMode lighting = settings.lighting;
                if (lighting == LightingMode.Default) {
                    if (settings.lightingSmoothAngle > 0f) {
                        lighting = LightingMode.SmoothAngle;
                    } else {
                        lighting = LightingMode.PerVertex;
                    }
                }
                Array<GeometryData> geometries = storage
                        .convertGeometry(lighting,
                                settings.lightingSmoothAngle, vertexData,
                                false);
                mesh.getGeometries().addAll(geometries);
                if (texture != null) {
                    // Every geometry on the mesh gets its own material with the diffuse map,
                    // keeping any colors from the material its key pointed at.
                    for (GeometryData geometry : mesh.getGeometries()) {
                        MaterialStandard material = (MaterialStandard) model
                                .getMaterial(geometry.getMaterialKey());
                        if (material != null) {
                            // The map is added to a copy, so the original material, which other
                            // geometries may still use, keeps no texture.
                            material = material.clone();
                        } else {
                            material = new MaterialStandard();
                        }
                        Map diffuse = new Map(Map.MapType.Diffuse);
                        diffuse.setTexture(model.assets,
                                settings.textureName(texture));
                        diffuse.uTile = texRepU;
                        diffuse.vTile = texRepV;
                        material.getSurfaceDefault().getMapList().put(diffuse);
                        // The new key is the count before adding, which is the index the material
                        // takes: with 3 materials the key becomes 3 and the count then becomes 4.
                        geometry.setMaterialKey(model.getNumMaterials());
                        model.addMaterial(material);
                    }
                }
                // The child count is the token after "kids"; readObjects reads that many following
                // objects as children.
                return parseInt(tokens.nextToken());
            }
        }
        {
            // End of stream without a "kids" line: geometry is still built, but no texture
            // material is applied.
            LightingMode lighting = settings.lighting;
            if (lighting == LightingMode.Default) {
                if (settings.lightingSmoothAngle > 0f) {
                    lighting = LightingMode.SmoothAngle;
                } else {
                    lighting = LightingMode.PerVertex;
                }
            }
            Array<GeometryData> geometries = storage
                    .convertGeometry(lighting,
                            settings.lightingSmoothAngle, vertexData, false);
            mesh.getGeometries().addAll(geometries);
        }
        return -1;
    }

    /**
     * Reads lines until count OBJECT blocks have been read or the stream ends; only OBJECT blocks
     * reduce count, and MATERIAL lines are appended to the model in file order, so each index
     * matches the "mat" values of surfaces.
     */
    private void readObjects(Model model, Array<Mesh> meshes, int count)
            throws IOException {
        mainRead:
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            StringTokenizer tokens = new StringTokenizer(line);
            String val = tokens.nextToken();
            if (val.equals("MATERIAL")) {
                // The quotes around the material name are removed.
                String name = tokens.nextToken().replace("\"", "");
                MaterialStandard material = new MaterialStandard(name);
                SurfaceStandard surface = material.getSurfaceDefault();
                // Each skipped token is the label placed before its values, so the values are
                // taken by position in a fixed order.
                tokens.nextToken();
                surface.diffuse.set(parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()));
                tokens.nextToken();
                surface.ambient.set(parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()));
                tokens.nextToken();
                surface.emission.set(parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()));
                tokens.nextToken();
                surface.specular.set(parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()),
                        parseFloat(tokens.nextToken()));
                tokens.nextToken();
                surface.setShininess(parseFloat(tokens.nextToken()));
                tokens.nextToken();
                surface.setTransparency(parseFloat(tokens.nextToken()));
                model.addMaterial(material);
            } else if (val.equals("OBJECT")) {
                String type = tokens.nextToken();
                Mesh mesh = new Mesh();
                // A result of -1 (stream ended) or 0 reads no children.
                int childCount = readObject(model, mesh);
                // Objects without a "name" line take a name from their type keyword.
                if (mesh.name == null) {
                    if (type.equals("world")) {
                        mesh.name = "world";
                    } else if (type.equals("group")) {
                        mesh.name = "group";
                    } else if (type.equals("poly")) {
                        mesh.name = "poly";
                    } else {
                        mesh.name = "unknown";
                    }
                }
                meshes.add(mesh);
                // Recursion reads exactly childCount objects as children of this mesh before the
                // siblings continue.
                if (childCount > 0) {
                    readObjects(model, mesh.getChilds(), childCount);
                }
                --count;
                if (count <= 0) {
                    break mainRead;
                }
            }
        }
    }

    /**
     * Reads one surface: a header line, a "mat" line, a "refs" line and then that many reference
     * lines, each holding a vertex index and a u v pair.
     */
    private void readSurface(GeometryIndexed.FaceStorage storage, Vec2Array.Builder texCoords,
                             Vec3Array positions) throws IOException {
        // surface flags line is skipped
        String s = nextLine();
        StringTokenizer toks = new StringTokenizer(s);
        // The keyword and the flag value are skipped.
        toks.nextToken();
        toks.nextToken();
        s = nextLine();
        toks = new StringTokenizer(s);
        toks.nextToken();
        // Index into the model's material list, used as the face storage key.
        int materialKey = parseInt(toks.nextToken());
        s = nextLine();
        toks = new StringTokenizer(s);
        toks.nextToken();
        int numRef = parseInt(toks.nextToken());
        if (numRef < 0) {
            throw new IOException("Invalid reference count");
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Vec2> refCoords = new ArrayList<>();
        for (int j = 0; j < numRef; ++j) {
            s = nextLine();
            toks = new StringTokenizer(s);
            ids.add(parseInt(toks.nextToken()));
            refCoords.add(new Vec2(parseFloat(toks.nextToken()),
                    parseFloat(toks.nextToken())));
        }
        VertexIndexed.Array vertices = new VertexIndexed.MultipleIndexArray(ids.size());
        for (int j = 0; j < ids.size(); ++j) {
            // Each reference appends its own texture coordinate, whose index is the builder size
            // minus one: with 6 entries already present, this reference gets index 6.
            texCoords.add(refCoords.get(j));
            // Only the position and texture coordinate indices are given; -1 marks the remaining
            // attributes as absent.
            vertices.addVertex(ids.get(j), texCoords.size() - 1, -1, -1, -1, -1);
        }
        storage.getStorage(materialKey).storePolygon(1L, vertices,
                positions);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        // Matched case-insensitively, so "AC" and "ac" both qualify.
        return "ac".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings)
            throws IOException {
        this.settings = settings;
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        reader = new BufferedReader(new InputStreamReader(stream.open()));
        settings.fireStreamAccess(stream);
        try {
            String line = reader.readLine();
            if (!line.startsWith("AC3D")) {
                throw new IOException("Wrong header");
            }
            // Integer.MAX_VALUE keeps the top level reading objects until the stream ends.
            readObjects(model, model.getMeshes(), Integer.MAX_VALUE);
        } finally {
            stream.close();
            reader = null;
        }
        settings.postProcess(model);
        this.settings = null;
    }
}
