package collada;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.Bits;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

public final class FbxParser {
  public boolean readAnimations = false;
  public ModelReaderSettings settings = null;
  public final Header header = new Header();
  public boolean dirty = false;
  public NodeToken tokenState = NodeToken.IGNORE;
  public NodeToken currentToken;
  public NodeToken parentToken;
  public int position;
  public int depth = 0;
  public final Array<Document> documents = new Array<>();
  public final Array<FbxModel> models = new Array<>();
  public final Array<Geometry> geometries = new Array<>();
  public final Array<FbxMaterial> materials = new Array<>();
  public final Array<MaterialMap> mapLinks = new Array<>();
  public final Array<EmbeddedTexture> embeddedTextures = new Array<>();
  public final Array<Connection> connections = new Array<>();
  public final Array<Cluster> clusters = new Array<>();
  public final Array<TransformTrack> tracks = new Array<>();
  public final Array<AnimationLayer> layers = new Array<>();
  public final Array<AnimationCurveGroup> curveGroups = new Array<>();
  public final Array<CurveNode> curveNodes = new Array<>();
  public final Array<CurveData> curves = new Array<>();
  private final HashMap<String,Integer> boneIndexByName = new HashMap<>();
  private final HashMap<String,FbxModel> modelByName = new HashMap<>();
  private final HashMap<Integer,Array<FbxModel>> modelsByJoint = new HashMap<>();

  public FbxParser () {
    currentToken = NodeToken.IGNORE;
    parentToken = NodeToken.IGNORE;
  }

  public final byte[] readBytes(IByteInputStream stream, int length) throws IOException {
    byte[] buffer = new byte[length];
    stream.readBytes(buffer, 0, length);
    position += length;
    return buffer;
  }

  public final String readString(IByteInputStream stream, int length) throws IOException {
    byte[] buffer = new byte[length];
    stream.readBytes(buffer, 0, length);
    position += length;
    return new String(buffer);
  }

  public final int readByte(IByteInputStream stream) throws IOException {
    int value = stream.readByte();
    position += 1;
    return value;
  }

  public final int readInt(IByteInputStream stream) throws IOException {
    int value = stream.readInt();
    position += 4;
    return value;
  }

  private final long readLong(IByteInputStream stream) throws IOException {
    long value = stream.readLong();
    position += 8;
    return value;
  }

  private final float readFloat(IByteInputStream stream) throws IOException {
    float value = stream.readFloat();
    position += 4;
    return value;
  }

  public final double readDouble(IByteInputStream stream) throws IOException {
    double value = stream.readDouble();
    position += 8;
    return value;
  }

  public final Object readProperty(IByteInputStream stream) throws IOException {
    char format = (char)readByte(stream); // type code of the record: C, D, F, I, L, Y, R, S, d, f, i, l
    switch (format) {
    case 'C': return (char)readByte(stream);
    case 'I': return readInt(stream);
    case 'L': return readLong(stream);
    case 'F': return readFloat(stream);
    case 'D': return readDouble(stream);
    case 'Y': readByte(stream);readByte(stream); return new Object();
    case 'R': int length=readInt(stream); return readBytes(stream, length);
    case 'S': length=readInt(stream); return readString(stream, length);
    case 'i': {
      int count = readInt(stream);
      int encoding = readInt(stream);
      int cSize = readInt(stream);
      if (encoding != 0) {
        byte[] bytes = readBytes(stream, cSize);
        return Bits.toInts(new CompressedData(bytes, 4, count).inflate(), stream.getOrder());
      } else {
        int[] readData = new int[count];
        for (int i = 0; i < count; i++)
          readData[i] = readInt(stream);
        return readData;
      }
    }
    case 'l': {
      int count = readInt(stream);
      int encoding = readInt(stream);
      int cSize = readInt(stream);
      if (encoding != 0) {
        byte[] bytes = readBytes(stream, cSize);
        return Bits.toLongs(new CompressedData(bytes, 8, count).inflate(), stream.getOrder());
      } else {
        long[] readData = new long[count];
        for (int i = 0; i < count; i++)
          readData[i] = readLong(stream);
        return readData;
      }
    }
    case 'f': {
      int count = readInt(stream);
      int encoding = readInt(stream);
      int cSize = readInt(stream);
      if (encoding != 0) {
        byte[] bytes = readBytes(stream, cSize);
        return Bits.toFloats(new CompressedData(bytes, 4, count).inflate(), stream.getOrder());
      } else {
        float[] readData = new float[count];
        for (int i = 0; i < count; i++)
          readData[i] = readFloat(stream);
        return readData;
      }
    }
    case 'd': {
      int count = readInt(stream);
      int encoding = readInt(stream);
      int cSize = readInt(stream);
      if (encoding != 0) {
        byte[] bytes = readBytes(stream, cSize);
        return Bits.toDoubles(new CompressedData(bytes, 8, count).inflate(), stream.getOrder());
      } else {
        double[] readData = new double[count];
        for (int i = 0; i < count; i++)
          readData[i] = readDouble(stream);
        return readData;
      }
    }
    default: throw new IOException("Unknown format: "+format+" ["+Integer.toHexString(format)+"]");
    }
  }

  public final void readProperties(IByteInputStream stream, int end, FbxObject obj) throws IOException {
    while (end > position) {
      Object property = readProperty(stream);
      if (property instanceof String) {
        if (obj.nameString == null) obj.nameString = (String)property;
      } else if (property instanceof Long) {
        if (obj.idName == null) obj.idName = ((Long)property).toString();
      }
    }
  }

  public final Geometry currentGeometry () {
    return geometries.get(geometries.size()-1);
  }

  public final Geometry currentObject () {
    if (currentToken == NodeToken.Model)
      return currentModel();
    else if (currentToken == NodeToken.Geometry)
      return currentGeometry();
    else
      return null;
  }

  public final FbxModel currentModel () {
    return models.get(models.size()-1);
  }

  public final EmbeddedTexture currentEmbeddedTexture () {
    return embeddedTextures.get(embeddedTextures.size()-1);
  }

  public final Document currentDocument () {
    return documents.get(documents.size()-1);
  }

  public final FbxMaterial currentMaterial () {
    return materials.get(materials.size()-1);
  }

  public final MaterialMap currentMapLink () {
    return mapLinks.get(mapLinks.size()-1);
  }

  public final Channel peekCurrentChannel () {
    TransformChain chain = currentTransformChain();
    if (chain == null) return null;
    return chain.axisStack.peek();
  }

  public final TransformTrack currentTrack () {
    return tracks.get(tracks.size() - 1);
  }

  public final TransformChain currentTransformChain () {
    TransformTrack track = currentTrack();
    if (track.chains.isEmpty())
      return null;
    return track.chains.get(track.chains.size()-1);
  }

  public final CurveData currentCurve () {
    return curves.get(curves.size()-1);
  }

  public final Cluster currentCluster () {
    return clusters.get(clusters.size()-1);
  }

  public final LayerElement currentLayerElement () {
    Array<LayerElement> objectLayers = currentObject().layers;
    return objectLayers.get(objectLayers.size()-1);
  }

  public enum PropertyName {
    Lcl_Translation, Lcl_Rotation, Lcl_Scaling,
    RotationPivot, RotationOffset, ScalingPivot, ScalingOffset, PreRotation, PostRotation,
    GeometricTranslation, GeometricRotation, GeometricScaling,
    EmissiveColor, AmbientColor, DiffuseColor, SpecularColor,
    ShininessExponent, Opacity,
    EmissiveFactor, AmbientFactor, DiffuseFactor, SpecularFactor,
    UVSet, IGNORE;
    public static final PropertyName fromName (String name) {
      try {
        return PropertyName.valueOf(name.replace("|", "_").replace(" ", "_"));
      } catch (Exception e) {
        return IGNORE;
      }
    }
  }

  final FbxObject findObjectByName (String name) {
    if (name == null)
      return null;
    for (FbxModel m : models) {
      FbxModel r = findModelByName(m, name);
      if (r != null)
        return r;
    }
    for (Geometry geometry : geometries) {
      if (name.equals(geometry.getName()))
        return geometry;
    }
    Cluster cluster = null;
    for (Cluster c : clusters) {
      if (name.equals(c.getName())) {
        cluster = c;
        break;
      }
    }
    if (cluster != null)
      return cluster;
    for (AnimationLayer c : layers) {
      if (name.equals(c.getName()))
        return c;
    }
    for (AnimationCurveGroup c : curveGroups) {
      if (name.equals(c.getName()))
        return c;
    }
    for (CurveNode c : curveNodes) {
      if (name.equals(c.getName()))
        return c;
    }
    for (CurveData c : curves) {
      if (name.equals(c.getName()))
        return c;
    }
    for (FbxMaterial c : materials) {
      if (name.equals(c.getName()))
        return c;
    }
    for (MaterialMap c : mapLinks) {
      if (name.equals(c.getName()))
        return c;
    }
    for (Document c : documents) {
      if (name.equals(c.getName()))
        return c;
    }
    for (TransformTrack t : tracks) {
      if (name.equals(t.getName()))
        return t;
    }
    return null;
  }

  public final float readFloatProperty (IByteInputStream stream) throws IOException {
    while (true) {
      Object obj = readProperty(stream);
      if (obj instanceof Double) {
        return ((Double)obj).floatValue();
      }
    }
  }

  /** can read the numeric part only from a property of type color */
  public final Color3 readColor (IByteInputStream stream) throws IOException {
    while (true) {
      Object obj = readProperty(stream);
      if (obj instanceof Double) {
        return new Color3(
                ((Double)obj).floatValue(), ((Double)readProperty(stream)).floatValue(),
                ((Double)readProperty(stream)).floatValue());
      }
    }
  }

  public final Mat4x4 readMatrix (IByteInputStream stream, int length) throws IOException {
    float[] values = readFloatArray(stream, length);
    if (values != null) {
      return new Mat4x4(values);
    }
    return null;
  }

  /** can read the numeric part only from a property of type Vec3 */
  public final Vec3 readVec3 (IByteInputStream stream) throws IOException {
    while (true) {
      Object obj = readProperty(stream);
      if (obj instanceof Double) {
        return new Vec3(
                ((Double)obj).floatValue(), ((Double)readProperty(stream)).floatValue(),
                ((Double)readProperty(stream)).floatValue());
      }
    }
  }

  public final Long readLongProperty (IByteInputStream stream) throws IOException {
    while (true) {
      Object obj = readProperty(stream);
      if (obj instanceof Long) {
        return (Long)obj;
      }
    }
  }

  public final float[] readFloatArray (IByteInputStream stream, int length) throws IOException {
    if (length == 0)
      return null;
    Object obj = readProperty(stream);
    if (obj instanceof Double) {
      float[] fa = new float[length];
      fa[0] = ((Double)obj).floatValue();
      for (int i = 1; i < length; i++) {
        readByte(stream); // skip type code
        fa[i] = (float)readDouble(stream);
      }
      return fa;
    } else if (obj instanceof float[]) {
      return (float[])obj;
    } else if (obj instanceof double[]){
      return toFloatArray((double[])obj);
    }
    return null;
  }

  public final int[] readIntArray (IByteInputStream stream, int length) throws IOException {
    if (length == 0)
      return null;
    Object obj = readProperty(stream);
    if (obj instanceof Integer) {
      int[] ia = new int[length];
      ia[0] = (int)(Integer)obj;
      for (int i = 1; i < length; i++) {
        readByte(stream); // skip type code
        ia[i] = readInt(stream);
      }
      return ia;
    } else if (obj instanceof int[]) {
      return (int[])obj;
    } else if (obj instanceof long[]){
      long[] la = (long[])obj;
      int[] ia = new int[la.length];
      for (int i = 0; i < la.length; i++)
        ia[i] = (int)la[i];
      return ia;
    }
    return null;
  }

  public final long[] readLongArray (IByteInputStream stream, int length) throws IOException {
    if (length == 0)
      return null;
    Object obj = readProperty(stream);
    if (obj instanceof Long) {
      long[] fa = new long[length];
      fa[0] = (long)(Long)obj;
      for (int i = 1; i < length; i++) {
        readByte(stream); // skip type code
        fa[i] = readLong(stream);
      }
      return fa;
    } else if (obj instanceof long[]) {
      return (long[])obj;
    }
    return null;
  }

  public final boolean isToken(NodeToken token) {
    return tokenState == token;
  }

  static final class CompressedData {
    private byte[] data;
    private int itemSize, itemCount;

    CompressedData(byte[] d, int itemSize, int itemCount) {
      this.data = d;
      this.itemSize = itemSize;
      this.itemCount = itemCount;
    }
  
    final byte[] inflate() throws IOException {
      ByteArrayOutputStream os = new ByteArrayOutputStream(itemSize * itemCount);
      try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
        byte[] buf = new byte[8192];
        int len;
        while ((len =in.read(buf)) != -1) {
          if (len > 0) os.write(buf, 0, len);
        }
      }
      return os.toByteArray();
    }
  }

  private final Mesh buildMesh(final Model model, FbxModel node, final Geometry geometry, HashSet<MeshKey> keys) {
    Mesh mesh = new Mesh ();
    mesh.name = cleanName(geometry.getDisplayName());
    if (!geometry.hasGeometryData()) return mesh;
    if (!geometry.translation.isZeroVector()) {
      mesh.setTransform(new Transform().setPosition(geometry.translation));
    }
    final boolean bones = model.skeleton != null && geometry.cluster != null;
    final boolean hasUv1 = geometry.uvs.containsKey(0);
    final boolean hasUv2 = geometry.uvs.containsKey(-1);
    final boolean hasVertexColor = geometry.colors != null;
    final boolean hasSmoothGrp = geometry.smoothingGroups != null;
    final boolean hasPolyMtl = geometry.materialIndexes != null && geometry.materialIndexes.length > 1;
    final boolean hasPolyTex = geometry.textureIndexes != null && geometry.textureIndexes.length > 1;
    
    LightingMode mesh_lm = settings.lighting;
    if (mesh_lm == LightingMode.Default) {
      float mesh_mb = settings.lightingSmoothAngle;
      if (hasSmoothGrp) {
        mesh_lm =
            mesh_mb > 0
            ? LightingMode.SmoothGroupAndAngle
            : LightingMode.SmoothGroup;
      } else {
        mesh_lm =
            mesh_mb > 0
            ? LightingMode.SmoothAngle
            : LightingMode.PerVertex;
      }
    }
    final boolean auto_normals = (mesh_lm != LightingMode.None);
    
    VertexData vertexData = new VertexData();
    vertexData.positions = new Vec3Array(geometry.vertices);
    if (hasUv1) {
      vertexData.texCoords = new Vec2Array(geometry.uvs.get(0));
    }
    if (hasUv2) {
      vertexData.texCoords2 = new Vec2Array(geometry.uvs.get(-1));
    }
    if (hasVertexColor) {
      byte[] ca = new byte[4];
      int colors_num = geometry.colors.length/4;
      vertexData.colors = new VecByteArray(4, colors_num);
      for (int i = 0; i < colors_num; i++) {
        int ofs = i * 4;
        ca[0] = Color4.floatToByte(geometry.colors[ofs + 0]);
        ca[1] = Color4.floatToByte(geometry.colors[ofs + 1]);
        ca[2] = Color4.floatToByte(geometry.colors[ofs + 2]);
        ca[3] = Color4.floatToByte(geometry.colors[ofs + 3]);
        vertexData.colors.set(i, ca);
      }
    }
    if (auto_normals && geometry.normals != null) {
      vertexData.normals = new Vec3Array(geometry.normals);
    }
    
    HashMap<String, VertexData> targets = new HashMap<String, VertexData>();
    for (LayerElement layer : geometry.layers) {
      if (layer == null || layer.indices == null || layer.values == null)
        continue;
      float[] layer_uv = layer.valuesByLayer.get(0);
      float[] layer_uv2 = layer.valuesByLayer.get(-1);
      VertexData targetData = new VertexData();
      targetData.positions = vertexData.positions.clone();
      if (hasUv1 && layer_uv != null) {
        targetData.texCoords = vertexData.texCoords.clone();
      }
      if (hasUv2 && layer_uv2 != null) {
        targetData.texCoords2 = vertexData.texCoords2.clone();
      }
      if (auto_normals && layer.coords != null) {
        targetData.normals = vertexData.normals.clone();
      }
      Vec3 pos = new Vec3();
      Vec2 tcd = new Vec2();
      Vec3 ofs = new Vec3();
      for (int i = 0; i < layer.indices.length; i++) {
        int ii = layer.indices[i];
        pos.set((float)(layer.values [i*3+0] - geometry.translation.x),
            (float)(layer.values [i*3+1] - geometry.translation.y),
            (float)(layer.values [i*3+2] - geometry.translation.z));
        targetData.positions.add(ii, pos);
        if (hasUv1 && layer_uv != null) {
          tcd.set(layer_uv[i*2+0], layer_uv[i*2+1]);
          targetData.texCoords.add(ii, tcd);
        }
        if (hasUv2 && layer_uv2 != null) {
          tcd.set(layer_uv2[i*2+0], layer_uv2[i*2+1]);
          targetData.texCoords2.add(ii, tcd);
        }
        if (auto_normals && layer.coords != null) {
          ofs.set(layer.coords[i*3+0], layer.coords[i*3+1], layer.coords[i*3+2]);
          targetData.normals.add(ii, ofs);
        }
      }
      targets.put(layer.getName(), targetData);
    }
    if (targets.isEmpty()) targets = null;
          
    Transform hierarhy = node.preTransform.toTransform();
    if (!hierarhy.isIdentity()) {
      Mat4x4 matrix = new Mat4x4();
      hierarhy.getMatrix(matrix);
      vertexData.multiply(matrix);
      if (targets != null) {
        for (VertexData target : targets.values())
          target.multiply(matrix);
      }
    }
    
    if (bones) {
      int vnum = vertexData.positions.length;
      SkinVertex[] skin = new SkinVertex[vnum];
      for (int i=0;i<vnum;i++) {
        skin[i] = new SkinVertex(0);
      }
      for (Cluster cluster : geometry.cluster.childClusters) {
        if (cluster.targetModel != null) {
          String name = cluster.targetModel.getName();
          int bone = boneIndexByName.get(name);
          int weights = cluster.weightCount();
          for (int i=0;i<weights;i++) {
            int vertex = cluster.indexes[i];
            float weight = cluster.weights[i];
            SkinVertex v = skin[vertex];
            int len = v.ids.length;
            SkinVertex next = new SkinVertex(len+1);
            System.arraycopy(v.ids, 0, next.ids, 0, len);
            System.arraycopy(v.weights, 0, next.weights, 0, len);
            next.ids[len] = bone;
            next.weights[len] = weight;
            skin[vertex] = next;
          }
        }
      }
      SkinData skinData = new SkinData(vnum);
      for (int i = 0; i < vnum; i++) {
        SkinVertex current = skin[i];
        current.weld();
        skinData.skinVertices.set(i, current);
      }
      vertexData.skin = skinData;
    }

    int polyMapIfs = geometry.materialIndexes != null && geometry.materialIndexes.length == 1 ? geometry.materialIndexes[0] : -1;
    int polyTexIfs = geometry.textureIndexes != null && geometry.textureIndexes.length == 1 ? geometry.textureIndexes[0] : -1;
    int[] uvIndexes = geometry.vertexIndexes.get(0);
    int[] uvIndexes2 = geometry.vertexIndexes.get(-1);
    GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
    VertexIndexed.Array array = new VertexIndexed.MultipleIndexArray();
    for (int i = 0, polyNumber=0, len = geometry.polygonIndexes.length; i < len; i++) {
      int index = geometry.polygonIndexes[i];
      boolean confirmFace = false;
      if (index < 0) {
        index = -index -1;
        confirmFace = true;
      }
      array.addVertex(
          index,
          hasUv1 ? (uvIndexes != null ? uvIndexes[i] : index) : 0,
          hasUv2 ? (uvIndexes2 != null ? uvIndexes2[i] : index) : 0,
          auto_normals ? index : 0,
              hasVertexColor ? (geometry.colorIndexes != null ? geometry.colorIndexes[i] : index) : 0,
                  bones ? index : 0);
      if (!confirmFace && i < len-1) continue;
      {
        FbxMaterial node_mtl = node.materialAt(hasPolyMtl ? geometry.materialIndexes[polyNumber] : polyMapIfs);
        MaterialMap node_tex = node.textureAt(hasPolyTex ? geometry.textureIndexes[polyNumber] : polyTexIfs);
        MeshKey key = null;
        int key_index = -1;
        if (node_mtl != null || node_tex != null) {
          key = new MeshKey(node_mtl, node_tex);
          if (!keys.contains(key)) {
            key.index = keys.size();
            keys.add(key);
            key_index = key.index;
          } else for (MeshKey o : keys) {
            if (o.equals(key)) {
              key_index = o.index;
              break;
            }
          }
        }
        int poly_smg = hasSmoothGrp ? geometry.smoothingGroups[polyNumber] : 1;
        FacesIndexed lcsIndices = storage.getStorage(key_index);
        lcsIndices.storePolygon(poly_smg, array, vertexData.positions);
        array.clear();
        polyNumber++;
      }
    }
    if (node == geometry) {
      geometry.clearBuffers();
    }
    GeometryIndexed gi = new GeometryIndexed(mesh_lm, settings.lightingSmoothAngle);
    gi.setFaces(storage);
    mesh.getGeometries().addAll(gi.buildGeometry(vertexData, false, targets == null));
    if (targets != null) {
      gi.fillTargets(mesh, targets);
    }
    return mesh;
  }

  public final void resolveScene(final Model model) {
    for (Connection c : connections) {
      FbxObject source = findObjectByName(c.source);
      FbxObject target = findObjectByName(c.target);
      if (source == null || target == null) continue;
      {
        if (target instanceof FbxModel) {
          FbxModel parent = (FbxModel)target;
          if (source instanceof FbxModel) {
            FbxModel child = removeModelByName(models, c.source);
            parent.children.add(child);
          } else {
            if (source instanceof Document) {
              Document d = (Document)source;
              if (parent.type == null) {
                parent.type = d.name;
              }
            }
            else if (source instanceof Geometry) {
              Geometry child = (Geometry)source;
              parent.geometries.add(child);
            }
            else if (source instanceof Cluster) {
              Cluster child = (Cluster)source;
              if (parent.cluster != null) {
                throw new RuntimeException ();
              }
              parent.cluster = child;
            }
            else if (source instanceof FbxMaterial) {
              FbxMaterial child = (FbxMaterial)source;
              parent.materials.add(child);
            }
            else if (source instanceof MaterialMap) {
              MaterialMap child = (MaterialMap)source;
              parent.textures.add(child);
            }
            else if (source instanceof CurveNode) {
              CurveNode child = (CurveNode)source;
              child.targetModel = (FbxModel)target;
            }
          }
        }
        else if (target instanceof Geometry) {
          Geometry parent = (Geometry)target;
          if (source instanceof Cluster) {
            Cluster child = (Cluster)source;
            if (parent.cluster != null && parent.cluster != child) {
              throw new RuntimeException ();
            }
            parent.cluster = child;
          }
        }
        else if (target instanceof Cluster) {
          Cluster parent = (Cluster)target;
          if (source instanceof FbxModel) {
            if (parent.targetModel != null && parent.targetModel != source) {
              throw new RuntimeException ();
            }
            parent.targetModel = (FbxModel)source;
          }
          else if (source instanceof Cluster) {
            Cluster child = (Cluster)source;
            parent.childClusters.add(child);
          }
        }
        else if (target instanceof CurveNode) {
          CurveNode parent = (CurveNode)target;
          if (source instanceof CurveData) {
            CurveData child = (CurveData)source;
            for (int i=0;i<parent.curveChannels.length;i++) {
              if (parent.curveChannels [i] == null) {
                parent.curveChannels [i] = child;
                break;
              }
            }
          }
        }
        else if (target instanceof FbxMaterial) {
          FbxMaterial parent = (FbxMaterial)target;
          if (source instanceof MaterialMap) {
            MaterialMap child = (MaterialMap)source;
            parent.maps.add(child);
            if (c.property != null) {
            if (c.property.contains("Diffuse")) child.mapType = com.ixledex.material.Map.MapType.Diffuse;
            else if (c.property.contains("Normal")) child.mapType = com.ixledex.material.Map.MapType.Normal;
            else if (c.property.contains("Transparency")) child.mapType = com.ixledex.material.Map.MapType.Opacity;
            else if (c.property.contains("Spec")) child.mapType = com.ixledex.material.Map.MapType.Specular;
            else if (c.property.contains("Emissive")) child.mapType = com.ixledex.material.Map.MapType.Emission;
            else Log.print("Unknown map:"+c.property);
            }
          }
        }
        else if (target instanceof AnimationLayer) {
          AnimationLayer parent = (AnimationLayer)target;
          if (source instanceof AnimationCurveGroup) {
            AnimationCurveGroup child = (AnimationCurveGroup)source;
            parent.nodeSets.add(child);
          }
        }
        else if (target instanceof AnimationCurveGroup) {
          AnimationCurveGroup parent = (AnimationCurveGroup)target;
          if (source instanceof CurveNode) {
            CurveNode child = (CurveNode)source;
            parent.nodes.add(child);
          }
        }
      }
    }
    for (Cluster cluster : clusters) {
      if (cluster.targetModel != null) {
        cluster.targetModel.type = "Skeleton";
      }
    }
    
    boolean extractTextures = settings.options.isReaderFbxExtractTexture();
    {
      TextureList textures = model.assets.textures;
      HashMap<String, Texture> textureCache = new HashMap<String, Texture> ();
      try {
        for (EmbeddedTexture tex : embeddedTextures) {
          String filename = tex.resolveName();
          byte[] bytes = tex.data;
          tex.data = null;
          if (bytes == null || filename == null) continue;
          if (extractTextures) {
            String path = settings.stream.getLocation();
            if (!isInsideFolder(path, filename)) {
              Log.print("Skipped embedded texture outside model folder: "+filename);
              continue;
            }
            Stream file = new Stream(path, filename);
            if (!file.exists()) {
              try (OutputStream out = file.openOut()) {
                out.write(bytes);
              } catch (Throwable t) {Log.printStack(t);}
            }
          } else if (textures != null) {
            ByteArrayInputStream memory = new ByteArrayInputStream(bytes);
            Stream stream = new Stream(memory, filename);
            ITexture mem_tex = TextureIO.get().readTexture(stream);
            if (mem_tex != null) {
              TextureParam texparam = model.assets.textures.getDefaultTextureParam();
              tex.texture = model.assets.textures.use(filename);
              textures.read(tex.texture, new ITexture[]{mem_tex}, texparam);
              textureCache.put(filename, tex.texture);
            }
          }
        }
        HashSet<MeshKey> keys = new HashSet<MeshKey> ();
        if (readAnimations) {
          buildSkeleton(model);
        }
        for (FbxModel meshNode : models) {
          convertModel(model, meshNode, model.getMeshes(), keys, null);
        }
        if (readAnimations) {
          if (model.skeleton != null) {
            bakeBindPose(model);
          }
          if (model.getNumAnimations() == 0) {
            float[] end_time = new float[] {0f};
            findEndTime(model, end_time);
            if (end_time[0] > 0f) {
              Animation a = new Animation();
              a.start = 0f;
              a.end = end_time[0];
              a.speed = 45f;
              a.loop = a.start;
              model.addAnimation(a);
              model.getAnimationContext().setAnimation(a);
            }
          }
        }
        Array<MaterialStandard> materials = new Array<> (keys.size());
        materials.setSize(keys.size());
        for (MeshKey key : keys) {
          FbxMaterial m = key.material;
          MaterialMap textureLink = key.textureLink;
          MaterialStandard material = new MaterialStandard();
          SurfaceStandard standard = material.getSurfaceDefault();
          MapList mapList = standard.getMapList();
          if (m != null) {
            material.setName(cleanName(m.getDisplayName()));
            if (m.ambient != null) {
              standard.ambient.set(m.ambient);
              standard.ambient.multiply(standard.ambient, m.ambientFactor);
            }
            if (m.diffuse != null) {
              standard.diffuse.set(m.diffuse);
              standard.diffuse.multiply(standard.diffuse, m.diffuseFactor);
            }
            if (m.specular != null) {
              standard.specular.set(m.specular);
              standard.specular.multiply(standard.specular, m.specularFactor);
            }
            if (m.emission != null) {
              standard.emission.set(m.emission);
              standard.emission.multiply(standard.emission, m.emissiveFactor);
            }
            if (m.shininess > 0)
              standard.setShininess(m.shininess);
            standard.setTransparency(1-m.transparency);
            for (MaterialMap map : m.maps) {
              String res_name = map.resolveName();
              if (res_name == null || map.mapType == null || mapList.get(map.mapType) != null)
                continue;
              com.ixledex.material.Map m3 = new com.ixledex.material.Map(map.mapType);
              m3.setTexture(textureCache.get(res_name));
              if (m3.getTextureName() == null)
                m3.setTexture(model.assets, settings.textureName(res_name));
              if (m3.getTextureName() != null)
                mapList.put(m3);
            }
            if (mapList.get(com.ixledex.material.Map.MapType.Diffuse) == null) {
              com.ixledex.material.Map m2 = new com.ixledex.material.Map(com.ixledex.material.Map.MapType.Diffuse);
              for (MaterialMap map : m.maps) {
                String res_name = map.resolveName();
                if (res_name == null || map.mapType != null)
                  continue;
                m2.setTexture(textureCache.get(res_name));
                if (m2.getTextureName() == null)
                  m2.setTexture(model.assets, settings.textureName(res_name));
                if (m2.getTextureName() != null) {
                  mapList.put(m2);
                  break;
                }
              }
            }
          }
          if (textureLink != null) {
            if (material.getName() == null)
              material.setName(cleanName(textureLink.getDisplayName()));
            String res_name = textureLink.resolveName();
            if (res_name != null && mapList.get(com.ixledex.material.Map.MapType.Diffuse) == null) {
              com.ixledex.material.Map m2 = new com.ixledex.material.Map(com.ixledex.material.Map.MapType.Diffuse);
              m2.setTexture(textureCache.get(res_name));
              if (m2.getTextureName() == null)
                m2.setTexture(model.assets, settings.textureName(res_name));
              if (m2.getTextureName() != null)
                mapList.put(m2);
            }
          }
          materials.set(key.index, material);
        }
        model.setMaterials(materials);
      } finally {
        for (Texture tex : textureCache.values()) {
          tex.release();
        }
      }
    }
  }

  private final boolean buildAnimation(Model model, JointMotion bindPose, String name, HashMap<FbxModel, KeyFrame<Transform>> track_channels) {
    float endTime = 0;
    JointMotion jointMotion = bindPose.duplicateHierarchy(name);
    for (int j1=0;j1 < jointMotion.joints.length;j1++) {
      Joint joint = jointMotion.joints[j1];
      KeyFrame<Transform> modifier = track_channels.get(modelByName.get(joint.getName()));
      if (modifier == null) {
        modifier = bindPose.joints[j1].keys.clone();
      } else {
        Array<FbxModel> ancestors = modelsByJoint.get(j1);
        if (ancestors != null) {
          for (FbxModel model_ancestor : ancestors) {
            modifier = KeyFrameTransform.multiply(track_channels.get(model_ancestor), modifier);
          }
        }
      }
      endTime = MathFunc.max(endTime, modifier.getEndTime());
      joint.keys = modifier;
    }
    Animation anim  = new Animation ();
    anim.start = 0f;
    anim.end = endTime;
    anim.loop = 0f;
    anim.loopDuration = 0f;
    anim.speed = 45f;
    model.addAnimation(anim, jointMotion);
    return true;
  }
  
  private final boolean buildAnimationLayer(Model model, AnimationLayer layer) {
    JointMotion bindPose = model.skeleton.getBindPose();
    HashMap<FbxModel, KeyFrame<Transform>> track_channels = new HashMap<FbxModel, KeyFrame<Transform>> ();
    for (int j1=0;j1 < bindPose.joints.length;j1++) {
      Joint joint = bindPose.joints[j1];
      FbxModel model_node = modelByName.get(joint.getName());
      if (model_node == null) continue;
      for (AnimationCurveGroup curveSet : layer.nodeSets) {
        CurveSampler channels = curveSet.findCurveSet(model_node);
        if (channels == null) continue;
        KeyFrame<Transform> modifier = channels.sample(model_node.lclTransform);
        if (modifier == null) continue;
        track_channels.put(model_node, modifier);
        break;
      }
    }
    return buildAnimation(model, bindPose, cleanName(layer.getDisplayName()), track_channels);
  }

  private void buildSkeleton(Model model) {
    for (FbxModel model_node : models) registerBoneNames(model_node);
    if (boneIndexByName.isEmpty()) return;
    
    Joint[] joints = new Joint[boneIndexByName.size()];
    for (Map.Entry<String, Integer> entry : boneIndexByName.entrySet()) {
      String key = entry.getKey();
      int index = entry.getValue();
      FbxModel model_node = (FbxModel)findObjectByName(key);
      Joint joint = new Joint(cleanName(model_node.getDisplayName()));
      modelByName.put(joint.getName(), model_node);
      Array<FbxModel> ancestors = new Array<> ();
      Integer parent_model_joint = null;
      FbxModel joint_model = findParentModel(model_node);
      while (joint_model != null) {
        Integer mi = boneIndexByName.get(joint_model.getName());
        if (mi != null) {
          parent_model_joint = mi;
          break;
        }
        ancestors.add(joint_model);
        joint_model = findParentModel(joint_model);
      }
      if (parent_model_joint != null) {
        joint.setParent(parent_model_joint);
      }
      if (!ancestors.isEmpty()) {
        modelsByJoint.put(index, ancestors);
      }
      Transform transform = model_node.lclTransform.toTransform();
      for (int j = 0; j < ancestors.size(); j++) {
        Transform ancestor_transform = ancestors.get(j).lclTransform.toTransform();
        transform.multiply(ancestor_transform, transform);
      }
      joint.keys.insert(0, transform);
      joints[index] = joint;
    }
    JointMotion bindPose = new JointMotion("bind-pose", joints);
    model.skeleton = new Skeleton(bindPose);
    model.addAnimationBindPose();
    if (layers.isEmpty()) {
      for (TransformTrack transformTrack : tracks) {
        bindPose = model.skeleton.getBindPose();
        HashMap<FbxModel, KeyFrame<Transform>> track_channels = new HashMap<FbxModel, KeyFrame<Transform>> ();
        for (TransformChain chain : transformTrack.chains) {
          FbxModel model_node = chain.findTargetModel(this);
          if (model_node == null || track_channels.containsKey(model_node)) continue;
          KeyFrame<Transform> modifier = chain.buildKeyFrame(this);
          if (modifier == null) continue;
          track_channels.put(model_node, modifier);
        }
        buildAnimation(model, bindPose, transformTrack.getDisplayName(), track_channels);
      }
    } else {
      for (AnimationLayer layer : layers) {
        buildAnimationLayer(model, layer);
      }
    }
    Animation anim = model.getAnimation(model.getNumAnimations()>1?1:0);
    model.getAnimationContext().setAnimation(anim);

    HashMap<Integer, Integer> map = model.skeleton.sort();
    model.skeleton.makeBindPoseMatrices();
    {
      if (map != null)
        model.skeleton.applySort(model, map);
    }
  }

  private void applyTransform(Mesh mesh, Transform b) {
    KeyFrame<Transform> keyFrame = mesh.getTransforms();
    if (keyFrame != null || b != null) {
      Transform a = new Transform();
      if (b != null)
        a.set(b);
      if (keyFrame != null) {
        a.multiply(a, keyFrame.getValueAt(0));
        mesh.setTransforms(null);
      }
      if (!a.isIdentity()) {
        Mat4x4 matrix = new Mat4x4();
        a.getMatrix(matrix);
        for (GeometryData data : mesh.getGeometries()) {
          data.getVertices().multiply(matrix);
        }
        b = a;
      } else {
        b = null;
      }
    }
    for (Mesh child : mesh.getChilds()) {
      applyTransform(child, b);
    }
  }

  private final void applyJointTransforms(Mesh mesh, JointMotion jointMotion, Mat4x4[] inverseBindPose) {
    if (mesh.isLinkedToJoint()) {
      Joint bone = jointMotion.getJoint(mesh.getLinkToJoint());
      int bone_index = jointMotion.indexOf(bone);
      Mat4x4 matrix = inverseBindPose[bone_index];
      if (matrix != null) {
        Transform t = new Transform();
        t.setMatrix (matrix);
        mesh.transform(t);
      }
    }
    for (Mesh child : mesh.getChilds()) {
      applyJointTransforms(child, jointMotion, inverseBindPose);
    }
  }

  /** adds source * weight to target, element by element */
  private static final void addWeighted(Mat4x4 target, Mat4x4 source, float weight) {
    target.m[0] += source.m[0] * weight;
    target.m[4] += source.m[4] * weight;
    target.m[8] += source.m[8] * weight;
    target.m[12] += source.m[12] * weight;
    target.m[1] += source.m[1] * weight;
    target.m[5] += source.m[5] * weight;
    target.m[9] += source.m[9] * weight;
    target.m[13] += source.m[13] * weight;
    target.m[2] += source.m[2] * weight;
    target.m[6] += source.m[6] * weight;
    target.m[10] += source.m[10] * weight;
    target.m[14] += source.m[14] * weight;
    target.m[3] += source.m[3] * weight;
    target.m[7] += source.m[7] * weight;
    target.m[11] += source.m[11] * weight;
    target.m[15] += source.m[15] * weight;
  }

  private final void skinMesh(Mesh mesh, JointMotion jointMotion, Mat4x4[] bindOffsets, Mat4x4[] inverseBindPose, boolean usePointTransforms) {
    for (GeometryData data : mesh.getGeometries()) {
      if (data.getVertices().hasSkinning() && usePointTransforms) {
        VertexData vertices = data.getVertices();
        Vec3Array positions = vertices.positions;
        SkinVertices skinVertices = vertices.skin.skinVertices;
        int vnum = positions.length;
        int last = jointMotion.joints.length;
        Vec3 pos = new Vec3();
        Mat4x4 identity = Mat4x4.identity();
        boolean[] used = new boolean[last];
        for (int i = 0; i < vnum; i++) {
          int numWeights = skinVertices.getNumWeights(i);
          for (int w = 0; w < numWeights; w++) {
            used[skinVertices.getMatrixID(i, w)] = true;
          }
        }
        last--;
        int usedCount = 0;
        // a used joint below another used joint is not a root
        joints:
        for (int j = last; j >= 0; j--) {
          if (used[j]) {
            usedCount++;
            Joint joint = jointMotion.joints[j];
            do {
              if (joint.getParent() == -1) {
                continue joints;
              }
              joint = jointMotion.joints[joint.getParent()];
            } while (!used[jointMotion.indexOf(joint)]);
            used[j] = false;
          }
        }
        if (usedCount > 1) {
          Mat4x4 rootInverse = null;
          HashSet<Integer> roots = new HashSet<>();
          for (; last >= 0; last--) {
            if (used[last]) {
              roots.add(last);
            }
          }
          if (roots.size() != 1) {
            Log.printf("Multiple root for %s\n", mesh.name);
            continue;
          }
          int root = roots.iterator().next();
          if (bindOffsets[root] != null) {
            rootInverse = new Mat4x4();
            rootInverse.inverse(bindOffsets[root]);
          }
          for (int i = 0; i < vnum; i++) {
            SkinVertex vertex = skinVertices.get(i);
            int numWeights = vertex.weights.length;
            if (numWeights > 0) {
              Mat4x4 blended = new Mat4x4();
              int found = 0;
              for (int w = 0; w < numWeights; w++) {
                int id = vertex.ids[w];
                float weight = vertex.weights[w];
                Mat4x4 offset = bindOffsets[id];
                if (offset != null) {
                  found++;
                  addWeighted(blended, offset, weight);
                } else {
                  addWeighted(blended, identity, weight);
                }
              }
              if (found != 0) {
                if (rootInverse != null) {
                  blended.multiply(blended, rootInverse);
                }
                positions.get(i, pos);
                blended.multiply(pos, pos);
                positions.set(i, pos);
              }
            }
          }
        }
      }
    }
    for (Mesh child : mesh.getChilds()) {
      skinMesh(child, jointMotion, bindOffsets, inverseBindPose, usePointTransforms);
    }
  }

  private void bindMeshToSkeleton (Skeleton skeleton, Mesh mesh) {
    if (mesh.isLinkedToJoint()) {
      JointMotion bindPose = skeleton.getBindPose();
      Joint bone = bindPose.getJoint(mesh.getLinkToJoint());
      int bone_index = bindPose.indexOf(bone);
      if (bone_index >= 0) {
        Mat4x4 matrix = new Mat4x4();
        skeleton.getBindPoseMatrixInv(bone_index, matrix);
        matrix.inverse (matrix);
        for (GeometryData data : mesh.getGeometries()) {
          data.getVertices().multiply(matrix);
        }
        for (Mesh child : mesh.getChilds()) {
          Transform t = new Transform();
          t.setMatrix (matrix);
          child.transform(t);
        }
      }
    } else {
      for (Mesh child : mesh.getChilds()) {
        bindMeshToSkeleton(skeleton, child);
      }
    }
  }

  private final void bakeBindPose(Model model) {
    {
      for (Mesh mesh : model.getMeshes()) {
        applyTransform(mesh, null);
      }
    }
    JointMotion bindPose = model.skeleton.getBindPose();
    Mat4x4 common_matrix_link = null;
    boolean same_link = true;
    for (int j1=0, jnum=bindPose.joints.length; j1 < jnum; j1++) {
      Joint joint = bindPose.joints [j1];
      String jointName = joint.getName();
      FbxModel jointModel = modelByName.get(jointName);
      Cluster c = findClusterByModel(jointModel);
      if (c == null || c.transformLink == null) continue;
      if (common_matrix_link == null) {
        common_matrix_link = c.transformLink.clone();
      } else if (!common_matrix_link.equals(c.transformLink)) {
        same_link = false;
        break;
      }
    }
    Mat4x4[] inverseBindPose = new Mat4x4[bindPose.joints.length];
    for (int j1=0, jnum=bindPose.joints.length; j1 < jnum; j1++) {
      Joint joint = bindPose.joints [j1];
      String jointName = joint.getName();
      FbxModel jointModel = modelByName.get(jointName);
      Cluster c = findClusterByModel(jointModel);
      if (c != null) {
        Mat4x4 link = !same_link ? c.transformLink : c.linkTransform;
        if (link != null) {
          inverseBindPose[j1] = !same_link ? c.transformLink.clone() : c.linkTransform.clone();
          if (same_link) {
            inverseBindPose[j1].inverse(inverseBindPose[j1]);
          }
        }
      }
    }
    Mat4x4[] absoluteMatrices = Mat4x4.allocate(bindPose.joints.length);
    bindPose.getAbsoluteMatrices(absoluteMatrices, 0);
    bindPose.relativeToAbsolute();
    for (int j1=0;j1<inverseBindPose.length;j1++) {
      Mat4x4 inverseMatrix = inverseBindPose[j1];
      if (inverseMatrix != null) {
        Transform transform = new Transform();
        transform.setMatrix(inverseMatrix);
        Joint joint = bindPose.joints [j1];
        KeyFrame<Transform> key = joint.keys;
        key.clear();
        key.insert(0, transform);
      }
    }
    bindPose.absoluteToRelative();
    model.skeleton.makeBindPoseMatrices();
    Mat4x4 m = new Mat4x4();
    int mats = 0;
    Mat4x4[] bindOffsets = new Mat4x4[bindPose.joints.length];
    for (int j=0,len=absoluteMatrices.length;j<len;j++) {
      Mat4x4 absoluteMatrix = absoluteMatrices[j];
      Mat4x4 inverseMatrix = inverseBindPose[j];
      if (inverseMatrix == null) continue;
      m.inverse(absoluteMatrix);
      Mat4x4 bindOffset = new Mat4x4();
      bindOffset.multiply(inverseMatrix, m);
      boolean merged = false;
      if (bindOffset.isIdentity()) {
        merged = true;
      } else {
        Transform tr = new Transform();
        tr.setMatrix(bindOffset);
        merged = IxleDex.get().isMerge(1, tr, new Transform());
        if (merged) {
          bindOffset.setIdentity();
        }
      }
      if (!merged) {
        bindOffsets[j] = bindOffset;
        mats++;
      }
    }
    if (mats > 0) {
      boolean usePointTransforms = !settings.options.isReaderFbxFixSkeleton();
      for (Mesh mesh : model.getMeshes()) {
        skinMesh(mesh, bindPose, bindOffsets, inverseBindPose, usePointTransforms);
        applyJointTransforms(mesh, bindPose, inverseBindPose);
      }
    }
    for (Mesh mesh : model.getMeshes()) {
      bindMeshToSkeleton(model.skeleton, mesh);
    }
  }

  private static boolean isInsideFolder(String folder, String name) {
    try {
      Path dir = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
      Path target = dir.resolve(name).normalize();
      return target.startsWith(dir) && !target.equals(dir);
    } catch (InvalidPathException e) {
      return false;
    }
  }

  private static float[] toFloatArray(double[] arr) {
    float[] r = new float[arr.length];
    for (int i=0;i<arr.length;i++)
      r[i] = (float)arr[i];
    return r;
  }

  private final Cluster findClusterByModel (FbxModel node) {
    for (Cluster cl : clusters) {
      if (cl.targetModel == node) {
        return cl;
      }
    }
    return null;
  }

  private final FbxModel removeModelByName(Array<FbxModel> list, String name) {
    for (FbxModel model : list) {
      if (name.equals(model.getName())) {
        list.remove(model);
        return model;
      }
      FbxModel model2 = removeModelByName(model.children, name);
      if (model2 != null) {
        return model2;
      }
    }
    return null;
  }

  private final FbxModel findParentModel (FbxModel model) {
    for (FbxModel model2 : models) {
      FbxModel model_ancestor = findAncestorOf(model2, model);
      if (model_ancestor != null) {
        return model_ancestor;
      }
    }
    return null;
  }

  static final class MeshKey {
    final FbxMaterial material;
    final MaterialMap textureLink;
    int index;
    public MeshKey (FbxMaterial material2, MaterialMap tex_link) {
      this.material = material2;
      this.textureLink = tex_link;
    }
    @Override
    public final int hashCode () {
      final int prime = 31;
      long result = 1;
      result = prime * result + ((material == null) ? 0 : material.hashCode());
      result = prime * result + ((textureLink == null) ? 0 : textureLink.hashCode());
      return (int)(result ^ (result >> 32));
    }
    @Override
    public final boolean equals (Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      MeshKey other = (MeshKey)obj;
      if (other.material != material)
        return false;
      if (other.textureLink != textureLink)
        return false;
      return true;
    }
  }

  private final FbxModel findModelByName(FbxModel model, String name) {
    if (name.equals(model.getName())) {
      return model;
    }
    for (FbxModel child : model.children) {
      FbxModel result = findModelByName(child, name);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  private final FbxModel findAncestorOf(FbxModel model, FbxModel child) {
    if (model.children.contains(child)) {
      return model;
    }
    for (FbxModel model2 : model.children) {
      FbxModel model_ancestor = findAncestorOf(model2, child);
      if (model_ancestor != null) {
        return model_ancestor;
      }
    }
    return null;
  }

  static final String cleanName (String displayName) {
    int index = displayName.indexOf("\u0000\u0001");
    return index < 0 ? displayName : displayName.substring(0, index).trim();
  }

  private final void findEndTime(Model model, float[] endTime) {
    for (Mesh m : model.getMeshes()) {
      findMeshEndTime(m, endTime);
    }
    for (Model root : model.getChilds()) {
      findEndTime(root, endTime);
    }
  }

  private final void findMeshEndTime(Mesh mesh, float[] endTime) {
    KeyFrame<Transform> keys = mesh.getTransforms();
    if (keys != null) {
      endTime[0] = MathFunc.max(endTime[0], keys.getEndTime());
    }
    for (Mesh child : mesh.getChilds()) {
      findMeshEndTime(child, endTime);
    }
  }

  private final void convertModel(Model model, FbxModel node, final Array<Mesh> parent, final HashSet<MeshKey> keys, String linkTo) {
    if ((node.type != null && node.type.equals("Light"))) {
      return;
    }
    if (connections.isEmpty()) {
      node.materials.addAll(materials);
      node.textures.addAll(mapLinks);
    }
    String jointName = null;
    Mesh mesh;
    if (!node.isSkeleton()) {
      mesh = buildMesh(model, node, node, keys);
      if (linkTo != null) {
        mesh.setLinkToJoint(linkTo);
      }
      for (Geometry geometry : node.geometries) {
        Mesh mesh2 = buildMesh(model, node, geometry, keys);
        if (mesh2.getNumGeometries() > 0) {
          if (!node.translation.isZeroVector()) {
            Transform tr = new Transform();
            Vec3 vo = new Vec3().subtract(Vec3.ZERO, node.translation);
            tr.setPosition(vo);
            if (mesh2.getTransforms() != null) {
              KeyFrameTransform.multiply(mesh2.getTransforms(), tr, false);
            } else {
              mesh2.setTransform(tr);
            }
          }
          mesh.addChild(mesh2);
        }
      }
      Transform bind_pre_local = node.lclTransform.toTransform();
      KeyFrame<Transform> mesh_keys = !bind_pre_local.isIdentity() ? new KeyFrame<Transform>() : null;
      if (mesh_keys != null) {
        mesh_keys.insert(0f, bind_pre_local);
      }
      mesh.setTransforms(KeyFrameTransform.multiply(mesh_keys, mesh.getTransforms()));
      IExtraAsset listener = settings.extraAsset;
      if (listener != null && node.type != null && node.type.equals("Camera")) {
        String nodename = cleanName(node.getDisplayName());
        Transform transform = new Transform();
        KeyFrame<Transform> transforms = mesh.getTransforms();
        if (!transforms.isEmpty()) {
          transform.set(transforms.getValueAt(0));
        }
        try {
          listener.onReadCamera(nodename, transform);
        } catch (Throwable e) {
          Log.printStack(e);
        }
      }
    } else {
      jointName = cleanName(node.getDisplayName());
      mesh = null;
    }
    for (FbxModel child : node.children) {
      convertModel(model, child, mesh != null ? mesh.getChilds() : parent, keys, jointName);
    }
    if (mesh != null && hasGeometry(mesh)) {
      parent.add(mesh);
    }
  }

  private static final boolean hasGeometry(Mesh mesh) {
    if (mesh.getNumGeometries() > 0)
      return true;
    for (Mesh child : mesh.getChilds()) {
      if (hasGeometry(child)) {
        return true;
      }
    }
    return false;
  }

  private void registerBoneNames(FbxModel node) {
    if (node.isSkeleton()) {
      String name = node.getName();
      if (!boneIndexByName.containsKey(name)) {
        boneIndexByName.put(name, boneIndexByName.size());
      }
    }
    for (FbxModel child : node.children) {
      registerBoneNames(child);
    }
  }
  public enum NodeToken {
    FBXVersion, Objects, NodeAttribute, Geometry,
    Models, Model, TypeFlags, P, Property,
    Vertices, PolygonVertexIndex, Edges, Visibility,
    LayerElementColor, Colors, ColorIndex,
    LayerElementNormal, Normals,
    LayerElementUV, Name, UV, TextureUV, UVIndex,
    LayerElementTransparentUV,
    LayerElementMaterial, Materials,
    LayerElementTexture, BlendMode, TextureAlpha, TextureId,
    LayerElementTransparentTextures,
    LayerElementSmoothing, Smoothing,
    Children, Shape, SubDeformer, Deformer, Indexes, Weights,
    Transform, TransformLink,
    Takes, Current, Take, Channel, Default, KeyCount, Key,
    Material, Video, Texture, Type,
    FileName, Filename, RelativeFilename,
    Relations, Connections, C, Connect,
    AnimationStack, AnimationLayer, AnimationCurveNode, AnimationCurve,
    KeyTime, KeyValueFloat,
    SceneInfo, Content, IGNORE;
    public static final NodeToken fromName (String name) {
      try {
        return NodeToken.valueOf(name);
      } catch (Exception e) {
        return IGNORE;
      }
    }
  }

  public static final class Connection {
    final String source;
    final String target;
    final String property;
    public Connection (String source, String target, String property) {
      this.source = source;
      this.target = target;
      this.property = property;
    }
  }

  public static class FbxObject {
    String idName, nameString;
    FbxObject () {
    }
    public final String getName () {
      return idName != null ? idName : nameString;
    }
    public final String getDisplayName () {
      return nameString != null && nameString.length() > 0 ? nameString : idName;
    }
  }

  public final class Header {
    public byte firstByte;
    public int firstCount;
    public byte secondByte;
    public int secondCount;
    public byte thirdByte;
    public int thirdCount;
    Header () {
    }
  }

  public static class Geometry extends FbxObject  {
    Cluster cluster;
    public float[] vertices;
    public int[] polygonIndexes;
    public float[] colors;
    public int[] smoothingGroups;
    public float[] normals;
    public int[] materialIndexes;
    public int[] textureIndexes;
    public int[] colorIndexes;
    public final HashMap<Integer,int[]> vertexIndexes = new HashMap<Integer,int[]> ();
    public final Vec3 translation = new Vec3();
    public final HashMap<Integer,String> names = new HashMap<Integer, String>();
    public final HashMap<Integer,float[]> uvs = new HashMap<Integer, float[]>();
    public final Array<LayerElement> layers = new Array<>();

    final boolean hasGeometryData () {
      return vertices != null && polygonIndexes != null;
    }

    final void clearBuffers () {
      polygonIndexes = null;
      smoothingGroups = null;
      materialIndexes = null;
      textureIndexes = null;
      vertexIndexes.clear();
      vertices = null;
      normals = null;
      uvs.clear();
      colors = null;
      colorIndexes = null;
    }

  }

  public static final class FbxModel extends Geometry {
    public String type;
    final Array<FbxModel> children = new Array<>();
    final Array<Geometry> geometries = new Array<>();
    final Array<FbxMaterial> materials = new Array<>();
    final Array<MaterialMap> textures = new Array<>();
    public final NodeTransform lclTransform = new NodeTransform();
    public final NodeTransform preTransform = new NodeTransform();

    final FbxMaterial materialAt (int index) {
      if (index < 0) return null;
      if (index >= materials.size()) return null;
      return materials.get(index);
    }
    final MaterialMap textureAt (int index) {
      if (index < 0) return null;
      if (index >= textures.size()) return null;
      return textures.get(index);
    }
    final boolean isSkeleton () {
      return type != null && type.equals("Skeleton");
    }
  }

  public static final class Cluster extends FbxObject {
    public Mat4x4 linkTransform;
    FbxModel targetModel;
    public float[] weights;
    public int[] indexes;
    public Mat4x4 transformLink;
    final Array<Cluster> childClusters = new Array<>();
    final int weightCount () {
      return indexes != null && weights != null && indexes.length == weights.length ? indexes.length : 0;
    }
  }

  public static final class TransformTrack extends FbxObject {
    public final Array<TransformChain> chains = new Array<>();
  }

  public static final class TransformChain extends FbxObject {
    public final Channel[][] channelGrid = new Channel[3][3];
    public final Array<Channel> axisStack = new Array<>();
    public final int axisIndex () {
      if (axisStack.isEmpty()) return -1;
      String name = axisStack.peek().getName();
      if (name.equals("X")) return 0;
      else if (name.equals("Y")) return 1;
      else if (name.equals("Z")) return 2;
      else return -1;
    }
    final KeyFrame<Transform> buildKeyFrame (FbxParser reader) {
      CurveSampler sampler = new CurveSampler();
      NodeTransform transform = findTargetModel(reader).lclTransform.copy();
      for (int i=0;i<channelGrid.length;i++) {
        for (int j=0;j<channelGrid[i].length;j++) {
          Channel lc = channelGrid [i][j];
          if (lc == null) continue;
          CurveNode channel = sampler.channels [i];
          if (channel == null) {
            channel = new CurveNode();
            channel.targetModel = findTargetModel(reader);
            sampler.channels [i] = channel;
          }
          channel.curveChannels[j] = lc.curve;
          transform.components [i*3 + j] = lc.value;
        }
      }
      KeyFrame<Transform> keys = sampler.sample(transform);
      if (keys == null) {
        keys = new KeyFrame<Transform>(1);
        keys.insert(0f, transform.toTransform());
      }
      return keys;
    }
    final FbxModel findTargetModel (FbxParser reader) {
      FbxObject obj = reader.findObjectByName(getName());
      if (obj instanceof FbxModel) {
        return (FbxModel)obj;
      } else return null;
    }
    public final boolean containsChannel (Channel channel) {
      for (int i=0;i<channelGrid.length;i++) {
        for (int j=0;j<channelGrid[i].length;j++) {
          if (channelGrid[i][j] == channel)
            return true;
        }
      }
      return false;
    }
  }

  public static class MaterialMap extends FbxObject {
    com.ixledex.material.Map.MapType mapType;
    public String relFileName;
    public String fileName;
    final String resolveName () {
      String result = null;
      if (fileName != null) {
        result = ModelReaderSettings.materialName(fileName, true, false);
        if (result.length() == 0) result = null;
      }
      if (result == null && relFileName != null) {
        result = ModelReaderSettings.materialName(relFileName, true, false);
        if (result.length() == 0) result = null;
      }
      return result == null || result.length() > 1 ? result : null;
    }
  }

  public static final class FbxMaterial extends FbxObject {
    public float ambientFactor = 1, diffuseFactor = 1, specularFactor = 1, emissiveFactor = 1, shininess = -1, transparency = 1;
    public Color3 ambient, diffuse, specular, emission;
    final Array<MaterialMap> maps = new Array<>();
  }

  public static final class EmbeddedTexture extends MaterialMap {
    Texture texture;
    public byte[] data;
  }

  public static final class Document extends FbxObject {
    public String name;
  }

  public static final class LayerElement extends FbxObject {
    public double[] values;
    public float[] coords;
    public int[] indices;
    public float[] normals;
    public final HashMap<Integer,float[]> valuesByLayer = new HashMap<Integer, float[]>();
  }

  public static final class AnimationCurveGroup extends FbxObject {
    Array<CurveNode> nodes = new Array<> ();
    public final CurveSampler findCurveSet (FbxModel model_node) {
      boolean found = false;
      CurveSampler channels = new CurveSampler();
      for (CurveNode cn : nodes) {
        if (cn.targetModel == model_node) {
          String name = cleanName(cn.getDisplayName());
          if (name.equals("T"))
            channels.channels[0] = cn;
          else if (name.equals("R"))
            channels.channels[1] = cn;
          else if (name.equals("S"))
            channels.channels[2] = cn;
          else continue;
          found = true;
        }
      }
      if (!found)
        channels = null;
      return channels;
    }
  }

  public static final class AnimationLayer extends FbxObject {
    Array<AnimationCurveGroup> nodeSets = new Array<> ();
  }

  public static final class CurveNode extends FbxObject {
    FbxModel targetModel;
    final CurveData[] curveChannels = new CurveData[3];
  }

  public static final class CurveData extends FbxObject {
    public float[] values;
    public long[] times;
  }

  public static final class Channel extends FbxObject {
    public float value;
    public int keyCount;
    public CurveData curve;
  }

  public static final class NodeTransform {
    public Vec3 preRotation;
    public boolean active;
    public Vec3 postRotation, rotationPivot, rotationOffset, scalingPivot, scalingOffset;
    public final float[] components = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    NodeTransform () {
    }
    final Transform toTransform () {
      Quat r = new Quat();
      Vec3 p = new Vec3(components[0], components[1], components[2]);
      r.setAnglesZYX(MathFunc.toRadians(components[3]), MathFunc.toRadians(components[4]), MathFunc.toRadians(components[5]));
      Vec3 s = new Vec3(components[6], components[7], components[8]);
      if (preRotation != null) {
        Quat q = new Quat();
        q.setAnglesZYX(MathFunc.toRadians(preRotation.x), MathFunc.toRadians(preRotation.y), MathFunc.toRadians(preRotation.z));
        r.multiply(q, r);
      }
      if (postRotation != null) {
        Quat q = new Quat();
        q.setAnglesZYX(MathFunc.toRadians(postRotation.x), MathFunc.toRadians(postRotation.y), MathFunc.toRadians(postRotation.z));
        r.multiply(r, q);
      }
      Transform t = new Transform();
      if (rotationPivot != null || scalingOffset != null || scalingPivot != null) {
        Vec3 negatedPivot = new Vec3();
        Mat4x4 lcs = Mat4x4.identity();
        lcs.translateLocal(p);
        if (rotationOffset != null) lcs.translateLocal(rotationOffset);
        if (rotationPivot != null) lcs.translateLocal(rotationPivot);
        lcs.rotate(r);
        if (rotationPivot != null) {
          negatedPivot.multiply(rotationPivot, -1);
          lcs.translateLocal(negatedPivot);
        }
        if (scalingOffset != null) {
          lcs.translateLocal(scalingOffset);
        }
        if (scalingPivot != null) lcs.translateLocal(scalingPivot);
        lcs.scale3x3 (s);
        if (scalingPivot != null) {
          negatedPivot.multiply(scalingPivot, -1);
          lcs.translateLocal(negatedPivot);
        }
        t.setMatrix (lcs);
      }
      else {
        if (rotationOffset != null) {
          Vec3 t2 = new Vec3();
          t2.add(p, rotationOffset);
          t.setPosition(t2);
        } else {
          t.setPosition(p);
        }
        t.setRotation(r);
        t.setScale(s);
      }
      return t;
    }
    public final NodeTransform copy () {
      NodeTransform t = new NodeTransform();
      System.arraycopy(components, 0, t.components, 0, 9);
      t.preRotation = preRotation != null ? preRotation.clone() : null;
      t.postRotation = postRotation != null ? postRotation.clone() : null;
      t.rotationPivot = rotationPivot != null ? rotationPivot.clone() : null;
      t.rotationOffset = rotationOffset != null ? rotationOffset.clone() : null;
      t.scalingPivot = scalingPivot != null ? scalingPivot.clone() : null;
      t.scalingOffset = scalingOffset != null ? scalingOffset.clone() : null;
      t.active = active;
      return t;
    }
    @Override
    public final Object clone () throws CloneNotSupportedException {
      return copy();
    }
  }

  static final class CurveSampler extends FbxObject {
    CurveNode[] channels = new CurveNode[3];
    final KeyFrame<Transform> sample (NodeTransform lcl) {
      TreeSet<Long> keys = new TreeSet<Long> ();
      for (CurveNode channel : channels) {
        if (channel == null) continue;
        CurveData[] curves = channel.curveChannels;
        for (int i=0;i<3;i++) {
          CurveData curve = curves[i];
          if (curve == null) continue;
          for (long key : curve.times) {
            keys.add(key);
          }
        }
      }
      if (keys.isEmpty()) return null;
      
      float[] last = lcl.components;
      NodeTransform lc = new NodeTransform();
      lc.preRotation = lcl.preRotation;
      lc.postRotation = lcl.postRotation;
      KeyFrame<Transform> kf = new KeyFrame<Transform>(keys.size());
      for (long key : keys) {
        for (int i=0;i<3;i++) {
          CurveNode channel = channels [i];
          for (int j=0;j<3;j++) {
            int source_index = i*3+j;
            if (channel == null || channel.curveChannels [j] == null) {
              lc.components [source_index] = last [source_index];
              continue;
            }
            CurveData cd = channel.curveChannels [j];
            float value;
            int searchIndex = Arrays.binarySearch(cd.times, key);
            if (searchIndex >= 0) {
              // exact key
              value = cd.values[searchIndex];
            } else if (cd.times.length <= 1 || searchIndex > -2) {
              value = cd.values[0];
            } else {
              if (searchIndex < -cd.times.length) {
                value = cd.values[cd.times.length-1];
              } else {
                int ofs = -searchIndex -1;
                long tb = cd.times [ofs - 1];
                long ta = cd.times [ofs];
                float va = cd.values [ofs - 1];
                float vb = cd.values [ofs];
                double delta = (double)(key - tb) / (ta - tb);
                value = va + (vb - va) * (float)delta;
              }
            }
            lc.components [source_index] = value;
          }
        }
        float time = key / TIME_VALUE;
        kf.insert(time, lc.toTransform());
      }
      return kf;
    }
  }

  private static final float TIME_VALUE = 1E9f;
}
