/*
 * Carries one asset change: the category it concerns, the kind of change, and the assets affected,
 * all fixed at construction.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.asset.IAsset;

import com.ixledex.util.Array;

public class AssetUpdateEvent {

    public enum Kind {
        OnAdd, OnRemove, OnRename, Unknown
    }


    public enum Which {
        Models, Motions, AnimGraphs, RetargetInfos, Materials, Textures, Asset
    }

    private final Which which;
    private final AssetUpdateEvent.Kind kind;
    private final Array<IAsset> assetLists;


    public AssetUpdateEvent(Which which, AssetUpdateEvent.Kind kind, Array<IAsset> assetLists) {
        this.which = which;
        this.kind = kind;
        this.assetLists = assetLists;
    }
}
