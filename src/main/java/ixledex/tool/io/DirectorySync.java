/*
 * Makes a destination folder tree mirror a source tree. run visits relative folder paths
 * breadth-first from the root, lists both sides of each folder into name-keyed maps and compares
 * them: folders on both sides are queued, source-only folders are created and queued,
 * destination-only entries are deleted, and new or changed files are copied across. Ignore filters
 * and simulate must be set before run; with simulate set, the create, copy and delete steps return
 * before touching the disk.
 */
package ixledex.tool.io;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;

public class DirectorySync implements Runnable {

   private static final boolean LOG = false;
   private static final String FILE_SEPARATOR = File.separator;

   public static void main(String[] args) {
      File f1 = new File("E:\\tmp\\dir2");
      File f0 = new File("E:\\tmp\\dir1");
      DirectorySync dirSync = new DirectorySync(f1, f0);
      dirSync.setSimulate(true);

      dirSync.ignore(".git");
      dirSync.ignore(".gitignore");
      dirSync.ignore("tmp");
      dirSync.ignore("assets-build");
      dirSync.run();
   }

   private final File dstDir;
   private final File srcDir;

   /**
    * Simulate the synchronization without touching the file system.
    */
   private boolean simulate;
   private final Array<String> ignore;

   /**
    * The first argument is the destination, the second the source.
    */
   public DirectorySync(File f1, File f0) {
      this.dstDir = f1;
      this.srcDir = f0;
      simulate = false;
      ignore = new Array<>();
   }

   /**
    * Simulate the synchronization without touching the destination file system.
    */
   private void setSimulate(boolean simulate) {
      this.simulate = simulate;
   }

   /**
    * Add a ignore filter that match path relative to root which will be skipped during sync.
    */
   public final void ignore(String path) {
      // With '/' as separator, 'tmp/' and '\tmp' both become '/tmp'; a filter matches only that
      // exact relative path, so it skips the root's tmp and everything below it, but not '/a/tmp'.
      String p = path.replace("/", FILE_SEPARATOR).replace("\\", FILE_SEPARATOR);
      while (p.startsWith(FILE_SEPARATOR))
         p = p.substring(1);
      while (p.endsWith(FILE_SEPARATOR))
         p = p.substring(0, p.length() - 1);
      p = FILE_SEPARATOR + p;
      ignore.add(p);
   }

   @Override
   public void run() {

      HashMap<String, File> srcHashDir = new HashMap<>();
      HashMap<String, File> srcHashFile = new HashMap<>();
      Array<File> ignoredSrc = new Array<>();

      HashMap<String, File> dstHashDir = new HashMap<>();
      HashMap<String, File> dstHashFile = new HashMap<>();
      Array<File> ignoredDst = new Array<>();

      Array<File> dirToRecurse = new Array<>();
      Array<File> dirToCreate = new Array<>();
      Array<File> dirToDelete = new Array<>();

      Array<File> filesSame = new Array<>();
      Array<File> filesToCopyNew = new Array<>();
      Array<File> filesToCopyChanged = new Array<>();
      Array<File> filesToDelete = new Array<>();

      // add appends and pop takes from the front, so folders are handled breadth-first, starting
      // with the root, whose relative path is the bare separator.
      ArrayDeque<String> pendingFolders = new ArrayDeque<>();

      pendingFolders.add(FILE_SEPARATOR);
      while (!pendingFolders.isEmpty()) {
         String relPath = pendingFolders.pop();

         if (ignore.contains(relPath))
            continue;

         File src = new File(srcDir, relPath);
         File dst = new File(dstDir, relPath);

         if (LOG) {
            Log.println("PROCESS : " + relPath);
         }

         // read src
         srcHashDir.clear();
         // The maps are reused for every folder, so each is cleared before list fills it.
         srcHashFile.clear();
         ignoredSrc.clear();
         list(src, relPath, srcHashDir, srcHashFile, ignoredSrc);

         // read dst
         dstHashDir.clear();
         dstHashFile.clear();
         ignoredDst.clear();
         // A destination folder that does not exist lists nothing, so every source entry in it
         // counts as new.
         list(dst, relPath, dstHashDir, dstHashFile, ignoredDst);

         // sync folder
         dirToRecurse.clear();
         dirToCreate.clear();
         dirToDelete.clear();
         compareDirs(srcHashDir, dstHashDir, dirToRecurse, dirToCreate, dirToDelete);

         for (File f : dirToRecurse) {
            pendingFolders.add(concatenateIo(relPath, f.getName()));
         }

         for (File f : dirToCreate) {
            // New folders are created now and queued; their files are copied when they are popped.
            // In simulate mode the folder stays absent, so all of its files count as new.
            pendingFolders.add(concatenateIo(relPath, f.getName()));
            create(new File(dst, f.getName()));
         }
         for (File f : dirToDelete) {
            delete(f);
         }

         // sync files
         filesSame.clear();
         filesToCopyNew.clear();
         filesToCopyChanged.clear();
         filesToDelete.clear();
         compareFiles(srcHashFile, dstHashFile, filesSame, filesToCopyNew, filesToCopyChanged, filesToDelete);

         // New and changed files take the same copy, destination first; a failed copy is logged
         // and the loop goes on with the next file.
         for (File f : filesToCopyNew) {
            try {
               copy(new File(dst, f.getName()), f);
            } catch (java.io.IOException e) {
               Log.printStack(e);
            }
         }
         for (File f : filesToCopyChanged) {
            try {
               copy(new File(dst, f.getName()), f);
            } catch (java.io.IOException e) {
               Log.printStack(e);
            }
         }
         for (File f : filesToDelete) {
            delete(f);
         }
      }
   }

   private static void compareFiles(HashMap<String, File> src, HashMap<String, File> dst, Array<File> same, Array<File> copyNew, Array<File> copyChanged, Array<File> delete) {
      for (File s : src.values()) {
         File d = dst.get(s.getName());
         boolean existsInDst = d != null;
         if (existsInDst) {
            if (isFileEquals(s, d))
               same.add(s);
            else
               copyChanged.add(s);
         } else
            copyNew.add(s);
      }

      for (File d : dst.values()) {
         if (!src.containsKey(d.getName()))
            delete.add(d);
      }
   }

   /**
    * Lengths are compared first, then modification times: 100 bytes on both sides with times 5000
    * and 6000 counts as changed. Where TimestampUtil reads every time as 0, equal length alone
    * makes files the same.
    */
   private static boolean isFileEquals(File src, File dst) {
      if (src.length() != dst.length())
         return false;
      return TimestampUtil.timestampEquals(src, dst);
   }

   /**
    * run passes dirToRecurse, dirToCreate and dirToDelete in that order, so a folder on both sides
    * lands in the list named same and a source-only one in the list named recurse.
    */
   private static void compareDirs(HashMap<String, File> src, HashMap<String, File> dst, Array<File> same, Array<File> recurse, Array<File> delete) {
      for (File s : src.values()) {
         boolean existsInDst = dst.containsKey(s.getName());
         if (existsInDst)
            same.add(s);
         else
            recurse.add(s);
      }

      for (File d : dst.values()) {
         if (!src.containsKey(d.getName()))
            delete.add(d);
      }
   }

   // --------------------------------------------------------------------------------------------
   // list file/dir
   // --------------------------------------------------------------------------------------------

   private void list(File dir, String relPath, HashMap<String, File> dirs, HashMap<String, File> files, Array<File> ignored) {
      // listFiles gives null for a missing or unreadable folder, which leaves the maps empty.
      File[] listFiles = dir.listFiles();
      if (listFiles == null)
         return;
      for (File f : listFiles) {
         // Children are matched against the filters by full relative path; ignored ones join
         // neither map and so are never copied or deleted.
         String relStr = concatenateIo(relPath, f.getName());
         if (ignore.contains(relStr))
            ignored.add(f);
         else {
            boolean isDir = f.isDirectory();
            if (isDir)
               dirs.put(f.getName(), f);
            else
               files.put(f.getName(), f);
         }

      }
   }

   // --------------------------------------------------------------------------------------------
   // modify fs
   // --------------------------------------------------------------------------------------------

   private void delete(File file) {
      if (LOG) {
         Log.println("delete : " + file.getPath());
      }
      if (simulate)
         return;
      FileUtils.delete(file);
   }

   private void create(File file) {
      if (LOG) {
         Log.println("create : " + file.getPath());
      }
      if (simulate)
         return;
      FileUtils.mkdirs(file);
   }

   private void copy(File dstFile, File srcFile) throws java.io.IOException {
      if (LOG) {
         Log.println("copy : " + srcFile.getPath() + " TO " + dstFile.getPath());
      }
      if (simulate)
         return;
      FileUtils.copy(dstFile, srcFile);
   }

   /**
    * With '/' as separator, '/' plus 'a' gives '/a' and '/a' plus 'b' gives '/a/b'; the check
    * keeps the root from doubling its separator.
    */
   private static String concatenateIo(String str, String f) {
      String result;
      boolean endSep = str.endsWith(FILE_SEPARATOR);
      if (endSep)
         result = str + f;
      else
         result = str + FILE_SEPARATOR + f;
      return result;
   }

}
