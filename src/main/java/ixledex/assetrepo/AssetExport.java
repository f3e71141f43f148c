/*
 * An asset's export job, holding nothing beyond AssetImportExport's state; its constructor is
 * package-private.
 */
package ixledex.assetrepo;

/**
 * Export job of an asset: the exported streams are gathered in the inherited sets while the
 * export task runs.
 */
public class AssetExport extends AssetImportExport
    {
    AssetExport()
        {
        }
    }
