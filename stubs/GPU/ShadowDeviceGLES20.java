package GPU;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU under the Robolectric host: a shadow of android.opengl.GLES20 that
 * answers the calls returning something as an OpenGL ES 2.0 device does, and draws nothing. Names
 * come from a counter, uniform and attribute locations from a counter per program; shaders
 * compile, programs link and validate, framebuffers are complete (the last three through
 * Robolectric's own ShadowGLES20), info logs are empty, glGetError stays 0, there are no compressed
 * formats and pixels read back as zeroes. src/test/resources/robolectric.properties registers it.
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
      params.put(params.position(), value[0]);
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
      for (int i = pixels.position(); i < pixels.limit(); i++) {
         if (pixels instanceof ByteBuffer) {
            ((ByteBuffer) pixels).put(i, (byte) 0);
         } else if (pixels instanceof FloatBuffer) {
            ((FloatBuffer) pixels).put(i, 0f);
         }
      }
   }
}
