/*
 * Round-trips one fixed sequence of scalars and arrays through IByteOutputStream in big- and
 * little-endian order. The written bytes are compared with what a ByteBuffer of the same order
 * produces. They are then read back through a sized buffered input, the default buffered input, a
 * seekable file input and an input that yields at most three bytes per read.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteStreamOrderTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private static final ByteOrder[] ORDERS = {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN};

   /** Writes single values, then arrays, through a buffer of the given size. */
   private static byte[] write(ByteOrder order, int bufferSize) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (IByteOutputStream out = IByteOutputStream.of(bytes, order, bufferSize)) {
         out.writeByte((byte) -3);
         out.writeShort((short) -2);
         out.writeChar('\u20ac');
         out.writeInt(0x12345678);
         out.writeLong(0x1122334455667788L);
         out.writeFloat(1.5f);
         out.writeDouble(-2.25);
         // Offset 1 and count 3 skip both 9s, so only 1, 2 and 3 are written, matching the three
         // putInt calls in expected.
         out.writeInts(new int[] {9, 1, 2, 3, 9}, 1, 3);
         out.writeFloats(new float[] {0.5f, 0.25f}, 0, 2);
         out.writeShorts(new short[] {5, -6}, 0, 2);
         out.writeLongs(new long[] {-7L}, 0, 1);
         out.writeBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 0, 10);
      }
      return bytes.toByteArray();
   }

   private static ByteBuffer expected(ByteOrder order) {
      // The sequence takes 71 bytes: 29 for the scalars, 12 + 8 + 4 + 8 for the arrays and 10 raw
      // bytes, so 128 leaves room.
      ByteBuffer b = ByteBuffer.allocate(128).order(order);
      b.put((byte) -3).putShort((short) -2).putChar('\u20ac').putInt(0x12345678).putLong(0x1122334455667788L)
            .putFloat(1.5f).putDouble(-2.25).putInt(1).putInt(2).putInt(3).putFloat(0.5f).putFloat(0.25f)
            .putShort((short) 5).putShort((short) -6).putLong(-7L);
      b.put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
      return b;
   }

   private static void readBack(IByteInputStream in) throws IOException {
      // The byte written as -3 reads back as 253, so readByte yields the unsigned value.
      assertEquals(253, in.readByte());
      assertEquals(-2, in.readShort());
      assertEquals('\u20ac', in.readChar());
      assertEquals(0x12345678, in.readInt());
      assertEquals(0x1122334455667788L, in.readLong());
      assertEquals(1.5f, in.readFloat(), 0f);
      assertEquals(-2.25, in.readDouble(), 0);
      int[] ints = new int[3];
      in.readInts(ints, 0, 3);
      assertArrayEquals(new int[] {1, 2, 3}, ints);
      float[] floats = new float[2];
      in.readFloats(floats, 0, 2);
      assertArrayEquals(new float[] {0.5f, 0.25f}, floats, 0f);
      short[] shorts = new short[2];
      in.readShorts(shorts, 0, 2);
      assertArrayEquals(new short[] {5, -6}, shorts);
      long[] longs = new long[1];
      in.readLongs(longs, 0, 1);
      assertEquals(-7L, longs[0]);
      // Skipping 2 passes the first two raw bytes, which leaves 3 for readByte and then the seven
      // bytes that readFully returns.
      in.skip(2);
      assertEquals(3, in.readByte());
      assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9, 10}, in.readFully());
   }

   @Test
   public void writesAndReadsBothByteOrders() throws IOException {
      for (ByteOrder order : ORDERS) {
         // a buffer of 8 bytes flushes in the middle of values and arrays
         for (int bufferSize : new int[] {8, 13, IByteOutputStream.DEFAULT_BUFFER_SIZE}) {
            byte[] data = write(order, bufferSize);
            ByteBuffer expected = expected(order);
            // position() is 71 here, so copyOf drops the unused tail of the 128-byte buffer before
            // comparing; the message names the failing order and size.
            assertArrayEquals(order + " " + bufferSize, java.util.Arrays.copyOf(expected.array(), expected.position()), data);
         }
         byte[] data = write(order, 64);
         // The reader's 16-byte buffer must be refilled several times across the 71 bytes.
         readBack(IByteInputStream.of(new ByteArrayInputStream(data), order, 16));
         readBack(IByteInputStream.ofBuffered(new ByteArrayInputStream(data), order));

         File file = folder.newFile();
         Files.write(file.toPath(), data);
         IByteInputStream.Seekable seekable = IByteInputStream.ofSeekable(new Stream(file.getPath()), order);
         // Offset 3 is just past the byte and the short, where the char starts.
         seekable.seek(3);
         assertEquals('\u20ac', seekable.readChar());
         // seeking back reopens the stream
         seekable.seek(0);
         readBack(seekable);
         seekable.close();
      }
   }

   /** An input that hands out at most 3 bytes per read, as network streams may. */
   private static final class Trickle extends FilterInputStream {
      Trickle(InputStream in) {
         super(in);
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         // An 8-byte long or double therefore needs at least three reads to assemble.
         return super.read(b, off, Math.min(len, 3));
      }

      @Override
      public int available() {
         // Reports nothing ready, so the reader cannot size its reads from available().
         return 0;
      }
   }

   /** Values were read from whatever one read gave, which failed once that was short of a value. */
   @Test
   public void readsValuesFromAnInputGivingFewBytesAtATime() throws IOException {
      for (ByteOrder order : ORDERS) {
         readBack(IByteInputStream.of(new Trickle(new ByteArrayInputStream(write(order, 64))), order, 16));
      }
   }
}
