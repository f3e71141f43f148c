/*
 * Chains the repository's motion assets and motion retargets into one iterator of MotionInRepo.
 * Elements outside relDir are filtered out when relDir is non-null; a null relDir yields every
 * element.
 */
package ixledex.assetrepo;

import java.util.Iterator;
import java.util.NoSuchElementException;

class AssetRepositoryClosure2 implements Iterator<MotionInRepo>
    {
    final AssetRepository assetRepository;
    final String relDir;
    final Iterator<? extends MotionInRepo> motionAssetIter, motionRetargetIter;
    MotionInRepo cur;



    AssetRepositoryClosure2(AssetRepository assetRepository, String relDir)
        {
        this.assetRepository = assetRepository;
        this.relDir = relDir;
        this.motionAssetIter = assetRepository.getMotionAssetsInternal().iterator();
        this.motionRetargetIter = assetRepository.getMotionRetargetsInternal().iterator();
        this.cur = null;
        }

    @Override
    public boolean hasNext()
        {
        // motion assets first, then motion retargets
        while (cur == null) {
            if (motionAssetIter.hasNext())
                 cur = motionAssetIter.next();
            else if (motionRetargetIter.hasNext())
                 cur = motionRetargetIter.next();
            else break;
            // A null element, or one outside relDir, leaves cur null, so the loop pulls again from
            // whichever source still has elements. The break exits only when both sources are
            // exhausted.
            if (cur != null)
                if (relDir != null)
                    if (!cur.isInRelDir(relDir))
                         cur = null;
            }
        return cur != null;
        }

    @Override
    public MotionInRepo next()
        {
        // hasNext fills cur only if it is empty, so next never returns a buffered element twice
        // and throws once both sources are drained.
        hasNext();
        MotionInRepo p = cur;
        cur = null;
        if (p == null) throw new NoSuchElementException();
        return p;
        }

    @Override
    public void remove()
        {
        throw new UnsupportedOperationException();
        }
    }
