/*
 * Previews a model asset that loads asynchronously through WithAsyncModel, with the camera
 * manipulator framed on that model. Overlay widgets show one AnimWidget per sub-model that has
 * animations, for choosing and scrubbing an animation, plus a LOD combo box. These widgets are
 * rebuilt together with the model in `onRebuild`. Animation advances only while the tile is
 * selected. When the browser is not in gallery view and the model contains only motions, rendering
 * asks the screen controller to browse those motions instead.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.renderer.with.WithAsyncModel;

import com.ixledex.animation.Animation;
import com.ixledex.font.Anchor;
import com.ixledex.math.Color4;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.util.Array;

final class PreviewItemModel extends PreviewItemPanel<ModelInRepo> implements ISceneViewRenderable {
    private final WithAsyncModel withAsyncModel;
    private ComboBox<String> lods;
    private Panel animationsPanel;
    /**
     * The two injected fields are not set by the constructor. They are used only in
     * `renderPreview`.
     */
    @Inject
    private AssetBrowser assetBrowser;
    @Inject
    private ScreenController screenController;

    public PreviewItemModel(WorldEditorModule editor, ModelInRepo asset, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName);
        setType(TTxt.model);
        withAsyncModel = new WithAsyncModel(editor.getSettings().getRenderOptions());
        withCameraManipulator.setVolume(withAsyncModel);
        onRebuild();
    }

    @Override
    protected void registerWidgets() {
        setRenderable(this);

        animationsPanel = new Panel();
            animationsPanel.setName("animationsPanel");
            animationsPanel.setLocation(10, -10);
            animationsPanel.setLocationAnchor(Anchor.TopLeft);
            animationsPanel.setLocationRefAnchor(Anchor.TopLeft);
            animationsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
            animationsPanel.setVisible(false);
        add(animationsPanel);

        lods = new ComboBox<>();
            lods.setLocation(-5, 5);
            lods.setLocationAnchor(Anchor.BotRight);
            lods.setLocationRefAnchor(Anchor.BotRight);
            // The combo index is used directly as the LOD level. Entry i is labelled with
            // `lodi(i)`, so index 2 selects LOD 2.
            lods.addChangeListener(event -> withAsyncModel.setLodLevel(lods.getSelectedIndex()));
        add(lods);
    }

    @Override
    public void hideTitle(boolean state) {
        super.hideTitle(state);
        // Hiding the title hides both overlays. Showing it shows them again regardless of
        // selection, until `updateForSelected` runs again.
        animationsPanel.setVisible(!state);
        lods.setVisible(!state);
    }

    @Override
    protected void updateForSelected() {
        super.updateForSelected();
        animationsPanel.setVisible(isSelected());
        syncLodVisible();
    }

    private void syncLodVisible() {
        // The LOD combo appears only when the tile is selected, the model is loaded and there is
        // more than one LOD. A model with a single LOD gets no combo.
        lods.setVisible(isSelected() && isLoaded() && lods.getNumElements() > 1);
    }

    @Override
    protected boolean isLoaded() {
        return withAsyncModel.isLoaded();
    }

    @Override
    protected boolean isFailed() {
        return false;
    }

    @Override
    protected String getPreviewName(ModelInRepo asset) {
        return relativize(asset.getID());
    }

    @Override
    public void update(long delta) {
        // Unselected tiles pass a delta of 0, so their animation stays frozen.
        withAsyncModel.update(!isSelected() ? 0 : delta);
    }

    @Override
    public void renderPreview(IGLApi gl, SceneView sceneView) {
        ModelInRepo asset = this.asset;
        // The redirect is checked on every render. It runs only outside gallery view, for a model
        // that holds motions only and has at least one motion.
        if (!assetBrowser.isGalleryView()) {
            if (asset.isMotionOnly(false)) {
                Array<MotionAssetInRepo> motions = asset.getMotions(false);
                if (!motions.isEmpty()) {
                    screenController.requestBrowseAssets(motions);
                }
            }
        }

        withAsyncModel.render(gl);
    }

    @Override
    public final void destroy(IGLApi gl) {
        clearAnims();
        withCameraManipulator.destroy(gl);
        withAsyncModel.destroy(gl);
    }

    @Override
    protected void onRebuild() {
        withAsyncModel.setAsyncModel(asset.getAsyncModel(), true);
        // Animation widgets and LOD entries are rebuilt from whatever model is available at this
        // point. Before loading finishes, `rebuildLods` finds 0 LODs.
        rebuildAnims();
        rebuildLods();
    }

    @Override
    protected MenuPopup createPopup() {
        ModelPopup popup = new ModelPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }

    private void clearAnims() {
        animationsPanel.removeAll();
    }

    private void rebuildAnims() {
        clearAnims();

        // Fixes the panel width at 250.
        animationsPanel.setSize(250, 0);

        // Keeps only sub-models that have at least one animation. The 3 is just the initial
        // capacity.
        Array<Model> modelList = new Array<>(3);
        for (Model renderable : Utils.listModels(withAsyncModel.getModel())) {
            if (renderable.getNumAnimations() > 0) {
                modelList.add(renderable);
            }
        }

        for (Model model : modelList) {
            // A name is passed only when more than one sub-model is animated. With one model the
            // label reads "Anim:", and with two each label reads "<model name>:".
            AnimWidget animWidget = new AnimWidget(model, modelList.size() > 1 ? model.name : null);
            Constraint constraint = animWidget.getConstraint();
                constraint.fillWidth = true;
                constraint.fillHeight = true;
                constraint.weightX = 1f;
            animationsPanel.add(animWidget);
        }
    }

    private void rebuildLods() {
        int numLods = 0;
        if (isLoaded()) {
            // The LOD count is taken from the first child of the loaded model.
            Model model = withAsyncModel.getModel().getChilds().get(0);
            numLods = model.getNumLodLevels();
        }

        Array<String> values = new Array<>();
        // For example, 3 LODs produce the three entries `lodi(0)`, `lodi(1)` and `lodi(2)`.
        for (int i = 0; i < numLods; ++i) {
            values.add(TTxt.lodi.get(i));
        }
        lods.setElements(values);

        syncLodVisible();
    }

    /**
     * Controls for one model: a label in column 0 and an animation combo in column 1 of row 0,
     * plus, for animations with non-zero length, a scrub slider in column 1 with gridY -1.
     */
    class AnimWidget extends Panel {
        final Label modelName;
        final ComboBox<Animation> list;
        final Slider slider;

        AnimWidget(Model model, String name) {
            Animation[] animations = Utils.getAnimations(model);

            modelName = new Label();
                // The label uses the model's own name. The `name` argument only decides whether
                // the name or "Anim:" is shown.
                modelName.setText(name != null ? model.name + ":" : "Anim:");
                modelName.setColor(Color4.WHITE);
                Constraint constraint = modelName.getConstraint();
                    constraint.gridX = 0;
                    constraint.gridY = 0;
                    constraint.anchor = Anchor.Center;
            add(modelName);

            list = new ComboBox<>();
                list.setColor(Color4.WHITE);
                list.setColorOver(Color4.GREEN);
                list.setElements(animations);
                list.addChangeListener(event -> {
                    Animation value = list.getSelectedElement();
                    // Picking an entry sets it as the current animation on the model's context.
                    model.getAnimationContext().setAnimation(value);
                });
                constraint = list.getConstraint();
                    constraint.gridX = 1;
                    constraint.gridY = 0;
                    constraint.fillWidth = true;
                    constraint.fillHeight = true;
                    constraint.weightX = 1f;
                    constraint.anchor = Anchor.Center;
            add(list);

            Animation animation = model.getAnimationContext().getAnimation();
            // A slider is created only when the animation that is current at construction has end
            // greater than start. Otherwise `slider` stays null.
            if (animation.end > animation.start) {
                slider = new Slider() {
                    @Override
                    public void update(UI gui, long delta) {
                        AnimationContext animationContext = model.getAnimationContext();
                        float time = (float) animationContext.getAnimationContextTime();
                        Animation animation = animationContext.getAnimation();

                        // On each UI update, the slider is moved to the current playback
                        // progression.
                        AnimWidget.this.slider.setPercent(animation.getProgression(time));

                        super.update(gui, delta);
                    }
                };
                slider.setLockOnAdjusting(true);
                slider.setSize(0, 16);
                slider.addChangeListener(event -> {
                    // Only changes made while the user is dragging seek the animation. The slider
                    // percent is mapped back to an animation time through `getTime`.
                    if (slider.isValueAdjusting()) {
                        AnimationContext animationContext = model.getAnimationContext();
                        float time = animationContext.getAnimation().getTime(slider.getPercent());
                        animationContext.setAnimationTime(time);
                    }
                });
                constraint = slider.getConstraint();
                    constraint.gridX = 1;
                    constraint.gridY = -1;
                    constraint.fillWidth = true;
                    constraint.fillHeight = true;
                    constraint.weightX = 1f;
                add(slider);
            } else {
                slider = null;
            }

            setLayout(new GridLayout());
        }
    }
}
