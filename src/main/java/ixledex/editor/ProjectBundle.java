/*
 * Finds a project's files in one directory: each is named "project." plus a suffix, and the suffix
 * set, JSON or XML, is chosen on every call from which project file is already on disk. The read
 * and write methods only choose the stream and pass it to ProjectIO, SettingsIO or the asset
 * repository, whose own configuration uses the same name and format.
 */
package ixledex.editor;

import ixledex.assetrepo.AssetRepository;

import com.ixledex.io.Stream;
import com.ixledex.serialize.ModelLibraryIO;

import java.io.File;
import java.io.IOException;

public class ProjectBundle {
    private final String name;
    private final File dir;

    ProjectBundle(File dir) {
        this.dir = dir;
        // The name is fixed to the project file name, so getName and toString return it for every
        // bundle.
        this.name = Project.PROJECT_FILE_NAME;
    }

    @Override
    public String toString() {
        return name;
    }

    public synchronized boolean exists() {
        // True only when the project, settings and asset repository files all exist; the user file
        // is not checked.
        return getProjectStream().exists() &&
                getSettingsStream().exists() &&
                getAssetRepoStream().exists();
    }

    /**
     * Get dir of this bundle.
     */
    public final File getDir() {
        return dir;
    }

    /**
     * Get name of this project.
     */
    public final String getName() {
        return name;
    }

    private Stream getAssetRepoStream() {
        return getStream(useJson() ? "assetrepo.json" : "assetrepo.xml");
    }

    public final Stream getProjectStream() {
        return getStream(useJson() ? "worldproject.json" : "worldproject.xml");
    }

    private Stream getSettingsStream() {
        return getStream(useJson() ? "worldeditorsettings.json" : "worldeditorsettings.xml");
    }

    public final Stream getUserStream() {
        // Unlike the other files, the user file has no name prefix: for example "user.json"
        // instead of "project.user.json".
        return new Stream(dir.getAbsolutePath(), useJson() ? "user.json" : "user.xml");
    }

    private Stream getStream(String name) {
        // For example, "worldproject.json" becomes "project.worldproject.json" in the bundle
        // directory.
        return new Stream(dir.getAbsolutePath(), this.name + "." + name);
    }

    final boolean useJson() {
        // An XML project file wins even if a JSON one also exists; with neither present,
        // PROJECT_JSON (true) decides.
        if (getStream("worldproject.xml").exists()) {
            return false;
        }
        if (getStream("worldproject.json").exists()) {
            return true;
        }
        return Project.PROJECT_JSON;
    }

    public final Project readProject(Project project) throws IOException {
        project.projectIo.read(getProjectStream());
        return project;
    }

    public final Settings readSettings(Settings settings) throws IOException {
        new SettingsIO(settings).read(getSettingsStream());
        return settings;
    }

    public final AssetRepository readAssetRepository(Project project) throws IOException {
        AssetRepository assetRepository = project.getAssetRepository();
        assetRepository.open(false, getName(), useJson());
        return assetRepository;
    }

    public final void writeProject(Project project) throws IOException {
        Stream stream = getProjectStream();
        // ProjectIO.write accepts only the "worldproject.xml" or "worldproject.json" format
        // strings and throws IllegalArgumentException for anything else.
        project.projectIo.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
    }

    public final void writeSettings(Settings settings) throws IOException {
        Stream stream = getSettingsStream();
        new SettingsIO(settings).write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
    }

    public final void writeAssetRepository(AssetRepository assetRepository) throws IOException {
        // The file system configuration is set before the save so the repository writes under this
        // bundle's name and format.
        assetRepository.setFsConfig(getName(), useJson(), true);
        assetRepository.save();
    }
}
