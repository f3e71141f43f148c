/*
 * Previews a motion asset as an animated skeleton through a MotionInstance, which is recreated on
 * each rebuild and framed by the camera manipulator. A slider at the top, visible only while the
 * tile is selected, is set to the instance's progression on every render and seeks the motion
 * while the user drags it. Releasing the space bar records a request that the next render applies
 * by flipping the instance's active flag. While the flag is off, the preview name is wrapped in
 * the paused text. Playback advances only while the tile is selected.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.asset.popup.MotionPopup;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Slider;

final class PreviewItemMotion extends PreviewItemPanel<MotionInRepo> implements ISceneViewRenderable {
    private static final String objectViewSliderName = "objectview-slider";

    /**
     * Replaced on every `onRebuild`. The constructor calls `onRebuild`, so the field is set once
     * construction finishes, although `registerWidgets` runs before that.
     */
    private MotionInstance instance;

    /**
     * Set by the key handler, then consumed and cleared in the next `renderPreview`, so each space
     * release toggles the active flag once.
     */
    private boolean requestPauseChange;
    private Slider slider;

    public PreviewItemMotion(WorldEditorModule editor, MotionInRepo asset, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName);

        if (asset instanceof MotionRetargetInRepo) {
            setType(TTxt.motionRetarget);
        } else {
            setType(TTxt.motion);
        }
        onRebuild();
    }

    @Override
    protected void registerWidgets() {
        setRenderable(this);

        slider = new Slider() {
            @Override
            public void update(UI gui, long delta) {
                // Each update sizes the slider to the tile's on-screen width minus 40, with a
                // height of 20.
                setSize(PreviewItemMotion.this.getWidthOnScreen() - 40, 20);
                super.update(gui, delta);
            }
        };
        slider.setName(objectViewSliderName);
        slider.setLockOnAdjusting(true);
            slider.setLocation(0, -10);
            slider.setLocationAnchor(Anchor.TopCenter);
            slider.setLocationRefAnchor(Anchor.TopCenter);
            slider.addChangeListener(event -> {
                if (slider.isValueAdjusting()) {
                    float progression = slider.getPercent();
                    // Seeks only during a user drag, so the `setPercent` call in `renderPreview`
                    // is not turned into a seek.
                    instance.setProgression(progression);
                }
            });
        add(slider);
    }

    @Override
    protected void updateForSelected() {
        super.updateForSelected();
        slider.setVisible(isSelected());
    }

    @Override
    protected boolean isLoaded() {
        return instance.isLoaded();
    }

    @Override
    protected boolean isFailed() {
        return instance.isLoadingFailed();
    }

    @Override
    protected String getPreviewName(MotionInRepo asset) {
        String name = relativize(asset.getID());
        // The active flag changes only the displayed name here.
        if (!instance.isActive()) {
            name = WorldEditorTxt.paused.get(name);
        }
        return name;
    }

    @Override
    public void update(long delta) {
        // Unselected tiles pass a delta of 0, so their motion does not advance.
        instance.update(!isSelected() ? 0 : delta);
    }

    @Override
    public void renderPreview(IGLApi gl, SceneView sceneView) {
        final MotionInstance instance = this.instance;
        instance.render(gl);


        if (requestPauseChange) {
            requestPauseChange = false;
            instance.setActive(!instance.isActive());
        }

        // Syncs the slider to the instance every frame. It reads 0 while the motion is still
        // loading.
        slider.setPercent(instance.progression);
    }

    @Override
    public final void destroy(IGLApi gl) {
        withCameraManipulator.destroy(gl);
    }

    @Override
    protected void onRebuild() {
        // The new instance becomes the camera's volume, replacing the previous instance.
        instance = new MotionInstance(asset.getAsyncMotion());
        withCameraManipulator.setVolume(instance);
    }

    @Override
    protected MenuPopup createPopup() {
        MotionPopup popup = new MotionPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }

    @Override
    protected boolean onKeyReleased(UI gui, KeyEvent event) {
        boolean result = super.onKeyReleased(gui, event);
        // space bar toggles pause
        if (event.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) {
            requestPauseChange = true;
            result = true;
        }
        return result;
    }
}
