/*
 * Iterates the repository's internal model collection and skips three kinds of model: those
 * outside relDir when relDir is non-null, motion-only models when hideMotion is set, and other
 * models when hideModel is set. As with the other repository iterators, hasNext buffers the next
 * match in cur and next consumes it. next throws NoSuchElementException once nothing is left.
 */
package ixledex.assetrepo;

import java.util.Iterator;
import java.util.NoSuchElementException;

class AssetRepositoryClosure implements Iterator<ModelInRepo>
    {
    final AssetRepository assetRepository;
    final String relDir;   // nullable
    final boolean hideMotion, hideModel;
    final Iterator<ModelInRepo> iter;
    ModelInRepo cur;



    AssetRepositoryClosure(AssetRepository assetRepository, String relDir, boolean hideMotion, boolean hideModel)
        {
        this.assetRepository = assetRepository;
        this.relDir = relDir;
        this.hideMotion = hideMotion;
        this.hideModel = hideModel;
        this.iter = assetRepository.getModelsInternal().iterator();
        this.cur = null;
        }

    @Override
    public boolean hasNext()
        {
        while (cur == null) {
            if (iter.hasNext()) {
                cur = iter.next();
                if (relDir != null)
                    if (!cur.isInRelDir(relDir)) { cur = null; continue; }
                // Both flags use the same isMotionOnly(false) test, so setting hideMotion and
                // hideModel together skips every model and leaves the iterator empty.
                if (hideMotion && cur.isMotionOnly(false)) { cur = null; continue; }
                if (hideModel && !cur.isMotionOnly(false)) cur = null;
                }
            else {
                // When the source is exhausted, the loop exits with cur null, so hasNext returns
                // false.
                cur = null;
                break;
                }
            }
        return cur != null;
        }

    @Override
    public ModelInRepo next()
        {
        hasNext();
        ModelInRepo m = cur;
        cur = null;
        if (m == null) throw new NoSuchElementException();
        return m;
        }

    @Override
    public void remove()
        {
        throw new UnsupportedOperationException();
        }
    }
