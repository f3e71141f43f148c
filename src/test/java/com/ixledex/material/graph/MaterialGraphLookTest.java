/*
 * Builds material graphs from nodes and compiles them with Compiler for GLSL 110 and 130, checking
 * the vertex and fragment source by text and regular expressions. It also checks which
 * CompilerException subclass, and which input index, the compiler reports for broken graphs. Last,
 * it checks the result type declared for GLSL math functions.
 */
package com.ixledex.material.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.material.Map;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.material.graph.compiler.CompilerInputException;
import com.ixledex.material.graph.compiler.MissingInputException;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.VertexPixelColor;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Material graphs compiled into shader source by the {@link Compiler}.
 */
public class MaterialGraphLookTest {

   private static Compiler compile(GraphNode fragColor, int glslVersion) {
      MaterialGraph graph = new MaterialGraph();
      graph.setFragColor(fragColor);
      // Only the fragment color is set on the graph; compile() returns the compiler itself, from
      // which the sources are read.
      return new Compiler(graph, glslVersion).compile();
   }

   private static int count(String code, String regex) {
      int n = 0;
      // Counts non-overlapping matches of the pattern in the code.
      for (java.util.regex.Matcher m = Pattern.compile(regex).matcher(code); m.find();)
         n++;
      return n;
   }

   private static GraphNode texturedVertexColor() {
      // The diffuse texture sampled at the pixel uv is multiplied by the vertex color, so both
      // stages and a sampler uniform are needed.
      return MathFunction.multiply.create(new Texture2d(Map.MapType.Diffuse, new PixelUv()), new VertexPixelColor());
   }

   @Test
   public void compilesAGraphIntoBothStages() {
      // Version 110 output uses attribute, varying, texture2D and gl_FragColor.
      Compiler c = compile(texturedVertexColor(), 110);
      String vert = c.getVertexShaderCode(), frag = c.getFragmentShaderCode();
      assertTrue(vert.contains("attribute MEDIUMP vec2 uv;"));
      assertTrue(vert.contains("gl_Position = modelviewProjMatrix *"));
      assertTrue(frag.contains("uniform sampler2D diffuseMap;"));
      assertTrue(frag.contains("texture2D(diffuseMap, "));
      assertTrue(frag.contains("gl_FragColor = "));
      // the color and the uv reach the fragment stage through varyings declared in both
      assertEquals(2, count(vert, "varying \\w+ vec[24] \\w+;"));
      assertEquals(2, count(frag, "varying \\w+ vec[24] \\w+;"));

      // Version 130 output starts with its version line, uses in and texture(), and writes no
      // gl_FragColor.
      Compiler c130 = compile(texturedVertexColor(), 130);
      assertTrue(c130.getVertexShaderCode().contains("#version 130"));
      assertTrue(c130.getVertexShaderCode().contains("in MEDIUMP vec2 uv;"));
      assertFalse(c130.getVertexShaderCode().contains("attribute"));
      assertTrue(c130.getFragmentShaderCode().contains("texture(diffuseMap, "));
      assertFalse(c130.getFragmentShaderCode().contains("gl_FragColor"));
   }

   private static void assertRefused(Class<? extends CompilerException> type, int input, GraphNode fragColor) {
      try {
         compile(fragColor, 110);
         fail(type.getSimpleName());
      } catch (CompilerException e) {
         // The class must match exactly, so a subclass of the expected type fails.
         assertEquals(type, e.getClass());
         // A negative index skips this check, for exceptions that carry no input index.
         if (input >= 0)
            assertEquals(input, ((CompilerInputException) e).getInputIndex());
      }
   }

   @Test
   public void badGraphsAreRefused() {
      // A null fragment color is refused with a plain CompilerException.
      assertRefused(CompilerException.class, -1, null);
      AlphaTest unconnected = new AlphaTest();
      // An AlphaTest with nothing connected is refused at input 0.
      assertRefused(MissingInputException.class, 0, unconnected);
      AlphaTest vectorAlpha = new AlphaTest();
      vectorAlpha.connect(0, new ConstantVec3());
      vectorAlpha.connect(1, new ConstantVec3());
      // With vec3 on both inputs, input 0 is accepted and input 1 refused for its type.
      assertRefused(WrongInputTypeException.class, 1, vectorAlpha);
      // Concatenating these two nodes is refused as a wrong field value, with no input index.
      assertRefused(WrongFieldValueException.class, -1, new FieldConcatenate(new BuiltInUniform(), new ConstantFloat()));
   }

   @Test
   public void mathNodesTakeTheResultTypeOfTheirGlslFunction() {
      // dot and distance yield float; smoothstep and step yield the type of their last argument,
      // vec3 here.
      Object[][] cases = {
            {MathFunction.dot.create(new ConstantVec3(), new ConstantVec3()), "float", "dot("},
            {MathFunction.distance.create(new ConstantVec3(), new ConstantVec3()), "float", "distance("},
            {MathFunction.smoothstep.create(new ConstantFloat(0), new ConstantFloat(1), new ConstantVec3()), "vec3",
                  "smoothstep("},
            {MathFunction.step.create(new ConstantFloat(0), new ConstantVec3()), "vec3", "step("}};
      for (Object[] c : cases) {
         GraphNode node = (GraphNode) c[0];
         // padded to a vec4 color with a vec3 or a float
         GraphNode color = c[1].equals("float") ? new FieldConcatenate(new ConstantVec3(), node)
               : new FieldConcatenate(node, new ConstantFloat(1));
         Compiler compiler = compile(color, 110);
         String code = compiler.getVertexShaderCode() + compiler.getFragmentShaderCode();
         // Looks for a declaration such as float x = dot( in either stage; \b keeps the type from
         // matching inside a longer word, and a failure prints the whole code.
         assertTrue(c[2] + "\n" + code, Pattern.compile("\\b" + c[1] + " \\w+ = " + Pattern.quote((String) c[2])).matcher(code).find());
      }
   }
}
