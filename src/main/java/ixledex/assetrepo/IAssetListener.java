/*
 * Callback interface for changes in the asset repository, with one method per asset kind: anim
 * graphs, game objects, levels, materials, material graphs, models, motions, retarget info,
 * splines and textures. Each call carries a SyncEvent naming the change.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.retarget.RetargetInfo;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.spline.Spline;

public interface IAssetListener
    {
    /**
     * The four kinds of change that every callback can report.
     */
    enum SyncEvent { add, move, remove, refresh }

    void animGraphEvent(AssetNode<AnimGraph> node, AssetNode<AnimGraph> other, SyncEvent e);

    void gameObjectEvent(GameObjectAsset d, SyncEvent e);

    void levelEvent(LevelAsset d, SyncEvent e);

    void materialEvent(MaterialInRepo d, MaterialInRepo other, SyncEvent e);

    void materialGraphEvent(MaterialGraphInRepo d, MaterialGraphInRepo other, SyncEvent e);

    /**
     * Model and motion callbacks name their two asset parameters senderOld and senderNew, while
     * game object and level callbacks take a single asset.
     */
    void modelEvent(ModelInRepo senderOld, ModelInRepo senderNew, SyncEvent e);

    void motionEvent(MotionInRepo senderOld, MotionInRepo senderNew, SyncEvent e);

    void retargetInfoEvent(AssetNode<RetargetInfo> file, AssetNode<RetargetInfo> other, SyncEvent e);

    void splineEvent(AssetNode<Spline> node, AssetNode<Spline> other, SyncEvent e);

    void textureEvent(TextureInRepo d, TextureInRepo other, SyncEvent e);
    }
