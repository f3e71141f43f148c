/*
 * Maps TextureUncompress ordinals to case numbers: rgba as 1, normal as 2, normalGr as 3 and
 * normalAl as 4. Any constant not listed reads 0.
 */
package collada;

import com.ixledex.texture.TextureUncompress;

public final class TextureUncompressMap {
   /**
    * If a constant is absent when the class loads, its NoSuchFieldError is caught, so only that
    * slot stays 0.
    */
   public static final int[] TEXTURE_UNCOMPRESS_CASES = new int[TextureUncompress.values().length];

   static {
      try {
         TEXTURE_UNCOMPRESS_CASES[TextureUncompress.rgba.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         TEXTURE_UNCOMPRESS_CASES[TextureUncompress.normal.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         TEXTURE_UNCOMPRESS_CASES[TextureUncompress.normalGr.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         TEXTURE_UNCOMPRESS_CASES[TextureUncompress.normalAl.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

   }
}
