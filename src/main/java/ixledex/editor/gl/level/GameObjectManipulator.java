/*
 * Lets the editor's object manipulator move a game object asset. transform applies a delta to the
 * asset's transform and tells the game object editor. start deactivates the runtime node and end
 * restores the remembered active state, so the two must be called in pairs, start first.
 * setTransform is not supported and throws.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.ObjectManipulator;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Transform;

public class GameObjectManipulator extends GameObjectBoundable implements ObjectManipulator.IObjectWrapper {

    private boolean active;
    @Inject
    private Editor editor;
    @Inject
    private WorldEditorModule worldEditorModule;

    public GameObjectManipulator(WorldEditorModule module, GameObjectAsset gameObject) {
        super(gameObject);
        module.getTool().inject(this);
    }

    @Override
    public Transform getTransform(Transform dest) {
        return gameObject.getWorldTransform(dest);
    }

    @Override
    public void setTransform(final Transform transform) {
        throw new IllegalStateException();
    }

    @Override
    public void transform(Transform transformation) {
        final Level level = worldEditorModule.getEditLevel();
        final Transform t = new Transform();
        // In simulate mode the delta is applied in world space and then brought into the parent's
        // local space with the parent's world transform, because the asset stores a local
        // transform; in other modes it is added to the local transform directly.
        if (level.getMode() == Level.Mode.simulate) {
            final Transform tw = new Transform();
            gameObject.getWorldTransform(tw);
            t.add(tw, transformation);
            final GameObjectAsset parent = gameObject.getParent();
            if (parent != null) {
                parent.getWorldTransform(tw);
                t.inverseMultiply(tw, t);
            }
        }
        else {
            gameObject.getTransform(t);
            t.add(t, transformation);
        }
        gameObject.setTransform(t);
        editor.getGameObjectEditor().onTransformChange(gameObject);
    }

    @Override
    public void start() {
        final GameObject g = gameObject.get();
        active = g.isNodeActive();
        g.setNodeActive(false);
    }

    @Override
    public void end() {
        gameObject.get().setNodeActive(active);
    }
}
