/*
 * Opens a save dialog for an image, offering only the formats the texture writer can write, along
 * with a preferred directory, file name and starting format. A chosen file first updates the
 * remembered format, a static field shared by every instance, and is then passed to onSave, while
 * cancelling only passes the cancel on. When the requested extension matches no offered filter,
 * the remembered format is preselected instead.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;

import com.ixledex.io.Stream;
import com.ixledex.texture.TextureIO;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class SaveImageAction extends SaveFileAction<PluginToolAccessor> {

    /**
     * Remembers the format of the last saved file across all instances; it stays null until the
     * first fallback lookup or save.
     */
    private static FileFilterWithExtension LAST_EXTENSION;
    private static final List<FileFilterWithExtension> EXTENSIONS = Array.of(
            new FileFilterWithExtension("bmp", TTxt.bmpDescription.get()),
            new FileFilterWithExtension("dds", TTxt.ddsDescription.get()),
            new FileFilterWithExtension("jpg", TTxt.jpgDescription.get()),
            new FileFilterWithExtension("png", TTxt.pngDescription.get()),
            new FileFilterWithExtension("psd", TTxt.psdDescription.get()),
            new FileFilterWithExtension("tga", TTxt.tgaDescription.get())
    );

    private final Path defaultDirectory;
    private final String defaultFilename;
    private final String defaultExtension;
    private final IAnswer<File> onSave;

    public SaveImageAction(Path defaultDirectory, String defaultFilename, String defaultExtension,
                           IAnswer<File> onSave) {
        this.defaultDirectory = defaultDirectory;
        this.defaultFilename = defaultFilename;
        this.defaultExtension = defaultExtension;
        this.onSave = onSave;
    }

    @Override
    protected Hud.SaveFile saveFile(PluginToolAccessor accessor) {
        // Only formats that TextureIO reports as writable are kept, so this list can be empty.
        List<FileFilterWithExtension> filters = filterBySupportedExtension(EXTENSIONS);

        return new Hud.SaveFile(new IAnswer<File>() {
            @Override
            public void onValid(File value) {
                // The remembered format is updated before onSave runs, so a later dialog can
                // preselect it.
                syncFilter(value);
                onSave.onValid(value);
            }

            @Override
            public void onCancel() {
                onSave.onCancel();
            }
        }, null, (List) filters, findExtensionFilter(filters, defaultExtension))
                .setPreferredDirectory(defaultDirectory)
                .setPreferredFilename(defaultFilename);
    }

    private List<FileFilterWithExtension> filterBySupportedExtension(List<FileFilterWithExtension> extensions) {
        return extensions.stream()
                .filter(ext -> TextureIO.get().isWriteSupported(new Stream("fake."+ ext.getExtension())))
                .collect(Collectors.toList());
    }

    /**
     * Matches ignore case, so "PNG" selects the png filter; with no match the remembered filter is
     * returned, set to png on first use.
     */
    private static FileFilterWithExtension findExtensionFilter(List<FileFilterWithExtension> extensions, String extension) {
        for (FileFilterWithExtension current : extensions) {
            if (current.getExtension().equalsIgnoreCase(extension)) {
                return current;
            }
        }

        // Looking up png in EXTENSIONS always matches inside the loop, so this recursion goes only
        // one level deep.
        if (LAST_EXTENSION == null) {
            LAST_EXTENSION = findExtensionFilter(EXTENSIONS, "png");
        }
        return LAST_EXTENSION;
    }

    private void syncFilter(File value) {
        // A name whose extension is none of the six formats keeps the previous remembered filter,
        // since the fallback returns it, or png if none was set.
        LAST_EXTENSION = findExtensionFilter(EXTENSIONS, FileUtils.extensionOf(value.getName()));
    }
}
