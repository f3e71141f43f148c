/*
 * Builds the parameter controls shown on an animation graph node in the editor and keeps them in
 * step with the node. register picks one setup routine by the node's runtime type. Each routine
 * adds widgets to a params panel, writes user edits into the node between fireBeforeChange and
 * fireAfterChange, and queues Updater callbacks. The lazily created updater list is replayed by
 * update on each frame and by updateAnimations, updateInputs and updateParams, so widgets follow
 * values driven elsewhere. Fields are read and written by name through reflection, and nodes whose
 * class declares addInput get add and remove input entries in the popup menu.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.ui.UiReader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendDirectionalNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.BlendPerJointNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.PostureOffsetNode;
import com.ixledex.animation.graph.RandomNode;
import com.ixledex.animation.graph.SwitchNode;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.lang.reflect.Method;
import java.util.Objects;

public class GraphNodeWidget extends ixledex.tool.ui.grapheditor.GraphNodeWidget<GraphNode> {

    /**
     * Stays null until the first addUpdater call, so node types that register no widgets hold no
     * list; every method that replays it checks for null.
     */
    private Array<Updater> animationUpdatersOrNull;
    /**
     * Set only by registerPopupMenu, and only for nodes with addInput, so it can still be null
     * when syncAddRemoveInputState runs.
     */
    private Menu removeInputOpt;

    public final void updateParams() {
        if (animationUpdatersOrNull != null) {
            for (Updater updater : animationUpdatersOrNull) {
                updater.updateParams();
            }
        }
    }

    public final void updateAnimations(Array<Animation> animations) {
        if (animationUpdatersOrNull != null) {
            for (Updater updater : animationUpdatersOrNull) {
                updater.updateAnimations(animations);
            }
        }
    }

    private void syncAddRemoveInputState() {
        GraphNode node = getNode();
        if (removeInputOpt != null) {
            // Removing is offered only while the node still has at least one input.
            removeInputOpt.setEnabled(node.getNumInputs() > 0);
        }
    }

    @Override
    protected final void updateInputs() {
        // Updaters run before the base class refreshes its input widgets, so slider ranges and
        // condition panels already match the new input count.
        if (animationUpdatersOrNull != null) {
            for (Updater updater : animationUpdatersOrNull) {
                updater.updateInputs();
            }
        }
        super.updateInputs();
    }

    @Override
    public void update(UI ui, long delta) {
        // Each frame, updaters first copy parameter-driven node values into disabled widgets; the
        // base update then runs last.
        if (animationUpdatersOrNull != null) {
            for (Updater updater : animationUpdatersOrNull) {
                updater.update();
            }
        }
        GraphNode node = getNode();

        outButton.setActive(node.isActive());
        // An input widget is lit only when both the node and that input are active, e.g. an
        // inactive node dims every input.
        for (int i = 0; i < node.getNumInputs(); i++) {
            getInputWidget(i).setActive(node.isActive() && node.isInputActive(i));
        }

        super.update(ui, delta);
    }

    public GraphNodeWidget(GraphPanel graphPanel, AnimGraphNode graphNode) {
        super(graphPanel, graphNode);
    }

    private GraphPanel getGraphPanel() {
        return (GraphPanel) this.graphPanel;
    }

    @Override
    protected final void register() {
        // Each branch casts to the matched type and builds its widgets; a node that matches none
        // of these checks gets no parameter widgets or updaters.
        if (getNode() instanceof AnimNode) {
            registerForAnimNode((AnimNode) getNode());

        } else if (getNode() instanceof BlendNode) {
            registerForBlendNode((BlendNode) getNode());

        } else if (getNode() instanceof SwitchNode) {
            registerForSwitchNode((SwitchNode) getNode());

        } else if (getNode() instanceof RandomNode) {
            registerForRandomNode((RandomNode) getNode());

        } else if (getNode() instanceof TransitionNode) {
            registerForTransitionNode((TransitionNode) getNode());

        } else if (getNode() instanceof BlendDirectionalNode) {
            registerForBlendDirectionalNode((BlendDirectionalNode) getNode());

        } else if (getNode() instanceof BlendPerJointNode) {
            registerForBlendPerJointNode((BlendPerJointNode) getNode());

        } else if (getNode() instanceof PostureOffsetNode) {
            registerForPostureOffsetNode((PostureOffsetNode) getNode());
        }
    }

    private void registerForAnimNode(AnimNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final ComboBox combo = registerWidget(paramsPanel, ComboBox.class, TTxt.motion, 0);

        // Only edits made while the combo reports isValueAdjusting reach the node. Both the
        // animation name and the track are set, with null for no selection, and syncTracks follows
        // after the change is closed.
        combo.addChangeListener(e -> {
            if (combo.isValueAdjusting()) {
                fireBeforeChange();
                Animation anim = (Animation) combo.getSelectedElement();

                graphNode.setAnimationName(anim == null ? null : anim.name);
                graphNode.getTrack().useAnimation(anim);

                fireAfterChange();
                getGraphPanel().syncTracks();
            }
        });

        addUpdater(new Updater() {
            @SuppressWarnings("unchecked")
            @Override
            public void updateAnimations(Array<Animation> animations) {
                // The selection is kept by name rather than by object, so a rebuilt animation list
                // reselects an entry with the same name; if none matches, nothing is selected.
                // Elements are set before the selection so the match is in the list.
                Animation selectedFound = null;
                for (Animation animation : animations) {
                    if (animation != null && Objects.equals(animation.name, graphNode.getAnimationName())) {
                        selectedFound = animation;
                        break;
                    }
                }
                combo.setElements(animations);
                combo.setSelectedElement(selectedFound);
            }
        });

        registerParamsPanel(paramsPanel);

        // Fills the combo right away from the model's skeleton animations, since the updater
        // otherwise runs only on later updateAnimations calls.
        updateAnimations(GraphPanel.getSkelAnimations(getGraphPanel().getModel(), true));
    }

    private void registerForBlendNode(BlendNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final Slider2 slider;

        // amount
        slider = registerSliderFloat(graphNode, "amount", paramsPanel, 0);
        final ComboBox<String> combo = registerRef(graphNode, "amountRef", paramsPanel, -1);
        // When amountRef names a graph parameter, the slider is locked and the updater below
        // mirrors the node's amount on each frame instead of accepting edits.
        slider.setEnabled(graphNode.getAmountRef() == null);
        combo.addChangeListener(e -> slider.setEnabled(graphNode.getAmountRef() == null));
        addUpdater(new Updater() {
            @Override
            public void update() {
                if (!slider.isEnabled()) {
                    slider.setPercent(graphNode.getAmount());
                }
            }
        });
        // = EOF amount

        registerParamsPanel(paramsPanel);
    }

    private void registerForTransitionNode(TransitionNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final ConditionsPanel conditionsPanel;

        try {
            // If the conditions UI fails to load, the error is logged and no params panel is
            // registered for this node.
            conditionsPanel = UiReader.uiRead(getGraphPanel().getTool(), ConditionsPanel.class, true);
        } catch (Throwable e) {
            Log.printStack(e);
            return;
        }

        registerWidget(paramsPanel, conditionsPanel, fieldDisplayName("conditions"), 0);
        // init runs after the panel is placed and needs the graph panel, whose tool and change
        // hooks the conditions editor uses.
        conditionsPanel.init(getGraphPanel(), graphNode);

        // Only input and parameter changes are passed on; the conditions panel gets no per-frame
        // or animation updates.
        addUpdater(new Updater() {
            @Override
            public void updateInputs() {
                conditionsPanel.syncInputs();
            }

            @Override
            public void updateParams() {
                conditionsPanel.syncParams();
            }
        });

        registerParamsPanel(paramsPanel);
    }

    private void registerForSwitchNode(SwitchNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final Slider2 slider;

        // selected
        slider = registerSliderInt(graphNode, "selected", paramsPanel, 0);
        final ComboBox<String> combo = registerRef(graphNode, "selectedRef", paramsPanel, -1);
        slider.setEnabled(graphNode.getSelectedRef() == null);
        combo.addChangeListener(e -> slider.setEnabled(graphNode.getSelectedRef() == null));
        addUpdater(new Updater() {
            @Override
            public void update() {
                if (!slider.isEnabled()) {
                    slider.setValue(graphNode.getSelected());
                }
            }

            @Override
            public void updateInputs() {
                // Caps the slider at the last input index, e.g. 3 inputs give a maximum of 2, and
                // then reloads the selected index from the node.
                slider.setMaxValue(graphNode.getNumInputs() - 1);
                slider.setValue(graphNode.getSelected());
            }
        });
        // = EOF selected

        // blend duration
        final TextField field = registerWidget(paramsPanel, TextField.class, fieldDisplayName("blendDuration"), -2);
        // Shows the current duration as text; a typed value is parsed on each adjusting change.
        field.setText(Float.toString(graphNode.getBlendDuration()));
        field.addChangeListener(e -> {
            if (field.isValueAdjusting()) {
                fireBeforeChange();
                // If the text doesn't parse as a float, the current duration is passed as the
                // fallback to getTextAsFloatOrSet.
                graphNode.setBlendDuration(field.getTextAsFloatOrSet(graphNode.getBlendDuration()));
                fireAfterChange();
            }
        });
        // = EOF blend duration

        registerParamsPanel(paramsPanel);
    }

    private void registerForRandomNode(RandomNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final Slider2 slider;

        // selected
        slider = registerSliderInt(graphNode, "selected", paramsPanel, 0);
        final ComboBox<String> combo = registerRef(graphNode, "selectedRef", paramsPanel, -1);
        slider.setEnabled(graphNode.getSelectedRef() == null);
        combo.addChangeListener(e -> slider.setEnabled(graphNode.getSelectedRef() == null));
        addUpdater(new Updater() {
            @Override
            public void update() {
                if (!slider.isEnabled()) {
                    slider.setValue(graphNode.getSelected());
                }
            }

            @Override
            public void updateInputs() {
                slider.setMaxValue(graphNode.getNumInputs() - 1);
                slider.setValue(graphNode.getSelected());
            }
        });
        // = EOF selected

        registerParamsPanel(paramsPanel);
    }

    private void registerForBlendDirectionalNode(BlendDirectionalNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final Slider2 slider;

        // angle
        slider = registerWidget(paramsPanel, Slider2.class, fieldDisplayName("angle"), 0);
        // The slider runs from 0 to 1 and maps to -180 to 180 degrees through angleToPercent and
        // percentToAngle, e.g. 90 degrees shows as 0.75.
        slider.setUseAdjustableButton(false);
        slider.setMaxValue(1);
        slider.setValue(angleToPercent(graphNode.getAngle()));
        slider.setDisplayFormat("%.1f");
        slider.addChangeListener(e -> {
            if (slider.isValueAdjusting()) {
                fireBeforeChange();
                graphNode.setAngle(percentToAngle(slider.getPercent()));
                fireAfterChange();
            }
        });
        final ComboBox<String> combo = registerRef(graphNode, "angleRef", paramsPanel, -1);
        slider.setEnabled(graphNode.getAngleRef() == null);
        combo.addChangeListener(e -> slider.setEnabled(graphNode.getAngleRef() == null));
        addUpdater(new Updater() {
            @Override
            public void update() {
                if (!slider.isEnabled()) {
                    slider.setValue(angleToPercent(graphNode.getAngle()));
                }
            }
        });
        // = EOF angle

        registerParamsPanel(paramsPanel);
    }

    private void registerForBlendPerJointNode(BlendPerJointNode graphNode) {
        final Panel paramsPanel = createParamsPanel();
        final Slider2 slider;

        // amount
        slider = registerSliderFloat(graphNode, "amount", paramsPanel, 0);
        final ComboBox<String> combo = registerRef(graphNode, "amountRef", paramsPanel, -1);
        slider.setEnabled(graphNode.getAmountRef() == null);
        combo.addChangeListener(e -> slider.setEnabled(graphNode.getAmountRef() == null));
        addUpdater(new Updater() {
            @Override
            public void update() {
                if (!slider.isEnabled()) {
                    slider.setPercent(graphNode.getAmount());
                }
            }
        });
        // = EOF amount

        // startJoint
        final ComboBox startJointCombo = registerWidget(paramsPanel, ComboBox.class, fieldDisplayName("startJoint"), -2);
        // Lists the model's joints and selects the node's current start joint; an edit stores the
        // chosen element as a String.
        startJointCombo.setElements(GraphPanel.getJoints(getGraphPanel().getModel()));
        startJointCombo.setSelectedElement(graphNode.getStartJoint());
        startJointCombo.addChangeListener(e -> {
            if (startJointCombo.isValueAdjusting()) {
                fireBeforeChange();
                graphNode.setStartJoint((String) startJointCombo.getSelectedElement());
                fireAfterChange();
            }
        });
        // = EOF startJoint

        registerParamsPanel(paramsPanel);
    }

    private void registerForPostureOffsetNode(PostureOffsetNode graphNode) {
    }

    /**
     * Creates the list on first use, and keeps updaters in registration order, which is the order
     * they are replayed in.
     */
    private void addUpdater(Updater updater) {
        if (animationUpdatersOrNull == null) {
            animationUpdatersOrNull = new Array<>();
        }
        animationUpdatersOrNull.add(updater);
    }

    /**
     * Every callback defaults to doing nothing, so each anonymous updater overrides only the
     * events it reacts to.
     */
    interface Updater {

        default void update() {
        }

        default void updateAnimations(Array<Animation> animations) {
        }

        default void updateInputs() {
        }

        default void updateParams() {
        }
    }

    @Override
    protected void registerPopupMenu(MenuPopup menuPopup) {
        super.registerPopupMenu(menuPopup);

        final GraphNode graphNode = getNode();

        // getMethod uses getDeclaredMethod, so the menu appears only when the node's own class
        // declares a no-argument addInput; an inherited one is not found.
        if (getMethod(graphNode.getClass(), "addInput") != null) {

            menuPopup.addSeparator();

            final Menu addInputOpt = new Menu();
            addInputOpt.setTextObject(TTxt.addInput);
            addInputOpt.addActionListener(e -> {
                fireBeforeChange();
                // Inputs are refreshed only if the reflective call succeeded; the change bracket
                // is closed even when it failed.
                if (callMethod(graphNode, "addInput")) {
                    updateInputs();
                }
                fireAfterChange();
            });

            menuPopup.add(addInputOpt);

            removeInputOpt = new Menu();
            removeInputOpt.setTextObject(TTxt.removeInput);
            removeInputOpt.addActionListener(e -> {
                fireBeforeChange();
                if (callMethod(graphNode, "removeInput")) {
                    updateInputs();
                    // Removal can bring the count to zero, so the remove entry's enabled state is
                    // rechecked here.
                    syncAddRemoveInputState();
                }
                fireAfterChange();
            });

            menuPopup.add(removeInputOpt);
        }
    }

    /**
     * Builds the choices for a reference combo: a leading null, used to mean no reference,
     * followed by the graph's parameter names, or the null alone when there is no graph.
     */
    private String[] getParams() {
        Array<String> paramNames = new Array<>();
        paramNames.add(null);

        AnimGraph animGraph = getGraphPanel().getAnimGraph();
        if (animGraph != null) {
            paramNames.addElements(animGraph.getParams().keySet());
        }

        String[] params = new String[paramNames.size()];
        paramNames.toArray(params);

        return params;
    }

    /**
     * Creates a combo bound to a String property named fieldName, e.g. angleRef, which is read
     * through getAngleRef and written through setAngleRef.
     */
    private ComboBox<String> registerRef(GraphNode graphNode, String fieldName, Panel panel, int constraints) {
        final ComboBox<String> combo;

        combo = registerWidget(panel, ComboBox.class, fieldDisplayName(fieldName), constraints);
        combo.setElements(getParams());
        combo.setSelectedElement(get(graphNode, fieldName));
        combo.addChangeListener(e -> {
            if (combo.isValueAdjusting()) {
                fireBeforeChange();
                set(graphNode, fieldName, combo.getSelectedElement(), String.class);
                fireAfterChange();
            }
        });
        // The parameter list is reloaded when params or animations are updated.
        addUpdater(new Updater() {
            @Override
            public void updateParams() {
                combo.setElements(getParams());
                combo.setSelectedElement(get(graphNode, fieldName));
            }

            @Override
            public void updateAnimations(Array<Animation> animations) {
                combo.setElements(getParams());
                combo.setSelectedElement(get(graphNode, fieldName));
            }
        });

        return combo;
    }

    /**
     * Reads the initial value through the getter and unboxes it as Integer; edits are cast from
     * the slider value to int and passed to a setter that takes an int.
     */
    private Slider2 registerSliderInt(GraphNode graphNode, String fieldName, Panel panel, int constraints) {
        final Slider2 slider;

        slider = registerWidget(panel, Slider2.class, fieldDisplayName(fieldName), constraints);
        slider.setUseAdjustableButton(false);
        slider.setValue(((Integer) get(graphNode, fieldName)).intValue());
        slider.addChangeListener(e -> {
            if (slider.isValueAdjusting()) {
                fireBeforeChange();
                set(graphNode, fieldName, (int) slider.getValue(), int.class);
                fireAfterChange();
            }
        });

        return slider;
    }

    /**
     * Same as the int slider, but the node's float is used directly as the slider percent, so the
     * property is read and written on the slider's percent scale.
     */
    private Slider2 registerSliderFloat(GraphNode graphNode, String fieldName, Panel panel, int constraints) {
        final Slider2 slider;

        slider = registerWidget(panel, Slider2.class, fieldDisplayName(fieldName), constraints);
        slider.setUseAdjustableButton(false);
        slider.setPercent((Float) get(graphNode, fieldName));
        slider.addChangeListener(e -> {
            if (slider.isValueAdjusting()) {
                fireBeforeChange();
                set(graphNode, fieldName, slider.getPercent(), float.class);
                fireAfterChange();
            }
        });

        return slider;
    }

    /**
     * Turns a camel-case name into a label, e.g. blendDuration becomes "Blend duration". Scanning
     * from the end lets inserted spaces sit after the position still to be checked, and the first
     * character is skipped since it was just capitalized. The name must be non-empty.
     */
    private static Object fieldDisplayName(String fieldName) {
        final StringBuilder sb = new StringBuilder();
        sb.append(fieldName);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        for (int i = sb.length() - 1; i >= 1; i--) {
            if (Character.isUpperCase(sb.charAt(i))) {
                sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
                sb.insert(i, ' ');
            }
        }
        return sb.toString();
    }

    /**
     * Errors from the reflective call are reported through the tool's logger as errors and turned
     * into false, which callers use to skip refreshing inputs.
     */
    private boolean callMethod(Object instance, String methodName) {
        try {
            Reflection.invoke(instance, getMethod(instance.getClass(), methodName));
            return true;
        } catch (Throwable e) {
            graphPanel.getTool().getLogger().logException(PluginLogger.LogMessage.Error, e);
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the class doesn't declare a no-argument method of that
     * name.
     */
    private static Method getMethod(Class<?> cls, String methodName) {
        try {
            return cls.getDeclaredMethod(methodName);
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(GraphNode graphNode, String name) {
        // Derives the getter name from the field, e.g. selected becomes getSelected; any failure
        // is printed and gives null, and the result is cast unchecked to the caller's type.
        final String methodName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

        try {
            return (T) Reflection.invoke(graphNode, Reflection.getMethod(graphNode.getClass(), methodName));
        } catch (Throwable e) {
            Log.printStack(e);
            return null;
        }
    }

    private static void set(GraphNode graphNode, String name, Object value, Class<?> type) {
        // The type must match the setter's declared parameter exactly, e.g. int.class for
        // setSelected, since it is used to look the method up; failures are printed and otherwise
        // ignored.
        final String methodName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

        try {
            Reflection.invoke(graphNode, Reflection.getMethod(graphNode.getClass(), methodName, type), value);
        } catch (Throwable e) {
            Log.printStack(e);
        }
    }

    // BlendDirectionalNode
    private float angleToPercent(float angle) {
        // Maps -180..180 degrees onto 0..1: 0 gives 0.5, 180 gives 1, -180 gives 0.
        return (angle / 180 / 2) + 0.5f;
    }

    // BlendDirectionalNode
    private float percentToAngle(float percent) {
        // Inverse of angleToPercent, e.g. 0.25 gives -90 degrees.
        return (percent - 0.5f) * 2 * 180;
    }

}
