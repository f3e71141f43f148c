/*
 * Previews a game object asset by building a small level whose single root object extends the
 * asset, then rendering that level into the tile's scene view. The camera manipulator is framed on
 * the level's bounds. The tile always reports itself as loaded and never as failed, and its update
 * and rebuild hooks do nothing. Destroying it releases both the camera manipulator and the level.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.asset.popup.GameObjectBankPopup;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.visibility.IBoundable;

final class PreviewItemGameObject extends PreviewItemPanel<GameObjectAsset> implements ISceneViewRenderable {
    private final PreviewGameObject previewGameObject;

    public PreviewItemGameObject(WorldEditorModule editor, GameObjectAsset asset, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName);
        setType(WorldEditorTxt.gameObject);

        previewGameObject = new PreviewGameObject(editor, asset);
        // The level is built by the line above, so the camera is framed on bounds that already
        // exist.
        withCameraManipulator.setVolume(previewGameObject.getVolume());

        onRebuild();
    }

    @Override
    protected void registerWidgets() {
        setRenderable(this);
    }

    @Override
    protected String getPreviewName(GameObjectAsset asset) {
        return relativize(asset.getID());
    }

    @Override
    public void update(long delta) {
    }

    @Override
    public void renderPreview(IGLApi gl, SceneView sceneView) {
        previewGameObject.render(gl, getSceneView());
    }

    @Override
    public final void destroy(IGLApi gl) {
        withCameraManipulator.destroy(gl);
        previewGameObject.destroy(gl);
    }

    @Override
    protected void onRebuild() {
    }

    @Override
    protected MenuPopup createPopup() {
        GameObjectBankPopup popup = new GameObjectBankPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }

    @Override
    protected boolean isFailed() {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return true;
    }

    /**
     * Owns the temporary Level that exists only for this preview. Its lifetime ends when the
     * tile's destroy calls its destroy.
     */
    private static class PreviewGameObject implements IDestroyable {
        private final Level level;

        public PreviewGameObject(WorldEditorModule editor, GameObjectAsset asset) {
            // A level asset with no source. A root object is added with no parent and then made to
            // extend the previewed asset, so the level shows the asset through that root.
            LevelAsset levelAsset = new LevelAsset(null);
            GameObjectAsset root = new GameObjectAsset();
                levelAsset.addGameObject(null, root);
                levelAsset.setGameObjectExtend(root, asset);

            level = new Level(editor, levelAsset);
            // The level must be initialised before it is rendered.
            level.init();
        }

        public void render(IGLApi gl, SceneView sceneView) {
            level.updateAndRender(gl, sceneView);
        }

        @Override
        public void destroy(IGLApi gl) {
            level.destroy(gl);
        }

        /**
         * Returns the level itself as the boundable that the camera manipulator frames.
         */
        public IBoundable getVolume() {
            return level.get();
        }
    }
}
