/*
 * Builds a mesh tree from a tag stream in two phases. The tag callbacks parseTag and parseTagEnd
 * first build a tree of StructNode objects. Node tags are pushed on nodeStack when they open and
 * popped when they close. Material, texture, primitive-set, accessor and buffer-info tags attach
 * their data to whichever node is on top of the stack. After parsing, buildMesh walks the tree
 * from rootNode and creates one Mesh per node. It decodes indices and vertex data on demand from
 * the cached file buffers and turns the collected faces into GeometryData that uses the root's
 * material.
 */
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
  /**
   * Set by registerNode to a node opened while the stack is empty; a later top-level node replaces
   * it.
   */
  public OsgjsStruct.StructNode rootNode;
  private final ModelReaderSettings settings;
  /**
   * Holds the chain of currently open node tags; every push in registerNode must be matched by a
   * pop in parseTagEnd.
   */
  private final Array<OsgjsStruct.StructNode> nodeStack = new Array<>();
  /**
   * Maps a UniqueID to the first node registered with it, so a repeated id yields the same
   * instance.
   */
  private final HashMap<Integer, OsgjsStruct.StructNode> nodesById = new HashMap<>();
  /**
   * Keyed by file label; a null value means the label is known but its bytes have not been read
   * yet, which loadBuffer fills in.
   */
  private final HashMap<String, byte[]> bufferCache = new HashMap<>();

  public OsgjsTagParser(ModelReaderSettings settings) {
    this.settings = settings;
  }

  /**
   * Reads four entries of an Array as RGBA. Any failure is swallowed and gives null, for example a
   * value that is not an Array or one with fewer than four entries; buildMesh treats null as no
   * color.
   */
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

  /**
   * Creates an Element tagged with the given kind id. Inline data is kept in value as the raw
   * Array; when the data lives in a separate file, readBufferInfo attaches a slot later.
   */
  private static OsgjsStruct.Element readAccessor(ITagParser.TagAttributes<OsgjsStruct.OsgType, OsgjsStruct.Key> attributes, int idx) {
    OsgjsStruct.Element result = new OsgjsStruct.Element();
    result.id = idx;
    attributes.getAttribValueAsString(OsgjsStruct.Key.UniqueID);
    result.itemSize = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.Key.ItemSize));
    result.value = attributes.getAttribValue(OsgjsStruct.Key.Elements);
    attributes.getAttribValueAsString(OsgjsStruct.Key.Type);
    return result;
  }

  /**
   * Sets index and name on the fresh node. If its UniqueID was already seen, the earlier node is
   * swapped in, so repeated references share one object and keep its first name. The node is then
   * attached under the node on top of the stack, or becomes rootNode, and is pushed so that nested
   * tags attach to it.
   */
  private <T extends OsgjsStruct.StructNode> T registerNode(ITagParser.TagAttributes<OsgjsStruct.OsgType, OsgjsStruct.Key> attributes, T node) {
    node.index = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.Key.UniqueID));
    node.name = attributes.getAttribValueAsString(OsgjsStruct.Key.Name);
    if (node.index != null) {
      if (nodesById.containsKey(node.index))
        node = (T)nodesById.get(node.index);
      else
        nodesById.put(node.index, node);
    }
    // A reused node is still appended here, so it can appear under more than one parent.
    if (!nodeStack.isEmpty())
      nodeStack.peek().children.add(node);
    else
      rootNode = node;
    nodeStack.push(node);
    return node;
  }

  /**
   * Returns null when the index is missing, negative or past the end, so an absent or bad map_kd
   * or map_normal entry just means no texture for that role.
   */
  private static OsgjsStruct.NamedRef getTextureAt(Array<OsgjsStruct.NamedRef> array, Integer idx) {
    OsgjsStruct.NamedRef result = null;
    if ((idx != null) && (idx >= 0) && (idx < array.size()))
      result = array.get(idx);
    return result;
  }

  /**
   * Turns a slot's bytes into an int[] or float[] holding count * itemSize values, starting at the
   * slot's offset. Varint slots go through VarIntDecoder, as plain varints for the first three
   * component cases and as zigzag for the next three. Raw slots are read as little-endian values
   * of 1, 2 or 4 bytes.
   */
  private Object decodeBuffer(OsgjsStruct.Slot d, int itemSize) {
    Object result = null;
    byte[] buf = loadBuffer(d);
    // the buffer type is stored as ordinal + 1
    if ("varint".equals(d.encoding)) {
      switch (OsgjsSwitchMaps.componentTypeOrdinals[d.index - 1]) {
        case 1:
        case 2:
        case 3:
          result = VarIntDecoder.readVarInts(buf, d.offset, d.count * itemSize);
          break;
        case 4:
        case 5:
        case 6:
          result = VarIntDecoder.readZigZagVarInts(buf, d.offset, d.count * itemSize);
          break;
      }
    } else {
      switch (OsgjsSwitchMaps.componentTypeOrdinals[d.index - 1]) {
        case 1: {
          // 8 -> int
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + (d.count * itemSize));
          int[] r = new int[v.length];
          for (int i = 0; i < v.length; ++i)
            r[i] = ((int)v[i]) & 255;
          result = r;
          break;
        }
        case 4: {
          // 8 -> int
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + (d.count * itemSize));
          int[] r = new int[v.length];
          for (int i = 0; i < v.length; ++i)
            r[i] = (int)v[i];
          result = r;
          break;
        }
        case 2: {
          // LE 16 -> int
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + ((d.count * itemSize) << 1));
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
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + ((d.count * itemSize) << 1));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          short[] s = new short[v.length / 2];
          bb.asShortBuffer().get(s);
          int[] r = new int[s.length];
          for (int i = 0; i < s.length; ++i)
            r[i] = (int)s[i];
          result = r;
          break;
        }
        case 3:
        case 6: {
          // LE 32 -> int
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + ((d.count * itemSize) << 2));
          ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
          int[] c = new int[v.length / 4];
          bb.asIntBuffer().get(c);
          result = c;
          break;
        }
        case 7: {
          // LE 32 -> float
          byte[] v = Arrays.copyOfRange(buf, d.offset, d.offset + ((d.count * itemSize) << 2));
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

  /**
   * Inline values are converted straight to float[]. Otherwise the slot is decoded and passed to
   * GeometryDecoder.decodeVertices together with the geometry and the accessor. Returns null when
   * neither inline values nor a slot is set.
   */
  private Object readAccessorData(OsgjsStruct.GeometryNode geom, OsgjsStruct.Element acc) {
    Object result = null;
    if (acc.value != null)
      result = toNumberArray((Array)acc.value, true);
    else if (acc.slot != null) {
      Object decodedData = decodeBuffer(acc.slot, acc.itemSize);
      // decodeVertices will return a float[]
      result = GeometryDecoder.decodeVertices(geom, acc, decodedData);
    }
    return result;
  }

  /**
   * The index counterpart of readAccessorData. Inline values become an int[] with no further
   * processing, while slot data is decoded and passed to decodeIndices along with the shared
   * offset holder.
   */
  private Object readPrimitiveData(OsgjsStruct.GeometryNode geom, OsgjsStruct.PrimitiveSet prim, int[] indicesOffset) {
    Object result = null;
    if (prim.element.value != null)
      result = toNumberArray((Array)prim.element.value, false);
    else if (prim.element.slot != null)
      result = GeometryDecoder.decodeIndices(geom, (int[])decodeBuffer(prim.element.slot, prim.element.itemSize), indicesOffset, prim);
    return result;
  }

  /**
   * Returns null for an empty Array rather than a zero-length array; otherwise each entry is
   * converted with ParserUtils.
   */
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

  /**
   * Only the mode is kept here. The index accessor arrives in a later tag and is attached to this
   * last-added primitive set.
   */
  private void readPrimitiveSet(ITagParser.TagAttributes<OsgjsStruct.OsgType, OsgjsStruct.Key> attributes) {
    OsgjsStruct.PrimitiveSet prim = new OsgjsStruct.PrimitiveSet();
    attributes.getAttribValueAsString(OsgjsStruct.Key.UniqueID);
    prim.mode = attributes.getAttribValueAsString(OsgjsStruct.Key.Mode);
    ((OsgjsStruct.GeometryNode)nodeStack.peek()).primitiveSets.add(prim);
  }

  /**
   * Fills a slot with its component type, file label, count, offset and encoding. Putting the
   * label with a null value only records it; loadBuffer reads the file on first use.
   */
  private void readBufferInfo(ITagParser.TagAttributes<OsgjsStruct.OsgType, OsgjsStruct.Key> attributes, OsgjsStruct.Slot slot, int slotId) {
    slot.index = slotId;
    slot.label = attributes.getAttribValueAsString(OsgjsStruct.Key.File);
    slot.count = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.Key.Size));
    slot.offset = ParserUtils.toInt(attributes.getAttribValue(OsgjsStruct.Key.Offset));
    slot.encoding = attributes.getAttribValueAsString(OsgjsStruct.Key.Encoding);
    if (slot.label != null)
      bufferCache.put(slot.label, null);
  }

  /**
   * Returns false when there is no texture or it has no name, which lets the fallback loop in
   * buildMesh keep searching.
   */
  private static boolean addTextureMap(AssetManager assets, MapList maps, Map.MapType type, OsgjsStruct.NamedRef tex) {
    if ((tex != null) && (tex.name != null)) {
      Map map = new Map(type);
      map.setTexture(assets, tex.name);
      maps.put(map);
      return true;
    } else
      return false;
  }

  /**
   * Reads the whole file named by the slot's label, relative to the settings stream location, and
   * caches it so slots that share a file read it only once. An IOException is rethrown as an
   * unchecked UnsupportedOperationException, and the stream is closed either way.
   */
  private byte[] loadBuffer(OsgjsStruct.Slot slot) {
    byte[] result = bufferCache.get(slot.label);
    if (result == null) {
      Stream stream = new Stream(settings.stream.getLocation(), slot.label);
      try {
        stream.open();
        result = stream.readFully();
      } catch (IOException e) {
        throw new UnsupportedOperationException("Missing resource" + slot.label);
      } finally {
        stream.close();
      }
      bufferCache.put(slot.label, result);
    }
    return result;
  }

  /**
   * Creates a Mesh for the node, added as mesh 0 of the model on the top call or as a child of
   * parent, then recurses into the node's children. Geometry nodes receive a material and triangle
   * data; value nodes receive a transform.
   */
  public final void buildMesh(Model model, Mesh parent, OsgjsStruct.StructNode node) {
    Mesh m = new Mesh();
    m.name = node.name;
    if (parent == null)
      model.addMesh(0, m);
    else
      parent.addChild(m);
    if (node instanceof OsgjsStruct.GeometryNode) {
      OsgjsStruct.GeometryNode ng = (OsgjsStruct.GeometryNode)node;
      OsgjsStruct.ModelRoot src = ng.root;
      int matIdx = -1;
      if (src != null) {
        // The material is built only once per ModelRoot and cached in src.material, so geometries
        // that share a root also share one material.
        if (src.material == null) {
          // inititalize a material
          for (OsgjsStruct.MaterialData mat : src.materials) {
            // setup the material
            MaterialStandard ma = new MaterialStandard(mat.name);
            SurfaceStandard mas = ma.getSurfaceDefault();
            // set the colors
            if (mat.ambient != null)
              mas.ambient.set(mat.ambient);
            if (mat.diffuse != null)
              mas.diffuse.set(mat.diffuse);
            if (mat.specular != null)
              mas.specular.set(mat.specular);
            if (mat.emission != null)
              mas.emission.set(mat.emission);
            // set shininess
            if (mat.shininess != null)
              mas.setShininess(mat.shininess);
            // set the texture units
            if (!src.namedRefs.isEmpty()) {
              // map_normal and map_kd come from UserDataContainer name/value pairs stored on the
              // root, and they are indexes into namedRefs.
              OsgjsStruct.NamedRef tNormal = getTextureAt(src.namedRefs, ParserUtils.toInt(src.attributes.get("map_normal")));
              OsgjsStruct.NamedRef tDiff = getTextureAt(src.namedRefs, ParserUtils.toInt(src.attributes.get("map_kd")));
              boolean texFound = (tDiff != null) || (tNormal != null);
              if (texFound) {
                addTextureMap(model.assets, mas.getMapList(), Map.MapType.Diffuse, tDiff);
                addTextureMap(model.assets, mas.getMapList(), Map.MapType.Normal, tNormal);
              } else
                // fallback to the first suitable texture
                for (OsgjsStruct.NamedRef tex : src.namedRefs)
                  if (addTextureMap(model.assets, mas.getMapList(), Map.MapType.Diffuse, tex))
                    break;
            }
            src.material = ma;
            model.addMaterial(ma);
            // Only the first material entry is used; the rest are ignored.
            break;
          }
        }
        // matIdx stays -1 when there is no root or no material, and the faces are then stored
        // under that index.
        if (src.material != null)
          matIdx = model.indexOfMaterial(src.material);
      }
      // collect the faces of the primitive sets
      GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
      FacesIndexed faces = storage.getStorage(matIdx);
      // A one-element array lets decodeIndices advance the offset across primitive sets; it starts
      // at zero for each geometry.
      int[] nextIndexOffset = new int[] { 0 };
      for (OsgjsStruct.PrimitiveSet pr : ng.primitiveSets) {
        if ("TRIANGLE_STRIP".equals(pr.mode)) {
          pr.indices = (int[])readPrimitiveData(ng, pr, nextIndexOffset);
          if ((pr.indices != null) && (pr.indices.length >= 3))
            for (int i = 0; i < pr.indices.length - 2; ++i) {
              int a = pr.indices[i + 0];
              int b = pr.indices[i + 1];
              int c = pr.indices[i + 2];
              // Triangles that repeat an index are degenerate in a strip and are dropped.
              if ((a == b) || (a == c) || (c == b))
                // degenerate face
                continue;
              // Odd triangles swap their last two vertices to keep the winding consistent. For
              // example, indices 0,1,2,3 give (0,1,2) at i=0 and (1,3,2) at i=1.
              if ((i & 1) == 0) {
                // The same index is passed twice, with -1 for the remaining slots.
                faces.addVertex(a, a, -1, -1, -1, -1);
                faces.addVertex(b, b, -1, -1, -1, -1);
                faces.addVertex(c, c, -1, -1, -1, -1);
              } else {
                faces.addVertex(a, a, -1, -1, -1, -1);
                faces.addVertex(c, c, -1, -1, -1, -1);
                faces.addVertex(b, b, -1, -1, -1, -1);
              }
            }
        } else if ("TRIANGLES".equals(pr.mode)) {
          pr.indices = (int[])readPrimitiveData(ng, pr, nextIndexOffset);
          // A list whose length is not a multiple of three is skipped whole rather than truncated.
          if ((pr.indices != null) && ((pr.indices.length % 3) == 0))
            for (int i = 0; i < pr.indices.length; i += 3) {
              int a = pr.indices[i + 0];
              int b = pr.indices[i + 1];
              int c = pr.indices[i + 2];
              faces.addVertex(a, a, -1, -1, -1, -1);
              faces.addVertex(b, b, -1, -1, -1, -1);
              faces.addVertex(c, c, -1, -1, -1, -1);
            }
        }
      }
      // verify if there is anything to draw
      if (faces.getNumFaces() == 0)
        storage = null;
      // A geometry with no faces gets no vertex data or geometry, but its mesh is still created
      // and linked.
      if (storage != null) {
        // setup vertex buffers
        VertexData vt = new VertexData();
        // read vertex positions and texture coordinates
        for (OsgjsStruct.Element acc : ng.elements) {
          // Only accessors of the two kinds below are read; all other kinds are ignored.
          switch (OsgjsSwitchMaps.valueKindOrdinals[acc.id - 1]) {
            case 1: {
              // POSITION
              float[] vp = (float[])readAccessorData(ng, acc);
              // Positions are kept only when their count is a nonzero multiple of three; texture
              // coordinates below need a multiple of two.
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
        // Without positions no geometry is produced, even though faces were collected.
        if (vt.positions != null) {
          // A Default lighting setting is turned into PerVertex before the conversion.
          LightingMode lighting = settings.lighting;
          // convert faces to GeometryData
          Array<GeometryData> gd = storage.convertGeometry(
              lighting == LightingMode.Default ? LightingMode.PerVertex : lighting,
              settings.lightingSmoothAngle,
              vt, false);
          m.getGeometries().addAll(gd);
        }
      }
    } else if (node instanceof OsgjsStruct.ValueNode) {
      OsgjsStruct.ValueNode n = (OsgjsStruct.ValueNode)node;
      Transform transform = null;
      if (n.value instanceof Array) {
        float[] mat = (float[])toNumberArray((Array)n.value, true);
        // Only a 16-value matrix becomes a transform. Anything else leaves transform null, and
        // null is still passed to setTransform.
        if (mat.length == 16)
          transform = new Transform().setMatrix(new Mat4x4(mat));
      }
      m.setTransform(transform);
    }
    // create child nodes
    for (OsgjsStruct.StructNode child : node.children)
      buildMesh(model, m, child);
  }

  @Override
  public final Class[] getAttributeClasses() {
    // The parser reads attributes through the single Key enum.
    Class[] result = new Class[1];
    result[0] = OsgjsStruct.Key.class;
    return result;
  }

  @Override
  public final Enum getTag(String tag) {
    return OsgjsStruct.OsgType.fromName(tag);
  }

  @Override
  public final void parseEnd() {
  }

  @Override
  public final void parseTag(Enum tag, ITagParser.TagAttributes attributes) {
    OsgjsStruct.OsgType t = (OsgjsStruct.OsgType)tag;
    // Dispatches on the tag kind through osgTypeOrdinals. Cases 1 to 4 open nodes and push them.
    // The other cases attach data to the node on top of the stack, so they depend on being nested
    // inside the right kind of node tag.
    switch (OsgjsSwitchMaps.osgTypeOrdinals[t.ordinal()]) {
      case 1:
        registerNode(attributes, new OsgjsStruct.StructNode());
        break;
      case 2:
        registerNode(attributes, new OsgjsStruct.ValueNode()).value = attributes.getAttribValue(OsgjsStruct.Key.Matrix);
        break;
      case 3:
        registerNode(attributes, new OsgjsStruct.GeometryNode());
        break;
      case 4:
        // The enclosing node is selected before registerNode pushes the new ModelRoot, so the
        // parent, not the root itself, receives the reference. Falling through then reads material
        // attributes from the same tag into the new root, which is now on top.
        nodeStack.peek().root = registerNode(attributes, new OsgjsStruct.ModelRoot());
        // fall through
      case 5: {
        Array<OsgjsStruct.MaterialData> list = ((OsgjsStruct.ModelRoot)nodeStack.peek()).materials;
        OsgjsStruct.MaterialData node = new OsgjsStruct.MaterialData();
        attributes.getAttribValueAsString(OsgjsStruct.Key.UniqueID);
        node.name = attributes.getAttribValueAsString(OsgjsStruct.Key.Name);
        node.ambient = toColor(attributes.getAttribValue(OsgjsStruct.Key.Ambient));
        node.diffuse = toColor(attributes.getAttribValue(OsgjsStruct.Key.Diffuse));
        node.emission = toColor(attributes.getAttribValue(OsgjsStruct.Key.Emission));
        node.shininess = ParserUtils.toFloat(attributes.getAttribValue(OsgjsStruct.Key.Shininess));
        // specular
        node.specular = toColor(attributes.getAttribValue(OsgjsStruct.Key.Specular));
        // add
        list.add(node);
        break;
      }
      case 6: {
        Array<OsgjsStruct.NamedRef> list = ((OsgjsStruct.ModelRoot)nodeStack.peek()).namedRefs;
        OsgjsStruct.NamedRef node = new OsgjsStruct.NamedRef();
        attributes.getAttribValueAsString(OsgjsStruct.Key.UniqueID);
        node.name = attributes.getAttribValueAsString(OsgjsStruct.Key.File);
        list.add(node);
        break;
      }
      case 7:
      case 8:
      case 9:
        readPrimitiveSet(attributes);
        break;
      case 10: {
        OsgjsStruct.GeometryNode ngt = (OsgjsStruct.GeometryNode)nodeStack.peek();
        // The index accessor goes onto the last primitive set, so this tag must follow its
        // primitive-set tag.
        ngt.primitiveSets.get(ngt.primitiveSets.size() - 1).element = readAccessor(attributes, OsgjsStruct.ValueKind.scalarKind);
        break;
      }
      case 11:
        ((OsgjsStruct.GeometryNode)nodeStack.peek()).elements.add(readAccessor(attributes, OsgjsStruct.ValueKind.matrixKind));
        break;
      case 12:
        ((OsgjsStruct.GeometryNode)nodeStack.peek()).elements.add(readAccessor(attributes, OsgjsStruct.ValueKind.colorKind));
        break;
      case 13:
        ((OsgjsStruct.GeometryNode)nodeStack.peek()).elements.add(readAccessor(attributes, OsgjsStruct.ValueKind.vectorKind));
        break;
      case 14:
        // Buffer info fills the slot of the geometry's last data entry. The component type is
        // passed as the slot index that decodeBuffer later uses.
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.unsignedIntType);
        break;
      case 15:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.floatType);
        break;
      case 16:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.doubleType);
        break;
      case 17:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.byteType);
        break;
      case 18:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.shortType);
        break;
      case 19:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.intType);
        break;
      case 20:
        readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).getLastData(), OsgjsStruct.ComponentType.booleanType);
        break;
      case 21: {
        // Name/value pairs are kept only when the enclosing tag is a UserDataContainer, and they
        // are stored on the current node; buildMesh reads texture indexes from them.
        if (attributes.getTagAt(1) == OsgjsStruct.OsgType.UserDataContainer) {
          OsgjsStruct.StructNode node = nodeStack.peek();
          String slot = attributes.getAttribValueAsString(OsgjsStruct.Key.Name);
          String value = attributes.getAttribValueAsString(OsgjsStruct.Key.Value);
          node.attributes.put(slot, value);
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
    OsgjsStruct.OsgType t = (OsgjsStruct.OsgType)tag;
    // Pops only for the four kinds that registerNode pushes, which keeps the stack balanced with
    // parseTag.
    switch (OsgjsSwitchMaps.osgTypeOrdinals[t.ordinal()]) {
      case 1:
      case 2:
      case 3:
      case 4:
        nodeStack.pop();
        break;
    }
  }

}
