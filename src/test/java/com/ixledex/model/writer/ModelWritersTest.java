/*
 * Runs models through the writers and back. Each test opens a source model (X3D, OBJ, BVH or DAE,
 * given inline or from a resource) through an AssetManager. It writes the model with an OBJ, STL,
 * 3DS, JMF or JMA writer into a temporary folder, then reads the written file back. The checks
 * cover baked positions, materials, map tiles, animation, and the texture files written beside the
 * model. export hands the first written motion stream back as the animation stream, so motions
 * written to their own files come back with the model.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.*;

import com.ixledex.io.Stream;
import com.ixledex.math.Size;
import com.ixledex.material.Map;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.model.writer.stl.StlWriter;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a model as the export panel does and opens the written file again with the engine.
 */
public class ModelWritersTest {
   /**
    * A new temporary folder for each test, removed afterwards, so files of one test never reach
    * another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Reads synchronously with default reader settings; unlike export it does not set animated.
    */
   private Model open(File file) throws IOException {
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(file.getPath());
      return AssetManager.create(false).loadModelSync(settings);
   }

   private Model open(String name, byte[] data) throws IOException {
      // The file keeps the given name inside the temporary root, where the tests also place the
      // material and texture files the data refers to.
      File f = new File(tmp.getRoot(), name);
      Files.write(f.toPath(), data);
      return open(f);
   }

   /** Writes and reads back, the first written motion being the animation stream, as ExportPanel.export does. */
   private Model export(Model model, IModelWriter writer, String name, boolean separateMotions) throws IOException {
      ModelWriterSettings settings = new ModelWriterSettings();
      settings.stream = new Stream(new File(tmp.getRoot(), name).getPath());
      // When motions are to be separate, the motions directory is a stream at the model's own
      // location; null keeps the motions inside the model file.
      settings.motionsDir = separateMotions ? new Stream(settings.stream.getLocation()) : null;
      writer.write(model, settings);
      ModelReaderSettings reader = new ModelReaderSettings();
      reader.stream = settings.stream;
      reader.animated = true;
      if (!settings.motionsOut.isEmpty()) {
         // More than one written motion fails, since the reader takes a single animation stream.
         assertEquals(1, settings.motionsOut.size());
         reader.animationStream = settings.motionsOut.get(0);
      }
      return AssetManager.create(false).loadModelSync(reader);
   }

   public static float[] sortedPositions(Model model) {
      float[] all = new float[0];
      for (Mesh mesh : Utils.listMeshes(model, 0, false)) {
         // Meshes without geometry are skipped, and only the first geometry of each mesh is taken.
         if (mesh.getNumGeometries() > 0) {
            float[] p = mesh.getGeometries().get(0).getVertices().positions.raw();
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
         }
      }
      // Sorting mixes x, y and z of all vertices, so the comparison checks the multiset of
      // coordinates and does not depend on mesh order, vertex order or how the writer groups them.
      Arrays.sort(all);
      return all;
   }

   @Test
   public void objStlAnd3dsBakeTheStaticTransforms() throws IOException {
      String x3d = "<X3D><Scene><Transform translation='5 0 0'><Transform translation='0 3 0'><Shape><Appearance>"
            + "<Material diffuseColor='1 0 0'/></Appearance><IndexedFaceSet coordIndex='0 1 2 -1'>"
            + "<Coordinate point='0 0 0, 1 0 0, 0 1 0'/></IndexedFaceSet></Shape></Transform></Transform></Scene></X3D>";
      // The triangle (0,0,0), (1,0,0), (0,1,0) moved by both translations, (5,3,0), becomes
      // (5,3,0), (6,3,0), (5,4,0); its nine coordinates sorted are 0,0,0,3,3,4,5,5,6.
      float[] moved = { 0, 0, 0, 3, 3, 4, 5, 5, 6 };
      Model obj = export(open("a.x3d", x3d.getBytes()), new ObjWriter(), "o.obj", false);
      assertArrayEquals(moved, sortedPositions(obj), 0f);
      // The red diffuse of the X3D material must survive the OBJ round trip.
      assertEquals(1f, obj.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);

      // the shown model keeps its materials when STL leaves them out
      Model shown = open("a.x3d", x3d.getBytes());
      assertArrayEquals(moved, sortedPositions(export(shown, new StlWriter(), "o.stl", false)), 0f);
      // The source model is reused here, so this checks that writing STL leaves the model's own
      // material unchanged.
      assertEquals(1f, shown.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
      Model ds3 = export(open("a.x3d", x3d.getBytes()), new Ds3Writer(), "o.3ds", false);
      assertArrayEquals(moved, sortedPositions(ds3), 0f);
      // opened as the viewer opens a still model, whose 3DS axes the reader swaps
      assertArrayEquals(moved, sortedPositions(open(new File(tmp.getRoot(), "o.3ds"))), 0f);
      assertEquals(1f, ds3.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
   }

   @Test
   public void ds3KeepsTheFacesAndUvsOfEachGeometry() throws IOException {
      // two geometries of one mesh, only the second one with texture coordinates
      String shape = "<Shape><IndexedFaceSet coordIndex='0 1 2 -1' texCoordIndex='0 1 2 -1'><Coordinate point='%s'/>%s</IndexedFaceSet></Shape>";
      String x3d = "<X3D><Scene><Transform>" + String.format(shape, "0 0 0, 1 0 0, 0 1 0", "")
            + String.format(shape, "5 0 0, 6 0 0, 5 1 0", "<TextureCoordinate point='0 0, 1 0, 0 1'/>") + "</Transform></Scene></X3D>";
      Mesh mesh = export(open("two.x3d", x3d.getBytes()), new Ds3Writer(), "two.3ds", false).getMeshes().get(0);
      // A maximum x of 6 shows that the second geometry, placed at x 5 to 6, was written and read
      // back.
      assertEquals(6f, Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX))).getMax().x, 0f);
      // The textured geometry is the one whose first position x is 5; its UVs must come back as
      // given, while the untextured geometry is not checked.
      for (GeometryData g : mesh.getGeometries())
         if (g.getVertices().positions.raw()[0] == 5f)
            assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1 }, g.getVertices().texCoords.raw(), 0f);
   }

   /** The float of the first 3DS float chunk with that id. */
   private static float chunkFloat(byte[] b, int id) {
      // Scans for two id bytes (low byte first), then a 4-byte little-endian length of 10 (6
      // header bytes plus one float), and reads the float at offset 6; i + 10 keeps that read
      // inside the array.
      for (int i = 0; i + 10 <= b.length; i++)
         if ((b[i] & 0xFF) == (id & 0xFF) && (b[i + 1] & 0xFF) == id >> 8 && b[i + 2] == 10 && b[i + 3] == 0 && b[i + 4] == 0 && b[i + 5] == 0)
            return java.nio.ByteBuffer.wrap(b, i + 6, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat();
      // No matching chunk fails the test, with the id in hex as the message.
      throw new AssertionError(Integer.toHexString(id));
   }

   @Test
   public void ds3WritesAndReadsTheMapTilesOnTheirOwnAxes() throws IOException {
      // A small texture file beside the material file, so the map_Kd entry has a file to load.
      Files.write(new File(tmp.getRoot(), "wall.tga").toPath(), new byte[] { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 8, 0, 9 });
      Files.writeString(new File(tmp.getRoot(), "w.mtl").toPath(), "newmtl m\nmap_Kd wall.tga\n");
      Model model = open("w.obj", "mtllib w.mtl\nusemtl m\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n".getBytes());
      // as typed in the material editor: two tiles along U, four along V
      Map map = model.getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
      // Different tile counts on U and V show whether the writer mixes up the two axes.
      map.uTile = 2;
      map.vTile = 4;
      Map read = export(model, new Ds3Writer(), "t.3ds", false).getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
      // the U scale chunk (0xA354) and the V scale chunk (0xA356) hold the inverse tiles
      byte[] ds3 = Files.readAllBytes(new File(tmp.getRoot(), "t.3ds").toPath());
      assertEquals(0.5f, chunkFloat(ds3, 0xA354), 0f);
      assertEquals(0.25f, chunkFloat(ds3, 0xA356), 0f);
      // Reading inverts the scales again: 1 / 0.5 gives 2 along U, and 1 / 0.25 gives 4 along V.
      assertEquals(2f, read.uTile, 0f);
      assertEquals(4f, read.vTile, 0f);
   }

   @Test
   public void objKeepsTheTransformOfAChildMeshAfterWritingNormals() throws IOException {
      String shape = "<Shape><IndexedFaceSet coordIndex='0 1 2 -1'><Coordinate point='0 0 0, 1 0 0, 0 1 0'/>"
            + "</IndexedFaceSet></Shape>";
      String x3d = "<X3D><Scene><Transform translation='5 0 0'>" + shape + "<Transform translation='0 3 0'>" + shape
            + "</Transform></Transform></Scene></X3D>";
      File f = new File(tmp.getRoot(), "n.x3d");
      Files.write(f.toPath(), x3d.getBytes());
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(f.getPath());
      // Per-face lighting changes how normals are built; the OBJ writer must still keep the
      // child's transform.
      settings.lighting = LightingMode.PerFace;
      Model obj = export(AssetManager.create(false).loadModelSync(settings), new ObjWriter(), "n.obj", false);
      // The parent triangle, moved by (5,0,0), gives 5,0,0 / 6,0,0 / 5,1,0, and the child, moved
      // by (5,3,0), gives 5,3,0 / 6,3,0 / 5,4,0; sorted, that is eight zeros, then
      // 1,3,3,4,5,5,5,5,6,6.
      assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 3, 4, 5, 5, 5, 5, 6, 6 }, sortedPositions(obj), 0f);
   }

   @Test
   public void jmfAndJmaKeepMaterialsAndNodeAnimation() throws IOException {
      byte[] dae;
      try (InputStream is = getClass().getResourceAsStream("/com/ixledex/model/tri.dae")) {
         // getResourceAsStream returns null for a missing resource, so a missing tri.dae ends in a
         // NullPointerException rather than an assertion.
         dae = is.readAllBytes();
      }
      for (IModelWriter writer : new IModelWriter[] { new JmfWriter(), new JmaWriter() }) {
         Model m = export(open("a.dae", dae), writer, writer instanceof JmfWriter ? "o.jmf" : "o.jma", false);
         assertEquals("red Color3(1.0, 0.0, 0.0)", m.getMaterial(0).getName() + " "
               + m.getMaterial(0).getSurfaceDefault().diffuse);
         // Both formats must keep the animation's end time of 2.
         assertEquals(2f, m.getAnimation(0).end, 0f);
         m.getAnimationContext().setAnimationTime(1f);
         m.update(0);
         // At time 1 the mesh's matrix is expected to translate by 2 in x (element 12).
         assertEquals(2f, m.getMeshes().get(0).getMatrix().m[12], 1e-5f);
      }
   }

   @Test
   public void jmfWritesSkeletonMotionsToJafFiles() throws IOException {
      // One root with x, y and z position channels, and two frames 0.5 s apart at y 1 and then y
      // 3.
      String bvh = "HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 3 Xposition Yposition Zposition\n End Site\n {\n"
            + "  OFFSET 0 -1 0\n }\n}\nMOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0\n0 3 0\n";
      Model model = open("walk.bvh", bvh.getBytes());
      // Two animations before export, walk among them.
      assertEquals(2, model.getNumAnimations());
      Model read = export(model, new JmfWriter(), "o.jmf", true);
      // the motion left the model for walk.jaf, and comes back through the animation stream
      assertEquals(1, model.getNumAnimations());
      assertEquals(2, read.getNumAnimations());
      read.getAnimationContext().setAnimation(read.getAnimation("walk"));
      // The first update applies the new animation; the time is set only after it.
      read.update(0);
      read.getAnimationContext().setAnimationTime(0.25f);
      read.update(0);
      // At 0.25 s, halfway between the frames, y is 2 (element 13 of the root's absolute matrix).
      assertEquals(2f, read.skeletonAbsoluteMatrices[0].m[13], 1e-5f);
   }

   @Test
   public void texturesWrittenCompressedAsDdsOrTexKeepTheirPixels() throws IOException {
      // red and blue, equally bright, in one block of an image under 4 rows
      TextureByte red = new TextureByte(4, 4, 2, 1);
      for (int i = 0; i < 8; i++)
         red.setColor(0, 0, i % 4, i / 4, 0, (i % 4 < 2) == (i < 4) ? 0xFF0000FF : 0xFFFF0000);
      TextureIO.get().writeTexture(new TextureWriterParam(new Stream(new File(tmp.getRoot(), "red.tga").getPath())), red);
      Files.writeString(new File(tmp.getRoot(), "t.mtl").toPath(), "newmtl m\nmap_Kd red.tga\n");
      String obj = "mtllib t.mtl\nusemtl m\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n";
      for (String format : new String[] { "dds", "tex" }) {
         File out = tmp.newFolder(format);
         ModelWriterSettings settings = new ModelWriterSettings();
         settings.stream = new Stream(new File(out, "o.jmf").getPath());
         // the export panel's default texture options
         settings.setTextureWriterOptions(format, true, false, true, new Size(1024, 1024), true, true,
               new Map.MapType[] { Map.MapType.Height }, null, false);
         new JmfWriter().write(open("t.obj", obj.getBytes()), settings);
         ITexture read = TextureIO.get().readTexture(new Stream(new File(out, "red." + format).getPath()));
         // Both formats are expected to hold DXT5 data with these options.
         assertEquals(format, Dds.DdsFormat.DXT5, TextureUtils.getFormat(read));
         for (int i = 0; i < 8; i++)
            for (int c = 0; c < 4; c++)
               assertEquals(format + " " + i + " " + c, red.getChannel(0, 0, c, i % 4, i / 4, 0) & 0xFF,
                     read.getChannel(0, 0, c, i % 4, i / 4, 0) & 0xFF, 8);
      }
   }

   @Test
   public void texturesOfOneNameFromTwoFoldersGetTwoShortNames() throws IOException {
      byte[] tga = { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 8, 0, 9 };
      Files.write(tmp.newFolder("a").toPath().resolve("wall.tga"), tga);
      Files.write(tmp.newFolder("b").toPath().resolve("wall.tga"), tga);
      // Both materials name wall.tga; the tests below point them at different folders.
      Files.writeString(new File(tmp.getRoot(), "w.mtl").toPath(), "newmtl m\nmap_Kd wall.tga\nnewmtl n\nmap_Kd wall.tga\n");
      String obj = "mtllib w.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl m\nf 1 2 3\nusemtl n\nf 1 3 2\n";
      Model model = open("w.obj", obj.getBytes());
      // as picked in the material editor: one name in two folders
      model.getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).setTexture(model.assets, "a/wall.tga");
      model.getMaterial(1).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).setTexture(model.assets, "b/wall.tga");
      File out = tmp.newFolder("3ds");
      ModelWriterSettings settings = new ModelWriterSettings();
      settings.stream = new Stream(new File(out, "o.3ds").getPath());
      new Ds3Writer().write(model, settings);
      // Both textures land beside o.3ds, the second under the shorter name wal0.tga, so neither
      // overwrites the other.
      assertArrayEquals(new String[] { "o.3ds", "wal0.tga", "wall.tga" }, Arrays.stream(out.list()).sorted().toArray());
   }

   @Test
   public void texturesGoWithTheModelAndMissingOnesAreDropped() throws IOException {
      Files.write(new File(tmp.getRoot(), "near.tga").toPath(), new byte[] { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 8, 0, 9 });
      // The bump map names a file that is never written, so only the diffuse map can come back.
      Files.writeString(new File(tmp.getRoot(), "a.mtl").toPath(), "newmtl m\nmap_Kd near.tga\nmap_bump gone.tga\n");
      String obj = "mtllib a.mtl\nusemtl m\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";
      for (IModelWriter writer : new IModelWriter[] { new JmfWriter(), new JmaWriter() }) {
         String ext = writer instanceof JmfWriter ? "jmf" : "jma";
         File out = tmp.newFolder(ext);
         ModelWriterSettings settings = new ModelWriterSettings();
         settings.stream = new Stream(new File(out, "o." + ext).getPath());
         writer.write(open("a.obj", obj.getBytes()), settings);
         ModelReaderSettings reader = new ModelReaderSettings();
         reader.stream = settings.stream;
         AssetManager assets = AssetManager.create(false);
         Model m = assets.loadModelSync(reader);
         // The missing bump map is dropped, and only the diffuse entry is listed.
         assertEquals("[Diffuse:near.tga]", m.getMaterial(0).getSurfaceDefault().getMapList().toString());
         // The texture is still queued after the synchronous model load, so the test checks the
         // reference, not loaded pixels.
         assertTrue(assets.textures.isPendingLoading(m.getMaterial(0).getSurfaceDefault().getMapList()
               .get(Map.MapType.Diffuse).getTexture()));
         // JMF writes the texture beside the model, JMA into its archive
         assertEquals(ext.equals("jmf"), new File(out, "near.tga").exists());
      }
   }
}
