/*
 * Reads, writes and compares file modification times, in milliseconds as File.lastModified gives
 * them. When GLc.android is set, every read gives 0 and every write does nothing, so any two files
 * compare equal by timestamp.
 */
package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;

import java.io.File;

public class TimestampUtil {

   public static void setTimestamp(java.io.File file, long time) {
      if (GLc.android)
         return;
      // The boolean result of setLastModified is dropped, so a failed write goes unnoticed.
      file.setLastModified(time);
   }

   public static void setTimestamp(java.nio.file.Path path, long time) {
      setTimestamp(path.toFile(), time);
   }

   public static void setTimestamp(Stream stream, long time) {
      setTimestamp(new java.io.File(stream.getPath()), time);
   }

   public static boolean timestampEquals(java.nio.file.Path path1, java.nio.file.Path path2) {
      return timestampEquals(path1.toFile(), path2.toFile());
   }

   public static boolean timestampEquals(java.nio.file.Path path, long time) {
      return timestampEquals(path.toFile(), time);
   }

   public static boolean timestampEquals(File file0, File file1) {
      long time0 = timestampOf(file0);
      long time1 = timestampOf(file1);
      // Compares file0 against file1's time; lastModified reads 0 for a missing file, so two
      // missing files count as equal.
      return timestampEquals(file0, time1);
   }

   public static boolean timestampEquals(File file, long time) {
      long timestampOf = timestampOf(file);
      // A time of -1 never counts as a match, even against -1.
      return timestampOf == time && timestampOf != -1;
   }

   public static long timestampNow() {
      return System.currentTimeMillis();
   }

   public static long timestampOf(File file) {
      if (GLc.android)
         return 0;
      return file.lastModified();
   }

   public static long timestampOf(java.nio.file.Path path) {
      return timestampOf(path.toFile());
   }

   public static long maxTimestampOf(Stream... paths) {
      // Starting from 0, an empty list or only missing files give 0.
      long maxTimestamp = 0;

      for (Stream p : paths) {
         long lastModified = timestampOf(new File(p.getPath()));
         maxTimestamp = Math.max(maxTimestamp, lastModified);
      }

      return maxTimestamp;
   }

   public static long maxTimestampOf(Array<Stream> dirs, Stream... paths) {
      long maxTimestamp = 0;

      for (Stream p : dirs) {
         // Each dir goes through the one-argument varargs overload, so only the folder's own time
         // counts, not its contents.
         long lastModified = maxTimestampOf(p);
         maxTimestamp = Math.max(maxTimestamp, lastModified);
      }

      long lastModified = maxTimestampOf(paths);
      maxTimestamp = Math.max(maxTimestamp, lastModified);
      return maxTimestamp;
   }

   public static long maxTimestampOf(Stream[] dirs, Stream... paths) {
      long maxTimestamp = 0;

      for (Stream p : dirs) {
         long lastModified = maxTimestampOf(p);
         maxTimestamp = Math.max(maxTimestamp, lastModified);
      }

      long lastModified = maxTimestampOf(paths);
      maxTimestamp = Math.max(maxTimestamp, lastModified);
      return maxTimestamp;
   }

}
