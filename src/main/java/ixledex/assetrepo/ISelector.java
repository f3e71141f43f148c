package ixledex.assetrepo;

import java.util.Set;

/**
 * Picks the wanted entries out of the offered candidates.
 */
public interface ISelector<T>
    {
    /**
     * @return the chosen entries, a subset of candidates (never null).
     */
    Set<T> select(Set<T> candidates);
    }
