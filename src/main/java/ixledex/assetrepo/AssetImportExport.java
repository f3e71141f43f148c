/*
 * Holds the state shared by an asset import or export run: the async task, a flag for its end, the
 * cause of a failure, and sets of model, motion and texture streams. Final getters read these
 * volatile fields.
 */
package ixledex.assetrepo;

import com.ixledex.io.Stream;
import com.ixledex.threading.Task;

import java.util.HashMap;
import java.util.HashSet;

abstract class AssetImportExport
    {
    volatile Task<Boolean> asyncTask = null;
    volatile boolean asyncEnded = false;
    volatile Throwable exception = null;
    final HashSet<Stream> models = new HashSet<>();
    final HashSet<Stream> motions = new HashSet<>();
    final HashSet<Stream> texturesExport = new HashSet<>();
    final HashMap<String, Stream[]> texturesImport = new HashMap<>();


    public final boolean isAsyncEnded()
        {
        return asyncEnded;
        }

    public final Task<?> getAsyncTask()
        {
        return asyncTask;
        }

    /**
     * A run counts as failed only when a throwable has been recorded, regardless of asyncEnded.
     */
    public final boolean isFailed()
        {
        return exception != null;
        }

    public final Throwable getException()
        {
        return exception;
        }
    }
