package com.ixledex.model.reader;

import static org.junit.Assert.*;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.util.Utils;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens one tiny file per model format the way the viewer's OpenModelAction does: the engine picks
 * the reader ({@link AssetManager#loadModelSync}).
 */
public class ModelReadersTest {
   private static final float[] TRI = { 0, 0, 0, 1, 0, 0, 0, 1, 0 };

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File file(String name, byte[] data) throws IOException {
      File f = new File(tmp.getRoot(), name);
      Files.write(f.toPath(), data);
      return f;
   }

   private Model open(String name, byte[] data, Consumer<ModelReaderSettings> setup) throws IOException {
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(file(name, data).getPath());
      if (setup != null) {
         setup.accept(settings);
      }
      return AssetManager.create(false).loadModelSync(settings);
   }

   private Model open(String name, String text) throws IOException {
      return open(name, text.getBytes(), null);
   }

   private static GeometryData geometry(Model model) {
      for (Mesh mesh : Utils.listMeshes(model, 0, false)) {
         if (mesh.getNumGeometries() > 0) {
            return mesh.getGeometries().get(0);
         }
      }
      return null;
   }

   private static float[] positions(Model model) {
      return geometry(model).getVertices().positions.raw();
   }

   private static String diffuse(Model model) {
      MaterialStandard m = model.getMaterial(0);
      return m.getName() + " " + m.getSurfaceDefault().diffuse;
   }

   /** The x of the joint, or with no skeleton of the first mesh, at the animation time. */
   private static float x(Model model, float time, int joint) {
      model.getAnimationContext().setAnimationTime(time);
      model.update(0);
      return model.skeleton != null ? model.skeletonAbsoluteMatrices[joint].m[12]
            : model.getMeshes().get(0).getMatrix().m[12];
   }

   private static ByteBuffer le(int size) {
      return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
   }

   private static byte[] used(ByteBuffer b) {
      return Arrays.copyOf(b.array(), b.position());
   }

   private static byte[] name(String n, int length) {
      return Arrays.copyOf(n.getBytes(), length);
   }

   private static byte[] dae() throws IOException {
      try (InputStream is = ModelReadersTest.class.getResourceAsStream("/com/ixledex/model/tri.dae")) {
         return is.readAllBytes();
      }
   }

   @Test
   public void bvhPlaysItsFrames() throws IOException {
      Model m = open("a.bvh", "HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 3 Xposition Yposition Zposition\n"
            + " JOINT knee\n {\n  OFFSET 0 -1 0\n  CHANNELS 1 Zrotation\n  End Site\n  {\n   OFFSET 0 -1 0\n  }\n }\n}\n"
            + "MOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0 0\n4 3 0 90\n");
      assertEquals(3, m.skeleton.getBindPose().getNumJoints());
      assertEquals(0.5f, m.getAnimationContext().getAnimation().end, 0f);
      assertEquals(2f, x(m, 0.25f, 0), 1e-5f);
      assertEquals(2f, m.skeletonAbsoluteMatrices[0].m[13], 1e-5f);
   }

   @Test
   public void splitSettingsCutTheMotionIntoAnimations() throws IOException {
      Model m = open("a.bvh", ("HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 1 Xposition\n End Site\n {\n"
            + "  OFFSET 0 -1 0\n }\n}\nMOTION\nFrames: 5\nFrame Time: 0.5\n0\n1\n2\n3\n4\n").getBytes(), s -> {
               s.animationSplit = new AnimationSplitInfo[] { new AnimationSplitInfo("walk", 0, 2, 1, 0.25f),
                     new AnimationSplitInfo("jump", 1.5f, 2f, -1f, 0f) };
            });
      assertEquals(3, m.getNumAnimations());
      Animation walk = m.getAnimation("walk");
      assertEquals("1.0 0.5 0.25", walk.end + " " + walk.loop + " " + walk.loopDuration);
      Animation jump = m.getAnimation("jump");
      assertEquals("0.5 0.5", jump.end + " " + jump.loop);
      m.getAnimationContext().setAnimation(jump);
      m.update(0);
      assertEquals(3.5f, x(m, 0.25f, 0), 1e-5f);
   }

   @Test
   public void colladaNodeAnimationMovesTheMesh() throws IOException {
      Model m = open("a.dae", dae(), null);
      assertArrayEquals(TRI, positions(m), 0f);
      assertEquals("red Color3(1.0, 0.0, 0.0)", diffuse(m));
      assertEquals(2f, m.getAnimation(0).end, 0f);
      assertEquals(2f, x(m, 1f, 0), 1e-5f);
      assertEquals(4f, x(m, 2f, 0), 1e-5f);
   }

   @Test
   public void kmzOpensTheColladaOfItsArchive() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         zip.putNextEntry(new ZipEntry("doc.kml"));
         zip.write("<kml><Placemark><Model><Link><href>models/a.dae</href></Link></Model></Placemark></kml>".getBytes());
         zip.putNextEntry(new ZipEntry("models/a.dae"));
         zip.write(dae());
      }
      Model m = open("a.kmz", bytes.toByteArray(), null);
      assertArrayEquals(TRI, positions(m), 0f);
      assertEquals("red Color3(1.0, 0.0, 0.0)", diffuse(m));
   }

   @Test
   public void x3dTakesSpaceSeparatedVectors() throws IOException {
      Model m = open("a.x3d", "<X3D><Scene><Transform translation='1 0 0' scale='2 2 2'><Shape><Appearance>"
            + "<Material diffuseColor='1 0 0'/></Appearance><IndexedFaceSet coordIndex='0 1 2 3 -1'>"
            + "<Coordinate point='0 0 0, 1 0 0, 1 1 0, 0 1 0'/></IndexedFaceSet></Shape></Transform></Scene></X3D>");
      assertEquals(2, m.getMeshes().get(0).getNumFaces());
      assertEquals(1f, m.getMeshes().get(0).getMatrix().m[12], 0f);
      assertEquals(2f, m.getMeshes().get(0).getMatrix().m[0], 0f);
      assertEquals(1f, m.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
   }

   @Test
   public void x3dShapeUsedAgainIsBuiltAgain() throws IOException {
      Model m = open("a.x3d", "<X3D><Scene><Transform><Shape DEF='s'><Appearance><Material diffuseColor='1 0 0'/></Appearance>"
            + "<IndexedFaceSet coordIndex='0 1 2 -1'><Coordinate point='0 0 0, 1 0 0, 1 1 0'/></IndexedFaceSet></Shape></Transform>"
            + "<Transform translation='2 0 0'><Shape USE='s'/></Transform></Scene></X3D>");
      int faces = 0;
      for (Mesh mesh : Utils.listMeshes(m, 0, false)) {
         faces += mesh.getNumFaces();
      }
      assertEquals(2, faces);
      assertEquals(1, m.getNumMaterials());
   }

   @Test
   public void osgjsReadsItsBinaryBuffer() throws IOException {
      ByteBuffer b = le(42);
      for (float f : TRI) b.putFloat(f);
      file("a.bin", b.putShort((short) 0).putShort((short) 1).putShort((short) 2).array());
      Model m = open("a.osgjs", "{\"osg.Node\": {\"Children\": [{\"osg.Geometry\": {"
            + " \"PrimitiveSetList\": [{\"DrawElementsUShort\": {\"Mode\": \"TRIANGLES\", \"Indices\": {\"ItemSize\": 1,"
            + " \"Array\": {\"Uint16Array\": {\"File\": \"a.bin\", \"Offset\": 36, \"Size\": 3}}}}}],"
            + " \"VertexAttributeList\": {\"Vertex\": {\"ItemSize\": 3,"
            + " \"Array\": {\"Float32Array\": {\"File\": \"a.bin\", \"Offset\": 0, \"Size\": 3}}}}}}]}}");
      assertArrayEquals(TRI, positions(m), 0f);
   }

   /** One node record of a binary FBX file: its properties are longs, strings, doubles or arrays. */
   private static void fbx(ByteArrayOutputStream out, String name, Object... props) {
      ByteBuffer b = le(256);
      for (Object o : props) {
         if (o instanceof Long) {
            b.put((byte) 'L').putLong((Long) o);
         } else if (o instanceof String) {
            b.put((byte) 'S').putInt(((String) o).length()).put(((String) o).getBytes());
         } else if (o instanceof Double) {
            b.put((byte) 'D').putDouble((Double) o);
         } else if (o instanceof double[]) {
            b.put((byte) 'd').putInt(9).putInt(0).putInt(72);
            for (double v : (double[]) o) b.putDouble(v);
         } else {
            int[] d = (int[]) o;
            b.put((byte) 'i').putInt(d.length).putInt(0).putInt(d.length * 4);
            for (int v : d) b.putInt(v);
         }
      }
      out.writeBytes(le(13).putInt(0).putInt(props.length).putInt(b.position()).put((byte) name.length()).array());
      out.writeBytes(name.getBytes());
      out.write(b.array(), 0, b.position());
   }

   @Test
   public void fbxBinaryConnectsGeometryModelAndMaterial() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.writeBytes("Kaydara FBX Binary  \0\u001a\0".getBytes());
      out.writeBytes(le(4).putInt(7400).array());
      fbx(out, "Objects");
      fbx(out, "Geometry", 1L, "tri\0\u0001Geometry", "Mesh");
      fbx(out, "Vertices", (Object) new double[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
      fbx(out, "PolygonVertexIndex", (Object) new int[] { 0, 1, -3 });
      fbx(out, "LayerElementMaterial");
      fbx(out, "Materials", (Object) new int[] { 0 });
      fbx(out, "Model", 2L, "tri\0\u0001Model", "Mesh");
      fbx(out, "P", "Lcl Translation", "Lcl Translation", "", "A", 1.0, 2.0, 3.0);
      fbx(out, "Material", 3L, "red\0\u0001Material", "");
      fbx(out, "P", "DiffuseColor", "Color", "", "A", 1.0, 0.0, 0.0);
      fbx(out, "Connections");
      fbx(out, "C", "OO", 1L, 2L);
      fbx(out, "C", "OO", 3L, 2L);
      fbx(out, "C", "OO", 2L, 0L);
      out.write(new byte[13], 0, 13);
      // the footer, where reading stops
      out.writeBytes(new byte[] { -6, -68, -85, 9, -48, -56, -44, 102, -79, 118, -5, -125, 28, -9, 38, 126 });
      Model m = open("a.fbx", out.toByteArray(), null);
      assertArrayEquals(TRI, positions(m), 0f);
      assertEquals(3f, m.getMeshes().get(0).getMatrix().m[14], 0f);
      assertEquals("red Color3(1.0, 0.0, 0.0)", diffuse(m));
   }

   private static byte[] iff(String tag, byte[] data) {
      return ByteBuffer.allocate(data.length + 8).put(tag.getBytes()).putInt(data.length).put(data).array();
   }

   @Test
   public void lwoReadsBigEndianChunks() throws IOException {
      ByteBuffer points = ByteBuffer.allocate(36);
      for (float f : TRI) points.putFloat(f);
      ByteArrayOutputStream form = new ByteArrayOutputStream();
      form.writeBytes("LWO2".getBytes());
      form.writeBytes(iff("TAGS", "red\0".getBytes()));
      form.writeBytes(iff("PNTS", points.array()));
      form.writeBytes(iff("POLS", new byte[] { 'F', 'A', 'C', 'E', 0, 3, 0, 0, 0, 1, 0, 2 }));
      form.writeBytes(iff("PTAG", new byte[] { 'S', 'U', 'R', 'F', 0, 0, 0, 0 }));
      form.writeBytes(iff("SURF", "red\0\0\0".getBytes()));
      Model m = open("a.lwo", iff("FORM", form.toByteArray()), null);
      assertEquals(3, geometry(m).getVertices().getNumVertices());
      assertEquals("red", m.getMaterial(0).getName());
   }

   @Test
   public void md2PlaysItsMorphFrames() throws IOException {
      ByteBuffer b = le(196);
      for (int v : new int[] { 0x32504449, 8, 2, 2, 52, 0, 3, 3, 1, 0, 2, 68, 68, 80, 92, 196, 196 }) b.putInt(v);
      for (int s : new int[] { 0, 0, 2, 0, 0, 2, 0, 1, 2, 0, 1, 2 }) b.putShort((short) s);
      for (int f = 0; f < 2; f++) {
         b.putFloat(1).putFloat(1).putFloat(1).putFloat(f * 10).putFloat(0).putFloat(0);
         b.put(name("run" + (f + 1), 16)).put(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 });
      }
      Model m = open("a.md2", b.array(), s -> s.animated = true);
      assertEquals("run 0.2", m.getAnimation(0).name + " " + m.getAnimation(0).end);
      VertexData morph = geometry(m).getVertices().morph.getFrameVertexData(1);
      assertEquals(10f, morph.positions.getX(0), 0f);
      m.getAnimationContext().setAnimationTime(0.1f);
      m.update(0);
      KeyRange<VertexData> range = geometry(m).getVertexDataRange();
      assertEquals(1, range.getNextID());
      assertEquals(0.5f, range.getT(), 1e-5f);
   }

   @Test
   public void morphFramesGetTheNormalsOfTheirOwnPositions() {
      // two triangles at a right angle, built as a morph reader builds its frames, then turned
      int[] triangles = { 0, 1, 2, 0, 2, 3 };
      GeometryIndexed g = new GeometryIndexed(LightingMode.SmoothAngle, 0.5f);
      g.setFaces(triangles, triangles, null, null, (Object) null);
      VertexData frame = new VertexData();
      frame.positions = new Vec3Array(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 });
      g.buildGeometry(frame, false, false);
      frame.positions = new Vec3Array(new float[] { 0, 0, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0 });
      VertexData turned = g.buildGeometry(frame, false, false).get(0).getVertices();
      Vec3 n = new Vec3(), a = new Vec3(), b = new Vec3(), c = new Vec3();
      for (int v = 0; v < 6; v++) {
         int f = v / 3 * 3;
         n.triangleNormal(turned.positions.get(f, a), turned.positions.get(f + 1, b), turned.positions.get(f + 2, c));
         assertEquals("corner " + v, 0f, n.distance(turned.normals.get(v, a)), 1e-5f);
      }
   }

   @Test
   public void md3ScalesItsVertices() throws IOException {
      ByteBuffer b = le(400);
      b.put("IDP3".getBytes()).putInt(15).put(name("m", 64)).putInt(0).putInt(1).putInt(0).putInt(1);
      b.putInt(0).putInt(108).putInt(164).putInt(164).putInt(400).put(new byte[40]).put(name("f", 16));
      b.put("IDP3".getBytes()).put(name("tri", 64)).putInt(0).putInt(1).putInt(1).putInt(3).putInt(1);
      b.putInt(108).putInt(120).putInt(188).putInt(212).putInt(236);
      b.putInt(0).putInt(1).putInt(2).put(name("models/skin.tga", 64)).putInt(0).put(new byte[24]);
      for (int v : new int[] { 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0 }) b.putShort((short) v);
      Model m = open("a.md3", used(b), null);
      float[] p = positions(m);
      Arrays.sort(p);
      assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 0, 1, 1 }, p, 0f);
      assertEquals("skin", m.getMaterial(0).getName());
   }

   @Test
   public void md3AnimationConfigLoopsItsLastFrames() throws IOException {
      Model upper = new Model(AssetManager.create(false));
      collada.Md3Reader.readAnimationConfig(new BufferedReader(new StringReader(
            "sex m\n0 10 4 15 // BOTH_DEATH1\n10 5 5 15 // BOTH_DEAD1\n15 5 0 15 // BOTH_DEATH2\n")), upper,
            new Model(upper.assets));
      assertEquals(6f, upper.getAnimation(0).loop, 0f);
      assertEquals(10f, upper.getAnimation(1).loop, 0f);
   }

   @Test
   public void md5MeshPlaysItsMd5Anim() throws IOException {
      file("w.md5anim", ("MD5Version 10\nnumFrames 2\nnumJoints 2\nframeRate 2\nnumAnimatedComponents 1\n"
            + "hierarchy {\n \"root\" -1 0 0\n \"arm\" 0 1 0\n}\nbounds {\n ( 0 0 0 ) ( 1 1 1 )\n ( 0 0 0 ) ( 1 1 1 )\n}\n"
            + "baseframe {\n ( 0 0 0 ) ( 0 0 0 )\n ( 1 0 0 ) ( 0 0 0 )\n}\nframe 0 {\n 1\n}\nframe 1 {\n 3\n}\n").getBytes());
      Model m = open("w.md5mesh", ("MD5Version 10\nnumJoints 2\nnumMeshes 1\njoints {\n \"root\" -1 ( 0 0 0 ) ( 0 0 0 )\n"
            + " \"arm\" 0 ( 1 0 0 ) ( 0 0 0 )\n}\nmesh {\n shader \"skin\"\n numverts 3\n vert 0 ( 0 0 ) 0 1\n"
            + " vert 1 ( 1 0 ) 1 1\n vert 2 ( 0 1 ) 2 1\n numtris 1\n tri 0 0 1 2\n numweights 3\n"
            + " weight 0 0 1.0 ( 0 0 0 )\n weight 1 1 1.0 ( 0 0 0 )\n weight 2 0 1.0 ( 0 1 0 )\n}\n").getBytes(), s -> {
               s.animated = true;
               s.animationStream = new Stream(new File(tmp.getRoot(), "w.md5anim").getPath());
            });
      assertEquals(2, m.skeleton.getBindPose().getNumJoints());
      assertEquals(0.5f, m.getAnimationContext().getAnimation().end, 0f);
      assertEquals(2f, x(m, 0.25f, 1), 1e-5f);
   }

   @Test
   public void ms3dPlaysAtItsFrameRate() throws IOException {
      // one joint keyed at 0 s and 1 s, played at 10 frames per second
      ByteBuffer b = le(400).put("MS3D000000".getBytes()).putInt(4).putShort((short) 3);
      for (int i = 0; i < 9; i += 3) {
         b.put((byte) 0).putFloat(TRI[i]).putFloat(TRI[i + 1]).putFloat(TRI[i + 2]).put((byte) 0).put((byte) 1);
      }
      b.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 2);
      b.put(new byte[60]).put((byte) 1).put((byte) 0);
      b.putShort((short) 1).put((byte) 0).put(name("grp", 32)).putShort((short) 1).putShort((short) 0).put((byte) -1);
      b.putShort((short) 0).putFloat(10).putFloat(0).putInt(10);
      b.putShort((short) 1).put((byte) 0).put(name("bone", 32)).put(new byte[32 + 24]).putShort((short) 0).putShort((short) 2);
      b.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(5).putFloat(0).putFloat(0);
      Model m = open("a.ms3d", used(b), s -> s.animated = true);
      assertArrayEquals(TRI, positions(m), 0f);
      m.update(500);
      assertEquals(2.5f, m.skeletonAbsoluteMatrices[0].m[12], 1e-5f);
   }

   @Test
   public void tgaImageOpensAsHeightmap() throws IOException {
      byte[] tga = { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0, 8, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
      Model m = open("h.tga", tga, s -> s.heightmapGridWidth = s.heightmapGridDepth = s.heightmapHeight = 1);
      assertEquals(8, m.getMeshes().get(0).getNumFaces());
      float[] p = positions(m);
      assertEquals("1.0 0.0", p[13] + " " + p[10]);
   }

   @Test
   public void heightmapSmallerThanOneChunkOfTheFaceLimitKeepsItsFaces() throws IOException {
      byte[] tga = { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0, 8, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
      Model m = open("h.tga", tga, s -> {
         s.heightmapGridWidth = s.heightmapGridDepth = s.heightmapHeight = 1;
         s.heightmapOctreeMaxFaces = 100;
      });
      assertEquals(8, m.getMeshes().get(0).getNumFaces());
   }

   @Test
   public void unreadableFilesFail() {
      String[][] cases = { { "a.xyz", "v 0 0 0" }, { "a.md3", "IDP2" + new String(new byte[104]) }, { "a.jmf", "JMX\0" },
            { "a.ac", "AC2D\n" } };
      for (String[] c : cases) {
         try {
            open(c[0], c[1]);
            fail(c[0]);
         } catch (IOException expected) {
            assertNotNull(expected.getMessage());
         }
      }
   }
}
