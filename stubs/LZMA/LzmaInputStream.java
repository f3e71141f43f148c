package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Stand-in for the outside LZMA library that JmfReader loads by name: it hands the .lzma stream on
 * to the decoder of org.tukaani:xz.
 */
public class LzmaInputStream extends FilterInputStream {

   public LzmaInputStream(InputStream in) throws IOException {
      super(new LZMAInputStream(in));
   }
}
