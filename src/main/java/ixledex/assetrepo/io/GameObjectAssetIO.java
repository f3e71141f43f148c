/*
 * Saves and loads the tree of game objects under one root as a single file, JSON or XML by the
 * repository's flag, and turns stored entries back into linked game objects. Saving starts from
 * the constructor taking a root: it fills missing hashes, builds one GameObjectIO entry per object
 * and sorts the entries; write then emits them under a gameObjectAsset tag. Loading runs read,
 * whose parser collects the entries through GameObjectIO.GameObjectsR, then create, which rebuilds
 * the objects with createGameObjects against the game objects registered in the repository.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Reads and writes one game object asset of the repository: the tree under a root game object,
 * stored as its GameObjectIO entries. Also rebuilds game objects from entries, for levels too.
 */
public final class GameObjectAssetIO {

  /**
   * Full extensions that follow the asset name and a dot; getStream picks one by the repository's
   * format flag.
   */
  public static final String JSON_EXT = "gameobjectasset.json";
  public static final String XML_EXT = "gameobjectasset.xml";

  private enum Tag {
    gameObjectAsset;

    /**
     * valueOf throws on an unknown name and on null; both are caught and give null instead of an
     * exception.
     */
    static Tag findTag(final String s) {
      try {
        return valueOf(s);
      } catch (Throwable err) {
        return null;
      }
    }
  }//Tag


  private final String name;
  /**
   * One entry per object of the tree, sorted for an asset built to be written, in file order for
   * one that was read.
   */
  private final GameObjectIO[] gameObjects;
  /**
   * The repository read from; null for an asset about to be written.
   */
  private final AssetRepository repo;


  public GameObjectAssetIO(final GameObjectAsset gameObject) {
    this.name = gameObject.getName();
    this.repo = null;

    final Array<GameObjectAsset> tree = new Array<>();
    tree.addElements(Trees.list(gameObject));
    // Hashes go in first, since init copies the hash of the object, its parent, its extend object
    // and its components into each entry.
    generateHash(tree);

    final GameObjectIO[] ios = new GameObjectIO[tree.size()];
    for (int i = 0; i < ios.length; i++) {
      final GameObjectIO io = new GameObjectIO();
      io.init(tree.get(i));
      ios[i] = io;
    }
    // Sorted, so that an unchanged asset gives the same file.
    Arrays.sort(ios);
    this.gameObjects = ios;
  }//GameObjectAssetIO

  private GameObjectAssetIO(final AssetRepository repo, final String name, final GameObjectIO[] gameObjects) {
    this.repo = repo;
    this.name = name;
    this.gameObjects = gameObjects;
  }//GameObjectAssetIO


  /**
   * Gives every game object and component without a hash (-1) one that no other of them has. The
   * hashes are kept in the assets, so saving again keeps them.
   */
  public static void generateHash(final Array<GameObjectAsset> gameObjects) {
    // Every hash already present, -1 included, is reserved first, so a new hash never repeats one
    // that is kept.
    final HashSet<Integer> used = new HashSet<>();
    for (GameObjectAsset g : gameObjects) {
      used.add(g.getHash());
      for (ComponentAsset c : g.getComponents()) {
        used.add(c.getHash());
      }
    }
    for (GameObjectAsset g : gameObjects) {
      if (g.getHash() == -1) {
        g.setHash(newHash(used));
      }
      for (ComponentAsset c : g.getComponents()) {
        if (c.getHash() == -1) {
          c.setHash(newHash(used));
        }
      }
    }
  }//generateHash

  /**
   * Random, so that hashes of objects saved in different files hardly ever meet.
   */
  private static int newHash(final HashSet<Integer> used) {
    int hash;
    do {
      // nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so a new hash is never
      // negative and never the -1 marker; a value already in used fails add and is drawn again.
      hash = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
    } while (!used.add(hash));
    return hash;
  }//newHash


  /**
   * Builds the game objects of the entries, parents before their children, each linked to its
   * parent. Extended objects are looked up among rootObjects (and under the parent's extend
   * object), references between objects first among the new objects, then in the trees of
   * rootObjects.
   *
   * @return the new objects, in the order of the entries.
   */
  public static GameObjectAsset[] createGameObjects(final GameObjectIO[] gameObjects, final GameObjectAsset[] rootObjects) {
    // Lets a parent hash or a reference hash find its entry; when two entries share a hash, the
    // later one wins.
    final HashMap<Integer, GameObjectIO> byHash = new HashMap<>();
    for (GameObjectIO io : gameObjects) {
      byHash.put(io.getHash(), io);
    }

    // Objects and their links first: references may point to any of them.
    final IdentityHashMap<GameObjectIO, GameObjectAsset> created = new IdentityHashMap<>();
    final Array<GameObjectIO> order = new Array<>();
    // create recurses to the parent first, so order lists parents before children; for example,
    // entries [child with parentHash 5, root with hash 5] give order [root, child].
    for (GameObjectIO io : gameObjects) {
      create(io, byHash, created, order);
    }

    for (GameObjectIO io : gameObjects) {
      for (GameObjectIO.Reference r : io.references) {
        if (r.toComponent) {
          continue;
        }
        // A hash among the new entries gives the new object; otherwise the trees of rootObjects
        // are searched, and an unknown hash sets the field to null.
        final GameObjectIO target = byHash.get(r.hash);
        GameObjectAsset value = target != null ? created.get(target) : find(rootObjects, r.hash);
        r.fieldAccess.setField(r.field, value);
      }
    }

    // A child is initialized after its parent, whose extend object it may need.
    for (GameObjectIO io : order) {
      created.get(io).init(io, rootObjects);
    }

    // References to components, now that the components exist.
    for (GameObjectIO io : gameObjects) {
      for (GameObjectIO.Reference r : io.references) {
        if (!r.toComponent) {
          continue;
        }
        // The new objects are searched first, then each tree of rootObjects in turn until one
        // holds the hash; null is set when none does.
        ComponentAsset value = findComponent(created.values(), r.hash);
        for (int i = 0; value == null && i < rootObjects.length; i++) {
          value = findComponent(Trees.list(rootObjects[i]), r.hash);
        }
        if (r.component != null) {
          // A component's own field is set on the new component that carries the stored
          // component's hash, found among the components that init gave the new object.
          findComponent(Arrays.asList(created.get(io)), r.component.getHash()).set(r.field, value);
        } else {
          r.fieldAccess.setField(r.field, value);
        }
      }
    }

    final GameObjectAsset[] result = new GameObjectAsset[gameObjects.length];
    for (int i = 0; i < gameObjects.length; i++) {
      // The results follow the entry order, not the parent-first order of creation.
      result[i] = created.get(gameObjects[i]);
    }
    return result;
  }//createGameObjects

  private static GameObjectAsset create(final GameObjectIO io, final HashMap<Integer, GameObjectIO> byHash,
      final IdentityHashMap<GameObjectIO, GameObjectAsset> created, final Array<GameObjectIO> order) {
    GameObjectAsset asset = created.get(io);
    if (asset == null) {
      // A parentHash of -1, or one that is not among the entries, leaves the object a root; an
      // entry naming itself as parent also stays a root instead of recursing.
      final GameObjectIO parentIo = io.getParentHash() != -1 ? byHash.get(io.getParentHash()) : null;
      final GameObjectAsset parent = parentIo != null && parentIo != io ? create(parentIo, byHash, created, order) : null;
      asset = new GameObjectAsset();
      if (parent != null) {
        parent.addChild(asset);
      }
      // The entry is recorded only after its parent is created, so the parent comes earlier in
      // order; a later call for the same entry returns the stored object.
      created.put(io, asset);
      order.add(io);
    }
    return asset;
  }//create

  private static ComponentAsset findComponent(final Iterable<GameObjectAsset> objects, final int hash) {
    for (GameObjectAsset g : objects) {
      for (ComponentAsset c : g.getComponents()) {
        if (c.getHash() == hash) {
          return c;
        }
      }
    }
    return null;
  }//findComponent

  /**
   * Walks every object of each root's tree; the first object with the hash wins.
   */
  private static GameObjectAsset find(final GameObjectAsset[] rootObjects, final int hash) {
    for (GameObjectAsset root : rootObjects) {
      for (GameObjectAsset g : Trees.list(root)) {
        if (g.getHash() == hash) {
          return g;
        }
      }
    }
    return null;
  }//find


  /**
   * Builds the game object tree read from the repository; objects it extends are looked up among
   * the game objects registered in the repository so far.
   *
   * @return the root game object.
   */
  public GameObjectAsset create() {
    final GameObjectAsset[] objects = createGameObjects(gameObjects, repo.getGameObjects());
    // The root is the first object, in entry order, that has no parent; when there is none, an
    // IllegalStateException names the asset.
    for (GameObjectAsset g : objects) {
      if (g.getParent() == null) {
        return g;
      }
    }
    throw new IllegalStateException("No root game object: " + name);
  }//create


  /**
   * The file lives in the repository's JSON directory for either format; for example, name "door"
   * with XML saving gives "door.gameobjectasset.xml".
   */
  private static Stream getStream(final AssetRepository repo, final String name) {
    // The format flag picks the extension, like the other asset files.
    return new Stream(repo.getJsonDir().getPath(), name + "." + (repo.isSaveJson() ? JSON_EXT : XML_EXT));
  }//getStream

  public static void delete(final AssetRepository repo, final String name) {
    // Only the file with the extension the current flag picks is deleted.
    FileUtils.delete(getStream(repo, name));
  }//delete

  public final void write(final AssetRepository repo) throws IOException {
    // The writer is closed before the output stream, which the outer try closes; the root tag
    // holds the name attribute, then one gameObject tag per entry in sorted order.
    try (OutputStream out = getStream(repo, name).openOut()) {
      try (ITagWriter w = repo.isSaveJson() ? new JsonWriter(out) : new XmlWriter(out)) {
        w.writeTag(Tag.gameObjectAsset);
        w.writeTagAttribute(AssetRepositoryIO.Attrib.name, name);
        for (GameObjectIO io : gameObjects) {
          GameObjectIO.write(w, repo, io);
        }
        w.endTag();
      }
    }
  }//write

  /**
   * @return null if the file has no gameObjectAsset root tag.
   */
  public static GameObjectAssetIO read(final AssetRepository repo, final String name) throws IOException {
    final Stream s = getStream(repo, name);
    final GameObjectAssetR p = new GameObjectAssetR(repo);
    // The stream is closed in finally, so also when parsing throws; the format flag must match the
    // one the file was written with.
    try {
      if (repo.isSaveJson()) {
        JsonTagParser.parse(p, s.open());
      } else {
        XmlTagParser.parse(p, s.open());
      }
    } finally {
      s.close();
    }
    return p.result;
  }//read


  private static final class GameObjectAssetR implements ITagParser<Tag, AssetRepositoryIO.Attrib> {
    private final AssetRepository repo;
    private GameObjectAssetIO result;

    GameObjectAssetR(final AssetRepository repo) {
      this.repo = repo;
    }

    @Override
    public Tag getTag(final String tagName) {
      return Tag.findTag(tagName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      return new Class[] {AssetRepositoryIO.Attrib.class};
    }

    @Override
    public void parseTag(final Tag tag, final TagAttributes<Tag, AssetRepositoryIO.Attrib> ta) {
      // The game object tags inside go to their own reader, taken back at the end of the tag.
      result = null;
      ta.setSubTagParser(new GameObjectIO.GameObjectsR(repo));
    }

    @Override
    public void parseTagContains(final Tag tag, final TagContains<Tag, AssetRepositoryIO.Attrib> contains) {}

    @Override
    public void parseTagEnd(final Tag tag, final TagAttributes<Tag, AssetRepositoryIO.Attrib> ta) {
      // The sub parser installed in parseTag is taken back, its parseEnd is called, its entries
      // are copied in file order, and this tag's name attribute names the asset.
      final GameObjectIO.GameObjectsR r = (GameObjectIO.GameObjectsR) ta.getSubTagParser();
      r.parseEnd();
      final GameObjectIO[] ios = new GameObjectIO[r.gameObjects.size()];
      r.gameObjects.toArray(ios);
      result = new GameObjectAssetIO(repo, ta.getAttribValueAsString(AssetRepositoryIO.Attrib.name), ios);
    }

    @Override
    public void parseEnd() {}
  }//GameObjectAssetR

}
