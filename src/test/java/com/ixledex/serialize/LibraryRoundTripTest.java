/*
 * Builds a spline, an animation graph, a model's reader settings and a render pipeline. Each is
 * written into a library file in both the XML and the JSON format, read back through the same IO
 * class, and compared field by field. The save helper owns the file step: the writer callback gets
 * an open output stream and the format string, and the file is closed before a Stream on its path
 * is returned. Each format gets its own file, named "lib." plus the format, inside a temporary
 * folder.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PostProcessShader;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes the engine's libraries in XML and JSON and reads them back through their IO classes.
 */
public class LibraryRoundTripTest {
   /**
    * TemporaryFolder gives each test a fresh directory and removes it afterwards, so files written
    * by one test never reach another.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Matches the write methods of the IO classes, so a method reference such as lib::write can be
    * handed to save.
    */
   private interface Writer {
      void write(OutputStream out, String format) throws IOException;
   }

   /**
    * Writes through the callback into lib.<format> and returns a Stream on that path. The
    * try-with-resources closes and flushes the file before the Stream is made, so the reader sees
    * every byte.
    */
   private Stream save(Writer writer, String format) throws IOException {
      File file = new File(folder.getRoot(), "lib." + format);
      try (OutputStream out = new FileOutputStream(file)) {
         writer.write(out, format);
      }
      return new Stream(file.getPath());
   }

   @Test
   public void splineLibraryRoundTrip() throws IOException {
      Spline spline = new Spline(Spline.SplineType.Hermite);
      spline.setWeight(0.25f);
      Transform t = new Transform();
      t.setPosition(new Vec3(1, 2, 3));
      t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Y, 0.5f));
      // The first point carries a rotation, a position and a tangent; the second has only a scale
      // and a null tangent. Both a full point and one with missing parts must survive the file.
      spline.add(new ControlPoint(t, new Vec3(0, 1, 0)), 0f);
      Transform scaled = new Transform();
      scaled.setScale(new Vec3(2, 2, 2));
      spline.add(new ControlPoint(scaled, null), 2f);

      for (String format : new String[] {SplineLibraryIO.XML_EXT, SplineLibraryIO.JSON_EXT}) {
         SplineLibraryIO lib = new SplineLibraryIO("paths");
         // The key holds a double quote, which both formats must escape on writing and restore on
         // reading, or find would miss the entry.
         lib.add(new XmlEntry<>("s\"1", spline));
         SplineLibraryIO read = SplineLibraryIO.read(save(lib::write, format));

         assertEquals("paths", read.getName());
         Spline back = read.find("s\"1");
         assertEquals(Spline.SplineType.Hermite, back.getType());
         assertEquals(0.25f, back.getWeight(), 0f);
         assertEquals(2, back.size());
         // getTimeAt(1) checks that the second point's time of 2 is stored, not only the order of
         // the points.
         assertEquals(2f, back.getControlPoints().getTimeAt(1), 0f);
         assertEquals(new Vec3(0, 1, 0), back.getControlPoint(0).getTangent());
         assertEquals(t, back.getControlPoint(0).getTransform());
         assertEquals(scaled, back.getControlPoint(1).getTransform());
      }
   }

   @Test
   public void animGraphLibraryRoundTripKeepsSharedNodes() throws IOException {
      AnimGraph graph = new AnimGraph();
      graph.getParams().setFloat("speed", 1.5f);
      graph.getParams().setBool("run", true);
      AnimNode walk = new AnimNode();
      walk.setName("walk");
      walk.setAnimationName("walkAnim");
      BlendNode blend = new BlendNode();
      blend.setAmount(0.3f);
      // Both blend inputs and the key frame node are the same walk object, so the graph shares one
      // node three times.
      blend.setInput(0, walk);
      blend.setInput(1, walk);
      graph.setKeyFrameNode(walk);
      graph.setSkeletonGraph(blend);

      for (String format : new String[] {AnimGraphLibraryIO.XML_EXT, AnimGraphLibraryIO.JSON_EXT}) {
         AnimGraphLibraryIO lib = new AnimGraphLibraryIO("graphs");
         lib.add(new XmlEntry<>("g", graph));
         AnimGraph back = AnimGraphLibraryIO.read(save(lib::write, format)).find("g");

         assertEquals(1.5f, back.getParams().getFloat("speed"), 0f);
         assertTrue(back.getParams().getBool("run"));
         AnimNode backWalk = back.getKeyFrameNode();
         assertEquals("walk", backWalk.getName());
         assertEquals("walkAnim", backWalk.getAnimationName());
         BlendNode backBlend = (BlendNode) back.getSkeletonGraph();
         assertEquals(0.3f, backBlend.getAmount(), 0f);
         // a node written once and referenced by id is the same node again
         assertSame(backWalk, backBlend.getInput(0));
         assertSame(backWalk, backBlend.getInput(1));
      }
   }

   /** The heightmap's face limit was written as a float ("100.0") and failed to read as an int. */
   @Test
   public void modelLibraryRoundTripOfReaderSettings() throws IOException {
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.id = "m1";
      settings.stream = new Stream("models/a.obj");
      settings.animated = true;
      // An array of split entries, one with whole numbers and one with fractions, checks numbers
      // of both kinds inside an array of objects.
      settings.animationSplit = new AnimationSplitInfo[] {new AnimationSplitInfo("walk", 0, 10, 2, 1.5f),
            new AnimationSplitInfo("run", 0.5f, 1.5f, 0.75f, 2f)};
      settings.heightmapHeight = 3f;
      settings.heightmapOctreeMaxFaces = 100;
      settings.spacePartitioning = true;
      settings.octreeMaxFaces = 50;
      // lod1 is a nested settings object with only its stream set, so nested settings go through
      // the file too.
      settings.lod1 = new ModelReaderSettings();
      settings.lod1.stream = new Stream("models/a_lod1.obj");

      for (String format : new String[] {ModelLibraryIO.XML_EXT, ModelLibraryIO.JSON_EXT}) {
         ModelLibraryIO lib = new ModelLibraryIO("models");
         // ModelLibraryIO.add takes the settings alone; the entry is found again by its id, "m1".
         lib.add(settings);
         ModelReaderSettings back = ModelLibraryIO.read(save(lib::write, format)).find("m1");

         assertEquals("models/a.obj", back.stream.getPath());
         assertEquals(100, back.heightmapOctreeMaxFaces);
         assertEquals(3f, back.heightmapHeight, 0f);
         assertEquals(50, back.octreeMaxFaces);
         assertEquals(10, back.animationSplit[0].endIndex);
         assertEquals(0.75f, back.animationSplit[1].loopTime, 0f);
         assertEquals("models/a_lod1.obj", back.lod1.stream.getPath());
      }
   }

   /** Line breaks of a shader in an XML attribute came back as spaces, which breaks #ifdef lines. */
   @Test
   public void pipelineRoundTripKeepsShaderLines() throws IOException {
      // Preprocessor lines, a tab and a trailing newline are all present, so any change to line
      // breaks or whitespace fails the string comparison.
      String code = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvoid main()\n{\n\tgl_FragColor = vec4(1.0);\n}\n";
      Pipeline pipeline = new Pipeline("p");
      pipeline.addPostProcessShader("present", code);

      for (String format : new String[] {PipelineIO.XML_EXT, PipelineIO.JSON_EXT}) {
         // PipelineIO wraps one pipeline, so get returns it directly instead of looking it up by
         // name.
         Pipeline back = PipelineIO.read(save(new PipelineIO(pipeline)::write, format)).get();
         assertEquals("p", back.getId());
         PostProcessShader shader = back.getPostProcessShaders().iterator().next();
         assertEquals("present", shader.getId());
         // The format is the assertion message, so a failure tells whether XML or JSON lost the
         // lines.
         assertEquals(format, code, shader.getCode());
      }
   }
}
