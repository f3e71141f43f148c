package ixledex.tool.plugin.ui.widget;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/** Panel with a title bar that can be minimized:
 * 1) The pin button disables the auto-minimize.
 * <br>
 * 2) If we click on the title bar (the label), we toggle the minimized state.
 * <br> */
@WidgetXml(value = "/ixledex/tool/plugin/ui/widget/toogle-panel.ui.xml")
public class PanelToogle extends Panel {
    /**
     * Milliseconds the mouse must stay outside before auto-minimize, assuming delta is in
     * milliseconds.
     */
    private static final int AUTOCLOSE_MAX_DELAY = 3500;

    @BindToName("toogle-barButton")
    private CheckButton barToogle;

    @BindToName("toogle-bar")
    private Panel barPanel;

    @BindToName("toogle-barPine")
    private CheckButton barPine;

    @BindToName("toogle-barLabel")
    private Label barTitle;

    @BindToName("toogle-contentsSP")
    private PanelExtensible extensible;

    private boolean init;
    private boolean minimized;
    private boolean autoMaximize;
    private long autoMinimizeDelay;
    private boolean initWeightMaximized;
    private boolean fillMaximized;
    private float weightMaximized;
    /** Indicates whether the fire minimized event must be resent on next visible render. */
    private boolean syncMinimizeState;

    private boolean opaque;
    private final Array<MinimizeListener> minimizeListeners;

    public boolean isOpaque () {
        return opaque;
    }

    public boolean isMinimized () {
        return minimized;
    }

    public PanelToogle () {
        opaque = true;
        minimizeListeners = new Array<>();
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        // From here on, add routes widgets into the resizable content instead of the panel itself.
        init = true;

        bindTo(this);

        // Clicking the title flips the toggle button, and the button's change listener then
        // minimizes or restores the panel.
        barTitle.addActionListener(e -> barToogle.setSelected(!barToogle.isSelected()));
        barToogle.addChangeListener(e -> setMinimized(!barToogle.isSelected()));

        // The panel starts pinned, so auto-minimize is off by default.
        barPine.setSelected(true);
        fillMaximized = false;
        initWeightMaximized = true;
        notifyMinimizeState();
        syncStyle();
    }

    private void syncStyle () {
        if (opaque) {
            barPanel.setStyle("panelWithBackground-opaque1");
            setStyle("panelWithBackground-opaque3");

        } else {
            barPanel.setStyle("panelWithBackground-alpha1");
            setStyle("panelWithBackground-alpha3");
        }
    }

    public final void init (PluginTool tool) {
        extensible.init(tool);
    }

    @Override
    public void update (UI component, long delta) {
        if (!isVisibleHerited())
            return;

        updateForAutoMinimize(component, delta);

        super.update(component, delta);
    }

    private void updateForAutoMinimize (UI component, long delta) {
        boolean minimize = !minimized;
        minimize &= !barPine.isSelected();
        minimize &= !component.isUnderPopupOrDialog(PanelToogle.this);
        // Auto-minimize is paused while a popup or dialog covers the panel or while a tooltip is
        // shown.
        minimize &= component.getTooltip() == null;

        if (!minimize)
            return;

        boolean contains = isMouseOver();
        contains |= getViewport().isIn(component.getMouseX(), component.getMouseY());

        if (contains) {
            autoMinimizeDelay = 0;

        } else {
            // The first frame outside arms the countdown. Later frames subtract delta until it
            // reaches zero. With the default delay and 16 ms frames, this takes about 219 frames.
            if (autoMinimizeDelay <= 0)
                autoMinimizeDelay = AUTOCLOSE_MAX_DELAY;
            else if ((autoMinimizeDelay -= delta) <= 0)
                setMinimized(true);
        }
    }

    private void notifyMinimizeState () {
        Constraint c = getConstraint();
        // The layout's original vertical weight is captured once, so it can be restored after the
        // first maximize.
        if (initWeightMaximized) {
            initWeightMaximized = false;
            weightMaximized = c.weightY;
        }
        // On minimizing, the current fill and weight are saved. On maximizing, the saved values
        // are put back.
        fillMaximized = minimized ? c.fillHeight : fillMaximized;
        weightMaximized = minimized ? c.weightY : weightMaximized;

        // A weight of 0 and no fill let a minimized panel shrink to its title bar.
        c.weightY = minimized ?0 : weightMaximized;
        c.fillHeight = minimized ?false : fillMaximized;

        barToogle.setSelected(!minimized);
        barPine.setVisible(!minimized);
        extensible.setVisible(!minimized);
        // Asks the layout to re-measure after the constraint change.
        dispatchNotifyEvent(NotifyEvent.resizeSync);
    }

    /** {@inheritDoc} */
    @Override
    protected void notifyEvent (UI component, NotifyEvent event) {
        super.notifyEvent(component, event);

        if (isVisibleHerited()) {
            // Delivers a minimize event that was held back while the panel was not rendering.
            if (syncMinimizeState && event == NotifyEvent.visibleHeritedFlush)
                fireMinimizeListener(minimized);

        }
    }

    /** {@inheritDoc} */
    @Override
    public void onMouseEntered (UI component, MouseEvent event) {
        super.onMouseEntered(component, event);

        autoMinimizeDelay = 0;

        if (autoMaximize)
            setMinimized(false);
    }

    /** Sets the title shown in the title bar. A String is set as text, any other object as text object. */
    public final void setTitle (Object title) {
        // getClass() is called on the title, so a null title throws.
        if (title.getClass() == String.class)
            barTitle.setText((String)title);
        else
            barTitle.setTextObject(title);
    }

    public final String getTitle () {
        return barTitle.getText();
    }

    /** Hides or shows the content of the panel. */
    public final void setMinimized (boolean val) {
        // Listeners are fired only on a real change of state.
        boolean cg = minimized != val;

        if (cg) {
            minimized = val;
            notifyMinimizeState();
            fireMinimizeListener(minimized);
        }
    }

    /** Resizes the whole panel with the specified size. */
    public final void setMaximizedSize (Size size) {
        setMaximizedSize(size.width, size.height);
    }

    private void setMaximizedSize (int width, int height) {
        extensible.setSize(width, height);
    }

    /** Resizes the whole panel with the specified height. */
    public final void setMaximizedHeight (int height) {
        extensible.setSize(-1, height);
    }

    /** Resizes the whole panel with the specified width. */
    public final void setMaximizedWidth (int width) {
        extensible.setSize(width, -1);
    }

    /** Gets the width of panel if maximized. 0 or -1 is not yet defined. */
    private int getMaximizedWidth () {
        return extensible.getWidth();
    }

    /** Gets the height of panel if maximized. 0 or -1 is not yet defined. */
    private int getMaximizedHeight () {
        return extensible.getHeight();
    }

    /** Gets the size of panel if maximized. The values may be 0 or -1 is not yet defined. */
    public final Size getMaximizedSize () {
        return new Size(getMaximizedWidth(), getMaximizedHeight());
    }

    public void addMinimizeListener (MinimizeListener l) {
        minimizeListeners.add(l);
    }

    /** Removes the minimize listener. */
    public final void removeMinimizeListener (MinimizeListener l) {
        minimizeListeners.remove(l);
    }

    private void fireMinimizeListener (boolean val) {
        // Events raised while hidden or disabled are deferred. notifyEvent delivers only the
        // latest state.
        if (!isRenderingAndEnabled()) {
            syncMinimizeState = true;
            return;
        }

        syncMinimizeState = false;

        for (MinimizeListener l : minimizeListeners) {
            try {
                l.onMinimizeChanged(val);

            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    public final void setContent (Widget c) {
        extensible.setContent(c);
    }

    public final Widget getContent () {
        return extensible.getContent();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean add (Widget c) {
        // Before auto-init, children come from the XML template and must join the panel itself.
        if (!init)
            return super.add(c); // Only at widget configuration.

        setContent(c);
        return true;
    }

    /** true, if the panel is automatically minimize, else false. */
    public final boolean isAutoMinimize () {
        return !barPine.isSelected();
    }

    /** Auto minimize when the mouse stays away from the panel. */
    public final void setAutoMinimize (boolean val) {
        barPine.setSelected(!val);
    }

    /** true, if the panel is automatically maximize, else false. */
    public final boolean isAutoMaximize () {
        return autoMaximize;
    }

    /** Auto maximize when the mouse enters the panel. */
    public final void setAutoMaximize (boolean val) {
        autoMaximize = val;
    }

    public final void setResizableV (boolean inactive) {
        extensible.setResizableV(inactive);
    }

    public final void setResizableH (boolean inactive) {
        extensible.setResizableH(inactive);
    }

    /** Determines the resize anchor (where the mouse can resize the window). */
    public final void setResizeAnchor (Anchor val) {
        extensible.setResizeAnchor(val);
    }

    public final void setTitleMenuPopup (MenuPopup menuPopup) {
        barPanel.setMenuPopup(menuPopup);
    }

    public final void setOpaque (boolean val) {
        if (opaque != val) {
            opaque = val;
            syncStyle();
        }
    }
}
