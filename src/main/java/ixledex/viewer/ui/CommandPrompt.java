/*
 * Shows a one-line command field and runs what the user types there. Pressing key code 10 removes
 * the field and dispatches its text: "--help" opens a message box, and "--autoBrowseByExt=<ext>"
 * asks for a folder. For that folder, a queued recursive task collects every file whose extension
 * matches, ignoring case. The panel then shows Next and Reload labels that step through those
 * files and open each one as a model. init must run before show or any command, because both use
 * the stored viewerModule.
 */
package ixledex.viewer.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.Recursion;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.OpenModelAction;
import ixledex.viewer.action.ui.RequestOpenModelAction;

import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;

public class CommandPrompt extends Panel {

    /**
     * Matched by prefix, and whatever follows the '=' becomes the extension, so
     * "--autoBrowseByExt=obj" yields "obj".
     */
    private static final String AUTO_BROWSE = "--autoBrowseByExt=";
    private static final String HELP = "--help";

    private ViewerModule viewerModule;
    /**
     * The one field is reused on every show: show re-adds it after removeAll, and pressing Enter
     * removes it again.
     */
    private final TextField prompt = new TextField();


    public void init(final ViewerModule viewerModule) {

        this.viewerModule = viewerModule;

        prompt.setLocationAnchor(Anchor.Center);
        prompt.setLocationRefAnchor(Anchor.Center);
        prompt.setAutoPackWidth(true);
        // The field is prefilled with the help command, so pressing Enter without typing shows the
        // command list.
        prompt.setText(HELP);
        prompt.addKeyListener(new KeyListener() {
            @Override
            public boolean keyPressed(KeyEvent event) {
                // 10 = Enter key
                if (event.getKeyCode() == 10) {
                    final String cmd = prompt.getText();
                    // The field is taken off the panel before the command runs, so a dialog or the
                    // browse labels appear without the prompt still on screen.
                    remove(prompt);
                    executeCommand(cmd);
                    return true;
                }
                return false;
            }
        });
    }

    public final void show() {
        // Clearing first also removes Next, Reload and path labels left over from an earlier
        // browse before the prompt is re-added.
        removeAll();
        add(prompt);
        setVisible(true);
        if (prompt.isFocusable()) {
            viewerModule.getTool().getUI().setFocus(prompt);
        }
    }

    public final void hide() {
        removeAll();
        setVisible(false);
    }

    /**
     * Help needs an exact match and browse needs only a prefix; any other text, including an empty
     * string, shows the unknown-command box, while null is ignored silently.
     */
    private void executeCommand(String cmd) {
        if (cmd == null) {
            return;
        }
        if (cmd.equals(HELP)) {
            showHelp();
        } else if (cmd.startsWith(AUTO_BROWSE)) {
            autoBrowseByExt(cmd.substring(AUTO_BROWSE.length()));
        } else {
            showUnknownCommand();
        }
    }

    private void showHelp() {
        MessageBox.show(viewerModule.getTool(), MessageBox.MessageType.Ok, null, "Prompt Command",
                HELP + ": show list of command\n" +
                        AUTO_BROWSE + "<ext>: open a succession of model\n" +
                        "  in a directory and subdirectories filtered by extension\n");
    }
    private void showUnknownCommand() {
        MessageBox.show(viewerModule.getTool(), MessageBox.MessageType.Ok, null, null,
                "Unknown command, use " + HELP + " to show list of valid command");
    }

    /**
     * First of three stages: choose a folder, scan it, then step through the results. Cancelling
     * shows the Dialog.abord dialog and never scans.
     */
    private void autoBrowseByExt(final String ext) {
        viewerModule.getTool().getHud().openFolder(new IAnswer<File>() {
            @Override
            public void onValid(File object) {
                autoBrowseByExt(object, ext);
            }
            @Override
            public void onCancel() {
                viewerModule.getTool().getHud().showDialog(Dialog.abord);
            }
        }, null, null);
    }
    /**
     * The scan is queued on the tool's action queue instead of running here; processEnd then hands
     * over the collected list. The list lives in the anonymous class, so each browse starts from
     * an empty one.
     */
    private void autoBrowseByExt(final File file, final String ext) {
        Recursion r = new Recursion(file.toPath(), true, new Recursion.RecursiveProcess() {
            private final Array<Path> list = new Array<Path>();
            @Override
            public void processFile(Path path, String relativePath) {
                Stream stream = new Stream(FileUtils.name(path));
                // The extension comes from the file name alone and is compared ignoring case, so a
                // file ending in "OBJ" matches the extension "obj".
                if (stream.getExtension().equalsIgnoreCase(ext)) {
                    list.add(path);
                }
            }
            @Override
            public void processEnd() {
                autoBrowseByExt(list);
            }
        });
        viewerModule.getTool().getActions().queueAction(r.getTask());
    }

    /**
     * The array acts as a queue whose element 0 is the model currently open. An empty scan just
     * hides the panel; otherwise the three labels are added and the first file is opened.
     */
    private void autoBrowseByExt(final Array<Path> array) {

        if (array.isEmpty()) {
            hide();
            return;
        }
        final Label labelPath = new Label();
        final Label labelNext = new Label();
        final Label labelReload = new Label();

        labelNext.setText("Next");
        labelNext.setStyle("labelWithButton-default");
        labelNext.setLocation(5, 75);
        labelNext.addActionListener(event -> {
            // Next drops the current head before opening the new one. With [a, b], Next opens b;
            // pressing it again empties the array and hides the panel, which also removes these
            // labels.
            array.remove(0);
            if (array.isEmpty()) {
                hide();
                return;
            }
            final Path path = array.get(0);
            labelPath.setText(FileUtils.absolutePath(path));
            new OpenModelAction(OpenModelAction.fileToModelReaderSettings(path.toFile())).run(viewerModule);
        });

        labelReload.setStyle("labelWithButton-default");
        labelReload.setText("Reload");
        labelReload.setLocation(5, 55);
        labelReload.addActionListener(event -> {
            // Reload opens the current head again through RequestOpenModelAction instead of
            // OpenModelAction. The head always exists here, because Next hides the labels as soon
            // as the array empties.
            final Path path = array.get(0);
            labelPath.setText(FileUtils.absolutePath(path));
            new RequestOpenModelAction(OpenModelAction.fileToModelReaderSettings(path.toFile())).run(viewerModule);
        });

        labelPath.setStyle("labelWithBorder-default");
        labelPath.setLocation(5, 30);

        add(labelNext);
        add(labelReload);
        add(labelPath);

        // This opens the first file in the same way Next opens each later one.
        final Path path = array.get(0);
        labelPath.setText(FileUtils.absolutePath(path));
        new OpenModelAction(OpenModelAction.fileToModelReaderSettings(path.toFile())).run(viewerModule);
    }
}
