/*
 * Wraps an iterable of repository assets and hands out iterators that skip null elements. When a
 * relative dir is given, they also skip any asset whose isInRelDir check fails. Filtering is lazy:
 * hasNext finds the next match and buffers it in cur, and next takes it from there.
 */
package ixledex.assetrepo;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class AssetIterable<T extends AssetInRepo> implements Iterable<T>
    {
    private final Iterable<T> iterable;
    private final String relDir;



    public AssetIterable(Iterable<T> iterable, String relDir)
        {
        this.iterable = iterable;
        this.relDir = relDir;
        }

    @Override
    public Iterator<T> iterator()
        {
        return new AssetIterator(iterable.iterator(), relDir);
        }



    final class AssetIterator implements Iterator<T>
        {
        private T cur;
        private final Iterator<T> iter;
            private final String relDir;   // nullable : view all



        AssetIterator(Iterator<T> iterator, String relDir)
            {
            this.cur = null;
            this.iter = iterator;
            this.relDir = relDir;
            }

        @Override
        public final boolean hasNext()
            {
            // Pulls until a match is buffered or the source runs out. For example, with relDir "a"
            // and assets in dirs "b" then "a", the "b" asset is nulled out and the "a" asset is
            // kept.
            while ((cur == null) && iter.hasNext())
                if ((cur = iter.next()) != null) {
                    if (relDir != null)
                        if (!cur.isInRelDir(relDir)) cur = null;   // skip assets of other dirs
                    }
            return cur != null;
            }

        @Override
        public final T next()
            {
            // Because hasNext fills cur only when it is empty, repeated hasNext calls never skip
            // an element, and next works without a prior hasNext call.
            hasNext();
            T m = cur;
            cur = null;
            if (m == null) throw new NoSuchElementException();
            return m;
            }

        @Override
        public final void remove()
            {
            throw new UnsupportedOperationException();
            }
        }
    }
