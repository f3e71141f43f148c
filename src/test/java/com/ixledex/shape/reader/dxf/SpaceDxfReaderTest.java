/*
 * Feeds DXF text to DxfReader and checks the shapes it returns. The checks cover the bounding box
 * of all drawn geometry and, for a drawing from the test resources, the colour of every vertex of
 * each top level member. colors builds a shape into a forwarding builder that records vertex
 * colours in order. aci builds an opaque Color4b from red, green and blue.
 */
package com.ixledex.shape.reader.dxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.math.Color4b;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.builder.VolumeShapeBuilder;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.reader.ShapeReaderSettings;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import collada.ForwardingShapeBuilder;

/** Reading a DXF drawing into shapes. */
public class SpaceDxfReaderTest {

   /** Records the colour of each vertex, one list per member of the drawing. */
   static List<Color4b> colors(IShapeRepresentation<?> shape) {
      List<Color4b> colors = new ArrayList<>();
      // The anonymous builder only records the colour, then passes the vertex on, so the build
      // runs as usual.
      shape.build(new ForwardingShapeBuilder(new VolumeShapeBuilder(VolumeType.BOX)) {
         @Override
         public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
            colors.add(color);
            super.vertex(position, uv, normal, color);
         }
      });
      return colors;
   }

   /**
    * Alpha is always 1, so an expected colour matches only an opaque vertex colour.
    */
   static Color4b aci(float r, float g, float b) {
      return new Color4b().set(r, g, b, 1f);
   }

   @Test
   public void readsNestedBlocksRaisedPolylinesAndWholeEllipses() throws Exception {
      // A raised polyline in a block that a second block inserts, placed twice, and a full ellipse.
      String dxf = String.join("\n", "0", "SECTION", "2", "BLOCKS",
            "0", "BLOCK", "2", "inner", "10", "0", "20", "0", "30", "0",
            "0", "LWPOLYLINE", "8", "0", "62", "1", "90", "2", "38", "1.0", "10", "0", "20", "0", "10", "1", "20", "0",
            "0", "ENDBLK", "0", "BLOCK", "2", "outer", "10", "0", "20", "0", "30", "0",
            "0", "INSERT", "8", "0", "62", "1", "2", "inner", "0", "ENDBLK", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "INSERT", "8", "0", "62", "1", "2", "outer", "10", "10", "20", "0", "30", "0",
            "0", "INSERT", "8", "0", "62", "1", "2", "outer", "10", "20", "20", "0", "30", "0",
            "0", "ELLIPSE", "8", "0", "62", "1", "10", "0", "20", "0", "30", "0", "11", "2", "21", "0", "31", "0",
            "40", "0.5", "41", "0", "42", "6.283185", "0", "ENDSEC", "0", "EOF", "");
      // The drawing is read from memory through a Stream given a file name, so no file is needed.
      ShapeReaderSettings settings = new ShapeReaderSettings(new Stream(new java.io.ByteArrayInputStream(dxf.getBytes()), "nested.dxf"));
      // Round entities are cut into 8 slices.
      settings.circleSlices = 8;
      Box bounds = (Box) new DxfReader().read(settings).toVolume(VolumeType.BOX);
      // The ellipse, centred at 0 with its major axis ending at (2,0,0) and ratio 0.5, spans x
      // -2..2 and y -1..1. The inner line from (0,0) to (1,0) is raised to z 1, and the outer
      // block is placed at x 10 and 20, so it reaches x 21 and z 1.
      assertEquals(-2f, bounds.getMin().x, 1e-4f);
      assertEquals(-1f, bounds.getMin().y, 1e-4f);
      assertEquals(21f, bounds.getMax().x, 1e-4f);
      assertEquals(1f, bounds.getMax().z, 1e-4f);
   }

   @Test
   public void readsDrawingWithColorsLayersAndBlocks() throws Exception {
      // A drawing from the test resources, which isSupported must accept before it is read.
      ShapeReaderSettings settings = new ShapeReaderSettings(new Stream("/com/ixledex/shape/reader/dxf/space-drawing.dxf"));
      settings.circleSlices = 8;
      DxfReader reader = new DxfReader();
      assertTrue(reader.isSupported(settings));
      IShapeRepresentation<?> drawing = reader.read(settings);

      // A red line, a circle coloured by its layer, the hidden line left out, and the block placed twice.
      List<IShapeRepresentation<?>> members = ((Aggregation) drawing).getShapeRepresentations();
      assertEquals(4, members.size());
      // Red for the line, blue for the circle, and green for both placements of the block.
      Color4b[] expected = { aci(1, 0, 0), aci(0, 0, 1), aci(0, 1, 0), aci(0, 1, 0) };
      for (int i = 0; i < 4; i++) {
         List<Color4b> colors = colors(members.get(i));
         // At least two vertices per member, so an empty member can't pass the colour loop
         // unchecked.
         assertTrue(colors.size() >= 2);
         for (Color4b color : colors) {
            assertEquals(expected[i], color);
         }
      }

      Box bounds = (Box) drawing.toVolume(VolumeType.BOX);
      assertEquals(0f, bounds.getMin().x, 1e-5f);
      assertEquals(-2f, bounds.getMin().y, 1e-5f);
      assertEquals(21f, bounds.getMax().x, 1e-5f);
      assertEquals(4f, bounds.getMax().y, 1e-5f);
      // All geometry lies in one z plane.
      assertEquals(0f, bounds.getMax().z - bounds.getMin().z, 1e-5f);
   }

}
