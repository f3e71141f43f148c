package LZMA;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Stand-in for the outside LZMA library that JmfWriter loads by name: it hands the data on to the
 * .lzma encoder of org.tukaani:xz, with an end marker since the size is not known up front.
 */
public class LzmaOutputStream extends FilterOutputStream {

   public LzmaOutputStream(OutputStream out) throws IOException {
      super(new LZMAOutputStream(out, new LZMA2Options(), -1));
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
   }

   /**
    * Does nothing: the .lzma encoder cannot flush midway, and close() finishes the stream through
    * the encoder's own close.
    */
   @Override
   public void flush() {
   }
}
