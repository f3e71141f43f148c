/*
 * Walks a folder, optionally through its subfolders, and hands each file whose extension passes
 * the filter to a RecursiveProcess, with the file's folder path relative to the root. processTask
 * starts at the root with an empty relative path and calls processEnd once the walk is over.
 * Folders, files handed over and failures are counted and can be read after the task.
 * setFileExtension must be called before the task runs for the filter to apply.
 */
package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility to be run on the resources folder to the leaves folder.<br>
 * Use the {@link RecursiveProcess} to process each file in the resources folder.<br>
 * Runs as a {@link Task}, to be used in background.<br>
 */
public final class Recursion implements Task.TaskProcessor<Boolean> {

   public static interface RecursiveProcess {
      public void processFile(Path absolutePath, String relFolderPath) throws Exception;

      public void processEnd();
   }

   // --------------------------------------------------------------------------------------------
   // Task
   // --------------------------------------------------------------------------------------------

   private int numFolderProcessed = 0;
   private int numFileProcessed = 0;
   private int numErrors = 0;

   private final Task<Boolean> task = new Task<>(this);

   /**
    * Parent folder
    */
   private final Path folder;
   private final boolean recursive;
   private final RecursiveProcess process;

   /**
    * Lower-cased extensions; an empty array lets every file through.
    */
   private String[] exts;

   public Task<Boolean> getTask() {
      return task;
   }

   public Recursion(Path folder, boolean recursive, RecursiveProcess process) {
      this.folder = folder;
      this.recursive = recursive;
      this.process = process;
      exts = new String[0];
   }

   public int getNumFolderProcessed() {
      return numFolderProcessed;
   }

   public int getNumFileProcessed() {
      return numFileProcessed;
   }

   public int getNumErrors() {
      return numErrors;
   }

   public void setFileExtension(List<String> extensions) {
      exts = new String[extensions.size()];
      for (int i = 0; i < exts.length; i++) {
         String ext = extensions.get(i);
         // Both these and each file's extension are lower-cased, so matching ignores case.
         exts[i] = ext.toLowerCase();
      }
   }

   @Override
   public final Boolean processTask(Task<Boolean> t) {

      String relFolder = "";
      process(relFolder);
      process.processEnd();

      return true;
   }

   private void process(String relFolder) {
      processFolder(folder, relFolder);
   }

   private void processFolder(Path parentFolder, String relFolder) {
      numFolderProcessed++;

      // The listing is collected first, so each directory stream is fully read and closed before
      // going deeper.
      List<Path> children;
      // A folder that cannot be listed raises a RuntimeException from FileUtils.list, which ends
      // the whole walk.
      try (java.util.stream.Stream<Path> listing = FileUtils.list(parentFolder)) {
         children = listing.collect(Collectors.toList());
      }
      // Files.list gives no set order, so entries are not visited sorted.
      children.forEach(p -> {

         if (Files.isDirectory(p)) {
            if (recursive) {
               // Root-level children get just their name and deeper ones are joined with the
               // separator, so with '/' a folder b inside a gets 'a/b'.
               String childRelFolder = relFolder.isEmpty() ? FileUtils.name(p) : relFolder + FileUtils.FILE_SEPARATOR + FileUtils.name(p);
               processFolder(p, childRelFolder);
            }
         } else {
            String ext = new Stream(FileUtils.absolutePath(p)).getExtension().toLowerCase();
            boolean filtered = filterExtension(ext);
            if (!filtered) {
               // The count rises before the call, so files that fail are included; a failure is
               // logged and counted, and the walk goes on.
               numFileProcessed++;
               try {
                  process.processFile(p, relFolder);
               } catch (Throwable e) {
                  Log.printStack(e);
                  numErrors++;
               }
            }
         }

      });
   }

   /**
    * Returns true when the file is to be skipped.
    */
   private boolean filterExtension(String ext) {
      if (exts.length == 0)
         return false;
      for (String s : exts) {
         if (s.equals(ext))
            return false;
      }
      return true;
   }

   /**
    * Empty; processTask calls the RecursiveProcess's processEnd, not this one.
    */
   public void processEnd() {
   }

}
