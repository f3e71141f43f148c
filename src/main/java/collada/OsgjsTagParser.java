package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.osgjs.OsgjsStruct;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public final class OsgjsTagParser implements ITagParser {
  public OsgjsStruct.i rootNode;
  private final ModelReaderSettings settings;
  private final Array<OsgjsStruct.i> nodeStack = new Array<>();
  private final HashMap<Integer, OsgjsStruct.i> nodesById = new HashMap<>();
  private final HashMap<String, byte[]> bufferCache = new HashMap<>();

  public OsgjsTagParser(ModelReaderSettings settings) {
    this.settings = settings;
  }

  private static Color4 toColor(Object o) {
    Color4 result = null;
    try {
      Array a = (Array)o;
      if (a != null)
        result = new Color4(ParserUtils.toFloat(a.get(0)), ParserUtils.toFloat(a.get(1)), ParserUtils.toFloat(a.get(2)), ParserUtils.toFloat(a.get(3)));
    } catch (Exception ignored) {
    }
    return result;
  }

  private static OsgjsStruct.e readAccessor(ITagParser.TagAttributes<OsgjsStruct.m, OsgjsStruct.b> attributes, int idx) {
    OsgjsStruct.e result = new OsgjsStruct.e();
    result.a = idx;
    attributes.getAttribValueAsString(OsgjsStruct.b.UniqueID);
    result.a_3 = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.b.ItemSize));
    result.a_4 = attributes.getAttribValue(OsgjsStruct.b.Elements);
    attributes.getAttribValueAsString(OsgjsStruct.b.Type);
    return result;
  }

  private <T extends OsgjsStruct.i> T registerNode(ITagParser.TagAttributes<OsgjsStruct.m, OsgjsStruct.b> attributes, T node) {
    node.a_3 = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.b.UniqueID));
    node.a_4 = attributes.getAttribValueAsString(OsgjsStruct.b.Name);
    if (node.a_3 != null) {
      if (nodesById.containsKey(node.a_3))
        node = (T)nodesById.get(node.a_3);
      else
        nodesById.put(node.a_3, node);
    }
    if (!nodeStack.isEmpty())
      nodeStack.peek().c.add(node);
    else
      rootNode = node;
    nodeStack.push(node);
    return node;
  }

  private static OsgjsStruct.l getTextureAt(Array<OsgjsStruct.l> array, Integer idx) {
    OsgjsStruct.l result = null;
    if ((idx != null) && (idx >= 0) && (idx < array.size()))
      result = array.get(idx);
    return result;
  }

  private Object decodeBuffer(OsgjsStruct.d d, int itemSize) {
    Object result = null;
    byte[] buf = loadBuffer(d);
    // the buffer type is stored as ordinal + 1
    if ("varint".equals(d.b_2)) {
      switch (OsgjsSwitchMap.bufferTypes[d.a - 1]) {
        case 1:
        case 2:
        case 3:
          result = VarintDecoder.readVarInts(buf, d.b, d.a_3 * itemSize);
          break;
        case 4:
        case 5:
        case 6:
          result = VarintDecoder.readZigZagVarInts(buf, d.b, d.a_3 * itemSize);
          break;
      }
    } else {
      switch (OsgjsSwitchMap.bufferTypes[d.a - 1]) {
        case 1: {
          // 8 -> int
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + (d.a_3 * itemSize));
          int[] r = new int[v.length];
          for (int i = 0; i < v.length; ++i)
            r[i] = ((int)v[i]) & 255;
          result = r;
          break;
        }
        case 4: {
          // 8 -> int
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + (d.a_3 * itemSize));
          int[] r = new int[v.length];
          for (int i = 0; i < v.length; ++i)
            r[i] = ((int)v[i]) & 255;
          result = r;
          break;
        }
        case 2: {
          // LE 16 -> int
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + ((d.a_3 * itemSize) << 1));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          short[] s = new short[v.length / 2];
          bb.asShortBuffer().get(s);
          int[] r = new int[s.length];
          for (int i = 0; i < s.length; ++i)
            r[i] = ((int)s[i]) & 65535;
          result = r;
          break;
        }
        case 5: {
          // LE 16 -> int
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + ((d.a_3 * itemSize) << 1));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          short[] s = new short[v.length / 2];
          bb.asShortBuffer().get(s);
          int[] r = new int[s.length];
          for (int i = 0; i < s.length; ++i)
            r[i] = ((int)s[i]) & 65535;
          result = r;
          break;
        }
        case 3:
        case 6: {
          // LE 32 -> int
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + ((d.a_3 * itemSize) << 2));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          int[] c = new int[v.length / 4];
          bb.asIntBuffer().get(c);
          result = c;
          break;
        }
        case 7: {
          // LE 32 -> float
          byte[] v = Arrays.copyOfRange(buf, d.b, d.b + ((d.a_3 * itemSize) << 2));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          float[] f = new float[v.length / 4];
          bb.asFloatBuffer().get(f);
          result = f;
          break;
        }
      }
    }
    return result;
  }

  private Object readAccessorData(OsgjsStruct.f geom, OsgjsStruct.e acc) {
    Object result = null;
    if (acc.a_4 != null)
      result = toNumberArray((Array)acc.a_4, true);
    else if (acc.a_5 != null) {
      Object decodedData = decodeBuffer(acc.a_5, acc.a_3);
      // decodeVertices will return a float[]
      result = GeometryDecoder.decodeVertices(geom, acc, decodedData);
    }
    return result;
  }

  private Object readPrimitiveData(OsgjsStruct.f geom, OsgjsStruct.j prim, int[] indicesOffset) {
    Object result = null;
    if (prim.a.a_4 != null)
      result = toNumberArray((Array)prim.a.a_4, false);
    else if (prim.a.a_5 != null)
      result = GeometryDecoder.decodeIndices(geom, (int[])decodeBuffer(prim.a.a_5, prim.a.a_3), indicesOffset, prim);
    return result;
  }

  private static Object toNumberArray(Array a, boolean toFloat) {
    Object result = null;
    if (!a.isEmpty()) {
      if (toFloat) {
        float[] values = new float[a.size()];
        for (int i = 0; i < values.length; ++i) {
          Object v = a.get(i);
          values[i] = ParserUtils.toFloat(v);
        }
        result = values;
      } else {
        int[] values = new int[a.size()];
        for (int i = 0; i < values.length; ++i) {
          Object v = a.get(i);
          values[i] = ParserUtils.toInt(v);
        }
        result = values;
      }
    }
    return result;
  }

  private void readPrimitiveSet(ITagParser.TagAttributes<OsgjsStruct.m, OsgjsStruct.b> attributes) {
    OsgjsStruct.j prim = new OsgjsStruct.j();
    attributes.getAttribValueAsString(OsgjsStruct.b.UniqueID);
    prim.a_3 = attributes.getAttribValueAsString(OsgjsStruct.b.Mode);
    ((OsgjsStruct.f)nodeStack.peek()).a_28.add(prim);
  }

  private void readBufferInfo(ITagParser.TagAttributes<OsgjsStruct.m, OsgjsStruct.b> attributes, OsgjsStruct.d slot, int slotId) {
    slot.a = slotId;
    slot.a_4 = attributes.getAttribValueAsString(OsgjsStruct.b.File);
    slot.a_3 = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.b.Size));
    slot.b = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.b.Offset));
    slot.b_2 = attributes.getAttribValueAsString(OsgjsStruct.b.Encoding);
    if (slot.a_4 != null)
      bufferCache.put(slot.a_4, null);
  }

  private static boolean addTextureMap(AssetManager assets, MapList maps, Map.MapType type, OsgjsStruct.l tex) {
    if ((tex != null) && (tex.a != null)) {
      Map map = new Map(type);
      map.setTexture(assets, tex.a);
      maps.put(map);
      return true;
    } else
      return false;
  }

  private byte[] loadBuffer(OsgjsStruct.d slot) {
    byte[] result = bufferCache.get(slot.a_4);
    if (result == null) {
      Stream stream = new Stream(settings.stream.getLocation(), slot.a_4);
      try {
        stream.open();
        result = stream.readFully();
      } catch (IOException e) {
        throw new UnsupportedOperationException("Missing resource" + slot.a_4);
      } finally {
        stream.close();
      }
      bufferCache.put(slot.a_4, result);
    }
    return result;
  }

  public final void buildMesh(Model model, Mesh parent, OsgjsStruct.i node) {
    Mesh m = new Mesh();
    m.name = node.a_4;
    if (parent == null)
      model.addMesh(0, m);
    else
      parent.addChild(m);
    if (node instanceof OsgjsStruct.f) {
      OsgjsStruct.f ng = (OsgjsStruct.f)node;
      OsgjsStruct.k src = ng.a;
      int matIdx = -1;
      if (src != null) {
        if (src.a_28 == null) {
          // inititalize a material
          for (OsgjsStruct.g mat : src.a_6) {
            // setup the material
            MaterialStandard ma = new MaterialStandard(mat.a_4);
            SurfaceStandard mas = ma.getSurfaceDefault();
            // set the colors
            if (mat.a != null)
              mas.ambient.set(mat.a);
            if (mat.b != null)
              mas.diffuse.set(mat.b);
            if (mat.d != null)
              mas.specular.set(mat.d);
            if (mat.c != null)
              mas.emission.set(mat.c);
            // set shininess
            if (mat.a_3 != null)
              mas.setShininess(mat.a_3);
            // set the texture units
            if (!src.b.isEmpty()) {
              OsgjsStruct.l tNormal = getTextureAt(src.b, ParserUtils.toInt(src.a_5.get("map_normal")));
              OsgjsStruct.l tDiff = getTextureAt(src.b, ParserUtils.toInt(src.a_5.get("map_kd")));
              boolean texFound = (tDiff != null) || (tNormal != null);
              if (texFound) {
                addTextureMap(model.assets, mas.getMapList(), Map.MapType.Diffuse, tDiff);
                addTextureMap(model.assets, mas.getMapList(), Map.MapType.Normal, tNormal);
              } else
                // fallback to the first suitable texture
                for (OsgjsStruct.l tex : src.b)
                  if (addTextureMap(model.assets, mas.getMapList(), Map.MapType.Diffuse, tex))
                    break;
            }
            src.a_28 = ma;
            model.addMaterial(ma);
            break;
          }
        }
        if (src.a_28 != null)
          matIdx = model.indexOfMaterial(src.a_28);
      }
      // collect the faces of the primitive sets
      GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
      FacesIndexed faces = storage.getStorage(matIdx);
      int[] nextIndexOffset = new int[] { 0 };
      for (OsgjsStruct.j pr : ng.a_28) {
        if ("TRIANGLE_STRIP".equals(pr.a_3)) {
          pr.a_4 = (int[])readPrimitiveData(ng, pr, nextIndexOffset);
          if ((pr.a_4 != null) && (pr.a_4.length >= 3))
            for (int i = 0; i < pr.a_4.length - 2; ++i) {
              int a = pr.a_4[i + 0];
              int b = pr.a_4[i + 1];
              int c = pr.a_4[i + 2];
              if ((a == b) || (a == c) || (c == b))
                // degenerate face
                continue;
              if ((i & 1) == 0) {
                faces.addVertex(a, a, -1, -1, -1, -1);
                faces.addVertex(b, b, -1, -1, -1, -1);
                faces.addVertex(c, c, -1, -1, -1, -1);
              } else {
                faces.addVertex(a, a, -1, -1, -1, -1);
                faces.addVertex(c, c, -1, -1, -1, -1);
                faces.addVertex(b, b, -1, -1, -1, -1);
              }
            }
        } else if ("TRIANGLES".equals(pr.a_3)) {
          pr.a_4 = (int[])readPrimitiveData(ng, pr, nextIndexOffset);
          if ((pr.a_4 != null) && ((pr.a_4.length % 3) == 0))
            for (int i = 0; i < pr.a_4.length; i += 3) {
              int a = pr.a_4[i + 0];
              int b = pr.a_4[i + 1];
              int c = pr.a_4[i + 2];
              faces.addVertex(a, a, -1, -1, -1, -1);
              faces.addVertex(b, b, -1, -1, -1, -1);
              faces.addVertex(c, c, -1, -1, -1, -1);
            }
        }
      }
      // verify if there is anything to draw
      if (faces.getNumFaces() == 0)
        storage = null;
      if (storage != null) {
        // setup vertex buffers
        VertexData vt = new VertexData();
        // read vertex positions and texture coordinates
        for (OsgjsStruct.e acc : ng.b) {
          switch (OsgjsSwitchMap.accessorKinds[acc.a - 1]) {
            case 1: {
              // POSITION
              float[] vp = (float[])readAccessorData(ng, acc);
              if ((vp.length != 0) && ((vp.length % 3) == 0))
                vt.positions = new Vec3Array(vp);
              break;
            }
            case 2: {
              // TEXCOORD
              float[] vp = (float[])readAccessorData(ng, acc);
              if ((vp.length != 0) && ((vp.length % 2) == 0))
                vt.texCoords = new Vec2Array(vp);
              break;
            }
          }
        }
        if (vt.positions != null) {
          LightingMode lighting = settings.lighting;
          // convert faces to GeometryData
          Array<GeometryData> gd = storage.convertGeometry(
              lighting == LightingMode.Default ? LightingMode.PerVertex : lighting,
              settings.lightingSmoothAngle,
              vt, false);
          m.getGeometries().addAll(gd);
        }
      }
    } else if (node instanceof OsgjsStruct.h) {
      OsgjsStruct.h n = (OsgjsStruct.h)node;
      Transform transform = null;
      if (n.a instanceof Array) {
        float[] mat = (float[])toNumberArray((Array)n.a, true);
        if (mat.length == 16)
          transform = new Transform().setMatrix(new Mat4x4(mat));
      }
      m.setTransform(transform);
    }
    // create child nodes
    for (OsgjsStruct.i child : node.c)
      buildMesh(model, m, child);
  }

  @Override
  public final Class[] getAttributeClasses() {
    Class[] result = new Class[1];
    result[0] = OsgjsStruct.b.class;
    return result;
  }

  @Override
  public final Enum getTag(String tag) {
    return OsgjsStruct.m.a(tag);
  }

  @Override
  public final void parseEnd() {
  }

  @Override
  public final void parseTag(Enum tag, ITagParser.TagAttributes attributes) {
    OsgjsStruct.m t = (OsgjsStruct.m)tag;
    switch (OsgjsSwitchMap.$SwitchMap$com$ixledex$model$reader$osgjs$OsgjsStruct$m[t.ordinal()]) {
      case 1:
        registerNode(attributes, new OsgjsStruct.i());
        break;
      case 2:
        registerNode(attributes, new OsgjsStruct.h()).a = attributes.getAttribValue(OsgjsStruct.b.Matrix);
        break;
      case 3:
        registerNode(attributes, new OsgjsStruct.f());
        break;
      case 4:
        ((OsgjsStruct.i)nodeStack.peek()).a = registerNode(attributes, new OsgjsStruct.k());
        // fall through
      case 5: {
        Array<OsgjsStruct.g> list = ((OsgjsStruct.k)nodeStack.peek()).a_6;
        OsgjsStruct.g node = new OsgjsStruct.g();
        attributes.getAttribValueAsString(OsgjsStruct.b.UniqueID);
        node.a_4 = attributes.getAttribValueAsString(OsgjsStruct.b.Name);
        node.a = toColor(attributes.getAttribValue(OsgjsStruct.b.Ambient));
        node.b = toColor(attributes.getAttribValue(OsgjsStruct.b.Diffuse));
        node.c = toColor(attributes.getAttribValue(OsgjsStruct.b.Emission));
        node.a_3 = ParserUtils.toFloat(attributes.getAttribValue(OsgjsStruct.b.Shininess));
        // specular
        node.d = toColor(attributes.getAttribValue(OsgjsStruct.b.Specular));
        // add
        list.add(node);
        break;
      }
      case 6: {
        Array<OsgjsStruct.l> list = ((OsgjsStruct.k)nodeStack.peek()).b;
        OsgjsStruct.l node = new OsgjsStruct.l();
        attributes.getAttribValueAsString(OsgjsStruct.b.UniqueID);
        node.a = attributes.getAttribValueAsString(OsgjsStruct.b.File);
        list.add(node);
        break;
      }
      case 7:
      case 8:
      case 9:
        readPrimitiveSet(attributes);
        break;
      case 10: {
        OsgjsStruct.f ngt = (OsgjsStruct.f)nodeStack.peek();
        ngt.a_28.get(ngt.a_28.size() - 1).a = readAccessor(attributes, OsgjsStruct.c.a);
        break;
      }
      case 11:
        ((OsgjsStruct.f)nodeStack.peek()).b.add(readAccessor(attributes, OsgjsStruct.c.c));
        break;
      case 12:
        ((OsgjsStruct.f)nodeStack.peek()).b.add(readAccessor(attributes, OsgjsStruct.c.d));
        break;
      case 13:
        ((OsgjsStruct.f)nodeStack.peek()).b.add(readAccessor(attributes, OsgjsStruct.c.b));
        break;
      case 14:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.d);
        break;
      case 15:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.e);
        break;
      case 16:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.f);
        break;
      case 17:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.a);
        break;
      case 18:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.b);
        break;
      case 19:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.c);
        break;
      case 20:
        readBufferInfo(attributes, ((OsgjsStruct.f)nodeStack.peek()).a(), OsgjsStruct.a.g);
        break;
      case 21: {
        if (attributes.getTagAt(1) == OsgjsStruct.m.UserDataContainer) {
          OsgjsStruct.i node = nodeStack.peek();
          String slot = attributes.getAttribValueAsString(OsgjsStruct.b.Name);
          String value = attributes.getAttribValueAsString(OsgjsStruct.b.Value);
          node.a_5.put(slot, value);
        }
        break;
      }
    }
  }

  @Override
  public final void parseTagContains(Enum tag, ITagParser.TagContains contains) {
  }

  @Override
  public final void parseTagEnd(Enum tag, ITagParser.TagAttributes attributes) {
    OsgjsStruct.m t = (OsgjsStruct.m)tag;
    switch (OsgjsSwitchMap.$SwitchMap$com$ixledex$model$reader$osgjs$OsgjsStruct$m[t.ordinal()]) {
      case 1:
      case 2:
      case 3:
      case 4:
        nodeStack.pop();
        break;
    }
  }

}
