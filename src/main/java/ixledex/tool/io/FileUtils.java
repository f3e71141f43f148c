/*
 * Static helpers for paths and files: normalizing and comparing NIO paths, converting between
 * project paths written with '/' and file-system paths with the platform separator, and copying,
 * moving, deleting and listing. Copy and move take the destination first. Deletion and folder
 * creation retry a fixed number of times instead of throwing, and the NIO listing helpers rethrow
 * IOException as RuntimeException.
 */
package ixledex.tool.io;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class FileUtils {

   public static final String FILE_SEPARATOR = File.separator;

   private static final int NUM_MKDIRS_ATTEMPTS = 20;
   private static final int NUM_DELETE_ATTEMPTS = 3;

   private FileUtils() {
   }

   /**
    * A step that throws is skipped and the path from the step before is kept; a path that does not
    * exist stays absolute but unresolved, since toRealPath needs the file.
    */
   public static Path normalizePath(Path path) {
      try {
         path = path.toAbsolutePath();
      } catch (java.lang.Throwable toIgnore) {}
      try {
         path = path.toRealPath();
      } catch (java.lang.Throwable toIgnore) {}
      return path;
   }

   public static boolean isPathEquals(Path left, Path right) {

      if (left == right)
         return true;

      if (left == null || right == null)
         return false;

      // isSameFile can throw, for instance when a file is absent; the paths are then compared as
      // values.
      try {
         return Files.isSameFile(left, right);
      } catch (java.lang.Exception e) {
         return left.equals(right);
      }

   }

   public static boolean isEqualsOrChildOfParent(Path child, Path parent) {
      // Path.startsWith compares whole name elements, so '/a/bc' is not under '/a/b'.
      return child.startsWith(parent);
   }

   public static String concatenateFsPath(String str, String f) {
      if (str == null)
         return toFsPath(f);
      if (f == null)
         return str;
      // toFsPath always gives f a leading separator, so the first part has its trailing one
      // removed before joining.
      return Stream.removeLastSeparator(str) + FileUtils.toFsPath(f);
   }

   public static String toFsPath(String projectPath) {
      // With '\' as separator, 'a//b/c' becomes '\a\b\c'.
      projectPath = projectPath.replace("//", "/");
      String result = projectPath.replace("/", FileUtils.FILE_SEPARATOR);
      if (!result.startsWith(FileUtils.FILE_SEPARATOR))
         result = FileUtils.FILE_SEPARATOR + result;
      return result;
   }

   public static String toProjectPath(String projectPath) {
      // 'dir\sub\f.txt' becomes '/dir/sub/f.txt'.
      projectPath = projectPath.replace("\\", "/");
      projectPath = projectPath.replace("//", "/");
      if (!projectPath.startsWith("/"))
         projectPath = "/" + projectPath;
      return projectPath;
   }

   public static void move(Path dst, Path src) throws java.io.IOException {
      try {
         Files.move(src, dst);
      } catch (DirectoryNotEmptyException e) {
         copyDir(dst.toFile(), src.toFile(), true);
         deleteDir(src.toFile());
      }
   }

   public static void copy(Stream dst, Stream src) throws java.io.IOException {
      copy(new File(dst.getPath()), new File(src.getPath()));
   }

   public static void copy(File dstFile, File srcFile) throws java.io.IOException {
      // Stream.copy takes the source first, so the arguments swap here.
      Stream.copy(srcFile, dstFile);
   }

   /**
    * @param dst
    *    destination directory, will be created if necessary.
    * @param src
    *    source directory
    * @param recursive
    *    copy files in directory and sub directory of source.
    * @throws java.io.IOException
    */
   public static void copyDir(File dst, File src, boolean recursive) throws java.io.IOException {
      // dst is created even when src cannot be listed; without recursive, subfolders are neither
      // copied nor created.
      mkdirs(dst);

      File[] listFiles = src.listFiles();
      if (listFiles == null)
         return;
      for (File f : listFiles) {

         if (f.isDirectory()) {
            if (recursive) {
               copyDir(new File(dst, f.getName()), f, recursive);
            }
         } else {
            File dstFile = new File(dst, f.getName());
            copy(dstFile, f);
         }

      }
   }

   public static void deleteDir(File dir) {
      File[] listFiles = dir.listFiles();
      if (listFiles != null) {
         // Contents go first, since File.delete removes only empty directories.
         for (File f : listFiles) {
            if (f.isDirectory())
               deleteDir(f);
            delete(f);
         }
      }
      delete(dir);
   }

   public static boolean delete(Stream f) {
      File file = new File(f.getPath());
      return delete(file);
   }

   public static boolean delete(File f) {
      int numAttempts = 0;
      boolean deleteOk = false;
      do {
         deleteOk = f.delete();
         numAttempts++;
      } while (!deleteOk && numAttempts <= NUM_DELETE_ATTEMPTS);
      return deleteOk;
   }

   public static void mkdirs(File file) {
      boolean success = false;
      int numAttempts = 0;
      // Loops until the folder exists or the attempts run out, yielding between tries.
      do {
         file.mkdirs();
         // Success is judged by exists, so a path that already exists counts; after the last
         // failed attempt the method returns without error.
         boolean exists = file.exists();
         if (exists)
            success = true;
         else {
            ParserUtils.yield();
            Log.println("mkdirs failed");
         }
         numAttempts++;
      } while (!success && numAttempts < NUM_MKDIRS_ATTEMPTS);
   }

   public static boolean isEmpty(File f) {
      String[] files = f.list();
      // A null listing, for a path that is not a folder or on an I/O error, counts as empty.
      return files == null || files.length <= 0;
   }

   public static byte[] fileToByte(File file) throws java.io.IOException {
      // The buffer is sized from the length seen now; read may return fewer bytes, so it loops,
      // and a file that ends early raises EOFException.
      byte[] b = new byte[(int) file.length()];
      try (FileInputStream fileInputStream = new FileInputStream(file)) {
         int offset = 0;
         while (offset < b.length) {
            int nb = fileInputStream.read(b, offset, b.length - offset);
            if (nb < 0)
               throw new EOFException();
            offset += nb;
         }
      }

      return b;
   }

   // --------------------------------------------------------------------------------------------
   // NIO
   // --------------------------------------------------------------------------------------------

   public static final java.util.stream.Stream<Path> list(Path folder) {
      // The caller must close the returned stream, as listDirRec does.
      try {
         return Files.list(folder);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static List<Path> listDirRec(Path folder) {
      Array<Path> dirs = new Array<>();
      listDirRec(dirs, folder);
      return dirs;
   }

   private static void listDirRec(List<Path> dirs, Path folder) {

      List<Path> list;
      try (java.util.stream.Stream<Path> entries = list(folder)) {
         list = entries.collect(Collectors.toList());
      }
      for (Path p : list) {
         boolean isDir = Files.isDirectory(p);
         if (isDir)
            listDirRec(dirs, p);
      }
      // Each folder is added after its subfolders, so for root/a/b the list is root/a/b, root/a,
      // root.
      dirs.add(folder);
   }

   public static final List<Path> listDirs(Path path) {
      try {
         return Files.list(path).filter(p -> Files.isDirectory(p)).collect(Collectors.toList());
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static final List<Path> listFiles(Path path) {
      try {
         return Files.list(path).filter(p -> Files.isRegularFile(p)).collect(Collectors.toList());
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static final String name(Path path) {
      String name = path.toFile().getName();
      // A root path has an empty name, so its whole path is used; a one-character root is kept, a
      // longer one loses its trailing separator.
      if (name.isEmpty()) {
         name = path.toFile().getPath();
         if (name.length() > 1)
            name = Stream.removeLastSeparator(name);
      }
      return name;
   }

   public static final String path(Path path) {
      return path.toFile().getPath();
   }

   public static final String absolutePath(Path path) {
      return path(path.toAbsolutePath());
   }

   public static Path parentOf(Path path) {
      return path.getParent();
   }

   public static String withoutExtension(String path) {
      return new Stream(path).trimExtension().getPath();
   }

   public static String extensionOf(Path path) {
      return new Stream(path(path)).getExtension();
   }

   public static String extensionOf(String pathStr) {
      return new Stream(pathStr).getExtension();
   }

}
