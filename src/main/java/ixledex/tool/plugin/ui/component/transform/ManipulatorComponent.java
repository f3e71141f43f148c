/*
 * Edits the transform of the selected object through three radio buttons (translate, rotate,
 * scale) and a value panel for each. A selection event wraps the object in a new
 * ManipulatorService, which is shared with the injected ManipulatorRenderer. The value panels
 * write edits into that service, and the sync methods read its values back into the panels. The
 * radio selection gives the mode; combined with the world/local axis setting of the rotate or
 * scale panel, it gives the ManipulatorType passed to the renderer. Move-to-center and
 * move-to-ground requests are sent as tool events, handled by the listener methods here, and shift
 * the object using its world bounding box.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Component;
import ixledex.tool.plugin.inject.EventAsync;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;
import ixledex.tool.plugin.renderer.event.OnSelectionChangedEvent;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.plugin.ui.component.transform.event.MoveToCenterEvent;
import ixledex.tool.plugin.ui.component.transform.event.MoveToGroundEvent;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import java.util.function.Consumer;

@Component
@WidgetXml(value = "/ixledex/tool/plugin/ui/component/transform/manipulator-component.ui.json")
public class ManipulatorComponent extends Panel {

    /**
     * Step size given to all three value panels in widgetAutoInit.
     */
    private static final float INCREMENT = 0.5f;

    @Inject
    private ComponentConfiguration componentConfiguration;

    @Inject
    private ManipulatorRenderer manipulatorRenderer;

    /**
     * Null while nothing transformable is selected, and replaced with a fresh instance on each
     * selection; the renderer receives the same instance in setTransformable.
     */
    private ManipulatorService manipulatorService;

    @BindToName("manipulator-rotate")
    private RadioButton rotate;

    @BindToName("manipulator-rotatePanel")
    private Panel rotatePanel;

    @BindToName("manipulator-rotateTip")
    private Label rotateTip;

    @BindToName("manipulator-rotateValue")
    private RotatePanel rotateValue;

    @BindToName("manipulator-scale")
    private RadioButton scale;

    @BindToName("manipulator-scalePanel")
    private Panel scalePanel;

    @BindToName("manipulator-scaleTip")
    private Label scaleTip;

    @BindToName("manipulator-scaleValue")
    private ScalePanel scaleValue;

    @Inject
    private PluginTool tool;

    @BindToName("manipulator-translate")
    private RadioButton translate;

    @BindToName("manipulator-translatePanel")
    private Panel translatePanel;

    @BindToName("manipulator-translateTip")
    private Label translateTip;

    @BindToName("manipulator-translateToCenter")
    private Label translateToCenter;

    @BindToName("manipulator-translateToGround")
    private Label translateToGround;

    @BindToName("manipulator-translateValue")
    private TranslatePanel translateValue;

    /**
     * Its selected button is what getManipulatorMode reads, with no selection meaning NONE.
     */
    private RadioGroup modeGroup = new RadioGroup();

    /**
     * Defaults to a consumer that ignores its input, so a caller can invoke it without checking
     * for null.
     */
    private Consumer<String> editingValueConsumer = s -> { };

    public PluginTool getTool() {
        return tool;
    }

    public ManipulatorRenderer getManipulatorRenderer() {
        return manipulatorRenderer;
    }

    public ComponentConfiguration getComponentConfiguration() {
        return componentConfiguration;
    }

    /// Widgets

    public RadioButton getTranslate() {
        return translate;
    }

    public Panel getTranslatePanel() {
        return translatePanel;
    }

    public Label getTranslateTip() {
        return translateTip;
    }

    public TranslatePanel getTranslateValue() {
        return translateValue;
    }

    public Label getTranslateToCenter() {
        return translateToCenter;
    }

    public Label getTranslateToGround() {
        return translateToGround;
    }

    public RadioButton getRotate() {
        return rotate;
    }

    public Panel getRotatePanel() {
        return rotatePanel;
    }

    public Label getRotateTip() {
        return rotateTip;
    }

    public RotatePanel getRotateValue() {
        return rotateValue;
    }

    public RadioButton getScale() {
        return scale;
    }

    public Panel getScalePanel() {
        return scalePanel;
    }

    public Label getScaleTip() {
        return scaleTip;
    }

    public ScalePanel getScaleValue() {
        return scaleValue;
    }

    public RadioGroup getModeGroup() {
        return modeGroup;
    }

    public ManipulatorService getManipulatorService() {
        return manipulatorService;
    }

    public Consumer<String> getEditingValueConsumer() {
        return editingValueConsumer;
    }

    public void setEditingValueConsumer(Consumer<String> editingValueConsumer) {
        this.editingValueConsumer = editingValueConsumer;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // The lines below dereference the @BindToName widget fields, so this binding has to run
        // before them.
        bindTo(this);

        modeGroup.add(translate);
        modeGroup.add(rotate);
        modeGroup.add(scale);
        // Any change of selection recomputes panel visibility and the manipulator type sent to the
        // renderer.
        modeGroup.addChangeListener(changeEvent -> syncManipulatorType());

        translateTip.setTextObject(TTxt.translate);
        rotateTip.setTextObject(TTxt.rotate);
        scaleTip.setTextObject(TTxt.scale);

        translateToCenter.setTextObject(TTxt.translate_to_center);
        translateToGround.setTextObject(TTxt.translate_to_ground);

        translateValue.setIncrement(INCREMENT);
        rotateValue.setIncrement(INCREMENT);
        scaleValue.setIncrement(INCREMENT);

        // Each listener reads manipulatorService when the event fires, so an edit goes to
        // whichever object is selected at that moment.
        translateValue.addChangeListener(changeEvent -> manipulatorService.setPosition(translateValue.getPosition()));
        rotateValue.addChangeListener(changeEvent -> manipulatorService.setRotation(rotateValue.getRotation()));
        scaleValue.addChangeListener(changeEvent -> manipulatorService.setScale(scaleValue.getScale()));

        // Toggling world versus local axis re-derives the type, for example ROTATE_WORLD becomes
        // ROTATE_LOCAL.
        rotateValue.getLocalAxis().addChangeListener(changeEvent -> syncManipulatorType());
        scaleValue.getLocalAxis().addChangeListener(changeEvent -> syncManipulatorType());

        // Manipulator events

        translateToCenter.addActionListener(actionEvent -> tool.dispatchEvent(new MoveToCenterEvent()));
        // Both actions go through the tool's event dispatch and are handled by moveToCenter and
        // moveToGround below.
        translateToGround.addActionListener(actionEvent -> tool.dispatchEvent(new MoveToGroundEvent()));
    }

    /**
     * Runs after injection. It starts with no object, so the component is disabled and the panels
     * are cleared. It then forces the type to NONE, so the renderer starts without a manipulator.
     */
    @PostConstruct
    private void postConstruct() {
        // Manipulator management

        setTransformable(null);
        syncManipulatorType();
        setManipulatorType(ManipulatorType.NONE);
    }

    public PluggableSceneViewRenderable.PluggableRenderer getPluggableRenderer() {
        return manipulatorRenderer;
    }

    public void setManipulatorMode(ManipulatorMode manipulatorMode) {
        // Only moves the radio selection; NONE maps to no selected button.
        switch (manipulatorMode) {
            case TRANSLATE:
                modeGroup.setSelected(translate);
                break;
            case ROTATE:
                modeGroup.setSelected(rotate);
                break;
            case SCALE:
                modeGroup.setSelected(scale);
                break;
            case NONE:
                modeGroup.setSelected(null);
                break;
        }
    }

    public ManipulatorMode getManipulatorMode() {
        RadioButton selection = modeGroup.getSelected();

        // Buttons are compared by identity with the bound fields; no selection gives NONE.
        if (selection == translate) {
            return ManipulatorMode.TRANSLATE;
        }
        if (selection == rotate) {
            return ManipulatorMode.ROTATE;
        }
        if (selection == scale) {
            return ManipulatorMode.SCALE;
        }

        return ManipulatorMode.NONE;
    }

    private void syncManipulatorType() {
        // Only the panel for the current mode is shown, and that panel is refreshed from the
        // service before the type is chosen.
        ManipulatorMode manipulatorMode_ = getManipulatorMode();

        translatePanel.setVisible(manipulatorMode_ == ManipulatorMode.TRANSLATE);
        rotatePanel.setVisible(manipulatorMode_ == ManipulatorMode.ROTATE);
        scalePanel.setVisible(manipulatorMode_ == ManipulatorMode.SCALE);

        ManipulatorType manipulatorType_;
        if (manipulatorMode_ == ManipulatorMode.TRANSLATE) {
            // The translation is at world position.
            manipulatorType_ = ManipulatorType.TRANSLATE_WORLD;

            syncPosition();
        } else if (manipulatorMode_ == ManipulatorMode.ROTATE) {
            // The rotation is by world or local axis.
            manipulatorType_ = rotateValue.isWorldAxis() ? ManipulatorType.ROTATE_WORLD : ManipulatorType.ROTATE_LOCAL;

            syncRotation();
        } else if (manipulatorMode_ == ManipulatorMode.SCALE) {
            // The scale is by world or local axis.
            manipulatorType_ = scaleValue.isWorldAxis() ? ManipulatorType.SCALE_WORLD : ManipulatorType.SCALE_LOCAL;

            syncScale();
        } else {
            manipulatorType_ = ManipulatorType.NONE;
        }

        // setManipulatorType also reselects the matching button and axis flag, so the widgets and
        // the renderer agree.
        setManipulatorType(manipulatorType_);
    }

    public void setManipulatorType(ManipulatorType manipulatorType) {
        // Each case puts the widgets into the state that getManipulatorMode and isWorldAxis read
        // back; for example, ROTATE_LOCAL selects the rotate button and clears its world-axis
        // flag.
        switch (manipulatorType) {
            case TRANSLATE_WORLD:
                modeGroup.setSelected(translate);
                break;
            case ROTATE_LOCAL:
                modeGroup.setSelected(rotate);
                rotateValue.setWorldAxis(false);
                break;
            case ROTATE_WORLD:
                modeGroup.setSelected(rotate);
                rotateValue.setWorldAxis(true);
                break;
            case SCALE_LOCAL:
                modeGroup.setSelected(scale);
                scaleValue.setWorldAxis(false);
                break;
            case SCALE_WORLD:
                modeGroup.setSelected(scale);
                scaleValue.setWorldAxis(true);
                break;
            case NONE:
                modeGroup.setSelected(null);
                break;
        }

        // The renderer is updated after the widgets, for every type including NONE.
        manipulatorRenderer.setManipulatorType(manipulatorType);
    }

    @EventAsync
    @EventListener(MoveToCenterEvent.class)
    public void moveToCenter() {
        boolean zUp = componentConfiguration.isZUp();

        // Negates the bottom-center of the world box and translates by it, so the box ends
        // centered on the origin with its bottom at zero. Example with z up: min (2,4,1) and max
        // (4,8,3) give center (3,6,2). The z value is replaced by 1, and negation gives
        // (-3,-6,-1). Afterwards the box spans (-1,-2,0) to (1,2,2).
        Box box = manipulatorService.getVolume(true);
        Vec3 centerV = box.getCenter(new Vec3());
        if (zUp) {
            centerV.z = box.getMin().z;
        } else {
            centerV.y = box.getMin().y;
        }
        centerV.multiply(-1.0f);
        // An object already in place needs no change, so neither the service nor the panel is
        // touched.
        if (centerV.isZeroVector()) {
            return;
        }

        manipulatorService.translate(centerV);
        syncPosition();
    }

    @EventAsync
    @EventListener(MoveToGroundEvent.class)
    public void moveToGround() {
        boolean zUp = componentConfiguration.isZUp();

        // Only the up axis changes: the position is lowered by the box minimum on that axis.
        // Example with y up: position y 5 and box min y 2 give y 3, which puts the box bottom at
        // zero.
        Box box = manipulatorService.getVolume(true);
        Vec3 centerV = box.getCenter(new Vec3());
        Vec3 minV = box.getMin();
        float minVal = zUp ? minV.z : minV.y;
        // A minimum of exactly zero means the bottom already rests on the ground plane.
        if (minVal == 0) {
            return;
        }

        // The box center is overwritten here; the current position is the value that gets shifted.
        centerV.set(manipulatorService.getPosition());
        if (zUp) {
            centerV.z -= minVal;
        } else {
            centerV.y -= minVal;
        }

        manipulatorService.setPosition(centerV);
        syncPosition();
    }

    @EventListener(OnSelectionChangedEvent.class)
    public void onSelectEvent(Object object) {
        // Anything that is not an ITransformable, null included, clears the component as if
        // nothing were selected.
        setTransformable(object instanceof ITransformable ? (ITransformable)object : null);
    }

    private void setTransformable(ITransformable transformable) {
        manipulatorService = transformable == null ? null : new ManipulatorService(transformable);
        manipulatorRenderer.setManipulatorService(manipulatorService);
        // With no object the whole panel is disabled.
        setEnabled(transformable != null);

        // The scale panel edits through a wrapper, so its writes also refresh the translate and
        // rotate panels.
        scaleValue.setTransformable(transformable == null ? null : new TransformableWrapper(manipulatorService));
        // All panels are cleared first; for a non-null object, syncManipulatorType then refills
        // the visible one.
        translateValue.setPosition(null);
        rotateValue.setRotation(null);
        scaleValue.setScale(null);

        if (transformable == null) {
            setManipulatorType(ManipulatorType.NONE);
        } else {
            // The move-to actions need a bounding volume, so they are shown only for IBoundable
            // objects.
            translateToCenter.setVisible(transformable instanceof IBoundable);
            translateToGround.setVisible(transformable instanceof IBoundable);
            syncManipulatorType();
        }
    }

    /**
     * Each sync copies one part of the service's transform into its panel and needs
     * manipulatorService to be set.
     */
    protected void syncPosition() {
        translateValue.setPosition(manipulatorService.getPosition());
    }

    protected void syncRotation() {
        rotateValue.setRotation(manipulatorService.getRotation());
    }

    protected void syncScale() {
        scaleValue.setScale(manipulatorService.getScale());
    }

    /**
     * Returns true when the escape was consumed. setManipulatorType(NONE) already deselects the
     * radio group. The second branch therefore runs only when a mode is selected while the
     * renderer shows no manipulator.
     */
    public boolean onEscape() {
        // Escape the manipulator type.
        if (manipulatorRenderer.getManipulatorType() != ManipulatorType.NONE) {
            setManipulatorType(ManipulatorType.NONE);
            return true;
        }

        // Escape the manipulator mode.
        if (getManipulatorMode() != ManipulatorMode.NONE) {
            setManipulatorMode(ManipulatorMode.NONE);
            return true;
        }
        return false;
    }

    /**
     * Adapts the current service to ITransformable and IBoundable for the scale panel.
     */
    private class TransformableWrapper implements ITransformable, IBoundable {
        private final ManipulatorService manipulatorService;

        public TransformableWrapper(ManipulatorService manipulatorService) {
            this.manipulatorService = manipulatorService;
        }

        @Override
        public Transform getTransform(Transform transformStore) {
            return manipulatorService.getTransform(transformStore);
        }

        @Override
        public void setTransform(Transform transform) {
            manipulatorService.setTransform(transform);
            // The new transform may change position or rotation, so both of those panels are
            // refreshed.
            syncPosition();
            syncRotation();
        }

        @Override
        public IVolume getVolume(int options) {
            // Bit 0x10000000 requests the volume in world space.
            boolean worldRelative = (options & 0x10000000) != 0;
            // The option bit is reduced to the boolean the service takes.
            return manipulatorService.getVolume(worldRelative);
        }
    }
}
