/*
 * Checks that parseOpenGLVersion gives major × 10 + minor, whether the string starts with the API
 * name or with the number, ignoring any third part and the text after it.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GLApiExtTest {

   @Test
   public void glVersionOfADeviceAndOfADesktop() {
      // a GLES device names its API first, a desktop driver starts with the number
      assertEquals(20, GLApiExt.parseOpenGLVersion("OpenGL ES 2.0 build 1.13"));
      assertEquals(46, GLApiExt.parseOpenGLVersion("4.6.0 NVIDIA 550.54"));
   }
}
