/*
 * Holds per-model build settings in sorted maps: platform options, a material per geometry,
 * material diffs, replacements and extra texture maps. GeometryId names one geometry by lod, a
 * '/'-separated mesh-name path from a root mesh, and a geometry index. toMeshId builds that path
 * from a Mesh, and find resolves it back against a Model. Names are escaped first so that a '/' or
 * ';' inside a name cannot be confused with the separators in these string keys.
 */
package ixledex.assetrepo.model;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.Map;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.util.TreeMap;
import java.util.TreeSet;

public class ModelOptions {
  public static class GeometryId implements Comparable<GeometryId> {
    public final int lod;
    final String meshId;
    final int geometryIndex;
    public GeometryId(int lod, String meshId, int geometryIndex) {
      this.lod = lod;
      this.meshId = meshId;
      this.geometryIndex = geometryIndex;
    }
    @Override
    public String toString() {
      // Unlike write, this form unescapes the mesh path. compareTo and equals both compare this
      // string, so it decides the order and equality of keys in geometryToMaterial.
      return TagUtil.writeInt(lod) + "/" + unescapeSlash(meshId) + "/" + TagUtil.writeInt(geometryIndex);
    }
    @Override
    public int compareTo(GeometryId other) {
      return toString().compareTo(other.toString());
    }
    
    @Override
    public int hashCode() {
      // Folds lod, meshId and geometryIndex into a long, then XORs its high 32 bits into the low
      // ones.
      long result = lod + 31L + 1L;
      result = result + (31 * result + meshId.hashCode());
      result = result + (31 * result + geometryIndex);
      return (int) (result ^ (result >> 32));
    }
    
    @Override
    public boolean equals(Object obj) {
      if(this == obj) {
        return true;
      }
      if(obj == null || getClass() != obj.getClass()) {
        return false;
      }
      return toString().equals(obj.toString());
    }
    
    public static String toMeshId(Model model, int lod, Mesh mesh) {
      String result = null;
      {
        Array<String> ids = new Array<String>();
        for(Mesh root : model.getMeshes(lod)) {
          // findId appends names from the target upward but never adds the root, so the root is
          // appended here. For root R with child A holding mesh M, ids becomes [M, A, R] and the
          // path becomes R/A/M.
          if(findId(ids, root, mesh)) {
            ids.add(root.name);
            break;
          }
        }
        // Empty means no root tree at this lod contains the mesh.
        if(ids.isEmpty()) {
          return null;
        }
        // names were collected leaf first, so build the path from the end
        boolean first = true;
        for(int i = ids.size() - 1; i >= 0; i--) {
          if(first) {
            result = escapeSlash(ids.get(i));
          }else {
            result = result + "/" + escapeSlash(ids.get(i));
          }
          first = false;
        }
      }
      return result;
    }
    
    private static boolean findId(Array<String> ids, Mesh current, Mesh find) {
      if(current == find) return true;
      for(Mesh mesh : current.getChilds()) {
        if(findId(ids, mesh, find)) {
          ids.add(mesh.name);
          return true;
        }
      }
      return false;
    }

    public GeometryData find(Model model) {
      // Each name had its '/' escaped when the path was built, so every piece of this split is
      // exactly one name.
      String[] ids = meshId.split("/");
      for(int i = 0; i < ids.length; i++) {
        ids[i] = unescapeSlash(ids[i]);
      }
      Mesh mesh = null;
      for(Mesh c : model.getMeshes(lod)) {
        // Several roots may share a name, so the search moves on until one of them holds the whole
        // path.
        if(ids[0].equals(c.name)) {
          mesh = find(c, ids, 1);
          if(mesh != null) {
            break;
          }
        }
      }
      if(mesh == null) {
        return null;
      }
      // An index past the mesh's geometry count gives null instead of an exception.
      if(geometryIndex >= mesh.getNumGeometries()) {
        return null;
      }
      return mesh.getGeometries().get(geometryIndex);
    }
    
    /**
     * Matches one path element per level, depth first, trying every child with a matching name. It
     * returns the mesh reached once all elements are used.
     */
    private Mesh find(Mesh madem, String[] ids, int i) {
      if(i >= ids.length) return madem;
      for(Mesh mad : madem.getChilds()) {
        if(ids[i].equals(mad.name)) {
          Mesh mult = find(mad, ids, i + 1);
          if(mult != null) {
            return mult;
          }
        }
      }
      return null;
    }
    
    public final String write() {
      // The mesh path stays escaped here, so read can rely on the first and last '/' being the
      // outer separators.
      return TagUtil.writeInt(lod) + "/" + meshId + "/" + TagUtil.writeInt(geometryIndex);
    }
    public static GeometryId read(String string) {
      // The lod ends at the first '/' and the index starts after the last one; everything between
      // is the path. For example, "1/R/A/3" yields lod from "1", meshId "R/A" and index from "3".
      int f0 = string.indexOf("/");
      int l0 = string.lastIndexOf("/");
      int lod = ParserUtils.parseInt(string.substring(0, f0));
      String meshId = string.substring(f0 + 1, l0);
      int geoIndex = ParserUtils.parseInt(string.substring(l0 + 1));
      return new GeometryId(lod, meshId, geoIndex);
    }
  }
  /**
   * Ordered by texture name only, so in a TreeSet two entries with the same name but different map
   * types count as one element.
   */
  public static class TextureType implements Comparable<TextureType> {
    public final Map.MapType type;
    public String textureName;
    public TextureType(Map.MapType type, String textureName) {
      this.type = type;
      this.textureName = textureName;
    }
    @Override
    public final int compareTo(TextureType o) {
      return ParserUtils.compare(textureName, o.textureName);
    }
  }
  public static enum MaterialParam {
    ambient, diffuse, emission, specular, shininess, transparency, twoSided, receiveLight, forceAlphaTest, useDiffuseAlpha, map;
    
    /**
     * Key format "escapedMaterial/param", and "escapedMaterial/map/type" for a map;
     * readMaterialName and readParam split at the first '/', which is why the material name is
     * escaped, and readParam ends the param at the next '/'.
     */
    public final String write(String materialName) {
      return escapeSlash(materialName) + "/" + name();
    }
    public static String readMaterialName(String key) {
      // A key with no '/' makes indexOf return -1, and substring then throws.
      return unescapeSlash(key.substring(0, key.indexOf("/")));
    }
    public static MaterialParam readParam(String key) {
      // For "Mat/map/x" the text after the first '/' is "map/x" and the split keeps "map"; a name
      // that is not a constant makes valueOf throw.
      return MaterialParam.valueOf(key.substring(key.indexOf("/") + 1).split("/")[0]);
    }
    
    public static String writeMap(Map.MapType type, Map map) {
      // Without a texture only the type name is written, which readMap turns back into a Map that
      // has just its type.
      if(map == null || map.getTextureName() == null) {
        return type.name();
      }
      return type.name() + COLON + escapeColon(map.getTextureName()) + COLON + TagUtil.writeFloat(map.uTile) + COLON + TagUtil.writeFloat(map.vTile) + COLON + TagUtil.writeFloat(map.uOffset) + COLON + TagUtil.writeFloat(map.vOffset);
    }
    public static Map readMap(AssetManager assetManager, String string) {
      // The split yields no parts only when the string consists solely of ';'. Any count other
      // than six leaves the Map with only its type set.
      String[] split = string.split(COLON);
      if(split.length == 0) {
        return null;
      }
      Map map = new Map(Map.MapType.valueOf(split[0]));
      if(split.length == 6) {
        map.setTexture(assetManager, unescapeColon(split[1]));
        map.uTile = ParserUtils.parseFloat(split[2]);
        map.vTile = ParserUtils.parseFloat(split[3]);
        map.uOffset = ParserUtils.parseFloat(split[4]);
        map.vOffset = ParserUtils.parseFloat(split[5]);
      }
      return map;
    }
  }
  private final static String COLON = ";";
  /**
   * ';' separates map fields and '/' separates key parts, so names have these characters replaced
   * by these tokens before being joined.
   */
  private final static String COLON_ESCAPED = "<3b>";
  private final static String SLASH = "/";
  private final static String SLASH_ESCAPED = "<2215>";
  private static String escapeSlash(String name) {
    return name.replace(SLASH, SLASH_ESCAPED);
  }
  private static String unescapeSlash(String name) {
    return name.replace(SLASH_ESCAPED, SLASH);
  }
  private static String escapeColon(String name) {
    return name.replace(COLON, COLON_ESCAPED);
  }
  private static String unescapeColon(String name) {
    return name.replace(COLON_ESCAPED, COLON);
  }
  /**
   * Keyed by platform name; getPlatformOptions returns null for a platform that has no entry.
   */
  public final TreeMap<String, ModelBuildOptions> platformOptions = new TreeMap<String, ModelBuildOptions>();
  public final TreeMap<GeometryId, String> geometryToMaterial = new TreeMap<GeometryId, String>();
  public final TreeMap<String, String> materialDiff = new TreeMap<String, String>();
  public final TreeMap<String, String> materialReplacement = new TreeMap<String, String>();
  /**
   * Holds extra maps per material, with each set deduplicated by texture name as TextureType
   * ordering dictates.
   */
  public final TreeMap<String, TreeSet<TextureType>> materialAdditionalMaps = new TreeMap<String, TreeSet<TextureType>>();

  public ModelOptions() {
  }

  public final ModelBuildOptions getPlatformOptions(String platform) {
    return platformOptions.get(platform);
  }
}
