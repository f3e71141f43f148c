/*
 * Reads a tagged binary stream as nested chunks, where each Chunk records how many bytes it spans
 * and how many of them have been consumed. Every read takes the chunk it belongs to, checks the
 * read against that chunk's size and then advances its offset, so callers loop while offset is
 * below size. A header read creates a fresh chunk whose offset already counts the header bytes.
 * The parent does not move forward while the child is read; it only learns the child's length when
 * advanceOffset adds the child's offset to its own.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.log.Log;

import java.io.Closeable;
import java.io.IOException;

public final class ChunkReader2 implements Closeable {
   /**
    * Size and offset both include the header bytes, so a fully consumed chunk has offset equal to
    * size.
    */
   public static final class Chunk {
      public String type;
      int size = 0;
      int offset = 0;

      Chunk() {
      }
   }

   private final IByteInputStream input;

   public ChunkReader2(IByteInputStream input) {
      this.input = input;
   }

   /**
    * A size of 0 means no limit, which is why the header reads on a freshly created chunk are
    * never rejected.
    */
   private static void checkChunkLimit(Chunk chunk, int count) {
      if(chunk.size > 0 && chunk.offset + count > chunk.size) {
         throw new RuntimeException("Chunk space exceed");
      }
   }

   /**
    * The child's offset already includes its header, so once the child is consumed the parent
    * moves forward by the child's whole size.
    */
   static void advanceOffset(Chunk parent, Chunk child) {
      parent.offset += child.offset;
   }

   private int readUnsignedByte(Chunk chunk) throws IOException {
      checkChunkLimit(chunk, 1);
      ++chunk.offset;
      return this.input.readByte() & 255;
   }

   final float readFloat(Chunk chunk) throws IOException {
      return Float.intBitsToFloat(this.readInt(chunk));
   }

   final int readUnsignedShort(Chunk chunk) throws IOException {
      checkChunkLimit(chunk, 2);
      chunk.offset += 2;
      return this.input.readShort() & 0xFFFF;
   }

   /**
    * Reads bytes up to a zero terminator, at most 256 of them. When the terminator falls at an
    * even index, one more zero byte is consumed, so "ab" takes four bytes and "abc" also takes
    * four. If no terminator appears within 256 bytes, all 256 bytes form the string.
    */
   final String readString(Chunk chunk) throws IOException {
      byte[] bytes = new byte[256];

      for(int i = 0; i < 256; ++i) {
         bytes[i] = (byte)this.readUnsignedByte(chunk);
         if(bytes[i] == 0) {
            // strings are padded to an even length
            if(i % 2 == 0) {
               int padding = this.readUnsignedByte(chunk);
               if(padding != 0) {
                  throw new RuntimeException("The byte read should be 0.");
               }
            }

            return new String(bytes, 0, i);
         }
      }

      return new String(bytes);
   }

   /**
    * A RuntimeException from either read is logged and not rethrown, which leaves type null or
    * size 0. Offset is then set to 8, covering the four-byte tag and the four-byte length, and
    * size adds those 8 bytes to the stored length.
    */
   public final Chunk readChunkHeader() throws IOException {
      Chunk chunk = new Chunk();

      try {
         chunk.type = this.readTag(chunk);
      } catch (RuntimeException e) {
         Log.printStack(e);
      }

      try {
         chunk.size = this.readInt(chunk) + 8;
      } catch (RuntimeException e) {
         Log.printStack(e);
      }

      chunk.offset = 8;
      return chunk;
   }

   /**
    * Consumes one byte at a time until offset reaches size. If the chunk is already at or past its
    * size, or its size is 0, the count is not positive and nothing is read.
    */
   final void skipRemaining(Chunk chunk) throws IOException {
      int remaining = chunk.size - chunk.offset;

      for(int i = 0; i < remaining; ++i) {
         this.readUnsignedByte(chunk);
      }

   }

   public final void readFourBytes(Chunk chunk, byte[] bytes) throws IOException {
      checkChunkLimit(chunk, 4);
      chunk.offset += 4;
      this.input.readBytes(bytes, 0, 4);
   }

   final int readInt(Chunk chunk) throws IOException {
      checkChunkLimit(chunk, 4);
      chunk.offset += 4;
      return this.input.readInt();
   }

   final String readTag(Chunk chunk) throws IOException {
      byte[] bytes = new byte[4];
      this.readFourBytes(chunk, bytes);
      return new String(bytes);
   }

   /**
    * Works like readChunkHeader but with a two-byte length, so the header is 6 bytes; for example,
    * a stored length of 12 gives a size of 18.
    */
   final Chunk readSubChunkHeader() throws IOException {
      Chunk chunk = new Chunk();

      try {
         byte[] bytes = new byte[4];
         this.readFourBytes(chunk, bytes);
         chunk.type = new String(bytes);
      } catch (RuntimeException e) {
         Log.printStack(e);
      }

      try {
         chunk.size = this.readUnsignedShort(chunk) + 6;
      } catch (RuntimeException e) {
         Log.printStack(e);
      }

      chunk.offset = 6;
      return chunk;
   }

   /**
    * Example: the bytes FF 01 23 45 give 0x01 shifted to 0x10000 joined with 0x2345, which is
    * 0x12345 read over four bytes; the bytes 00 10 give 16 read over two.
    */
   final int readVarCount(Chunk chunk) throws IOException {
      int value = this.readUnsignedShort(chunk);
      // a leading 0xFF byte marks a four-byte index
      if((value & 0xFF00) == 0xFF00) {
         value = (value & 255) << 16;
         value |= this.readUnsignedShort(chunk) & 0xFFFF;
      }

      return value;
   }

   @Override
   public final void close() throws IOException {
      this.input.close();
   }
}
