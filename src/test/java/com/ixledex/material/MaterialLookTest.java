/*
 * Exercises MaterialStandard, its surfaces and their MapList as models use them. It writes a
 * material with a shared string table and reads it back through an AssetManager, and it checks
 * that bad map records are refused. It counts texture references as map lists are copied and
 * released. It also derives per-surface-type map lists and the alpha mode from the default
 * surface, and drops maps whose texture is not loaded.
 */
package com.ixledex.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Materials, their surfaces and maps, as models read, write and share them.
 */
public class MaterialLookTest {

   private static Map map(Map.MapType type, Texture texture) {
      Map map = new Map(type);
      map.setTexture(texture);
      return map;
   }

   /**
    * Builds a 4 by 4 2D TextureID named t with the given id and modes; the last test passes id 0
    * for a texture that counts as not loaded.
    */
   private static TextureID loaded(int id, TextureID.RgbMode rgb, TextureID.AlphaMode alpha) {
      return new TextureID("t", id, IGL.GL_TEXTURE_2D, 4, 4, 1, rgb, alpha);
   }

   @Test
   public void materialWithMapsIsWrittenAndReadBack() throws IOException {
      MaterialStandard m = new MaterialStandard("stone");
      SurfaceStandard s = m.getSurfaceDefault();
      s.diffuse.set(0.5f, 0.25f, 1f);
      s.setShininess(20);
      s.setTransparency(0.5f);
      s.setTwoSided(true);
      Map diffuse = map(Map.MapType.Diffuse, new Texture("stone.dds"));
      diffuse.uTile = 2;
      diffuse.vOffset = 0.5f;
      s.getMapList().put(diffuse);
      s.getMapList().put(map(Map.MapType.Normal, new Texture("n.dds")));

      // The writer gets this table and the reader the same names as an array, so both sides must
      // work from one list.
      Array<String> names = Array.of("n.dds", "stone", "stone.dds");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (IByteOutputStream out = IByteOutputStream.of(bytes)) {
         m.write(out, names);
      }
      AssetManager assets = AssetManager.create(false);
      MaterialStandard r = MaterialStandard.read(IByteInputStream.of(new ByteArrayInputStream(bytes.toByteArray()),
            ByteOrder.nativeOrder()), assets, names.toArray(new String[0]));
      assertEquals("stone", r.getName());
      // Everything set on s above, maps included, must come back equal.
      assertEquals(s, r.getSurfaceDefault());
      Texture texture = r.getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTexture();
      // The texture comes from the asset manager by name and is held once, by the single diffuse
      // map.
      assertSame(assets.textures.get("stone.dds"), texture);
      assertEquals(1, texture.getRefCount());
   }

   @Test
   public void badMapsAreRefused() {
      // Three short records the reader must refuse with IOException instead of building a map; no
      // asset manager is needed for that.
      for (byte[] bad : new byte[][] {{2, 0}, {1, 10}, {1, -1}})
         try {
            Map.read(IByteInputStream.of(new ByteArrayInputStream(bad), ByteOrder.nativeOrder()), null, new String[0]);
            fail();
         } catch (IOException expected) {
         }
   }

   @Test
   public void mapsHoldOneReferenceOnTheirTexture() {
      Texture a = new Texture("a"), b = new Texture("b");
      MapList first = new MapList();
      first.put(map(Map.MapType.Diffuse, a));
      MapList second = new MapList();
      second.put(map(Map.MapType.Diffuse, b));
      second.put(map(Map.MapType.Specular, b));
      // set copies the maps and gives back the references of those it replaces
      first.set(second);
      // Replacing first's diffuse map gives back a's only reference; b counts two for second's
      // maps and two for first's copies.
      assertEquals(0, a.getRefCount());
      assertEquals(4, b.getRefCount());
      assertEquals(second, first);
      // Releasing first's references brings b back to second's two, yet first still names b.
      first.unreferenceAssets();
      assertEquals(2, b.getRefCount());
      assertEquals("b", first.get(Map.MapType.Diffuse).getTextureName());
   }

   @Test
   public void surfaceTypesTakeTheirMapsFromTheDefaultSurface() {
      MaterialStandard m = new MaterialStandard("m");
      MapList maps = m.getSurfaceDefault().getMapList();
      maps.put(map(Map.MapType.Diffuse, new Texture("d")));
      maps.put(map(Map.MapType.Opacity, new Texture("o")));
      maps.put(map(Map.MapType.Normal, new Texture("n")));

      MapList noMaterial = m.getOrCreateSurface(SurfaceTypes.SURFACE_NO_MATERIAL).getMapList();
      // The no-material surface takes only the opacity map out of the default's three.
      assertEquals(1, noMaterial.size());
      assertEquals("o", noMaterial.get(Map.MapType.Opacity).getTextureName());
      // The MRT surface takes all three.
      assertEquals(maps, m.getOrCreateSurface(SurfaceTypes.SURFACE_MRT).getMapList());
      // Once created, a surface is returned alike by getSurface and getOrCreateSurface.
      assertSame(m.getSurface(SurfaceTypes.SURFACE_MRT), m.getOrCreateSurface(SurfaceTypes.SURFACE_MRT));
      try {
         m.removeSurface(null);
         fail();
      } catch (UnsupportedOperationException expected) {
      }
   }

   @Test
   public void alphaModeComesFromTheMaps() {
      SurfaceStandard s = new MaterialStandard("m").getSurfaceDefault();
      assertEquals(TextureID.AlphaMode.No, s.getAlphaMode());
      Texture diffuse = new Texture(loaded(1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.AlphaBlend));
      s.getMapList().put(map(Map.MapType.Diffuse, diffuse));
      // The diffuse texture's blend alpha counts only once setUseDiffuseAlpha is on, and forcing
      // alpha test then overrides it.
      assertEquals(TextureID.AlphaMode.No, s.getAlphaMode());
      s.setUseDiffuseAlpha(true);
      assertEquals(TextureID.AlphaMode.AlphaBlend, s.getAlphaMode());
      s.setForceAlphaTest(true);
      assertEquals(TextureID.AlphaMode.AlphaTest, s.getAlphaMode());

      s.setForceAlphaTest(false);
      Texture opacity = new Texture(loaded(2, TextureID.RgbMode.BlackWhite, TextureID.AlphaMode.No));
      s.getMapList().put(map(Map.MapType.Opacity, opacity));
      // A black-and-white opacity map gives alpha test and a grey one blending; the mode is read
      // from the texture on each call, so changing it through set shows at once.
      assertEquals(TextureID.AlphaMode.AlphaTest, s.getAlphaMode());
      opacity.set(loaded(2, TextureID.RgbMode.Grey, TextureID.AlphaMode.No));
      assertEquals(TextureID.AlphaMode.AlphaBlend, s.getAlphaMode());
   }

   @Test
   public void mapsWhoseTextureIsNotLoadedAreDropped() {
      MaterialStandard m = new MaterialStandard("m");
      MapList maps = m.getSurfaceDefault().getMapList();
      maps.put(map(Map.MapType.Diffuse, new Texture(loaded(7, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No))));
      maps.put(map(Map.MapType.Normal, new Texture("missing")));
      maps.put(map(Map.MapType.Lightmap, new Texture(loaded(0, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No))));
      Model model = new Model(AssetManager.create(false));
      model.addMaterial(m);
      // The map on a name-only texture and the one on id 0 are both counted and removed; the id 7
      // diffuse map stays.
      assertEquals(2, Utils.removeMapsNotLoaded(model));
      assertEquals(1, maps.size());
      assertEquals(Map.MapType.Diffuse, maps.iterator().next().type);
      assertNull(maps.get(Map.MapType.Lightmap));
   }
}
