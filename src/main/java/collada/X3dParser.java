/*
 * Builds a scene tree from X3D elements that arrive as tag-start and tag-end callbacks. Each Group
 * or Transform becomes a TransformNode. It is attached under the node on top of transformStack, or
 * to rootTransforms, and pushed; parseTagEnd pops it, so the stack follows the nesting. A Shape
 * tag sets currentShape, and the Appearance, Material, ImageTexture, IndexedFaceSet, Coordinate
 * and TextureCoordinate tags that follow write into it. buildMesh then turns a TransformNode
 * subtree into a Mesh tree with materials registered on a Model, and pruneMeshes removes empty
 * meshes and flattens unnamed ones.
 */
package collada;

import collada.X3dTypes.Attribute;
import collada.X3dTypes.InterpolatorNode;
import collada.X3dTypes.ShapeNode;
import collada.X3dTypes.Tag;
import collada.X3dTypes.TimeSensorNode;
import collada.X3dTypes.TransformNode;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.StringTokenizer;

public final class X3dParser implements ITagParser {
    // State

    private final Array<TransformNode> transformStack = new Array<TransformNode>();
    /**
     * Group and Transform nodes opened while the stack is empty, i.e. the top of each parsed tree.
     */
    public final Array<TransformNode> rootTransforms = new Array<TransformNode>();

    /**
     * shape has no parent transform
     */
    public final Array<ShapeNode> rootShapes = new Array<ShapeNode>();
    /**
     * The Shape most recently opened; the tags nested in a Shape write into it. It is null until
     * the first Shape tag, so those tags expect a Shape before them.
     */
    private ShapeNode currentShape = null;
    /**
     * Maps a Shape's DEF name to its node, so a later USE returns the same object. A repeated DEF
     * name replaces the earlier entry.
     */
    private final HashMap<String, ShapeNode> shapeDefs = new HashMap<String, ShapeNode>();
    /**
     * Counters for the generated names group-N, mesh-N and material-N. They live as long as the
     * parser, so names stay unique across calls.
     */
    private int groupCount = 0, meshCount = 0, materialCount = 0;
    private final ModelReaderSettings settings;
    private final AssetManager assetManager;

    public X3dParser(final ModelReaderSettings settings, final AssetManager assetManager) {
        this.settings = settings;
        this.assetManager = assetManager;
    }


    // Static methods

    private static Quat parseRotation(final String str) {

        // X3D gives a rotation as axis x, y, z followed by the angle. At least four values are
        // required, or indexing throws.
        final float[] v = parseFloatArray(str);
        return new Quat().setAxisAngle(new Vec3(v[0], v[1], v[2]), v[3]);
    }

    /** X3D separates the values of a vector with spaces or commas. */
    private static Vec3 parseVec3(final String str) {
        // Fewer than three values throw an index exception; extra values are ignored.
        final float[] v = parseFloatArray(str);
        return new Vec3(v[0], v[1], v[2]);
    }

    // State-dependent methods

    private final TransformNode currentTransform() {
        // Peeks without checking, so callers must make sure the stack is not empty.
        return transformStack.peek();
    }

    // Float conversions

    private static float[] parseFloatArray(final String str) {
        // countTokens sizes the array before parsing, so an empty or all-separator string yields
        // an empty array.
        StringTokenizer tokens = new StringTokenizer(str, " ,\t\n\r\f");
        float[] result = new float[tokens.countTokens()];
        int i = 0;
        while (tokens.hasMoreElements()) {
            result[i] = (ParserUtils.parseFloat(tokens.nextToken()));
            ++i;
        }
        return result;
    }

    private static int[] parseIndexedFaces(final String str) {
        StringTokenizer tokens = new StringTokenizer(str, " ,\t\n\r\f");
        final int n = tokens.countTokens();
        final int[] indices = new int[n];
        int i = 0;
        while (tokens.hasMoreElements()) {
            indices[i] = ((ParserUtils.parseInt(tokens.nextToken())));
            ++i;
        }

        // Triangulate each polygon (terminated by -1) as a fan
        Array<Integer> P = new Array<Integer>();
        // b marks the start of a polygon and e scans to its -1 or to the end. For "0 1 2 3 -1 4 5
        // 6" the first polygon (m=4) gives (0,1,2),(0,2,3) and the second (m=3) gives (4,5,6).
        // Polygons with fewer than three indices add nothing.
        int b = 0;
        while (b < n) {
            int e = b;
            while ((e < n) && (indices[e] != -1))
                ++e;
            final int m = e - b;
            for (i = 0; i < m - 2; ++i) {
                P.add((indices[b]));
                P.add((indices[b + i + 1]));
                P.add((indices[b + i + 2]));
            }
            // Steps past the -1; an unterminated last polygon leaves b at n+1, which also ends the
            // loop.
            b = e + 1;
        }
        int[] R = new int[P.size()];
        for (i = 0; i < P.size(); ++i)
            R[i] = P.get(i);
        return R;
    }

    /**
     * Builds one Mesh for node n and recurses so that the child nodes' meshes become its children.
     * The mesh is added to meshesList only if it ends up with geometry or children.
     */
    public final void buildMesh(final Model modelElement, final Array<Mesh> meshesList, X3dTypes.TransformNode n) {
        Mesh meshElement = new Mesh();
        if (n.transform != null)
            meshElement.transform(n.transform);
        meshElement.name = n.name;

        for (ShapeNode s : n.shapes) {
            // A shape needs both face indices and coordinates to produce geometry; otherwise it is
            // skipped.
            final boolean ok = (s.coordIndex != null) && (s.coordinates != null);
            if (!ok) {
                // Don't add the associated textures
                if (s.material != null)
                    s.material.unreferenceAssets();
                continue;
            }
            final int materialIndex;
            if (s.material != null) {
                // Unnamed materials get a generated name before lookup, so every material
                // registered on the model has a name.
                if (s.material.getName() == null)
                    s.material.setName("material-" + (materialCount++));
                // A shape used again finds its material in the list already; otherwise the index is
                // read before adding, so it equals the position the material takes in the list.
                final int added = modelElement.indexOfMaterial(s.material);
                materialIndex = (added >= 0) ? added : modelElement.getNumMaterials();
                if (added < 0)
                    modelElement.addMaterial(s.material);
            } else
                materialIndex = -1;
            LightingMode lightingMode = settings.lighting;
            // With Default lighting the mode is chosen per shape. normalPerVertex with a positive
            // smooth angle gives SmoothAngle, with an angle of zero or less it gives PerVertex,
            // and false gives PerFace.
            if (settings.lighting == LightingMode.Default) {
                if (s.normalPerVertex) {
                    if (settings.lightingSmoothAngle > 0.0f)
                        lightingMode = LightingMode.SmoothAngle;
                    else
                        lightingMode = LightingMode.PerVertex;
                } else lightingMode = LightingMode.PerFace;
            }

            VertexData data = new VertexData();
            // Coordinates arrive as the flat float list from the Coordinate point attribute.
            data.positions = new Vec3Array(s.coordinates);
            if (s.texCoords != null)
                data.texCoords = new Vec2Array(s.texCoords);
            GeometryIndexed g = new GeometryIndexed(lightingMode, settings.lightingSmoothAngle);

            Integer mi = materialIndex;
            // texCoordIndex is null when the IndexedFaceSet had none. All faces of the shape share
            // one material index, -1 when it has no material.
            g.setFaces(s.coordIndex, s.texCoordIndex, null, null, mi);
            meshElement.getGeometries().addAll(g.buildGeometry(data, false));
        }

        for (TransformNode c : n.children)
            buildMesh(modelElement, meshElement.getChilds(), c);

        if (meshElement.getNumGeometries() > 0 || meshElement.hasChilds()) {
            // The DEF name is kept when present; otherwise mesh-N is assigned.
            if (meshElement.name == null) meshElement.name = "mesh-" + (meshCount++);
            meshesList.add(meshElement);
        }
    }

    /**
     * The children are pruned first, so each mesh is judged after its own subtree has been
     * reduced.
     */
    public final void pruneMeshes(final Array<Mesh> meshes) {
        for (int i = 0; i < meshes.size(); ++i) {
            Mesh m = meshes.get(i);
            pruneMeshes(m.getChilds());
        }

        for (int i = 0; i < meshes.size(); ++i) {
            Mesh mesh = meshes.get(i);

            if (mesh.getNumGeometries() > 0)
                continue;
            // A mesh with neither geometry nor children is dropped; i is stepped back so the
            // element that shifts into this slot is not skipped.
            if (!mesh.hasChilds()) {
                meshes.remove(mesh);
                --i;
                continue;
            }

            // A named mesh without geometry is kept as a grouping node.
            if (mesh.name != null)
                continue;
            // An unnamed mesh with a transform absorbs its children's geometries and
            // grandchildren, but only when no child carries its own transform, since that
            // transform would otherwise be lost.
            if (mesh.getTransforms() != null) {
                boolean hasTransformedChildren = false;
                for (Mesh m : mesh.getChilds()) {
                    if (m.getTransforms() != null) {
                        hasTransformedChildren = true;
                        break;
                    }
                }
                if (hasTransformedChildren)
                    continue;
                // Its former children are detached and returned, then their contents are moved up
                // into this mesh.
                Array<Mesh> newChilds = mesh.setChilds(null);


                for (Mesh m : newChilds) {
                    mesh.getChilds().addAll(m.getChilds());
                    mesh.getGeometries().addAll(m.getGeometries());
                }
                // A single child named "arm" passes its name on; two or more children give
                // group-N.
                mesh.name = ((newChilds.size() == 1) ? newChilds.get(0).name : ("group-" + (groupCount++)));
            } else {
                // An unnamed mesh without a transform is replaced by its children, which are
                // appended to this list. Because size() grows, the loop visits them later, and i
                // is stepped back so the element that shifts into this slot is examined.
                --i;
                meshes.remove(mesh);
                meshes.addAll(mesh.getChilds());
            }
        }
    }

    @Override
    public final Class[] getAttributeClasses() {
        return new Class[]{Attribute.class};
    }

    @Override
    public final Enum getTag(String name) {
        // Unknown tag names map to null.
        return X3dTypes.Tag.fromString(name);
    }

    @Override
    public final void parseEnd() {

    }

    @Override
    public final void parseTag(Enum tagEnum, ITagParser.TagAttributes attrs) {
        Tag tag = (X3dTypes.Tag) tagEnum;
        switch (tag) {
            case Group: {
                final TransformNode group = new TransformNode();
                group.name = attrs.getAttribValueAsString(Attribute.DEF);
                // New nodes attach to the innermost open Group or Transform, or become roots.
                final Array<TransformNode> parentTransforms = (!transformStack.isEmpty()) ? transformStack.peek().children : rootTransforms;
                parentTransforms.add(group);
                // Pushed so that nested tags attach here; parseTagEnd pops it.
                transformStack.push(group);
            }
            return;
            case Transform: {
                final TransformNode n = new TransformNode();

                n.name = attrs.getAttribValueAsString(Attribute.DEF);
                String translation = attrs.getAttribValueAsString(Attribute.translation);
                String rotation = attrs.getAttribValueAsString(Attribute.rotation);
                String scale = attrs.getAttribValueAsString(Attribute.scale);
                String scaleOrientation = attrs.getAttribValueAsString(Attribute.scaleOrientation);
                // The transform is created only when an attribute needs it, so a Transform without
                // attributes keeps a null transform, and buildMesh then applies none.
                if ((translation != null)) {
                    n.ensureTransform();
                    n.transform.setPosition(parseVec3(translation));
                }
                if ((rotation != null)) {


                    n.ensureTransform();
                    n.transform.setRotation(parseRotation(rotation));
                }
                if ((scaleOrientation != null)) {

                    n.ensureTransform();
                    // The orientation of the scale axes, kept apart from the rotation.
                    n.transform.setScaleRotate(parseRotation(scaleOrientation));
                }
                if ((scale != null)) {


                    n.ensureTransform();
                    n.transform.setScale(parseVec3(scale));
                }

                final Array<X3dTypes.TransformNode> parentTransforms = (!transformStack.isEmpty()) ? transformStack.peek().children : rootTransforms;
                parentTransforms.add(n);
                transformStack.push(n);
                break;
            }

            case OrientationInterpolator:
            case PositionInterpolator: {
                InterpolatorNode n = new InterpolatorNode();
                String DEF = attrs.getAttribValueAsString(Attribute.DEF);

                String key = attrs.getAttribValueAsString(Attribute.key);
                String keyValue = attrs.getAttribValueAsString(Attribute.keyValue);
                if ((key != null)) {
                    float[] vals = parseFloatArray(key);

                }
                if ((keyValue != null)) {
                    float[] vals = parseFloatArray(keyValue);

                }

                // Stored on the enclosing Group or Transform; interpolators outside any are not
                // stored.
                if (!transformStack.isEmpty()) {
                    final X3dTypes.TransformNode top = currentTransform();
                    top.interpolators.add(n);
                }
            }
            break;
            case TimeSensor: {
                TimeSensorNode n = new TimeSensorNode();
                String DEF = attrs.getAttribValueAsString(Attribute.DEF);
                String cycleInterval = attrs.getAttribValueAsString(Attribute.cycleInterval);
                String loop = attrs.getAttribValueAsString(Attribute.loop);
                if ((cycleInterval != null)) {

                    float val = ParserUtils.parseFloat(cycleInterval);
                }
                if ((loop != null)) {

                    boolean b = ParserUtils.parseBool(loop);
                }

                // The sensor is recorded only when the tag at position 1 of attrs is a Transform.
                // It then goes on the node on top of transformStack; the other cases store
                // nothing.
                Tag pT = (Tag) attrs.getTagAt(1);
                switch (pT) {
                    case Appearance:
                        break;
                    case Group:
                        break;
                    case Transform: {
                        final TransformNode top = currentTransform();
                        top.timeSensors.add(n);
                    }
                    break;
                }

            }
            break;
            case Shape: {
                final String DEF = attrs.getAttribValueAsString(Attribute.DEF);
                final String USE = attrs.getAttribValueAsString(Attribute.USE);

                // A USE naming a known DEF reuses that node, so later tags change the shared
                // object. An unknown USE gets a fresh shape.
                final ShapeNode used = (USE != null) ? shapeDefs.get(USE) : null;
                currentShape = (used != null) ? used : new ShapeNode();
                if (DEF != null)
                    shapeDefs.put(DEF, currentShape);

                // The same reused node can sit in several shapes lists. buildMesh then finds its
                // material already on the model.
                if (transformStack.isEmpty())
                    rootShapes.add(currentShape);
                else currentTransform().shapes.add(currentShape);
            }

            break;
            case Appearance: {
                final String DEF = attrs.getAttribValueAsString(Attribute.DEF);
                final ShapeNode s = currentShape;

                // The DEF name becomes the material name; buildMesh generates one only for
                // materials still unnamed.
                if (DEF != null) {
                    s.ensureMaterial();
                    s.material.setName(DEF);
                }
            }
            break;
            case IndexedFaceSet: {
                String coordIndex = attrs.getAttribValueAsString(Attribute.coordIndex);
                String texCoordIndex = attrs.getAttribValueAsString(Attribute.texCoordIndex);
                String normalPerVertex = attrs.getAttribValueAsString(Attribute.normalPerVertex);

                final ShapeNode shape = currentShape;

                // Both index lists go through the same fan triangulation, so a texture index list
                // laid out like coordIndex yields triangles that match it one for one.
                if ((coordIndex != null))
                    shape.coordIndex = parseIndexedFaces(coordIndex);
                if ((texCoordIndex != null))
                    shape.texCoordIndex = parseIndexedFaces(texCoordIndex);
                if ((normalPerVertex != null))
                    shape.normalPerVertex = ParserUtils.parseBool(normalPerVertex);
            }
            break;
            case Coordinate: {
                final String point = attrs.getAttribValueAsString(Attribute.point);
                final ShapeNode s = currentShape;

                // Stored as flat floats, three per point.
                if ((point != null))
                    s.coordinates = parseFloatArray(point);
            }
            break;
            case TextureCoordinate: {
                final String point = attrs.getAttribValueAsString(Attribute.point);
                final ShapeNode s = currentShape;

                if ((point != null))
                    s.texCoords = parseFloatArray(point);
            }
            break;
            case ImageTexture: {
                final String url = attrs.getAttribValueAsString(Attribute.url);
                final String repeatS = attrs.getAttribValueAsString(Attribute.repeatS);
                final String repeatT = attrs.getAttribValueAsString(Attribute.repeatT);
                final ShapeNode s = currentShape;

                // Without a url nothing is created. With one, a diffuse map is added, and repeatS
                // and repeatT become its u and v tile factors.
                if ((url != null)) {

                    s.ensureMaterial();
                    final Map t = new Map(Map.MapType.Diffuse);
                    t.setTexture(assetManager, settings.textureName(url));
                    if ((repeatS != null))
                        t.uTile = ParserUtils.parseFloat(repeatS);
                    if ((repeatT != null))
                        t.vTile = ParserUtils.parseFloat(repeatT);
                    s.material.getSurfaceDefault().getMapList().put(t);
                }
            }
            break;
            case Material: {
                    final String ambientIntensity = attrs.getAttribValueAsString(Attribute.ambientIntensity);
                    final String diffuseColor = attrs.getAttribValueAsString(Attribute.diffuseColor);
                    final String emissiveColor = attrs.getAttribValueAsString(Attribute.emissiveColor);
                    final String shininess = attrs.getAttribValueAsString(Attribute.shininess);
                    final String specularColor = attrs.getAttribValueAsString(Attribute.specularColor);
                    final String transparency = attrs.getAttribValueAsString(Attribute.transparency);

                    final ShapeNode s = currentShape;

                    s.ensureMaterial();
                    final SurfaceStandard g = s.material.getSurfaceDefault();
                    // Absent ambient and diffuse values get 0.2 and 0.8 grey. Emission and
                    // specular are left as the material already had them when their attributes are
                    // missing.
                    if ((ambientIntensity != null)) {
                        float a = ParserUtils.parseFloat(ambientIntensity);
                        g.ambient.set(a, a, a);
                    } else g.ambient.set(0.2f, 0.2f, 0.2f);

                    if ((diffuseColor != null)) {
                        Vec3 a = parseVec3(diffuseColor);
                        g.diffuse.set(a.x, a.y, a.z);
                    } else g.diffuse.set(0.8f, 0.8f, 0.8f);

                    if ((emissiveColor != null)) {
                        Vec3 a = parseVec3(emissiveColor);
                        g.emission.set(a.x, a.y, a.z);
                    }
                    // shininess is given in [0,1] and scaled to [0,128]; the default is 0.2
                    g.setShininess(((shininess != null) ? (ParserUtils.parseFloat(shininess) * 128.0f) : 25.6f));
                    if ((specularColor != null)) {
                        Vec3 a = parseVec3(specularColor);
                        g.specular.set(a.x, a.y, a.z);
                    }
                    if ((transparency != null)) {
                        float a = ParserUtils.parseFloat(transparency);
                        // The parsed transparency value is passed on unchanged.
                        g.setTransparency(a);
                    }
                }
                break;
        }
    }

    @Override
    public final void parseTagContains(Enum tag, ITagParser.TagContains contains) {

    }

    @Override
    public final void parseTagEnd(Enum tagEnum, ITagParser.TagAttributes attrs) {
        // Only Transform and Group push in parseTag, so only they pop here, keeping the stack
        // balanced.
        Tag tag = (X3dTypes.Tag) tagEnum;
        switch (tag) {
            case Transform:
            case Group:
                transformStack.pop();
                break;
        }
    }

}
