/*
 * Manages one texture asset in the repository. Its sorted source images, options and dot3 flag are
 * persisted as JSON. A build task for each platform turns the sources into one built file, and a
 * load task reads the current platform's built file into a shared Texture handle. A build counts
 * as current when the built file's timestamp equals the newest timestamp among the sources and the
 * JSON stream; rebuild stamps it that way after writing. Option changes, reimports and removal
 * delete built files, reset the build tasks and unload the handle, so a later load starts again
 * from a fresh build.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.texture.TextureBuildOptions;
import ixledex.assetrepo.texture.TextureOptions;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.TimestampUtil;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;
import com.ixledex.math.Size;
import com.ixledex.model.writer.bonzai.TexWriter;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import thirdparty.NormalMapGenerator;

public class TextureInRepo extends AssetInRepo {

    /**
     * Set once by unreferenceAssets; a second call there throws, so the texture reference is
     * released at most once.
     */
    private boolean unreferenced;
    /**
     * Holds one build task for each platform the repository listed at construction; getAsyncBuild
     * returns null for any other platform.
     */
    private final HashMap<String, Task<Boolean>> asyncBuilds;
    /**
     * Always loads the platform that is current when the task runs, not the one current at
     * construction.
     */
    private final Task<Texture> asyncLoad;
    /**
     * Kept sorted by streamComparator, both here and in onReimport, so the JSON and the cubemap
     * face order stay stable.
     */
    private Stream[] texturesRelToRepo;
    private boolean dot3;
    private TextureOptions options;
    /**
     * A single handle taken from the repository texture registry; load fills it and unload empties
     * it, so callers of getTextureAsync can keep the same object across reloads.
     */
    private final Texture texture;

    /**
     * Null options throw, and a dot3 asset must have exactly one source image.
     */
    TextureInRepo(AssetRepository repo, String id, final Stream[] textures, boolean isDot3, TextureOptions options) {
        super(repo, id, false);
        if (options == null) {
            throw new IllegalArgumentException();
        }
        asyncBuilds = new HashMap<String, Task<Boolean>>();
        for (final String platform : repo.getPlatforms()) {
            asyncBuilds.put(platform, new Task<Boolean>(task -> {
                // Skips the work when the built file is already current; a failed rebuild throws,
                // so the task yields true only on success.
                if (!isBuilded(platform)) {
                    rebuild(platform);
                }
                return true;
            }));
        }
        asyncLoad = new Task<Texture>(task -> load(repo.getCurrentPlatform()));
        dependsOnBuild(asyncLoad);

        // Sorts the caller's array in place and keeps that array.
        Arrays.sort(textures, AssetRepository.streamComparator);
        this.texturesRelToRepo = textures;
        this.dot3 = isDot3;
        this.options = options;
        if (isDot3 && textures.length != 1) {
            throw new IllegalArgumentException();
        }

        initJson();

        // The registry key is the built file name, for example "rock.dds" for id "rock" when the
        // repository format is "dds".
        texture = repo.assets.textures.use(getTextureIDName().getPath());
    }

    @Override
    protected Stream getJsonStream() {
        // The JSON lives in the repository JSON directory as the id followed by
        // ".textureasset.json".
        return new Stream(repo.getJsonDir().getPath(), id + ".textureasset.json");
    }

    Stream[] getTexturesRelToRepo() {
        return texturesRelToRepo;
    }

    public boolean isDot3() {
        return dot3;
    }

    public TextureOptions getOptions() {
        return options;
    }

    public Task<Texture> getAsyncLoad() {
        return asyncLoad;
    }

    public final Stream[] getTexturesInSrc() {
        // Resolves each repo-relative source against the source texture directory, keeping the
        // sorted order.
        File dir = repo.getTextureDirInSrc();
        Stream[] ret = new Stream[texturesRelToRepo.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = repo.accessAssetInSrc(dir, texturesRelToRepo[i]);
        }
        return ret;
    }

    private Stream getTextureInBuild(String platform) {
        File platformDir = repo.getPlatformBuildDir(platform);
        return repo.accessAssetInBuild(platformDir, getTextureIDName());
    }

    private Stream getTextureIDName() {
        return new Stream(id + "." + repo.textureFormat);
    }

    @Override
    protected Stream runWriteJsonTask() throws IOException {
        String id = getID();
        boolean dot3 = isDot3();
        TextureOptions options = getOptions();
        // Only the path strings of the sources are written, together with the id, options and dot3
        // flag.
        String[] textures = new String[texturesRelToRepo.length];
        for (int i = 0; i < texturesRelToRepo.length; i++) {
            textures[i] = texturesRelToRepo[i].getPath();
        }
        return new ixledex.assetrepo.io.TextureIO(id, textures, options, dot3).write(repo);
    }

    public final void onOptionsChanged(boolean assetRemovedFromSrc, Array<String> changedPlatforms) {
        writeJson();
        // A load that is still computing counts as loaded, so it is also restarted.
        boolean loaded = getAsyncLoad().isReady() || getAsyncLoad().isComputing();

        boolean reload = false;
        // Every changed platform is cleaned, but a reload is needed only when the current platform
        // is among them and the texture was loaded or loading.
        for (String platform : changedPlatforms) {
            if (repo.isCurrentPlatform(platform)) {
                if (loaded) {
                    reload = true;
                }
            }
            clean(platform);
        }

        if (assetRemovedFromSrc && loaded) {
            reload = true;
        }
        if (reload) {
            // unload resets the load task to its waiting state, so loadAsync can queue it again.
            unload();
            loadAsync();
        }
    }

    final void onReimport(String id, Stream[] textures, boolean isDot3, TextureOptions options) {
        Check.checkArgument(getID().equals(id));

        boolean wasChanged;
        // The comparison runs before the incoming array is sorted, so the same sources given in
        // another order also count as a change.
        wasChanged = !Arrays.equals(this.texturesRelToRepo, textures);
        wasChanged |= this.dot3 != isDot3;
        wasChanged |= !Objects.equals(this.options, options);

        if (wasChanged) {
            Arrays.sort(textures, AssetRepository.streamComparator);
            this.texturesRelToRepo = textures;
            this.dot3 = isDot3;
            this.options = options;
            writeJson();
        }

        // Runs even when nothing changed, so every reimport deletes all built files and forces
        // rebuilds.
        cleanAll();
    }

    @Override
    protected final Task<Boolean> getAsyncBuild(String platform) {
        return asyncBuilds.get(platform);
    }

    public boolean isBuilded(String platform) {
        Stream texture = getTextureInBuild(platform);
        File file = new File(texture.getPath());
        if (!file.exists()) {
            return false;
        }
        // the build is up to date when it carries the newest source timestamp
        long timestamp = TimestampUtil.timestampOf(file);
        // For example, sources stamped 100 and 250 and JSON stamped 180 give 250; a built file
        // stamped 250 is current, and editing a source to 300 makes it stale.
        return timestamp == getTimestamp();
    }

    private long getTimestamp() {
        // Waits for any pending JSON write so the JSON file's timestamp is final before it is
        // counted.
        waitWriteJson();
        return TimestampUtil.maxTimestampOf(getTexturesInSrc(), getJsonStream());
    }

    public final void forceRebuild(String platform) {
        AssetRepository.logForceRebuild(this, platform);
        checkAsync();
        // This clean resets the build task so queueing it runs the build again.
        clean(platform);
        repo.queueTask(getAsyncBuild(platform), true, false);
    }

    private void rebuild(String platform) {
        checkAsync();

        // Removes the old output without resetting the task that is running this method.
        clean(platform, false);

        // Taken before the sources are read, so a source edited during the build leaves a newer
        // timestamp and the next check sees the output as stale.
        long timestamp = getTimestamp();
        TextureIO texReader = TextureIO.get();
        Throwable exception = null;
        Stream[] texturesRelToRepo = getTexturesInSrc();
        ITexture[] textures = new ITexture[texturesRelToRepo.length];
        for (int i = 0; i < texturesRelToRepo.length; i++) {
            Stream tex = texturesRelToRepo[i];
            textures[i] = texReader.readTexture(tex);
            // The first unreadable source stops the reading; everything up to the cleanup below is
            // skipped.
            if (textures[i] == null) {
                exception = new FileNotFoundException(tex.getPath());
                break;
            }
        }
        Stream texInBuild = getTextureInBuild(platform);

        if (exception == null) {
            TextureBuildOptions platformOptions = options.getPlatformOptions(platform);
            TextureWriterParam param = new TextureWriterParam(texInBuild);
            param.useDefaultCompression = platformOptions.textureCompressed;
            param.useLzmaCompression = platformOptions.lzma;
            // OpenGL ES compression is used only together with default compression.
            param.openGLEsCompression = platformOptions.textureCompressed && platformOptions.openGLEs;

            for (int i = 0; i < texturesRelToRepo.length; i++) {
                ITexture tex = textures[i];
                Size resize = platformOptions.size;
                // Each image is resized separately, and only when a target size is set and its
                // width or height differs.
                if (resize != null && (resize.width != tex.getWidth() || resize.height != tex.getHeight())) {
                    tex = TextureUtils.resize(tex, resize.width, resize.height, 1);
                }

                if (platformOptions.alphaTest && tex.hasAlpha()) {
                    TextureUtils.alphaChannelToAlphaTest(tex);
                }
                if (platformOptions.forceGrey) {
                    tex = forceGrey(tex);
                }
                if (platformOptions.removeAlpha) {
                    tex = removeAlpha(tex);
                }

                textures[i] = tex;
            }

            ITexture texture;
            // Six sources make a cubemap and one source makes a plain or dot3 texture; any other
            // count throws.
            if (texturesRelToRepo.length == 6) {
                texture = TextureUtils.cubemap(textures);
            } else if (texturesRelToRepo.length == 1) {
                if (dot3) {
                    texture = NormalMapGenerator.convertToDot3(textures[0], 0, false);
                } else {
                    texture = textures[0];
                    // Float textures skip this step. For other textures, the detected content at
                    // the engine's alpha-test threshold decides the channels: no alpha drops the
                    // alpha channel, and black-white or grey colour reduces the colour to grey.
                    if (!(texture instanceof TextureFloat)) {
                        int alphaTestTreshold = IxleDex.get().getTextureAlphaTestTreshold();
                        TextureID.RgbMode rgbMode = texture.getRgbMode(alphaTestTreshold);
                        TextureID.AlphaMode alphaMode = texture.getAlphaMode(alphaTestTreshold);

                        if (alphaMode == TextureID.AlphaMode.No) {
                            texture = removeAlpha(texture);
                        }
                        if (rgbMode == TextureID.RgbMode.BlackWhite || rgbMode == TextureID.RgbMode.Grey) {
                            texture = forceGrey(texture);
                        }
                    }
                }
            } else {
                throw new IllegalStateException();
            }

            if (platformOptions.mipmap) {
                texture = TextureUtils.generateMipmap(texture);
            }

            // ATI2 is chosen for normal maps only when OpenGL ES compression is off.
            if (platformOptions.normalMap && !param.openGLEsCompression) {
                param.ddsFormat = Dds.DdsFormat.ATI2;
            }

            try {
                ITextureIO texWriter;
                // The writer depends on the repository format, compared ignoring case; any format
                // other than tex or dds throws, and the catch below records it as a failure.
                if (repo.textureFormat.equalsIgnoreCase("tex")) {
                    texWriter = new TexWriter();
                } else if (repo.textureFormat.equalsIgnoreCase("dds")) {
                    texWriter = new Dds();
                } else {
                    throw new IllegalStateException();
                }
                texWriter.writeTexture(param, texture);
            } catch (Throwable ex) {
                exception = ex;
            }
        }

        // On any failure the partial output is deleted and the error is rethrown, so no file is
        // left stamped as current.
        if (exception != null) {
            clean(platform, false);
            throw new RuntimeException(exception);
        }

        // Stamping the output with the timestamp taken before the build is what makes isBuilded
        // report it as current.
        TimestampUtil.setTimestamp(texInBuild, timestamp);

        AssetRepository.logBuild(this, platform);
    }

    private static ITexture forceGrey(ITexture tex) {
        // Four channels become two and three become one; any other channel count is returned
        // unchanged.
        switch (tex.getNumChannels()) {
            case 4:
                tex = TextureUtils.reduce(tex, 2, false);
                break;
            case 3:
                tex = TextureUtils.reduce(tex, 1, true);
                break;
        }
        return tex;
    }

    private static ITexture removeAlpha(ITexture tex) {
        // Textures without alpha are returned as they are; with alpha, four channels become three
        // and two become one.
        if (tex.hasAlpha()) {
            switch (tex.getNumChannels()) {
                case 4:
                    tex = TextureUtils.reduce(tex, 3, true);
                    break;
                case 2:
                    tex = TextureUtils.reduce(tex, 1, true);
                    break;
            }
        }
        return tex;
    }

    public final void cleanAll() {
        for (String platform : repo.getPlatforms()) {
            clean(platform);
        }
    }

    private void clean(String platform) {
        clean(platform, true);
    }

    /**
     * The build task itself cleans without resetting: a computing task that is reset runs again,
     * so a failing build would run without end.
     */
    private void clean(String platform, boolean resetBuild) {
        // Only the current platform's build is ever loaded, so other platforms stop after the
        // delete and the log entry.
        FileUtils.delete(getTextureInBuild(platform));
        if (resetBuild)
            getAsyncBuild(platform).reset();
        AssetRepository.logClean(this, platform);
        if (!repo.isCurrentPlatform(platform)) {
            return;
        }
        unload();
    }

    public final Texture getTextureAsync() {
        // Returns the handle at once; it stays empty until the queued load has filled it.
        loadAsync();
        return texture;
    }

    final void loadAsync() {
        final Task<Texture> asyncLoad = getAsyncLoad();
        if (!isLoaded()) {
            // Queues only from the waiting state, so a load that is already queued or computing is
            // not queued twice.
            if (asyncLoad.getState() == Task.TaskState.Waiting) {
                repo.queueTask(asyncLoad, true, false);
            }
        }
    }

    final boolean isLoaded() {
        return texture.get() != null;
    }

    private Texture load(String platform) {
        checkAsync();
        ITexture ret = TextureIO.get().readTexture(getTextureInBuild(platform));
        // A missing or unreadable built file fails here with the asset id in the message.
        Check.checkState(ret != null, "Error while loading: %s", getID());

        Texture tex = texture;
        repo.assets.textures.read(tex, new ITexture[]{ret}, options.textureParam);
        repo.onTextureLoad(this, platform);

        return tex;
    }

    private void unload() {
        // After stopAsync has set the flag, the first unload releases the texture reference and
        // clears the flag.
        boolean unreference = stopAsync;
        if (unreference) {
            stopAsync = false;
            unreferenceAssets();
        }
        TextureID oldID = repo.assets.textures.unloadExternal(texture);
        // A non-null id means a texture was loaded before; it is passed to the asset unloader.
        if (oldID != null) {
            TextureLoader loader = repo.assets.textures.getTextureLoader();
            repo.assetUnloader.unload(loader, oldID);
        }
        getAsyncLoad().reset();
        // Listeners are told only when something was released or unloaded.
        if (unreference || oldID != null) {
            repo.notifyTextureSync(this, null, IAssetListener.SyncEvent.refresh);
        }
    }

    final AssetExport exportAsync(final File exportDir, final String platform) {
        checkAsync();
        final AssetExport ret = new AssetExport();
        // Copies the built file into the asset's relative directory under exportDir. The result
        // records the path or the error, and always marks the end, so callers can poll the
        // returned object.
        Task<Boolean> task = new Task<Boolean>(task1 -> {
            checkAsync();

            File rel = new File(exportDir, getRelDir());
            FileUtils.mkdirs(rel);

            try {
                File f = getTextureInBuild(platform).copyTo(rel, false);
                ret.texturesExport.add(new Stream(f.getAbsolutePath()));
                return Boolean.TRUE;
            } catch (Throwable ex) {
                ret.exception = ex;
                throw ex;
            } finally {
                ret.asyncEnded = true;
            }
        });
        // The export task is registered through dependsOnBuild, like the load task.
        dependsOnBuild(task);
        ret.asyncTask = task;
        repo.queueTask(task, false, false);
        return ret;
    }

    private void stopAsync() {
        // Waits until no build or load is computing before setting the flag.
        waitForTasks();
        stopAsync = true;
    }

    private void waitForTasks() {
        // Busy-waits, yielding each round, for as long as any platform build or the load is
        // computing.
        while (isAsyncBuildComputing() || getAsyncLoad().isComputing()) {
            ParserUtils.yield();
        }
    }

    private boolean isAsyncBuildComputing() {
        for (Task<Boolean> task : asyncBuilds.values()) {
            if (task.isComputing()) {
                return true;
            }
        }
        return false;
    }

    protected final boolean waitForBuild() {
        return true;
    }

    @Override
    protected final void onRemoved() {
        // Tasks are stopped first so that no build writes output after cleanAll has deleted it;
        // the source files are deleted last.
        stopAsync();
        cleanAll();
        deleteJson();
        for (Stream stream : getTexturesInSrc()) {
            FileUtils.delete(stream);
        }
    }

    final void unreferenceAssets() {
        // A second release throws instead of releasing the same reference twice.
        if (unreferenced) {
            throw new IllegalStateException();
        }

        texture.release();
        unreferenced = true;
    }

    public final HashSet<ModelInRepo> getModelsOf() {
        HashSet<ModelInRepo> ret = new HashSet<ModelInRepo>();
        // Scans every model in the repository and keeps those whose texture assets include this
        // asset.
        for (ModelInRepo model : repo.getModelsInternal()) {
            if (model.getTextureAssets(false).contains(this)) {
                ret.add(model);
            }
        }
        return ret;
    }
}
