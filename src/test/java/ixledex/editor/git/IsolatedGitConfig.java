/*
 * Makes JGit read a test's own, empty git configuration instead of the machine's for the length of
 * a JUnit rule. before() saves the current SystemReader and installs a delegate over it. That
 * delegate points the user config at a temporary gitconfig file, the system config at a file that
 * never exists, and the XDG folder at a temporary folder. after() puts the saved reader back
 * before deleting the folder. setUserConfig overwrites the user file and works only between
 * before() and after(), since userConfig is null until before() runs.
 */
package ixledex.editor.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Keeps the machine's git configuration out of a test: JGit reads its user and system
 * configuration from files of the test instead.
 */
public final class IsolatedGitConfig extends ExternalResource {

   private final TemporaryFolder tmp = new TemporaryFolder();
   private SystemReader systemReader;
   private File userConfig;

   @Override
   protected void before() throws IOException {
      tmp.create();
      systemReader = SystemReader.getInstance();
      userConfig = tmp.newFile("gitconfig");
      final File xdg = tmp.newFolder("xdg");
      // The delegate serves only these three lookups from the temporary folder; every other call
      // reaches the reader that was current before. The system config names a file "none" that is
      // never created, so nothing is read from it.
      SystemReader.setInstance(new SystemReader.Delegate(systemReader) {
         @Override
         public FileBasedConfig openUserConfig(Config parent, FS fs) {
            return new FileBasedConfig(parent, userConfig, fs);
         }

         @Override
         public FileBasedConfig openSystemConfig(Config parent, FS fs) {
            return new FileBasedConfig(parent, new File(xdg, "none"), fs);
         }

         @Override
         public Path getXdgConfigDirectory(FS fs) {
            return xdg.toPath();
         }
      });
   }

   @Override
   protected void after() {
      // The saved reader is restored first, so no later JGit call opens files under the folder
      // that is deleted next.
      SystemReader.setInstance(systemReader);
      tmp.delete();
   }

   /** Sets the text of the user's git configuration. */
   public void setUserConfig(String text) throws IOException {
      Files.write(userConfig.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
