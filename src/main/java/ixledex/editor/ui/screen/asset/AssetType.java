/*
 * Classifies a repository asset into one of the listed kinds by testing its runtime type. Game
 * objects are split further by asking the module's actions whether the object is a bank. Anything
 * unmatched, including null, maps to NotAnAsset.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;

import com.ixledex.animation.graph.AnimGraph;

public enum AssetType {
    Model,
    MotionAsset,
    MotionRetarget,
    AnimGraph,
    Material,
    MaterialGraph,
    Texture,
    GameObject,
    GameObjectBank,
    NotAnAsset;

    public static AssetType getType(WorldEditorModule worldEditorModule, IAsset asset) {
        // Checks run in this order and the first match wins, so an asset implementing several of
        // these types gets the earliest kind.
        if (asset instanceof ModelInRepo)
            return AssetType.Model;
        if (asset instanceof MotionAssetInRepo)
            return AssetType.MotionAsset;
        if (asset instanceof MotionRetargetInRepo)
            return AssetType.MotionRetarget;
        if (asset instanceof TextureInRepo)
            return AssetType.Texture;
        if (asset instanceof MaterialInRepo)
            return AssetType.Material;
        if (asset instanceof MaterialGraphInRepo)
            return AssetType.MaterialGraph;
        if (asset instanceof GameObjectAsset) {
            GameObjectAsset gameObjectAsset = (GameObjectAsset) asset;
            // The module is needed only for this bank check; the other kinds ignore it.
            if (worldEditorModule.getActions().isGameObjectBank(gameObjectAsset))
                return GameObjectBank;
            return GameObject;
        }
        // Anim graphs are recognised as an AssetNode whose value is an AnimGraph.
        if (asset instanceof AssetNode && ((AssetNode)asset).value instanceof AnimGraph)
            return AssetType.AnimGraph;
        return AssetType.NotAnAsset;
    }
}
