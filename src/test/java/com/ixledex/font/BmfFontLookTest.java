/*
 * Loads a BMF font from a text description and a DDS page written to a temporary folder. It then
 * checks the font's metrics, measured sizes and trimming, and where render places glyph quads.
 * load writes the page with mipmaps and the font file, creates an AssetManager, and polls until
 * the font reports loaded or failed. The render helpers run BmfFont.render against proxy GL
 * interfaces that answer only a few calls. For the first draw they record the lowest and highest
 * vertex y and the number of quads.
 */
package com.ixledex.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A BMF font read from its text file and page image, measuring and laying out text.
 */
public class BmfFontLookTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private AssetManager assets;
   private BmfFont font;

   /** 'A' sits on the baseline, 'g' reaches 4 below it; the font is 16 above and 4 below. */
   @Before
   public void load() throws Exception {
      // the page has mipmaps, which the font does not keep
      ITexture page = TextureUtils.generateMipmap(new TextureByte(1, 16, 16, 1));
      TextureIO.get().writeTexture(new TextureWriterParam(new Stream(new File(tmp.getRoot(), "page.dds").getPath())), page);
      File fnt = new File(tmp.getRoot(), "f.fnt");
      // Line height is 20 and base is 16. 'A' spans 4..16 from the line top and stands on the
      // base; 'g' spans 6..20, reaching 4 below it. The space has no glyph, only an advance of 4.
      Files.write(fnt.toPath(), ("info face=\"x\" size=16 bold=1 italic=0\ncommon lineHeight=20 base=16\n"
            + "page id=0 file=\"page.dds\"\n"
            + "char id=65 x=0 y=0 width=8 height=12 xoffset=1 yoffset=4 xadvance=9\n"
            + "char id=103 x=8 y=0 width=8 height=14 xoffset=0 yoffset=6 xadvance=9\n"
            + "char id=32 x=0 y=0 width=0 height=0 xoffset=0 yoffset=0 xadvance=4\n").getBytes());
      assets = AssetManager.create(false);
      font = new BmfFont(assets, new Stream(fnt.getPath()));
      font.isLoadedOrLoad();
      // The wait is at most 500 steps of 10 ms. A failed load ends the wait early and then fails
      // the assertion.
      for (int i = 0; i < 500 && !font.isLoaded() && !font.isFailed(); i++)
         Thread.sleep(10);
      assertTrue(font.isLoaded());
   }

   private TextSize measure(String text, int size, boolean fixedLine) {
      FontPacket p = new FontPacket();
      p.text = text;
      p.fontSize = size;
      p.fixedLine = fixedLine;
      return font.getTextSize(new TextSize(), p);
   }

   @Test
   public void measuresText() {
      assertTrue(font.isBold());
      assertEquals(16, font.getFontSize());
      TextSize s = measure("AA A\nAg", -1, false);
      // 1 (xoffset) + 9 + 9 + 4 + 9
      assertEquals(32, s.getWidth());
      // ascent of the first line, a line, descent of the last
      assertEquals(12 + 20 + 4, s.getHeight());
      assertEquals(4f, s.getTextBottomToBase(), 0f);
      assertEquals(16f, s.getFontTopToBase(), 0f);
      // At size 32 everything doubles, so the width is 2 * 32. With fixedLine the height is two
      // full lines of 20 at double size, 2 * 2 * 20 = 80, instead of the glyph extents.
      TextSize doubled = measure("AA A\nAg", 32, true);
      assertEquals(64, doubled.getWidth());
      assertEquals(80, doubled.getHeight());
      // "AAAA": 8, then 9 a character; 20 is a third into the third character
      assertEquals(2f + 3f / 9f, font.trim("AAAA", 16, 20), 1e-5f);
      // A width of 100 holds all four characters, so trim returns the whole count, 4.
      assertEquals(4f, font.trim("AAAA", 16, 100), 0f);
   }

   /** Renders through a fixed pipeline GL that records the y extent and count of the quads drawn. */
   private float[] render(FontPacket packet) {
      // Gives every texture the assets hold a 16x16 texture ID, so the font's page has one when it
      // renders.
      for (Texture t : assets.textures.textureIterable())
         t.set(new TextureID(t.name, 1, 3553, 16, 16, 1, TextureID.RgbMode.BlackWhite, TextureID.AlphaMode.AlphaTest));
      GLc glc = new GLc(null);
      FloatBuffer[] vertices = new FloatBuffer[1];
      List<float[]> drawn = new ArrayList<>();
      IGL gl = (IGL) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGL.class}, (p, m, a) -> {
         switch (m.getName()) {
            case "getGLc": return glc;
            // Only vertex arrays and the fixed pipeline report as supported. The recording below
            // relies on the vertices coming in through glVertexPointer.
            case "isSupported": return a[0] == GLApiExt.va || a[0] == GLApiExt.fixedPipeline;
            case "glVertexPointer": if (a[3] instanceof FloatBuffer) vertices[0] = (FloatBuffer) a[3]; break;
            case "glDrawElements": {
               // Six indices make one quad of four vertices, so 18 indices give 12 vertices, which
               // is three quads.
               int n = (Integer) a[1] / 6 * 4;
               float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
               for (int i = 0; i < n; i++) {
                  // Vertices are read as three floats each, with y at offset 1.
                  min = Math.min(min, vertices[0].get(i * 3 + 1));
                  max = Math.max(max, vertices[0].get(i * 3 + 1));
               }
               drawn.add(new float[] {min, max, n / 4});
            }
         }
         // Every other call gets a zero or false of its return type, or null for objects, so
         // unhandled GL calls do nothing.
         Class<?> r = m.getReturnType();
         if (r == boolean.class)
            return false;
         return r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : r == long.class ? (Object) 0L : null;
      });
      // The outer IGLApi proxy only hands out the recording GL, and its other methods return null.
      font.render((IGLApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGLApi.class},
            (p, m, a) -> m.getName().equals("getGL") ? gl : null), packet, false);
      // Only the first draw is returned. With no draw the result is all zeros, a quad count of 0.
      return drawn.isEmpty() ? new float[] {0, 0, 0} : drawn.get(0);
   }

   private float[] render(String text, Anchor anchor, TextAlign align, Area clip) {
      FontPacket p = new FontPacket();
      p.text = text;
      p.anchor = anchor;
      p.textAlign = align;
      p.getPos().set(100, 100, 0);
      if (clip != null)
         p.clipArea = clip;
      return render(p);
   }

   @Test
   public void placesTextAtItsAnchor() {
      // a packet without a clip area draws every glyph but the space: y from..to, quads
      assertEquals(3f, render("AA A", Anchor.BotLeft, TextAlign.OnLine, null)[2], 0f);
      // the box of the glyphs is placed by the anchor
      float[] q = render("Ag", Anchor.BotLeft, TextAlign.OnLine, null);
      // The glyph box runs from the top of 'A' (4 below the line top) to the bottom of 'g' (20),
      // so it is 16 tall. BotLeft puts its bottom at 100, so it spans 100..116.
      assertEquals(100f, q[0], 0f);
      assertEquals(116f, q[1], 0f);
      q = render("Ag", Anchor.TopLeft, TextAlign.OnLine, null);
      assertEquals(100f, q[1], 0f);
      // on the baseline: 'A' stands on it, 'g' reaches below
      q = render("Ag", Anchor.BotLeft, TextAlign.OnBase, null);
      assertEquals(96f, q[0], 0f);
      assertEquals(112f, q[1], 0f);
      // the top of the font of the first line: 'A' starts 4 below it
      q = render("A\nA", Anchor.TopLeft, TextAlign.OnBase, null);
      assertEquals(96f, q[1], 0f);
      // The first base is 16 under the top at 100, at 84. The second line is 20 lower, at 64,
      // where the second 'A' stands.
      assertEquals(64f, q[0], 0f);
      // a clip area keeps the glyphs that reach into it
      assertEquals(1f, render("AA A", Anchor.BotLeft, TextAlign.OnLine, new Area(0, 0, 105, 200))[2], 0f);
   }
}
