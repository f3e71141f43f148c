/*
 * Get and set access to a saved object's linking hash, where -1 means unset.
 */
package ixledex.assetrepo.gameobject;

/**
 * Holds the hash that links a saved object to the objects extending it; -1 means none yet.
 */
public interface IHash
    {
    int getHash();

    void setHash(int hash);
    }
