package ixledex.assetrepo;

import ixledex.assetrepo.asset.IAsset;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.TimestampUtil;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;
import com.ixledex.threading.Task;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Asset held by an AssetRepository, optionally backed by a Json file.
 * .
 * Abstract Methods : protected getAsyncBuild, getJsonStream, onRemoved, runWriteJsonTask
 */
public abstract class AssetInRepo implements IAsset, Comparable<AssetInRepo>
    {
    final AssetRepository repo;
    final String id;

    private volatile long asyncWriteTimestamp;

    private final boolean withAsyncImport;
    private final Semaphore asyncImportEnded;
    volatile boolean stopAsync;
    private final Task<Boolean> asyncWrite;



    // Init

    AssetInRepo(AssetRepository assetRepository, String id, boolean withAsyncImport)
        {
        this.repo = assetRepository;
        this.id = AssetRepository.toNameId(id);
        this.withAsyncImport = withAsyncImport;
        // With async import the semaphore starts empty so blockUntilImported waits for
        // onAsyncImportEnded; without it one permit is already there.
        this.asyncImportEnded = new Semaphore(withAsyncImport ? 0 : 1);
        this.stopAsync = false;
        this.asyncWrite = new Task<>(t -> {
            // Once the asset is removed, a queued write does nothing and reports FALSE.
            if (stopAsync)  return Boolean.FALSE;
            // Read once so a later writeJson call cannot change the timestamp between writing and
            // stamping the file.
            long time = asyncWriteTimestamp;
            Stream json = runWriteJsonTask();
            // Only positive timestamps are applied; writeJson() passes -1 to leave the file time
            // as written.
            if (time > 0L) TimestampUtil.setTimestamp(json, time);
            return Boolean.TRUE;
        });
        }

    @Override
    public final String toString()
        {
        return getID();
        }

    @Override
    public final int compareTo(AssetInRepo a)
        {
        // Orders by relative dir first, then by name inside the same dir.
        int diff = getRelDir().compareTo(a.getRelDir());
        return diff == 0 ? getIdName().compareTo(a.getIdName()) : diff;
        }

    final void onAsyncImportEnded()
        {
        if (!withAsyncImport)
            throw new IllegalStateException();
        asyncImportEnded.release();
        }

    final void blockUntilImported()
        {
        if (!withAsyncImport) throw new IllegalStateException();
        try {
            // Acquire then release lets every waiter pass once the import ended, instead of
            // consuming the single permit.
            this.asyncImportEnded.acquire();
            this.asyncImportEnded.release();
            }
        catch (InterruptedException ignored) { }
        }

    /**
     * Makes the given task depend on this asset's build for the current platform.
     */
    public final void dependsOnBuild(Task<?> t)
        {
        t.addDependency(getAsyncBuild(repo.getCurrentPlatform()));
        }

    final void checkAsync()
        {
        Check.checkState(!this.stopAsync, "Async stopped for asset : %s", getID());
        }



    // Common

    @Override
    public final String getID()
        {
        return id;
        }

    /**
     * @return parent dir of this asset's id.
     */
    @Override
    public final String getRelDir()
        {
        return AssetRepository.getRelDirFromId(id);
        }

    /**
     *
     * @return name
     */
    public final String getIdName()
        {
        return AssetRepository.getNameFromId(id);
        }

    /**
     * @param relDir
     * @return true if this asset has the same relative dir path as given one
     */
    public final boolean isInRelDir(String relDir)
        {
        return getRelDir().equals(AssetRepository.toRelDir(relDir));
        }



    /**
     * Writes the Json only when the asset has one and it does not exist yet, so existing files are
     * never overwritten here.
     */
    final void initJson()
        {
        Stream json = getJsonStream();
        if (json == null) return;
        if (json.exists()) return;
        writeJson();
        }

    final void writeJson()
        {
        writeJson(-1L);
        }

    /**
     *
     * @param asyncWriteTimestamp : timestamp to set on the written file. if not positive, none is set
     */
    final void writeJson(long asyncWriteTimestamp)
        {
        if (getJsonStream() == null) return;
        // Stored before queueing so the task reads the value of the latest request.
        this.asyncWriteTimestamp = asyncWriteTimestamp;
        // The same asyncWrite task is reused for every write of this asset.
        repo.queueTask(asyncWrite, true, true);
        }

    final void waitWriteJson()
        {
        Shared.waitForTaskBuild(asyncWrite);
        }

    final void deleteJson()
        {
        Stream json = getJsonStream();
        if (json == null) return;
        FileUtils.delete(json);
        }



    // Abstract methods

    protected abstract Task<?> getAsyncBuild(String platform);

    /**
     *
     * @return Json file, or null if none
     */
    protected abstract Stream getJsonStream();

    protected abstract Stream runWriteJsonTask() throws IOException;

    protected abstract void onRemoved();
    }
