/*
 * Holds one game object's stored state and writes it as a gameObject tag with component and field
 * tags inside, or reads such tags back. Writing goes through init from an asset and then write.
 * Reading goes through GameObjectsR, whose serializers record references to game objects and
 * components as hashes, because the targets do not exist yet. GameObjectAssetIO.createGameObjects
 * later resolves the Reference list that results. A hash, extend hash or parent hash of -1 means
 * none and is left out of the written tag.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.gameobject.ClassAsset;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.io.util.AssetSerializer;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * One game object as stored in a file: its name, hashes, parent, overridden transform and active
 * flag, and its components. Objects are written flat; the tree is rebuilt from the parent hashes,
 * and extended objects are found through the extend hashes.
 */
public final class GameObjectIO implements Comparable<GameObjectIO> {

  private enum Tag {
    gameObject,
    component,
    field,
    ;

    /**
     * An unknown or null name gives null instead of the exception valueOf throws.
     */
    static Tag findTag(final String s) {
      try {
        return valueOf(s);
      } catch (Throwable err) {
        return null;
      }
    }
  }//Tag

  /**
   * Attribute names of the gameObject and component tags; the field tag's name attribute comes
   * from Serializer.Attrib.
   */
  private enum Attrib {
    name,
    hash,
    extendHash,
    parentHash,
    active,
    position,
    rotation,
    scale,
    className,
    ;
  }//Attrib


  private String name;
  private int hash;
  private int extendHash;
  private int parentHash;
  private Boolean active;
  private Transform transform;
  /**
   * One entry per component, in the asset's component order, or in file order when read.
   */
  private ComponentAssetIO[] components;
  /**
   * References to other game objects and components met while reading the field values; they are
   * set once all objects exist.
   */
  final Array<Reference> references;


  public GameObjectIO() {
    // -1 marks a missing hash, as in the assets.
    this.hash = -1;
    this.extendHash = -1;
    this.parentHash = -1;
    this.references = new Array<>();
  }//GameObjectIO


  /**
   * Takes the state of the asset; its hash, and those of its parent, extend object and components,
   * must be generated before.
   */
  public void init(final GameObjectAsset asset) {
    // A name taken over from the extend object is not stored, so it follows a rename of that object.
    final GameObjectAsset extend = asset.getExtend();
    // The name is dropped only when an extend object exists and the names are equal, for example
    // "Lamp" extending "Lamp"; two null names also count as equal.
    this.name = extend != null && Objects.equals(asset.getName(), extend.getName()) ? null : asset.getName();
    this.hash = asset.getHash();
    this.extendHash = extend != null ? extend.getHash() : -1;
    this.parentHash = asset.getParent() != null ? asset.getParent().getHash() : -1;
    // Only overrides are stored; defaults come back from the extend object or identity.
    this.active = asset.isDefaultActive() ? null : asset.isActive();
    this.transform = asset.isDefaultTransform() ? null : asset.getTransform(new Transform());

    final ComponentAsset[] assets = asset.getComponentArray();
    this.components = new ComponentAssetIO[assets.length];
    for (int i = 0; i < assets.length; i++) {
      final ComponentAssetIO io = new ComponentAssetIO();
      assets[i].store(io);
      this.components[i] = io;
    }
  }//init


  public String getName() {
    return name;
  }

  public int getHash() {
    return hash;
  }

  public int getExtendHash() {
    return extendHash;
  }

  int getParentHash() {
    return parentHash;
  }

  /**
   * @return null when the transform is not overridden.
   */
  public Transform getTransform() {
    return transform;
  }

  /**
   * @return null when the active flag is not overridden.
   */
  public Boolean getActive() {
    return active;
  }

  public ComponentAssetIO[] getComponents() {
    return components;
  }


  /**
   * Orders by name, then by hash, so a saved file keeps its order.
   */
  @Override
  public int compareTo(final GameObjectIO o) {
    // Objects with the same name are ordered by hash, which generateHash keeps unique, so the
    // order does not depend on the order of the tree.
    final int c = ParserUtils.compare(name, o.name);
    return c != 0 ? c : Integer.compare(hash, o.hash);
  }//compareTo


  //--- write ---

  public static void write(final ITagWriter w, final AssetRepository repo, final GameObjectIO io) throws IOException {
    // A fresh context per object registers the class, game object and component serializers, so
    // field values of those types are written by name or hash.
    final Serializer serializer = repo.getSerializer();
    final Serializer.Context context = serializer.createContext();
    context.registerSerializable(new ClassAssetSerializer());
    context.registerSerializable(new GameObjectReferenceSerializer(null));
    context.registerSerializable(new ComponentReferenceSerializer(null));

    w.writeTag(Tag.gameObject);
    if (io.name != null) {
      w.writeTagAttribute(Attrib.name, io.name);
    }
    // The hash is always written, the other attributes only when set, so a missing attribute reads
    // back as -1 or null.
    w.writeTagAttribute(Attrib.hash, TagUtil.writeInt(io.hash));
    if (io.extendHash != -1) {
      w.writeTagAttribute(Attrib.extendHash, TagUtil.writeInt(io.extendHash));
    }
    if (io.parentHash != -1) {
      w.writeTagAttribute(Attrib.parentHash, TagUtil.writeInt(io.parentHash));
    }
    if (io.active != null) {
      w.writeTagAttribute(Attrib.active, TagUtil.writeBool(io.active));
    }
    if (io.transform != null) {
      // All three parts are written, so an overriding identity transform stays an override.
      w.writeTagAttribute(Attrib.position, TagUtil.writeVec3(io.transform.getPosition(new Vec3())));
      w.writeTagAttribute(Attrib.rotation, TagUtil.writeQuat(io.transform.getRotation(new Quat())));
      w.writeTagAttribute(Attrib.scale, TagUtil.writeVec3(io.transform.getScale(new Vec3())));
    }

    if (io.components != null) {
      for (ComponentAssetIO c : io.components) {
        w.writeTag(Tag.component);
        w.writeTagAttribute(Attrib.className, c.getComponentClassName());
        w.writeTagAttribute(Attrib.hash, TagUtil.writeInt(c.getHash()));
        if (c.getExtendHash() != -1) {
          w.writeTagAttribute(Attrib.extendHash, TagUtil.writeInt(c.getExtendHash()));
        }
        // Sorted, so that an unchanged component gives the same file.
        final String[] fields = c.fieldNames();
        Arrays.sort(fields);
        for (String field : fields) {
          w.writeTag(Tag.field);
          w.writeTagAttribute(Serializer.Attrib.name, field);
          // The value goes through the serializer with this context, so a ClassAsset,
          // GameObjectAsset or ComponentAsset value uses the serializers registered above.
          serializer.write(context, w, c.get(field));
          w.endTag();
        }
        w.endTag();
      }
    }

    w.endTag();
  }//write


  //--- references ---

  /**
   * A field value that refers to the game object, or with toComponent the component, with the given
   * hash. A reference to a component is set once the components exist: on the component made from
   * the given one when it is that component's own field, else through the field access (a value
   * such as an array, which the component keeps).
   */
  static final class Reference {
    /**
     * Where the value is set later: the component's own field access, or the access of a value the
     * serializer is filling.
     */
    final Serializer.IFieldAccess fieldAccess;
    final String field;
    final int hash;
    /**
     * True for a component target; createGameObjects resolves game object targets first and
     * component targets only after init has made the components.
     */
    final boolean toComponent;
    /**
     * Set only for a component's own field; names the stored component whose rebuilt counterpart
     * receives the value.
     */
    final ComponentAssetIO component;

    Reference(final Serializer.IFieldAccess fieldAccess, final String field, final int hash) {
      this(fieldAccess, field, hash, false, null);
    }

    Reference(final Serializer.IFieldAccess fieldAccess, final String field, final int hash, final boolean toComponent,
        final ComponentAssetIO component) {
      this.fieldAccess = fieldAccess;
      this.field = field;
      this.hash = hash;
      this.toComponent = toComponent;
      this.component = component;
    }
  }//Reference


  /**
   * Writes a script class by its name.
   */
  private static final class ClassAssetSerializer extends AssetSerializer<ClassAsset> {
    @Override
    public Class<ClassAsset> getSerializeClass() {
      return ClassAsset.class;
    }
    @Override
    public ClassAsset alloc(final Map<String, String> attributes, final Serializer.IFieldAccess fields, final String name) {
      // The script class comes back from the value attribute, which holds the name that getID
      // gives.
      return new ClassAsset(attributes.get(Serializer.Attrib.value.name()));
    }
    @Override
    protected String getID(final ClassAsset obj) {
      return obj.name;
    }
    @Override
    public String getSerializeType() {
      return ClassAsset.class.getName();
    }
  }//ClassAssetSerializer


  /**
   * Writes a game object by its hash. While reading, the objects do not exist yet: the reference is
   * kept by the object being read and set later.
   */
  private static final class GameObjectReferenceSerializer extends AssetSerializer<GameObjectAsset> {
    private final GameObjectsR reader;

    GameObjectReferenceSerializer(final GameObjectsR reader) {
      this.reader = reader;
    }
    @Override
    public Class<GameObjectAsset> getSerializeClass() {
      return GameObjectAsset.class;
    }
    @Override
    public GameObjectAsset alloc(final Map<String, String> attributes, final Serializer.IFieldAccess fields, final String name) {
      // The value attribute holds the hash as text, the same text getID writes for a saved object.
      final int hash = ParserUtils.parseInt(attributes.get(Serializer.Attrib.value.name()));
      // Without a field access there is no place to set the value later, so no reference is
      // recorded.
      if (fields != null) {
        reader.current.references.add(new Reference(fields, name, hash));
      }
      // The field stays null until createGameObjects sets the found object through the recorded
      // reference.
      return null;
    }
    @Override
    protected String getID(final GameObjectAsset obj) {
      return TagUtil.writeInt(obj.getHash());
    }
    @Override
    public String getSerializeType() {
      return GameObjectAsset.class.getName();
    }
  }//GameObjectReferenceSerializer


  /**
   * Writes a component (the value of a component typed field, as the editor's ComponentField sets
   * it) by its hash; read as a reference like game objects.
   */
  private static final class ComponentReferenceSerializer extends AssetSerializer<ComponentAsset> {
    private final GameObjectsR reader;

    ComponentReferenceSerializer(final GameObjectsR reader) {
      this.reader = reader;
    }
    @Override
    public Class<ComponentAsset> getSerializeClass() {
      return ComponentAsset.class;
    }
    @Override
    public ComponentAsset alloc(final Map<String, String> attributes, final Serializer.IFieldAccess fields, final String name) {
      final int hash = ParserUtils.parseInt(attributes.get(Serializer.Attrib.value.name()));
      if (fields != null) {
        // Only the field access opened for the component tag is the component's own; a value
        // nested in a field, such as an array, has another access and keeps own null.
        final ComponentAssetIO own = fields == reader.currentFields ? reader.currentComponents.peek() : null;
        reader.current.references.add(new Reference(fields, name, hash, true, own));
      }
      return null;
    }
    @Override
    protected String getID(final ComponentAsset obj) {
      return TagUtil.writeInt(obj.getHash());
    }
    @Override
    public String getSerializeType() {
      return ComponentAsset.class.getName();
    }
  }//ComponentReferenceSerializer


  //--- read ---

  /**
   * Reads the gameObject tags met inside another tag, in file order.
   */
  static final class GameObjectsR implements ITagParser<Tag, Enum<?>> {

    /**
     * The entries in file order, taken by GameObjectAssetR once the outer tag ends.
     */
    final Array<GameObjectIO> gameObjects;
    private final Serializer serializer;
    private final Serializer.Context context;
    /**
     * The gameObject being read; references met in its field values are added to it.
     */
    private GameObjectIO current;
    private Array<ComponentAssetIO> currentComponents;
    /** The field access of the component being read, for its own fields. */
    private Serializer.IFieldAccess currentFields;

    /**
     * The reference serializers get this reader, so their alloc can add to current.
     */
    GameObjectsR(final AssetRepository repo) {
      this.gameObjects = new Array<>();
      this.serializer = repo.getSerializer();
      this.context = serializer.createContext();
      this.context.registerSerializable(new ClassAssetSerializer());
      this.context.registerSerializable(new GameObjectReferenceSerializer(this));
      this.context.registerSerializable(new ComponentReferenceSerializer(this));
    }

    @Override
    public Tag getTag(final String tagName) {
      return Tag.findTag(tagName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      // Serializer.Attrib is listed alongside this class's Attrib so the attributes of the field
      // tags parse.
      return new Class[] {Attrib.class, Serializer.Attrib.class};
    }

    private static int parseHash(final TagAttributes<Tag, Enum<?>> ta, final Attrib attrib) {
      final Object value = ta.getAttribValue(attrib);
      // A missing attribute gives -1, the marker for no hash, for example on a root entry without
      // parentHash.
      return value != null ? ParserUtils.parseInt(value.toString()) : -1;
    }

    @Override
    public void parseTag(final Tag tag, final TagAttributes<Tag, Enum<?>> ta) {
      switch (tag) {
      case gameObject: {
        final GameObjectIO io = new GameObjectIO();
        io.name = ta.getAttribValueAsString(Attrib.name);
        io.hash = parseHash(ta, Attrib.hash);
        io.extendHash = parseHash(ta, Attrib.extendHash);
        io.parentHash = parseHash(ta, Attrib.parentHash);
        final String active = ta.getAttribValueAsString(Attrib.active);
        io.active = active != null ? ParserUtils.parseBool(active) : null;
        final String position = ta.getAttribValueAsString(Attrib.position);
        // A transform exists only when there is a position; rotation and scale are then read with
        // it, as write always writes all three.
        if (position != null) {
          final Transform transform = new Transform();
          transform.setPosition(TagUtil.parseVec3(position));
          transform.setRotation(TagUtil.parseQuat(ta.getAttribValueAsString(Attrib.rotation)));
          transform.setScale(TagUtil.parseVec3(ta.getAttribValueAsString(Attrib.scale)));
          io.transform = transform;
        }
        this.current = io;
        // Each game object gets a new component list; component tags fill it, and the end of the
        // gameObject tag moves it into the entry.
        this.currentComponents = new Array<>();
      } break;

      case component: {
        final ComponentAssetIO c = new ComponentAssetIO();
        c.setComponentClassName(ta.getAttribValueAsString(Attrib.className));
        c.setHash(parseHash(ta, Attrib.hash));
        c.setExtendHash(parseHash(ta, Attrib.extendHash));
        this.currentComponents.add(c);
        // The field tags below set their values into this component.
        context.pushObject(c);
        // currentFields remembers this access, so ComponentReferenceSerializer can tell the
        // component's own fields from nested ones.
        context.pushField(currentFields = new Serializer.IFieldAccess() {
          @Override
          public Object getField(final String name) {
            return c.get(name);
          }
          @Override
          public void setField(final String name, final Object value) {
            c.set(name, value);
          }
        });
      } break;

      case field:
        // Parsed with the context, whose top field access is the current component's.
        serializer.parseField(context, ta);
        break;
      }
    }//parseTag

    @Override
    public void parseTagContains(final Tag tag, final TagContains<Tag, Enum<?>> contains) {}

    @Override
    public void parseTagEnd(final Tag tag, final TagAttributes<Tag, Enum<?>> ta) {
      switch (tag) {
      case gameObject: {
        // The finished entry is added in file order, and current is cleared until the next
        // gameObject tag.
        final ComponentAssetIO[] cc = new ComponentAssetIO[currentComponents.size()];
        currentComponents.toArray(cc);
        current.components = cc;
        gameObjects.add(current);
        current = null;
        currentComponents = null;
      } break;

      case component:
      case field:
        context.pop();
        break;
      }
    }//parseTagEnd

    @Override
    public void parseEnd() {}

  }//GameObjectsR

}
