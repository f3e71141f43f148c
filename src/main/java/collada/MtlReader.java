/*
 * Reads a Wavefront .mtl text file line by line into a Model, storing the settings of one material
 * at a time in a PendingMaterial. Each newmtl line and the end of input apply those settings,
 * either to a material already in the model with the same name or to a new one, and then clear
 * them for the next material. Texture map lines become Map entries whose textures are resolved
 * through the model's AssetManager and the settings field, which must therefore be set before load
 * is called.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Wavefront material library (.mtl) loader.
 */

public final class MtlReader
{
  /**
   * Buffer for one material's parsed values; each property is kept until apply copies it into the
   * model.
   */
  static final class PendingMaterial
  {
    // Tf - Filter Color (not used)
    // illum(ination) - lighting model
    // d, Tr - Dissolve or Transparency
    // Ka, Kd, Ks
    // Ns
    // map_Kd, map_Kd2, map_bump, bump
    String        materialName;
    Color3        ambientColor;
    Color3        diffuseColor;
    Color3        specularColor;
    int           illumination;
    float         transparency;
    float         dissolve;
    float         shininess;
    MapList       maps;

    PendingMaterial()
    {
      reset();
    }

    /**
     * Numeric fields use -1 and colors use null to mark a value that is unset, so apply can tell
     * them from values the file gave.
     */
    private void reset()
    {
      this.materialName = null;
      illumination = -1;
      this.ambientColor = null;
      this.diffuseColor = null;      
      this.specularColor = null;
      transparency = -1;
      dissolve = -1;
      shininess = -1;
      // A new list each time, so maps from one material do not carry over into the next.
      maps = new MapList();
    }

    /**
     * Does nothing but reset when no newmtl has been seen, so properties read before the first
     * newmtl are dropped.
     */
    final void apply(Model scene)
    {
      if (materialName != null) {
        MaterialStandard m = null;
        // Looks up an existing material by exact name, so a repeated newmtl updates that material
        // instead of adding a second one.
        for (int i = 0; i < scene.getNumMaterials(); i++)
          if ( scene.getMaterial(i).getName().equals(materialName)) {
            m = scene.getMaterial(i);
            break;
          }
        if (m == null) {
          m = new MaterialStandard(materialName);
          scene.addMaterial(m);
        }
        SurfaceStandard s = m.getSurfaceDefault();
        // Ambient and diffuse are applied when illum is unset or between 1 and 9; illum 0 leaves
        // both unchanged.
        boolean standardIllum = illumination == -1 || (illumination > 0 && illumination <= 9);
        //ambient only when not fullbright (no light)

        if (standardIllum && ambientColor != null) {
          s.ambient.set(ambientColor);
        }          
        if (standardIllum && diffuseColor != null) {
          s.diffuse.set(diffuseColor.r, diffuseColor.g, diffuseColor.b);
        }          
        // Specular color and shininess need illum unset or between 2 and 9, and shininess must be
        // positive.
        if ( illumination == -1 ||
             (illumination >= 2 && illumination <= 9) ) {
          if (specularColor != null)
              s.specular.set(specularColor);
          if (shininess > 0)
            s.setShininess(shininess);
        }          
        // Dissolve wins when positive; otherwise Tr is copied into dissolve and used if positive.
        // For d 0.8 the surface gets transparency 0.2; with no d and Tr 0.3 it gets 0.7.
        if (dissolve > 0 || (dissolve = transparency) > 0) {
          s.setTransparency(1f - dissolve);
        }
        
        for (Map map: maps)
          s.getMapList().put(map);

      }
      // Clears the buffer even when nothing was applied, so the caller only has to set the next
      // name.
      reset();
    }
  }

  /**
   * Maps file names found in the material file to texture names; loadMap uses it for every map
   * line.
   */
  public ModelReaderSettings settings;

  /**
   * Builds a map of the given type whose texture is the settings-mapped name of filename, loaded
   * through resources.
   */
  private Map loadMap(
      final String   filename,
      final AssetManager     resources,
      MapType type)
  {
    Map map = new Map(type);
    map.setTexture(resources, settings.textureName(filename));
    return map;
  }

  private static final Color3 parseColor(
      final StringTokenizer st
      )
  {
    return new Color3( 
           ParserUtils.parseFloat(st.nextToken()),
           ParserUtils.parseFloat(st.nextToken()),
           ParserUtils.parseFloat(st.nextToken())
           );
  }

  /**
   * Removes the first match of keyword, treated as a regular expression, and trims, so "map_Kd my
   * tex.png" yields "my tex.png" with its inner space kept.
   */
  private static final String stripPrefix(
      final String line,
      final String keyword)
  {
    return line.replaceFirst( keyword, "" ).trim();
  }

  /**
   * Blank lines are skipped and unknown keywords are silently ignored.
   */
  public final void load(
      final Model       scene,
      final BufferedReader  reader
      ) throws IOException
  {
    final AssetManager resources = scene.assets;
    final PendingMaterial pending = new PendingMaterial();

    for( String line = reader.readLine(); line != null; line = reader.readLine() )
    {
      final StringTokenizer st = new StringTokenizer(line);

      if( st.hasMoreElements() )
      {
        final String token = st.nextToken();
        // Saves the previous material before the new name is taken; only the first token after the
        // keyword is used as the name.
        if (token.startsWith("newmtl")) {
          pending.apply(scene);
          pending.materialName = ModelReaderSettings.materialName( st.nextToken() );
          //ignore optional material name
        } else 
        if (token.startsWith("#")) {
          // comment line
        } else
        if( token.equals("Tf") )
        {
          // The filter color is parsed only to consume its tokens and is then discarded.
          parseColor(st);
        } else
        if( token.equals("Ka") ) 
        {
          pending.ambientColor = parseColor(st);
        } else 
        if( token.equals("Kd") )             
        {
          pending.diffuseColor = parseColor(st);
        } else  
        if( token.equals("Ks") )             
        {
          pending.specularColor = parseColor(st);
        } else  
        if( token.equals("illum") )             
        {
          pending.illumination = ParserUtils.parseInt( st.nextToken() );
        } else  
        if( token.equals("Ns") )             
        {
          pending.shininess = ParserUtils.parseFloat( st.nextToken() );
        } else
        if( token.equals("Tr") )                 
        {
          pending.transparency = ParserUtils.parseFloat( st.nextToken() );
        } else
        if( token.equals("d") )         
        {
          pending.dissolve = ParserUtils.parseFloat( st.nextToken() );
        } else
        if( token.equalsIgnoreCase("map_Kd") )  
        {
          // Map names use the rest of the line rather than the next token, so file names
          // containing spaces survive.
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Diffuse));
        } else 
        if( token.equalsIgnoreCase("map_Kd2") ) 
        {
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Diffuse2));
        } else 
        if( token.equals("map_bump") ||        
            token.equals("bump") )             
        {
          // A bump line becomes a normal map, plus a height map when none has been added yet for
          // this material.
          Map bumpMap = loadMap(stripPrefix(line, token), resources, MapType.Normal);
          if (pending.maps.get(MapType.Height) == null) {
            // The clone is taken before the texture is renamed, so the height map keeps the plain
            // texture.
            Map heightMap = bumpMap.clone();
            heightMap.type = MapType.Height;
            pending.maps.put(heightMap);
          }
          // The normal map's texture is changed to the loaded texture name plus "#DOT3#", passed
          // through the settings again.
          String bumpMaterialName = bumpMap.getTextureName() + "#DOT3#";
          bumpMap.setTexture(resources, settings.textureName( bumpMaterialName ));
          
          pending.maps.put(bumpMap);
        } else
          if (token.equals("map_normal"))
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Normal));
        else 
        if( token.equalsIgnoreCase("map_Ks") )
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Specular));
        else
        if (token.equals("map_height"))
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Height));
        else 
        if(token.equals("refl"))
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Reflect));
        else
        if(token.equals("refract"))
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Refract));
        else
        if (token.equals("map_opacity"))
          pending.maps.put(loadMap(stripPrefix(line, token), resources, MapType.Opacity));
      }
    }
    // Saves the last material, which no following newmtl line would flush.
    pending.apply(scene);
  }
}
