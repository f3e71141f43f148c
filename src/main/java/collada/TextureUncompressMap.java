package collada;

import com.ixledex.texture.TextureUncompress;

/**
 * Maps TextureUncompress ordinals to switch case numbers 1 to 4. A constant missing at runtime
 * keeps the value 0, and the class still loads.
 */
public final class TextureUncompressMap {
   public static final int[] $SwitchMap$com$ixledex$texture$TextureUncompress = new int[TextureUncompress.values().length];

   static {
      try {
         $SwitchMap$com$ixledex$texture$TextureUncompress[TextureUncompress.rgba.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$texture$TextureUncompress[TextureUncompress.normal.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$texture$TextureUncompress[TextureUncompress.normalGr.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$texture$TextureUncompress[TextureUncompress.normalAl.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

   }
}
