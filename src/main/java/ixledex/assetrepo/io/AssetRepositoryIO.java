/*
 * Keeps and stores the repository's index: a name, a list of platforms, and one list of asset ids
 * for each asset kind, saved as a single asset_repository document in JSON or XML according to the
 * repository's isSaveJson flag. readIo loads the index, then reads each listed asset through that
 * kind's own IO class and hands every result to the given ReaderIo. write sorts every list before
 * writing, so the saved index is ordered by id. The private writer and parser classes convert
 * between the lists and platform and asset tags, each asset tag carrying an AssetType name.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.tool.io.FileUtils;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public class AssetRepositoryIO {

  /**
   * Written as the version attribute; on read it is parsed but not kept or compared.
   */
  private static final int FORMAT_VERSION = 1; 
  
  public static final String XML_EXT = "assetrepo.xml";
  public static final String JSON_EXT = "assetrepo.json";


  /**
   * Public because the per-asset IO classes share it; AnimGraphIO uses name for its own tag, and
   * this class writes name, type and version.
   */
  public enum Attrib {
    name,
    type,
    value,
    version,
    width,
    height,
    
    model,
    motion,
    ;
  }//Attrib


  /**
   * Constant names are the literal element names in the file.
   */
  private enum Tag {
    asset_repository,
    platform,
    
    asset,
    id,
    motion,
    ;

    static Tag findTag(final String s) {
      try {
        return valueOf(s);
      } catch (Throwable err) {
        return null;
      }
    }
  }//Tag


  /**
   * Constant names are written as the asset tag's type attribute and read back with valueOf, so an
   * unknown type in a file throws IllegalArgumentException.
   */
  private static enum AssetType {
    model,
    texture,
    motionRetarget,
    spline,
    retargetInfo,
    animGraph,
    materialGraph,
    material,
    gameObject,
    level,
    ;
  }//AssetType


  /**
   * Each list holds ids that readIo passes to the matching IO class's read, which builds the
   * asset's own file name from the id.
   */
  private String name;
  private final Array<String> platforms;
  private final Array<String> models;
  private final Array<String> textures;
  private final Array<String> motionRetargets;
  private final Array<String> splines;
  private final Array<String> retargetInfos;
  private final Array<String> animGraphs;
  private final Array<String> materialGraphs;
  private final Array<String> materials;
  private final Array<String> gameObjects;
  private final Array<String> levels;
  
  
  public static boolean exists(final AssetRepository assetRepo) {
    return getStream(assetRepo).exists();
  }//exists

  
  
  public static void readIo(final AssetRepository assetRepo, final AssetRepository.ReaderIo readerIo) throws IOException {

    // A missing index file counts as an empty repository: ReaderIo gets no calls at all, not even
    // registerPlatforms.
    if (!exists(assetRepo)) {
      return;
    }
    
    //--- AssetRepository ---
    final AssetRepositoryIO repo = read(assetRepo);
    
    //--- platforms ---
    final Array<String> platforms = repo.getPlatforms();
    {
      // registerPlatforms takes an array, so the list is copied into one of the same size.
      String[] nn = new String[platforms.size()];
      platforms.toArray(nn);
      
      readerIo.registerPlatforms(nn);
    }

    //--- Textures ---
    final Array<String> textures = repo.getTextures();
    // Each kind is read in full before the next one starts; an IOException from any asset ends the
    // load, and the registrations already made stay in place.
    for (String n : textures) {
      final TextureIO t = TextureIO.read(assetRepo, n);
      // Only textures and models are registered together with their id; the other kinds below pass
      // just the IO object.
      readerIo.registerTexture(n, t);
    }

    //--- Models ---
    final Array<String> models = repo.getModels();
    for (String n : models) {
      final ModelIO m = ModelIO.read(assetRepo, n);
      readerIo.registerModel(n, m);
    }

    //--- Retarget Infos ---
    final Array<String> retargetInfos = repo.getRetargetInfos();
    for (String n : retargetInfos) {
      final RetargetInfoIO ri = RetargetInfoIO.read(assetRepo, n);
      readerIo.registerRetargetInfo(ri);
    }

    //--- Motion Retargets ---
    final Array<String> motionRetargets = repo.getMotionRetargets();
    for (String n : motionRetargets) {
      final MotionRetargetIO mr = MotionRetargetIO.read(assetRepo, n);
      readerIo.registerMotionRetarget(mr);
    }

    //--- AnimGraphs ---
    final Array<String> animGraphs = repo.getAnimGraphs();
    for (String n : animGraphs) {
      final AnimGraphIO ag = AnimGraphIO.read(assetRepo, n);
      readerIo.registerAnimGraph(ag);
    }

    //--- Material Graphs ---
    final Array<String> materialGraphs = repo.getMaterialGraphs();
    for (String n : materialGraphs) {
      final MaterialGraphIO mg = MaterialGraphIO.read(assetRepo, n);
      readerIo.registerMaterialGraph(mg);
    }

    //--- Material ---
    final Array<String> materials = repo.getMaterials();
    for (String n : materials) {
      final MaterialIO m = MaterialIO.read(assetRepo, n);
      readerIo.registerMaterial(m);
    }

    //--- Splines ---
    final Array<String> splines = repo.getSplines();
    for (String n : splines) {
      final SplineIO s = SplineIO.read(assetRepo, n);
      readerIo.registerSpline(s);
    }

    //--- GameObjects ---
    final Array<String> gameObjects = repo.getGameObjects();
    for (String n : gameObjects) {
      final GameObjectAssetIO g = GameObjectAssetIO.read(assetRepo, n);
      readerIo.registerGameObject(g);
    }


    //--- Level ---
    final Array<String> levels = repo.getLevels();
    for (String n : levels) {
      final LevelIO l = LevelIO.read(assetRepo, n);
      readerIo.registerLevel(l);
    }

  }//readIo
  

  /**
   * Every list starts empty and is filled through addPlatform or through the live lists the
   * getters return.
   */
  public AssetRepositoryIO(final String name){
    this.name = name;
    
    this.platforms = new Array<>();
    this.models = new Array<>();
    this.textures = new Array<>();
    this.motionRetargets = new Array<>();
    this.splines = new Array<>();
    this.retargetInfos = new Array<>();
    this.animGraphs = new Array<>();
    this.materialGraphs = new Array<>();
    this.materials = new Array<>();
    this.gameObjects = new Array<>();
    this.levels = new Array<>();
    
  }//AssetRepositoryIO
  
  
  @Override
  public String toString(){
    return name;
  }//toString
  
  

  private String getName(){
    return this.name;
  }//getName

  public final void setName(final String s){
    this.name = s;
  }//setName


  public final void addPlatform(final String p){
    platforms.add(p);
  }//addPlatform

  private Array<String> getPlatforms(){
    return platforms;
  }//getPlatforms


  /**
   * Returns the list itself, not a copy; the parser adds ids straight into it.
   */
  public final Array<String> getModels(){
    return this.models;
  }//getModels

  public final Array<String> getMotionRetargets(){
    return this.motionRetargets;
  }//getMotionRetargets

  public final Array<String> getTextures(){
    return this.textures;
  }//getTextures

  public final Array<String> getMaterialGraphs(){
    return this.materialGraphs;
  }//getMaterialGraphs

  public final Array<String> getRetargetInfos(){
    return this.retargetInfos;
  }//getRetargetInfos

  public final Array<String> getAnimGraphs(){
    return this.animGraphs;
  }//getAnimGraphs

  public final Array<String> getMaterials(){
    return this.materials;
  }//getMaterials

  public final Array<String> getSplines(){
    return this.splines;
  }//getSplines

  public final Array<String> getGameObjects(){
    return this.gameObjects;
  }//getGameObjects

  public final Array<String> getLevels(){
    return this.levels;
  }//getLevels
  
  
  
  /**
   * Collections.sort uses natural String order, which is case-sensitive, so "Zed" sorts before
   * "apple".
   */
  private void sort(){
    Collections.sort(this.platforms);
    Collections.sort(this.models);
    Collections.sort(this.textures);
    Collections.sort(this.motionRetargets);
    Collections.sort(this.retargetInfos);
    Collections.sort(this.animGraphs);
    Collections.sort(this.materialGraphs);
    Collections.sort(this.materials);
    Collections.sort(this.splines);
    Collections.sort(this.gameObjects);
    Collections.sort(this.levels);
  }//sort
  
  

  public static Stream getStream(final AssetRepository assetRepo) {
    // Unlike per-asset files in getJsonDir, the index lives in getDir and is named by
    // getSaveFilename; save name "game" with XML gives game.assetrepo.xml.
    return new Stream(assetRepo.getDir().getPath(), assetRepo.getSaveFilename()+"."+(assetRepo.isSaveJson()? JSON_EXT : XML_EXT));
  }//getStream


  public static void delete(final AssetRepository assetRepo) {
    FileUtils.delete(getStream(assetRepo));
  }//delete


  private static AssetRepositoryIO read(final AssetRepository assetRepo) throws IOException {
    return read(getStream(assetRepo), assetRepo.isSaveJson());
  }//read

  
  /**
   * Returns null if the document has no asset_repository tag.
   */
  static AssetRepositoryIO read(final Stream s, final boolean json) throws IOException {
    final AssetRepositoryR p = new AssetRepositoryR();
    try {
      if (json) {
        JsonTagParser.parse(p, s.open());
      } else {
        XmlTagParser.parse(p, s.open());
      }
    } finally {
      s.close();
    }
    return p.get();
  }//read

  
  public final void write(final AssetRepository assetRepo) throws IOException {
    // Sorting changes this object's own lists, so the getters return sorted order after a write.
    sort();
    
    try (OutputStream out = getStream(assetRepo).openOut()) {
      // The nested try-with-resources closes the writer before the output stream.
      try (ITagWriter w = assetRepo.isSaveJson()? new JsonWriter(out) : new XmlWriter(out)) {
        AssetRepositoryW.write(w, this);
      }
    }
  }//write


  private static class AssetRepositoryW {
    
    static void write(final ITagWriter w, final AssetRepositoryIO assetRepo) throws IOException {
      w.writeTag(Tag.asset_repository);
      w.writeTagAttribute(Attrib.name, assetRepo.getName());
      w.writeTagAttribute(Attrib.version, TagUtil.writeInt(FORMAT_VERSION));
      
      // Kinds are written here with models before textures, while readIo reads textures first; on
      // read the order of tags does not matter because each id goes to the list named by its type.
      for (String p : assetRepo.getPlatforms()) {
        writePlatform(w, p);
      }
      
      {
        for (String a : assetRepo.getModels()) {
          writeAsset(w, AssetType.model, a);
        }
      }

      {
        for (String a : assetRepo.getTextures()) {
          writeAsset(w, AssetType.texture, a);
        }
      }

      {
        for (String a : assetRepo.getMotionRetargets()) {
          writeAsset(w, AssetType.motionRetarget, a);
        }
      }

      {
        for (String a : assetRepo.getRetargetInfos()) {
          writeAsset(w, AssetType.retargetInfo, a);
        }
      }

      {
        for (String a : assetRepo.getAnimGraphs()) {
          writeAsset(w, AssetType.animGraph, a);
        }
      }

      {
        for (String a : assetRepo.getMaterialGraphs()) {
          writeAsset(w, AssetType.materialGraph, a);
        }
      }

      {
        for (String a : assetRepo.getMaterials()) {
          writeAsset(w, AssetType.material, a);
        }
      }

      {
        for (String a : assetRepo.getSplines()) {
          writeAsset(w, AssetType.spline, a);
        }
      }
      
      {
        for (String a : assetRepo.getGameObjects()) {
          writeAsset(w, AssetType.gameObject, a);
        }
      }
      
      {
        for (String a : assetRepo.getLevels()) {
          writeAsset(w, AssetType.level, a);
        }
      }

      w.endTag();
    }//write


    private static void writePlatform(final ITagWriter w, final String p) throws IOException {
      w.writeTag(Tag.platform);
      w.writeTagAttribute(Attrib.name, p);
      w.endTag();
    }//writePlatform
    

    private static void writeAsset(final ITagWriter w, final AssetType type, final String id) throws IOException {
      w.writeTag(Tag.asset);
      // The enum constant name is written so valueOf in the parser can map it back.
      w.writeTagAttribute(Attrib.type, type.name());
      w.writeTagAttribute(Attrib.name, id);
      w.endTag();
    }//writeAsset

  }//AssetRepositoryW


  private static class AssetRepositoryR implements ITagParser<Tag, Attrib> {

    private AssetRepositoryIO library;


    @Override
    public Tag getTag(final String tagName) {
      return Tag.findTag(tagName);
    }//getTag


    @Override
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      return new Class[] {
          Attrib.class
      };
    }//getAttributeClasses


    @Override
    public void parseTagContains(final Tag tag, final TagContains<Tag, Attrib> contains) {}//parseTagContains


    @Override
    public void parseTag(final Tag tag, final TagAttributes<Tag, Attrib> ta) {
      switch (tag) {
      case asset_repository:
        {
          final String name = ta.getAttribValueAsString(Attrib.name);
          // Only parsed; the result is thrown away.
          ParserUtils.parseInt(ta.getAttribValueAsString(Attrib.version));

          // A new index is created at the root tag; platform and asset tags read library, so they
          // must come after it.
          this.library = new AssetRepositoryIO(name);
        }
        break;

      case platform:
        {
          final String id = ta.getAttribValueAsString(Attrib.name);
          this.library.addPlatform(id);
        }
        break;

      case asset:
        {
          // valueOf throws for a type name that is not an AssetType constant.
          final AssetType type = AssetType.valueOf(ta.getAttribValueAsString(Attrib.type));
          final String id = ta.getAttribValueAsString(Attrib.name);

          switch (type) {
          case model: this.library.getModels().add(id); break;
          case texture: this.library.getTextures().add(id); break;
          case motionRetarget: this.library.getMotionRetargets().add(id); break;
          case retargetInfo: this.library.getRetargetInfos().add(id); break;
          case animGraph: this.library.getAnimGraphs().add(id); break;
          case materialGraph: this.library.getMaterialGraphs().add(id); break;
          case material: this.library.getMaterials().add(id); break;
          case spline: this.library.getSplines().add(id); break;
          case gameObject: this.library.getGameObjects().add(id); break;
          case level: this.library.getLevels().add(id); break;
          // Reached only if an AssetType constant is added without a matching case here.
          default: throw new IllegalStateException();
          }//switch(type)
        }//asset
        break;

      }//switch(tag)
    }//parseTag


    @Override
    public void parseTagEnd(final Tag tag, final TagAttributes<Tag, Attrib> ta) {}//parseTagEnd


    AssetRepositoryIO get() {
      return this.library;
    }//get


    @Override
    public void parseEnd() {}

  }//AssetRepositoryR

}
