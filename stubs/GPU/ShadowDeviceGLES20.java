package GPU;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU under the Robolectric host: a shadow of android.opengl.GLES20 that
 * answers the calls returning something as an OpenGL ES 2.0 device does, and draws nothing. Names
 * come from a counter, uniform and attribute locations from a counter per program; shaders
 * compile, programs link and validate, framebuffers are complete (the last three through
 * Robolectric's own ShadowGLES20), info logs are empty, glGetError stays 0, there are no compressed
 * formats and pixels read back as zeroes. A linked program's active uniforms are those that its
 * shaders' sources declare, of the basic types (struct uniforms are left out).
 * src/test/resources/robolectric.properties registers it.
 */
@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {

   private static final AtomicInteger names = new AtomicInteger();
   private static final Set<Integer> textures = ConcurrentHashMap.newKeySet();
   private static final Map<Integer, Map<String, Integer>> uniforms = new HashMap<>();
   private static final Map<Integer, Map<String, Integer>> attributes = new HashMap<>();

   private static void generate(int n, IntBuffer out) {
      for (int i = 0; i < n; i++) {
         out.put(out.position() + i, names.incrementAndGet());
      }
   }

   /** The same name gets the same location; each program counts from 0. */
   private static synchronized int location(Map<Integer, Map<String, Integer>> locations, int program, String name) {
      Map<String, Integer> ofProgram = locations.computeIfAbsent(program, p -> new HashMap<>());
      // Any name gets a location here, even one that no shader declares; GL returns -1 for a name
      // that is not an active uniform or attribute.
      return ofProgram.computeIfAbsent(name, n -> ofProgram.size());
   }

   private static int integer(int pname) {
      switch (pname) {
         case GLES20.GL_MAX_TEXTURE_SIZE:
         case GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE:
         case GLES20.GL_MAX_RENDERBUFFER_SIZE:
            return 4096;
         case GLES20.GL_MAX_VERTEX_ATTRIBS:
         case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
         case GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS:
            return 16;
         case GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
            return 32;
         // Any other pname gives a single 0, even one for which GL writes several values, such as
         // the four of GL_VIEWPORT.
         default:
            // GL_NUM_COMPRESSED_TEXTURE_FORMATS among them
            return 0;
      }
   }

   @Implementation
   protected static void glGenBuffers(int n, IntBuffer buffers) {
      generate(n, buffers);
   }

   @Implementation
   protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
      generate(n, framebuffers);
   }

   @Implementation
   protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
      generate(n, renderbuffers);
   }

   @Implementation
   protected static void glGenTextures(int n, IntBuffer textureNames) {
      generate(n, textureNames);
      for (int i = 0; i < n; i++) {
         textures.add(textureNames.get(textureNames.position() + i));
      }
   }

   @Implementation
   protected static boolean glIsTexture(int texture) {
      // A generated name counts as a texture at once, whereas GL counts it only after it has been
      // bound with glBindTexture.
      return textures.contains(texture);
   }

   @Implementation
   protected static int glGetUniformLocation(int program, String name) {
      return location(uniforms, program, name);
   }

   @Implementation
   protected static int glGetAttribLocation(int program, String name) {
      return location(attributes, program, name);
   }

   @Implementation
   protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
      int[] value = new int[1];
      glGetShaderiv(shader, pname, value, 0);
      params.put(params.position(), value[0]);
   }

   @Implementation
   protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
      int[] value = {pname == GLES20.GL_VALIDATE_STATUS ? GLES20.GL_TRUE : 0};
      glGetProgramiv(program, pname, value, 0);
      if (pname == GLES20.GL_ACTIVE_UNIFORMS) {
         value[0] = activeUniforms(program).size();
      } else if (pname == GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH) {
         for (String name : activeUniforms(program).keySet()) {
            value[0] = Math.max(value[0], name.length() + 1);
         }
      }
      params.put(params.position(), value[0]);
   }

   private static final Map<Integer, String> sources = new ConcurrentHashMap<>();
   private static final Map<Integer, Set<Integer>> attached = new ConcurrentHashMap<>();
   private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*(?:\\[\\s*(\\d+)\\s*\\])?");
   private static final Map<String, Integer> TYPES = Map.of("float", GLES20.GL_FLOAT, "int", GLES20.GL_INT,
      "bool", GLES20.GL_BOOL, "vec2", GLES20.GL_FLOAT_VEC2, "vec3", GLES20.GL_FLOAT_VEC3, "vec4", GLES20.GL_FLOAT_VEC4,
      "mat3", GLES20.GL_FLOAT_MAT3, "mat4", GLES20.GL_FLOAT_MAT4, "sampler2D", GLES20.GL_SAMPLER_2D,
      "samplerCube", GLES20.GL_SAMPLER_CUBE);

   @Implementation
   protected static void glShaderSource(int shader, String string) {
      sources.put(shader, string);
   }

   @Implementation
   protected static void glAttachShader(int program, int shader) {
      attached.computeIfAbsent(program, p -> ConcurrentHashMap.newKeySet()).add(shader);
   }

   /** The uniforms that the attached shaders declare, each once, as name (arrays as "name[0]") to type and size. */
   private static Map<String, int[]> activeUniforms(int program) {
      Map<String, int[]> found = new LinkedHashMap<>();
      for (int shader : attached.getOrDefault(program, Set.of())) {
         // Every declared uniform of a listed type counts as active, even one the shaders never
         // use, which GL may drop; declarations inside #if blocks that are switched off count too,
         // because no preprocessing is done.
         Matcher m = UNIFORM.matcher(sources.getOrDefault(shader, "").replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", ""));
         while (m.find()) {
            Integer type = TYPES.get(m.group(1));
            if (type != null) {
               found.putIfAbsent(m.group(3) != null ? m.group(2) + "[0]" : m.group(2),
                  new int[] {type, m.group(3) != null ? Integer.parseInt(m.group(3)) : 1});
            }
         }
      }
      return found;
   }

   @Implementation
   protected static void glGetActiveUniform(int program, int index, int bufsize, int[] length, int lengthOffset,
         int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset) {
      List<Map.Entry<String, int[]>> active = new ArrayList<>(activeUniforms(program).entrySet());
      byte[] text = active.get(index).getKey().getBytes(StandardCharsets.US_ASCII);
      length[lengthOffset] = Math.min(text.length, bufsize - 1);
      // No terminating zero is written after the name, whereas GL writes one; length excludes it,
      // as it does in GL.
      System.arraycopy(text, 0, name, nameOffset, length[lengthOffset]);
      type[typeOffset] = active.get(index).getValue()[0];
      size[sizeOffset] = active.get(index).getValue()[1];
   }

   @Implementation
   protected static String glGetShaderInfoLog(int shader) {
      return "";
   }

   @Implementation
   protected static String glGetProgramInfoLog(int program) {
      return "";
   }

   @Implementation
   protected static void glGetIntegerv(int pname, int[] params, int offset) {
      params[offset] = integer(pname);
   }

   @Implementation
   protected static void glGetIntegerv(int pname, IntBuffer params) {
      params.put(params.position(), integer(pname));
   }

   @Implementation
   protected static String glGetString(int name) {
      switch (name) {
         case GLES20.GL_VENDOR:
            return "IxleDex";
         case GLES20.GL_RENDERER:
            return "IxleDex stand-in GPU";
         case GLES20.GL_VERSION:
            return "OpenGL ES 2.0 stand-in";
         case GLES20.GL_SHADING_LANGUAGE_VERSION:
            return "OpenGL ES GLSL ES 1.00";
         case GLES20.GL_EXTENSIONS:
            return "GL_OES_depth24 GL_OES_packed_depth_stencil GL_OES_rgb8_rgba8 GL_OES_standard_derivatives";
         default:
            return null;
      }
   }

   @Implementation
   protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
      // Every element from position to limit is zeroed, whatever width, height, format and type
      // ask for, whereas GL writes only the pixels read; buffers other than ByteBuffer and
      // FloatBuffer are left unchanged.
      for (int i = pixels.position(); i < pixels.limit(); i++) {
         if (pixels instanceof ByteBuffer) {
            ((ByteBuffer) pixels).put(i, (byte) 0);
         } else if (pixels instanceof FloatBuffer) {
            ((FloatBuffer) pixels).put(i, 0f);
         }
      }
   }
}
