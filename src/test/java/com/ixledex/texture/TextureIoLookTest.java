/*
 * Writes textures through TextureIO, reads them back and compares pixels. It also covers foreign
 * DDS and PNG reading, the DDS default compression choice, alpha and colour mode detection, mipmap
 * building, and uploading a mipmapped texture to a recording GL. file gives a path in the
 * temporary folder, and image fills a byte texture so that pixels and channels differ. writeRead
 * writes with the given or default writer settings, then reads from a new Stream on the same path.
 * Colours are packed ints, and row 0 is the bottom row.
 */
package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureFloat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Textures read and written through {@link TextureIO}, the way the loaders and writers use it.
 */
public class TextureIoLookTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private Stream file(String name) {
      return new Stream(new File(tmp.getRoot(), name).getPath());
   }

   /** Distinct colors and alphas, so a swapped channel, row or column shows. */
   private static TextureByte image(int channels, int w, int h) {
      TextureByte t = new TextureByte(channels, w, h, 1);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            t.setColor(0, 0, x, y, 0, x * 40 | y * 50 << 8 | 128 << 16 | (x + y) * 30 << 24);
      return t;
   }

   private static ITexture writeRead(ITexture t, Stream s, TextureWriterParam p) throws IOException {
      // A null param means default writer settings for the stream.
      TextureIO.get().writeTexture(p != null ? p : new TextureWriterParam(s), t);
      return TextureIO.get().readTexture(new Stream(s.getPath()));
   }

   @Test
   public void ddsTgaPsdKeepEveryPixel() throws IOException {
      for (String ext : new String[] {"dds", "tga", "psd"})
         for (int channels = 1; channels <= 4; channels++)
            for (boolean rle : new boolean[] {false, true}) {
               String what = ext + " " + channels + " rle=" + rle;
               TextureByte t = image(channels, 6, 5);
               Stream s = file(channels + "" + rle + "." + ext);
               TextureWriterParam p = new TextureWriterParam(s);
               // DDS is never asked for default compression here, so every pixel must come back
               // exactly.
               p.useDefaultCompression = rle && !ext.equals("dds");
               ITexture r = writeRead(t, s, p);
               assertEquals(what, 6, r.getWidth());
               assertEquals(what, 5, r.getHeight());
               assertEquals(what, channels, r.getNumChannels());
               assertEquals(what, t.hasAlpha(), r.hasAlpha());
               for (int y = 0; y < 5; y++)
                  for (int x = 0; x < 6; x++)
                     assertEquals(what + " " + x + "," + y, t.getColor(0, 0, x, y, 0), r.getColor(0, 0, x, y, 0));
            }
      // float textures keep their values in DDS
      TextureFloat f = new TextureFloat(16, 4, 3, 2, true, 1, 1);
      for (int i = 0; i < 24; i++)
         f.setChannel(0, 0, i % 4, i / 4 % 3, i / 12, i * 0.25f);
      TextureFloat r = (TextureFloat) writeRead(f, file("f.dds"), null);
      // The format read back must be RGBA16F and the raw data must be identical.
      assertEquals(Dds.DdsFormat.RGBA16F, TextureUtils.getFormat(r));
      assertArrayEquals(f.getRaw(), r.getRaw());
   }

   @Test
   public void aTgaWithAnImageIdOf200BytesReadsItsPixels() throws IOException {
      TextureByte t = image(3, 6, 5);
      Stream s = file("id.tga");
      TextureIO.get().writeTexture(new TextureWriterParam(s), t);
      byte[] plain = Files.readAllBytes(new File(s.getPath()).toPath());
      // Copies the 18 byte TGA header, moves the rest 200 bytes on, and sets the first byte, the
      // image ID length, to 200. The reader must skip the ID to find the pixels.
      byte[] withId = new byte[plain.length + 200];
      System.arraycopy(plain, 0, withId, 0, 18);
      System.arraycopy(plain, 18, withId, 218, plain.length - 18);
      withId[0] = (byte) 200;
      Files.write(new File(s.getPath()).toPath(), withId);
      ITexture r = TextureIO.get().readTexture(new Stream(s.getPath()));
      for (int y = 0; y < 5; y++)
         for (int x = 0; x < 6; x++)
            assertEquals(x + "," + y, t.getColor(0, 0, x, y, 0), r.getColor(0, 0, x, y, 0));
   }

   @Test
   public void ddsDefaultCompressionPicksAFormatThatDecodes() throws IOException {
      // Each case gives a channel count, whether GLES compression is asked for, and the DDS format
      // the writer must pick.
      Object[][] cases = {{3, false, Dds.DdsFormat.DXT1}, {4, false, Dds.DdsFormat.DXT5},
            {1, false, Dds.DdsFormat.ATI1}, {3, true, Dds.DdsFormat.ETC1}};
      for (Object[] c : cases) {
         TextureByte t = new TextureByte((Integer) c[0], 8, 8, 1);
         for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
               t.setColor(0, 0, x, y, 0, (x < 4 ? 0xF0 : 0x10) | (y < 4 ? 0xE000 : 0x2000) | 0x800000 | (x < 4 ? 0xFF000000 : 0));
         Stream s = file(c[2] + ".dds");
         TextureWriterParam p = new TextureWriterParam(s);
         p.useDefaultCompression = true;
         p.openGLEsCompression = (Boolean) c[1];
         ITexture r = writeRead(t, s, p);
         assertEquals(c[2], TextureUtils.getFormat(r));
         // The copy is read channel by channel, and each byte may differ from the source by up to
         // 12.
         ITexture decoded = TextureUtils.copy(r);
         for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
               for (int ch = 0; ch < decoded.getNumChannels(); ch++)
                  assertEquals(c[2] + " " + x + "," + y + " channel " + ch, t.getChannel(0, 0, ch, x, y, 0) & 0xFF,
                        decoded.getChannel(0, 0, ch, x, y, 0) & 0xFF, 12);
      }
   }

   @Test
   public void blockFormatsKeepRowOrderWithAnOddNumberOfBlockRows() throws IOException {
      // With 4-row blocks, heights 2 and 4 give one block row and 8 gives two. Rows below h/2 are
      // white, the rest black with full top byte. After the round trip, the low byte of column 1
      // must be bright in exactly the first h/2 rows.
      for (Dds.DdsFormat format : new Dds.DdsFormat[] {Dds.DdsFormat.DXT1, Dds.DdsFormat.DXT3, Dds.DdsFormat.DXT5,
            Dds.DdsFormat.ATI1, Dds.DdsFormat.ATI2})
         for (int h : new int[] {2, 4, 8}) {
            TextureByte t = new TextureByte(4, 4, h, 1);
            for (int y = 0; y < h; y++)
               for (int x = 0; x < 4; x++)
                  t.setColor(0, 0, x, y, 0, y < h / 2 ? 0xFFFFFFFF : 0xFF000000);
            Stream s = file(format + "" + h + ".dds");
            TextureWriterParam p = new TextureWriterParam(s);
            p.ddsFormat = format;
            ITexture r = writeRead(t, s, p);
            for (int y = 0; y < h; y++)
               assertEquals(format + " h=" + h + " row " + y, y < h / 2, (r.getColor(0, 0, 1, y, 0) & 0xFF) > 128);
         }
   }

   @Test
   public void ddsFromOtherWritersHasItsChannelsInOrder() throws IOException {
      // A8R8G8B8, as Direct3D tools write it: blue first in memory, rows top first.
      ByteBuffer b = ByteBuffer.allocate(128 + 2 * 2 * 4).order(ByteOrder.nativeOrder());
      // Builds a 2x2 DDS by hand. Header fields go in native byte order, a further group of fields
      // starts at offset 76, and the 16 pixel bytes start at 128.
      b.putInt(0x20534444).putInt(124).putInt(0x1007).putInt(2).putInt(2).putInt(8).putInt(0).putInt(0);
      b.position(76);
      b.putInt(32).putInt(0x41).putInt(0).putInt(32).putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0xFF000000);
      b.putInt(0x1000);
      b.position(128);
      // BGRA: top row red, green; bottom row blue, white half transparent
      b.put(new byte[] {0, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255,
            (byte) 255, (byte) 255, (byte) 255, (byte) 128});
      Files.write(new File(tmp.getRoot(), "d3d.dds").toPath(), b.array());
      ITexture r = TextureIO.get().readTexture(file("d3d.dds"));
      // rows are bottom first in the engine
      assertEquals(0xFF0000FF, r.getColor(0, 0, 0, 1, 0));
      assertEquals(0xFF00FF00, r.getColor(0, 0, 1, 1, 0));
      assertEquals(0xFFFF0000, r.getColor(0, 0, 0, 0, 0));
      assertEquals(0x80FFFFFF, r.getColor(0, 0, 1, 0, 0));
   }

   @Test
   public void pngIsReadBottomRowFirst() throws IOException {
      // setRGB takes ARGB with row 0 at the top. Read back, red 0xFFFF0000 becomes 0xFF0000FF, so
      // red and blue swap bytes while alpha and green stay put.
      BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, 0xFFFF0000);
      img.setRGB(1, 0, 0x8000FF00);
      img.setRGB(0, 1, 0xFF0000FF);
      img.setRGB(1, 1, 0x00FFFFFF);
      ImageIO.write(img, "png", new File(tmp.getRoot(), "i.png"));
      ITexture r = TextureIO.get().readTexture(file("i.png"));
      assertEquals(4, r.getNumChannels());
      assertEquals(0xFF0000FF, r.getColor(0, 0, 0, 1, 0));
      assertEquals(0x8000FF00, r.getColor(0, 0, 1, 1, 0));
      assertEquals(0xFFFF0000, r.getColor(0, 0, 0, 0, 0));
      assertEquals(0x00FFFFFF, r.getColor(0, 0, 1, 0, 0));
   }

   @Test
   public void unknownOrBrokenFilesAreRefused() throws IOException {
      // Reading an unknown extension or a DDS with a broken header gives null, while writing an
      // unknown extension throws IOException.
      assertTrue(Arrays.asList(TextureIO.get().getExtensions(true)).containsAll(Arrays.asList("dds", "tga", "psd")));
      assertNull(TextureIO.get().readTexture(file("x.bmp")));
      try {
         TextureIO.get().writeTexture(new TextureWriterParam(file("x.bmp")), image(3, 2, 2));
         fail();
      } catch (IOException expected) {
      }
      Files.write(new File(tmp.getRoot(), "bad.dds").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
      assertNull(TextureIO.get().readTexture(file("bad.dds")));
   }

   @Test
   public void alphaAndColorModesFollowThePixels() {
      TextureByte t = new TextureByte(2, 4, 4, 1);
      TextureUtils.fill(t, 1, (byte) 255);
      // Every alpha starts at 255, so even a threshold of 0 finds no transparency.
      assertEquals(TextureID.AlphaMode.No, t.clone().getAlphaMode(0));
      t.setChannel(0, 0, 1, 1, 1, 0, (byte) 0);
      t.setChannel(0, 0, 1, 2, 2, 0, (byte) 100);
      // One alpha is 0, one is 100, and one colour value is 90.
      t.setChannel(0, 0, 0, 2, 1, 0, (byte) 90);
      // the threshold is how many half transparent or mid grey pixels still count as none
      assertEquals(TextureID.AlphaMode.AlphaTest, t.clone().getAlphaMode(1));
      // With threshold 1, the single partial alpha of 100 is tolerated and only the 0 remains,
      // giving AlphaTest; with threshold 0 it counts, giving AlphaBlend.
      assertEquals(TextureID.AlphaMode.AlphaBlend, t.clone().getAlphaMode(0));
      // Likewise, the single mid value 90 is tolerated at threshold 1, giving BlackWhite, but
      // gives Grey at 0.
      assertEquals(TextureID.RgbMode.BlackWhite, t.clone().getRgbMode(1));
      assertEquals(TextureID.RgbMode.Grey, t.clone().getRgbMode(0));
      // image gives distinct red, green and blue per pixel, so it is Rgb even at a lenient
      // threshold of 128.
      assertEquals(TextureID.RgbMode.Rgb, image(3, 2, 2).getRgbMode(128));
   }

   @Test
   public void mipmapsAreBuiltKeptAndCopiedByLevel() throws IOException {
      TextureByte t = new TextureByte(3, 8, 8, 1);
      for (int y = 0; y < 8; y++)
         for (int x = 0; x < 8; x++)
            t.setColor(0, 0, x, y, 0, x * 30 | y * 30 << 8);
      ITexture m = TextureUtils.generateMipmap(t);
      // 8x8 gives levels of 8, 4, 2 and 1, four in all.
      assertEquals(4, m.getNumLevels());
      // box filter: level 1 (1,1) averages (2..3, 2..3)
      assertEquals(75, m.getChannel(0, 1, 0, 1, 1, 0) & 0xFF);
      assertEquals(105, m.getChannel(0, 3, 1, 0, 0, 0) & 0xFF);

      ITexture r = writeRead(m, file("mip.dds"), null);
      assertEquals(4, r.getNumLevels());
      assertEquals(m.getColor(0, 2, 1, 0, 0), r.getColor(0, 2, 1, 0, 0));

      // Mipmaps can also be built from DXT1 data, and the result keeps that format.
      ITexture c = TextureUtils.generateMipmap(Dds.compress(t, Dds.DdsFormat.DXT1, Dds.DdsSwizzling.NoSwizzling, false));
      assertEquals(Dds.DdsFormat.DXT1, TextureUtils.getFormat(c));
      assertEquals(4, c.getNumLevels());

      // copying into a single level texture takes the base level
      TextureByte base = new TextureByte(3, 8, 8, 1);
      TextureUtils.copy(base, m);
      assertArrayEquals(t.getRaw(), base.getRaw());
   }

   @Test
   public void aMipmappedTextureOfOddSizeGoesUpResizedLevelByLevel() {
      // 6x6 with its whole chain, 6, 3 and 1, on a GPU without non-power-of-two sizes
      RecordingGL fake = new RecordingGL();
      TextureParam param = new TextureParam();
      param.setMipmap(true);
      assertNotNull(new TextureLoader().loadTexture(fake.api(null), TextureUtils.generateMipmap(image(3, 6, 6)), param));
      // One upload per level, at sizes 8, 4 and 2, that is 8 shifted right by the level, so each
      // level goes up enlarged.
      assertEquals(Arrays.asList("glTexImage2D 3553 0 6407 8 8 0 6407 5121 buf", "glTexImage2D 3553 1 6407 4 4 0 6407 5121 buf",
            "glTexImage2D 3553 2 6407 2 2 0 6407 5121 buf"), fake.calls("glTexImage2D"));
   }
}
