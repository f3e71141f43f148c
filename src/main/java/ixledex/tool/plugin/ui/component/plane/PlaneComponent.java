/*
 * Provides the panel that turns a cutting plane on and off, orients it along an axis, flips its
 * side and requests a cut. Whether the plane is active is the visibility of the plane panel:
 * setActive shows or hides it, gives the plane change listener the current Plane or null, and can
 * broadcast an OnSelectionChangedEvent. Selection events from elsewhere come back through
 * onUnselectEvent, which keeps the plane active only while this PlaneObject is the selection. The
 * shared PlaneObject holds the plane state, and the injected PlaneRenderer draws it while active.
 */
package ixledex.tool.plugin.ui.component.plane;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Component;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;
import ixledex.tool.plugin.renderer.event.OnSelectionChangedEvent;
import ixledex.tool.plugin.ui.component.plane.event.PlaneCutEvent;
import ixledex.tool.plugin.ui.component.transform.event.TransformHistoryEvent;

import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Consumer;

@Component
@WidgetXml("/ixledex/tool/plugin/ui/component/plane/plane-component.ui.json")
public class PlaneComponent extends Panel {
    @BindToName("plane-button")
    private CheckBox button;
    @BindToName("plane-buttonTip")
    private Label buttonTip;
    @BindToName("plane-cut")
    private Label cut;
    @BindToName("plane-fillCut")
    private CheckBox fillCut;
    @BindToName("plane-inverseSide")
    private CheckBox inverseSide;
    @BindToName("plane-planePanel")
    private Panel planePanel;
    @Inject
    private PlaneRenderer planeRenderer;
    @BindToName("plane-setX")
    private Label setX;
    @BindToName("plane-setY")
    private Label setY;
    @BindToName("plane-setZ")
    private Label setZ;
    @Inject
    private PluginTool tool;
    /**
     * One plane exists for the component's lifetime; the renderer, the selection events and the
     * cut events all refer to this instance.
     */
    private final PlaneObject planeObject = new PlaneObject();
    /**
     * A no-op default lets setActive call it without null checks until a real listener replaces
     * it.
     */
    private Consumer<Plane> planeChangeListener = plane -> {};

    public PluginTool getTool() {
        return this.tool;
    }

    public PlaneRenderer getPlaneRenderer() {
        return this.planeRenderer;
    }

    public CheckBox getButton() {
        return this.button;
    }

    public Label getButtonTip() {
        return this.buttonTip;
    }

    public Panel getPlanePanel() {
        return this.planePanel;
    }

    public Label getSetX() {
        return this.setX;
    }

    public Label getSetY() {
        return this.setY;
    }

    public Label getSetZ() {
        return this.setZ;
    }

    public CheckBox getInverseSide() {
        return this.inverseSide;
    }

    public CheckBox getFillCut() {
        return this.fillCut;
    }

    public Label getCut() {
        return this.cut;
    }

    public PlaneObject getPlaneObject() {
        return this.planeObject;
    }

    public Consumer<Plane> getPlaneChangeListener() {
        return this.planeChangeListener;
    }

    /**
     * The listener is called only when the active state actually changes, not on axis changes or
     * side flips.
     */
    public void setPlaneChangeListener(Consumer<Plane> planeChangeListener) {
        this.planeChangeListener = planeChangeListener;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        this.buttonTip.setTextObject(TTxt.planeCutter);
        this.inverseSide.setTextObject(TTxt.planeInverseSide);
        this.fillCut.setTextObject(TTxt.planeFillCutArea);
        this.cut.setTextObject(TTxt.planeCut);
        // Every change applies the checkbox state and broadcasts it, so other selections are cleared
        // when the plane turns on.
        this.button.addChangeListener(e -> setActive(this.button.isSelected(), true));
        // Each axis button sets the normal, and pressing the axis already in use sends no history
        // event.
        this.setX.addActionListener(e -> setPlaneNormal(Vec3.AXIS_X));
        this.setY.addActionListener(e -> setPlaneNormal(Vec3.AXIS_Y));
        this.setZ.addActionListener(e -> setPlaneNormal(Vec3.AXIS_Z));
        // Flipping the side rebuilds the plane at once but sends no history event.
        this.inverseSide.addChangeListener(e -> this.planeObject.setInverseSide(this.inverseSide.isSelected()));
        this.cut.addActionListener(e -> sendCutEvent());
        // Called once here so the axis labels have text before any language change event arrives.
        onLangChanged();
    }

    /**
     * The axis labels come from a formatted text, so they are set again whenever the language
     * changes.
     */
    @EventListener(OnLangChangedEvent.class)
    public final void onLangChanged() {
        this.setX.setTextObject(TTxt.planeAlong.get("X"));
        this.setY.setTextObject(TTxt.planeAlong.get("Y"));
        this.setZ.setTextObject(TTxt.planeAlong.get("Z"));
    }

    public PluggableSceneViewRenderable.PluggableRenderer getPluggableRenderer() {
        return this.planeRenderer;
    }

    /**
     * There is no separate flag; the plane panel's visibility is the state.
     */
    public boolean isActive() {
        return this.planePanel.isVisible();
    }

    /**
     * Does nothing when the state already matches, so if the broadcast selection event reaches
     * onUnselectEvent again, nothing repeats. With send false only the panel and the listener
     * change. For example, turning on with send true shows the panel, passes the current Plane,
     * then dispatches a selection of the PlaneObject.
     */
    public void setActive(boolean active, boolean send) {
        if (active != this.planePanel.isVisible()) {
            this.planePanel.setVisible(active);
            if (active) {
                this.planeChangeListener.accept(this.planeObject.getPlane());
                if (send) {
                    this.tool.dispatchEvent(new OnSelectionChangedEvent(this.planeObject));
                }
            } else {
                this.planeChangeListener.accept(null);
                if (send) {
                    this.tool.dispatchEvent(new OnSelectionChangedEvent(null));
                }
            }
        }
    }

    /**
     * Any selection other than this PlaneObject, including null, turns the plane off without
     * rebroadcasting; selecting the PlaneObject turns it on.
     */
    @EventListener(OnSelectionChangedEvent.class)
    public void onUnselectEvent(Object unselect) {
        setActive(unselect == this.planeObject, false);
    }

    /**
     * Returns true only when an active plane was turned off, which also clears the selection for
     * other listeners; otherwise it returns false and changes nothing.
     */
    public boolean onEscape() {
        if (!isActive()) {
            return false;
        }
        setActive(false, true);
        return true;
    }

    /**
     * A null event means the rotation was unchanged, so nothing enters the history.
     */
    private void setPlaneNormal(Vec3 normal) {
        TransformHistoryEvent transformHistoryEvent = this.planeObject.setPlaneNormal(normal);
        if (transformHistoryEvent != null) {
            this.tool.dispatchEvent(transformHistoryEvent);
        }
    }

    /**
     * The cut button stays disabled until the dispatch's completion callback runs, so a second cut
     * cannot start in the meantime. The event gets a clone of the plane, not the live instance
     * that the PlaneObject keeps updating.
     */
    private void sendCutEvent() {
        this.cut.setEnabled(false);
        this.tool.dispatchEvent(new PlaneCutEvent(this.planeObject.getPlane().clone(), this.fillCut.isSelected()), () -> this.cut.setEnabled(true));
    }
}
