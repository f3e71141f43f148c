/*
 * Bundles a game object, its collision shapes, an answer callback and a collision edit into one
 * holder whose package-private fields other classes in this package read directly.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.tool.api.IAnswer;

public class CollisionContext {

    GameObjectAsset gameObject;
    CollisionShapeAsset[] collisionShapeAsset;
    /**
     * Takes the same array type that CollisionEdit.buildCollisionShapeAsset returns.
     */
    IAnswer<CollisionShapeAsset[]> callback;
    /**
     * Kept apart from collisionShapeAsset, which is not synced with this edit's shapes here.
     */
    CollisionEdit edit;

    public CollisionContext(GameObjectAsset gameObject, CollisionShapeAsset[] collisionShapeAsset,
                            IAnswer<CollisionShapeAsset[]> callback, CollisionEdit edit) {
        super();
        this.gameObject = gameObject;
        this.collisionShapeAsset = collisionShapeAsset;
        this.callback = callback;
        this.edit = edit;
    }
}
