/*
 * Gives the two values that place an asset: its id and its folder relative to the repository.
 */
package ixledex.assetrepo.asset;

/**
 * An asset of the repository, named by its id and placed in a folder relative to the repository.
 */
public interface IAsset
    {
    String getID();

    String getRelDir();
    }
