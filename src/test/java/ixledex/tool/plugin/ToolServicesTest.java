/*
 * Runs the fully started tool under Robolectric to write and read its settings file and to drive
 * its file browser. Settings are written in each supported format into a temporary folder and read
 * back into a fresh Settings object, and a hand-written file checks how unknown or empty entries
 * are read. The browser is filled on a worker, so every check on its listing polls until the
 * expected names appear. A separate test checks that creating a folder under a plain file returns
 * instead of hanging.
 */
package ixledex.tool.plugin;

import static ixledex.tool.StartTest.startedTool;
import static ixledex.tool.StartTest.waitFor;
import static ixledex.tool.StartTest.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.i18n.LangCode;
import ixledex.tool.plugin.settings.Settings;
import ixledex.tool.plugin.settings.SettingsIO;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.component.browser.FileElement;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;

import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.ui.widget.List;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The started tool's settings file and file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolServicesTest {
   /**
    * A new empty folder for each test; it serves both as the target of the settings files and as
    * the folder the browser lists.
    */
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   @Test
   public void settingsAreWrittenAndReadBack() throws IOException {
      PluginTool tool = startedTool();
      File dir = temp.getRoot();
      Settings settings = tool.getSettings();
      settings.setLangCode(LangCode.de);
      settings.setShowDialog(Dialog.quit, false);
      settings.setShowDialog(Dialog.emptyModel, true);
      settings.setHudFilter("*.obj");
      // the browser's folder is what is saved as the folder
      tool.getHud().setBrowserDir(dir.getPath());

      for (String ext : new String[] { "xml", "json" }) {
         // written as Actions.saveSettings writes the default file
         Stream out = new Stream(new File(dir, "s." + SettingsIO.XML_EXT.replace("xml", ext)).getPath());
         new SettingsIO(settings).write(out.openOut(), ModelLibraryIO.streamToFormat(out));
         Settings read = new Settings(tool);
         // Set to the opposite of what the file holds, to show that reading replaces values that
         // were already set.
         read.setShowDialog(Dialog.about, false);
         new SettingsIO(read).read(new Stream(out.getPath()));
         assertEquals(ext, LangCode.de, read.getLangCode());
         assertFalse(read.isShowDialog(Dialog.quit));
         assertTrue(read.isShowDialog(Dialog.emptyModel));
         assertTrue(read.isShowDialog(Dialog.about)); // replaced by what the file holds
         // The folder read back is the browser folder set above, not a folder kept in the settings
         // object.
         assertEquals(dir.getPath(), read.getHudFolder());
         assertEquals("*.obj", read.getHudFilter());
         // Position and width are compared with whatever the tool holds, so they must survive the
         // round trip unchanged, null included.
         assertEquals(settings.getGuiX(), read.getGuiX());
         assertEquals(settings.getGuiWidth(), read.getGuiWidth());
      }

      // an unknown dialog is skipped, a size of 0 is no size, another format is refused
      File hand = new File(dir, "hand.app.xml");
      // A width of 0 must come back as no width, the unknown dialog name "nope" must be skipped
      // without failing, and the known "abord" must be read as false.
      Files.write(hand.toPath(), ("<studio_settings><lang value=\"fr\"/><gui><guiWidth value=\"0\"/></gui>"
         + "<dialogDefaultReplies><dialogDefaultReply name=\"nope\" value=\"false\"/>"
         + "<dialogDefaultReply name=\"abord\" value=\"false\"/></dialogDefaultReplies></studio_settings>")
         .getBytes(StandardCharsets.UTF_8));
      Settings read = new Settings(tool);
      new SettingsIO(read).read(new Stream(hand.getPath()));
      assertEquals(LangCode.fr, read.getLangCode());
      assertNull(read.getGuiWidth());
      assertFalse(read.isShowDialog(Dialog.abord));
      try {
         // A format other than the supported ones is refused with IllegalArgumentException before
         // anything is written.
         new SettingsIO(read).write(new Stream(new File(dir, "s.txt").getPath()).openOut(), "txt");
         fail();
      } catch (IllegalArgumentException e) {
         // expected
      }
   }

   /**
    * An Enter key event that performAction treats as confirming the focused widget.
    */
   private static final KeyEvent ENTER = new KeyEvent("test", 401, 1, 0, 10, '\n');

   /** The names listed; the list is filled on a worker, so a read in between is tried again. */
   private static String names(FileBrowserComponent browser) {
      // Entries are joined with commas, so a folder listing reads like "..,> sub,c.png", with ".."
      // first and folders marked by "> ".
      List<FileElement> files = browser.getContents().getFiles();
      StringBuilder sb = new StringBuilder();
      try {
         for (int i = 0; i < files.getNumElements(); i++) {
            sb.append(sb.length() == 0 ? "" : ",").append(files.getElement(i).text);
         }
      } catch (RuntimeException e) {
         return "";
      }
      return sb.toString();
   }

   @Test
   public void aFolderThatCannotBeMadeIsGivenUp() throws Exception {
      // The parent "taken" is a plain file, so the folder can never be made.
      File folder = new File(temp.newFile("taken"), "sub");
      // Run on a daemon thread so that a call that never returns cannot keep the JVM alive; the 10
      // second join and the isAlive check turn such a hang into a failure.
      Thread making = new Thread(() -> FileUtils.mkdirs(folder));
      making.setDaemon(true);
      making.start();
      making.join(10000);
      assertFalse(making.isAlive());
      assertFalse(folder.exists());
   }

   @Test
   public void fileBrowserListsWhatItsFiltersAccept() throws IOException {
      PluginTool tool = startedTool();
      File dir = temp.getRoot();
      // The upper-case extension shows whether the filters compare extensions without regard to
      // case.
      for (String name : new String[] { "a.obj", "B.OBJ", "c.png" }) {
         assertTrue(new File(dir, name).createNewFile());
      }
      assertTrue(new File(dir, "sub").mkdir());
      FileBrowserComponent browser = tool.getHud().getFileBrowserComponent();
      FileBrowserPanel panel = browser.getContents();

      // saving, with a name given: the filter's extension is added to it
      File[] picked = new File[1];
      // A save dialog with a png filter, opened on the test folder with "img" as the suggested
      // name.
      tool.getHud().saveFileDialog(new Hud.SaveFile(f -> picked[0] = f, "Save", new FileFilterWithExtension("png", "Images"))
         .setPreferredDirectory(dir.toPath()).setPreferredFilename("img"));
      // Only the png file and the folders are listed, so the save filter already hides the obj
      // files.
      waitFor(() -> listed(browser) && names(browser).equals("..,> sub,c.png"));
      // Confirming the name field answers the caller with "img" plus the filter's extension and
      // closes the browser.
      tool.getUI().performAction(panel.getNewFileSave(), ENTER, null);
      assertEquals(new File(dir, "img.png"), picked[0]);
      assertFalse(browser.isActive());

      // open with an extension filter and "all files"
      Array<Predicate<File>> filters = new Array<>();
      FileFilterWithExtension models = new FileFilterWithExtension("OBJ", "Models");
      filters.add(models);
      tool.getHud().setBrowserDir(dir.getPath());
      tool.getHud().openFile(f -> picked[0] = f, filters, models, true);
      // The "OBJ" filter lists both a.obj and B.OBJ, so extensions match without regard to case.
      waitFor(() -> listed(browser) && names(browser).equals("..,> sub,a.obj,B.OBJ"));
      // The second entry of the filter list shows every file, which adds c.png.
      panel.getFileFilters().setSelectedIndex(1);
      waitFor(() -> listed(browser) && names(browser).equals("..,> sub,a.obj,B.OBJ,c.png"));

      // choosing a file answers the caller and closes the browser
      panel.getFiles().setSelectedIndex(2);
      tool.getUI().performAction(panel.getFiles(), ENTER, null);
      assertEquals(new File(dir, "a.obj"), picked[0]);
      assertFalse(browser.isActive());

      // a path that does not exist lists its folder, keeping the names it starts; the text typed
      // in the search field hides the other files
      tool.getHud().setBrowserDir(new File(dir, "b").getPath());
      tool.getHud().openFile(f -> picked[0] = f, "Open");
      waitFor(() -> names(browser).equals("..,B.OBJ"));
      tool.getHud().setBrowserDir(dir.getPath());
      // The open filter "*.PNG" leaves c.png as the only file next to the folders.
      browser.setOpenFilter("*.PNG");
      tool.getHud().openFile(f -> picked[0] = f, "Open");
      waitFor(() -> listed(browser) && names(browser).equals("..,> sub,c.png"));
   }
}
