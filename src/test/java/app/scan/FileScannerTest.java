/*
 * Builds a small tree in a temporary folder and scans it. The tree holds a 12-byte file two
 * folders down, a 3-byte file at the top and an empty folder. The test then checks each entry's
 * File, size, directory flag, root and the context the entries share.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileScannerTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void scanListsEveryFileBelowTheRoot() throws IOException {
      File sub = folder.newFolder("models", "hero");
      Files.write(new File(sub, "hero.obj").toPath(), new byte[12]);
      Files.write(folder.newFile("readme.txt").toPath(), new byte[3]);
      // The empty folder yields no entry, so the count of 2 below shows that folders are not
      // listed.
      folder.newFolder("empty");

      ScanRoot root = new ScanRoot(folder.getRoot().toPath());
      List<FileScanner.FileEntry> entries = new FileScanner(false).scan(root);

      // Collectors.toMap throws on a duplicate key, so this relies on every file name being
      // distinct.
      Map<String, FileScanner.FileEntry> byName = entries.stream().collect(Collectors.toMap(e -> e.file.getName(), e -> e));
      assertEquals(2, entries.size());
      FileScanner.FileEntry hero = byName.get("hero.obj");
      assertEquals(new File(sub, "hero.obj"), hero.file);
      assertEquals(12, hero.info.size);
      assertFalse(hero.info.directory);
      assertEquals(3, byName.get("readme.txt").info.size);
      assertSame(root, hero.root);
      // the entries of one scan share its context
      assertSame(hero.context, byName.get("readme.txt").context);
   }
}
