/*
 * Parses brace-nested text in which each record starts with a star tag such as *MATERIAL or *MESH,
 * pulling tokens one at a time from the shared tokenizer. Each block reader counts braces and
 * returns at the closing brace of its own block, so callers hand over control right after reading
 * the block's tag. readMaterials fills a map from (parent material id, submaterial id) to an index
 * in the model's material list. When a mesh block closes, readMesh uses that map to rewrite each
 * geometry's material key, so materials must be read before meshes for this remapping to happen.
 * readSplines turns shape blocks into splines that it passes to a loader.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.GeometryIndexed.FaceDescription;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

public final class Max3dsReader {
    public final ModelReaderSettings settings;
    public final FileTokenizer tokenizer;
    /**
     * Scratch objects are reused for every vertex and texture coordinate read, so one reader must
     * not parse two streams at the same time.
     */
    private final Vec3 tmpPosition = new Vec3();
    private final Vec2 tmpTexCoord = new Vec2();
    /**
     * Alpha stays 0xff for every vertex color, because readVertexColor overwrites only the first
     * three bytes.
     */
    private final byte[] tmpColorBytes = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff};

    public Max3dsReader(final ModelReaderSettings settings, final FileTokenizer tokenizer) {
        this.settings = settings;
        this.tokenizer = tokenizer;
    }

    private int readVertex(final VertexData vertex) throws IOException {
        // Positions are stored at the index given in the file, not in reading order.
        final int idx = tokenizer.nextInt();
        vertex.positions.set(idx, readVec3(tmpPosition));
        return idx;
    }

    private Map readMap(final Model model, final MaterialStandard mat, final MapType type) throws IOException {
        final Map map = new Map(type);
        // The block's opening brace raises level to 1, and the matching closing brace drops it
        // back to 0 and ends the loop; for example '{ *BITMAP "a.png" }' gives 1, then 0.
        int level = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (token.equals("*BITMAP")) {
                final String name = readSpacedString();
                // The bitmap path may contain spaces, so it is read as one spaced string and then
                // passed through the settings' texture naming.
                map.setTexture(model.assets, settings.textureName(name));
            } else if (token.equals("*UVW_U_TILING"))
                map.uTile = tokenizer.nextFloat();
            else if (token.equals("*UVW_V_TILING"))
                map.vTile = tokenizer.nextFloat();
            else if (token.equals("*UVW_U_OFFSET"))
                map.uOffset = tokenizer.nextFloat();
            else if (token.equals("*UVW_V_OFFSET"))
                map.vOffset = tokenizer.nextFloat();
            else if (token.equals("{"))
                level++;
            else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0) Log.println("Missing bracket");
                    break;
                }
            }
        }
        // A map block without a bitmap yields null and is never added to the surface.
        if (map.getTextureName() == null) {
            // no texture
            return null;
        }
        mat.getSurfaceDefault().getMapList().put(map);
        return map;
    }

    private Vec3 readVec3(final Vec3 v) throws IOException {
        float x = tokenizer.nextFloat();
        // Swaps the second and third values and negates the file's second one: file values 1, 2, 3
        // become x=1, y=3, z=-2.
        float z = -tokenizer.nextFloat();
        float y = tokenizer.nextFloat();
        return v.set(x, y, z);
    }

    private final String readSpacedString() throws IOException {
        return tokenizer.nextStringWithSpace(null);
    }

    /**
     * Material map keys are Integer arrays, which hash and compare by identity, so lookups scan
     * every entry and compare both elements by value.
     */
    private static void assignMaterialKeys(final Mesh model, final int parentMaterialKey, final HashMap<Integer[], Integer> materialMap) {
        for (GeometryData geometry : model.getGeometries()) {
            int materialIndex = -1;
            Set<Entry<Integer[], Integer>> entries = materialMap.entrySet();
            for (final Entry<Integer[], Integer> entry : entries) {
                // check if there is a material assigned to this submesh
                final Integer[] key = entry.getKey();
                // First choice is an entry for this exact submaterial of the mesh's referenced
                // material.
                if (key[0] == parentMaterialKey && key[1] == geometry.getMaterialKey()) {
                    materialIndex = entry.getValue();
                    break;
                }
            }
            if (materialIndex == -1)
                for (final Entry<Integer[], Integer> entry : entries) {
                    // check if there is a material assigned to this parent material
                    final Integer[] key = entry.getKey();
                    // The fallback is the parent material itself, which readMaterials stores with
                    // -1 as its second element.
                    if (key[0] == parentMaterialKey && key[1] == -1) {
                        materialIndex = entry.getValue();
                        break;
                    }
                }
            // With no match, the geometry keeps its original key and only a message is logged.
            if (materialIndex == -1)
                Log.printf("Material map not found for %s (%d)\n", model.toString(), geometry.getMaterialKey());
            else
                geometry.setMaterialKey(materialIndex);
        }
    }

    /**
     * Name, colors, flags and maps accumulate until the block's closing brace, where the material
     * is stored; the shine strength is kept aside because the specular color may appear after it.
     */
    private void readMaterial(final Model model, final HashMap<Integer[], Integer> materialMap, final int parentMaterialKey, final int materialKey) throws IOException {
        final MaterialStandard mat = new MaterialStandard();
        final SurfaceStandard surf = mat.getSurfaceDefault();
        // Defaults to 1, so the specular color is unchanged when the block has no strength tag.
        float shineStrength = 1f;
        int level = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (token.equals("*MATERIAL_NAME")) {
                final String name = ModelReaderSettings.materialName(readSpacedString());
                mat.setName(name);
            } else if (token.equals("*MATERIAL_AMBIENT"))
                surf.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            else if (token.equals("*MATERIAL_DIFFUSE"))
                surf.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            else if (token.equals("*MATERIAL_SPECULAR"))
                surf.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            else if (token.equals("*MATERIAL_SHINE")) {
                // scaled to the 0..128 shininess range
                surf.setShininess(128f * tokenizer.nextFloat());
            } else if (token.equals("*MATERIAL_SHINESTRENGTH"))
                // multiplies the specular
                shineStrength = tokenizer.nextFloat();
            else if (token.equals("*MATERIAL_TWOSIDED"))
                surf.setTwoSided(true);
            else if (token.equals("*MATERIAL_TRANSPARENCY"))
                surf.setTransparency(tokenizer.nextFloat());
            else if (token.equals("*MAP_DIFFUSE") || token.equals("*MAP_BUMP") || token.equals("*MAP_REFLECT") || token.equals("*MAP_OPACITY")) {
                final Map map;
                if (token.equals("*MAP_DIFFUSE"))
                    map = readMap(model, mat, MapType.Diffuse);
                else if (token.equals("*MAP_BUMP")) {
                    // A bump map is stored as a height map and, if it has a texture, also as a
                    // normal map whose texture name carries the "#DOT3#" suffix.
                    map = readMap(model, mat, MapType.Height);
                    if (map != null) {
                        Map dot3 = map.clone();
                        dot3.type = MapType.Normal;
                        dot3.setTexture(model.assets, settings.textureName(dot3.getTextureName() + "#DOT3#"));
                        surf.getMapList().put(dot3);
                    }
                } else if (token.equals("*MAP_REFLECT"))
                    map = readMap(model, mat, MapType.Reflect);
                else if (token.equals("*MAP_OPACITY"))
                    map = readMap(model, mat, MapType.Opacity);
            } else if (token.equals("*SUBMATERIAL")) {
                final int subId = tokenizer.nextInt();
                // Submaterials keep the parent id and use their own index as the second key.
                // Because this method recurses, a submaterial is added to the model before its
                // parent closes.
                readMaterial(model, materialMap, parentMaterialKey, subId);
            } else if (token.equals("{")) {
                level++;
            } else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0)
                        Log.println("Missing bracket");
                    // finally multiply the specular
                    surf.specular.multiply(surf.specular, shineStrength).clamp(0, 1);
                    // The value is the material count before adding, which is the index the new
                    // material gets; with 3 materials already present, the new one maps to 3.
                    materialMap.put(new Integer[]{parentMaterialKey, materialKey}, model.getNumMaterials());
                    model.addMaterial(mat);
                    return;
                }
            }
        }
    }

    private void readTexCoord(final VertexData vertex) throws IOException {
        final int idx = tokenizer.nextInt();
        vertex.texCoords.set(idx, tmpTexCoord.set(tokenizer.nextFloat(), tokenizer.nextFloat()));
    }

    private void readMeshBlock(final VertexData vertex, final FaceDescription faces, final String tag) throws IOException {
        int level = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (token.equals(tag)) {
                // Tags are compared by identity, which matches because readMesh passes these same
                // string literals.
                if (tag == "*MESH_VERTEX")
                    readVertex(vertex);
                else if (tag == "*MESH_TVERT")
                    readTexCoord(vertex);
                else if (tag == "*MESH_VERTCOL")
                    readVertexColor(vertex);
                else if (tag == "*MESH_FACE")
                    readFace(faces);
                else if (tag == "*MESH_TFACE")
                    readFaceTexCoords(faces);
                else if (tag == "*MESH_CFACE")
                    readFaceColor(faces);
            } else if (token.equals("{"))
                level++;
            else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0) Log.println("Missing bracket");
                    break;
                }
            }
        }
    }

    private void readFace(FaceDescription faces) throws IOException {
        // The face index arrives as a token such as "12:", so the colon is stripped before
        // parsing.
        final int faceIdx = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));
        tokenizer.ignoreToken(); // A:
        final int vertex1 = tokenizer.nextInt();
        tokenizer.ignoreToken(); // B:
        final int vertex2 = tokenizer.nextInt();
        tokenizer.ignoreToken(); // C:
        final int vertex3 = tokenizer.nextInt();
        // Bits of every listed smoothing group are or-ed together; a face with no smoothing tag
        // gets 0, and one with no material id tag gets -1.
        long smoothId = 0;
        int subMaterialIndex = -1;
        String token = null;
        // skips tokens until a valid material id is read or the input ends
        while (true) {
            // token holds a tag kept for another look, and a new token is fetched only when it is
            // empty.
            if (token == null && tokenizer.hasMoreTokens())
                token = tokenizer.nextString();
            if (token == null)
                break;
            // The hasMoreTokens checks stop a tag at the very end of the input from consuming a
            // value that is not there.
            if (tokenizer.hasMoreTokens() && token.equals("*MESH_MTLID")) {
                token = tokenizer.nextString();
                try {
                    // A number ends the face; a token that is not a number stays in token and is
                    // examined as a tag on the next pass.
                    subMaterialIndex = ParserUtils.parseInt(token);
                    break;
                } catch (NumberFormatException e) {
                    // examine the token again
                    continue;
                }
            } else if (tokenizer.hasMoreTokens() && token.equals("*MESH_SMOOTHING")) {
                // token = "*MESH_SMOOTHING"
                token = tokenizer.nextString();
                // Groups may be separated by commas, spaces or both, as in "1,3" or "1, 3", and
                // addSmoothGroup turns each one into bits.
                final StringTokenizer st = new StringTokenizer(token, ", ");
                boolean added = false;
                while (st.hasMoreTokens()) {
                    final String t = st.nextToken();
                    try {
                        smoothId |= faces.addSmoothGroup(ParserUtils.parseInt(t));
                        added = true;
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
                // an empty smoothing list leaves the next tag in token, examine it again
                if (added)
                    token = null;
                continue;
            }
            // Any other token is discarded.
            token = null;
        }
        faces.setFace(faceIdx, vertex1, vertex2, vertex3, smoothId, subMaterialIndex);
    }

    private void readVertexColor(final VertexData vertex) throws IOException {
        final int idx = tokenizer.nextInt();
        // Float channels are converted to bytes by Color4.floatToByte, and alpha keeps its
        // constant 0xff.
        tmpColorBytes[0] = Color4.floatToByte(tokenizer.nextFloat());
        tmpColorBytes[1] = Color4.floatToByte(tokenizer.nextFloat());
        tmpColorBytes[2] = Color4.floatToByte(tokenizer.nextFloat());
        vertex.colors.set(idx, tmpColorBytes);
    }

    private void readFaceTexCoords(FaceDescription face) throws IOException {
        // Reads a face index followed by the three texture-coordinate indices of its corners.
        int faceIdx = tokenizer.nextInt();
        int vert0 = tokenizer.nextInt();
        int vert1 = tokenizer.nextInt();
        int vert2 = tokenizer.nextInt();
        face.setFaceTexCoords(faceIdx, vert0, vert1, vert2);
    }

    private void readFaceColor(FaceDescription face) throws IOException {
        int faceIdx = tokenizer.nextInt();
        // Same layout as texture faces, but the three indices refer to vertex colors.
        int vert0 = tokenizer.nextInt();
        int vert1 = tokenizer.nextInt();
        int vert2 = tokenizer.nextInt();
        face.setFaceColor(faceIdx, vert0, vert1, vert2);
    }

    /**
     * parentRef is an output that receives the *NODE_PARENT name. Returns null when the input ends
     * before the mesh block closes.
     */
    public final Mesh readMesh(final StringBuilder parentRef, final HashMap<Integer[], Integer> materialMap) throws IOException {
        final Mesh model = new Mesh();
        int materialKey = -1;
        int level = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (token.equals("*NODE_NAME")) {
                model.name = readSpacedString();
            }
            if (token.equals("*NODE_PARENT")) {
                parentRef.append(readSpacedString());
            } else if (token.equals("*MESH")) {
                // Stays null until *MESH_NUMFACES is seen, so the face lists are expected after
                // the counts.
                FaceDescription faceDesc = null;
                final VertexData vertex = new VertexData();
                int lev = 0;
                while (tokenizer.hasMoreTokens()) {
                    final String token2 = tokenizer.nextString();
                    if (token2.equals("*MESH_NUMVERTEX")) {
                        final int size = tokenizer.nextInt();
                        // A zero or negative count leaves that array as VertexData created it.
                        if (size > 0)
                            vertex.positions = new Vec3Array(size);
                    } else if (token2.equals("*MESH_NUMFACES")) {
                        final int size = tokenizer.nextInt();
                        faceDesc = new GeometryIndexed.FaceDescription(size);
                    } else if (token2.equals("*MESH_NUMTVERTEX")) {
                        final int size = tokenizer.nextInt();
                        if (size > 0)
                            vertex.texCoords = new Vec2Array(size);
                    } else if (token2.equals("*MESH_NUMCVERTEX")) {
                        final int size = tokenizer.nextInt();
                        if (size > 0)
                            vertex.colors = new VecByteArray(4, size);
                    } else if (token2.equals("*MESH_VERTEX_LIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_VERTEX");
                    else if (token2.equals("*MESH_TVERTLIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_TVERT");
                    else if (token2.equals("*MESH_CVERTLIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_VERTCOL");
                    else if (token2.equals("*MESH_FACE_LIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_FACE");
                    else if (token2.equals("*MESH_TFACELIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_TFACE");
                    else if (token2.equals("*MESH_CFACELIST"))
                        readMeshBlock(vertex, faceDesc, "*MESH_CFACE");
                    else if (token2.equals("{"))
                        lev++;
                    else if (token2.equals("}")) {
                        if (--lev <= 0) {
                            if (lev < 0) Log.println("Missing bracket");
                            break;
                        }
                    }
                }

                // build mesh
                LightingMode lightingMode = settings.lighting;
                // Default lighting resolves to smoothing groups, and adds the angle test only when
                // a positive smooth angle is set.
                if (lightingMode == LightingMode.Default) {
                    lightingMode = LightingMode.SmoothGroup;
                    if (settings.lightingSmoothAngle > 0)
                        lightingMode = LightingMode.SmoothGroupAndAngle;
                }
                final GeometryIndexed geometryBuilder = new GeometryIndexed(lightingMode, settings.lightingSmoothAngle);
                geometryBuilder.setFaces(faceDesc);
                // Geometries built from each *MESH block are appended to the node's list.
                model.getGeometries().addAll(geometryBuilder.buildGeometry(vertex, false));
            } else if (token.equals("*MATERIAL_REF"))
                materialKey = tokenizer.nextInt();
            else if (token.equals("{"))
                level++;
            else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0)
                        Log.println("Missing bracket");

                    // assign material key for geometries and childs
                    if (!materialMap.isEmpty()) {
                        assignMaterialKeys(model, materialKey, materialMap);
                        for (final Mesh mesh : model.getChilds()) {
                            assignMaterialKeys(mesh, materialKey, materialMap);
                        }
                    } else
                        for (GeometryData geometry : model.getGeometries())
                            geometry.setMaterialKey(materialKey);
                    return model;
                }
            }
        }
        // input ended before the closing bracket
        return null;
    }

    public final void readMaterials(final Model model, final HashMap<Integer[], Integer> materialMap) throws IOException {
        int level = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (("*MATERIAL".equals(token))) {
                final int matId = tokenizer.nextInt();
                // A top-level material uses its own id as the parent key and -1 as the submaterial
                // key.
                readMaterial(model, materialMap, matId, -1);
            } else if (token.equals("{"))
                level++;
            else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0) Log.println("Missing bracket");
                    break;
                }
            }
        }
    }

    /**
     * Reads spline shapes
     *
     * @param loader receives the read splines
     * @throws IOException
     */
    public final void readSplines(final IExtraAsset loader) throws IOException {
        final Array<Spline> splines = new Array<Spline>();
        int level = 0;
        // Only the last *NODE_NAME of the block is kept, and without a name no spline is
        // delivered.
        String name = null;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextString();
            if (token.equals("*NODE_NAME")) {
                name = readSpacedString();
            } else if (token.equals("*SHAPE_LINE")) {
                tokenizer.nextInt(); // skip the line index
                final Spline spline = new Spline();
                int lev = 0;
                while (tokenizer.hasMoreTokens()) {
                    final String token2 = tokenizer.nextString();
                    if (token2.equals("*SHAPE_VERTEX_KNOT") || token2.equals("*SHAPE_VERTEX_INTERP")) {
                        // Control points are placed at the index given in the file, and positions
                        // go through the same axis swap as mesh vertices.
                        final int idx = tokenizer.nextInt();
                        final Vec3 v = new Vec3();
                        readVec3(v);
                        final Transform transform = new Transform();
                        transform.setPosition(v);
                        ControlPoint cp = new ControlPoint(transform, null);
                        spline.add(cp, idx);

                    } else if (token2.equals("{"))
                        lev++;
                    else if (token2.equals("}")) {
                        if (--lev <= 0) {
                            if (lev < 0) Log.println("Missing bracket");
                            break;
                        }
                    }
                }
                // Orientation is computed only after all control points of the line are in place.
                spline.computeOrientation();
                splines.add(spline);
            } else if (token.equals("{"))
                level++;
            else if (token.equals("}")) {
                if (--level <= 0) {
                    if (level < 0) Log.println("Missing bracket");
                    break;
                }
            }
        }
        // save splines
        if (name != null)
            for (int i = 0, n = splines.size(); i < n; i++) {
                final Spline spl = splines.get(i);
                // The first spline takes the node name and later ones get a suffix, for example
                // Line, Line_1, Line_2.
                final String splName = i == 0 ? name : name + "_" + i;
                // A failing loader call is logged so that the remaining splines are still
                // delivered.
                try {
                    loader.onReadSpline(splName, spl);
                } catch (final Throwable th) {
                    Log.printStack(th);
                }
            }
    }
}
