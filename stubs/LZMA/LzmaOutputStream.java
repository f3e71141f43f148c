package LZMA;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Stand-in for the outside LZMA library that JmfWriter loads by name: it hands the data on to the
 * .lzma encoder of org.tukaani:xz, with an end marker since the size is not known up front. The
 * encoder writes its header when it is made, so it is made when data first comes (or at close):
 * until then the caller may write raw bytes to the stream beneath (TexWriter's texture header).
 */
public class LzmaOutputStream extends FilterOutputStream {

   /** The stream that the encoder writes to. */
   private final OutputStream target;

   public LzmaOutputStream(OutputStream out) {
      super(null);
      target = out;
   }

   private OutputStream encoder() throws IOException {
      if (out == null) {
         out = new LZMAOutputStream(target, new LZMA2Options(), -1);
      }
      return out;
   }

   @Override
   public void write(int b) throws IOException {
      encoder().write(b);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      encoder().write(b, off, len);
   }

   /**
    * Does nothing: the .lzma encoder cannot flush midway, and close() finishes the stream through
    * the encoder's own close.
    */
   @Override
   public void flush() {
   }

   @Override
   public void close() throws IOException {
      encoder();
      super.close();
   }
}
