/*
 * Shows errors raised while a level runs, one at a time, in an animated panel. log analyses each
 * throwable with detect and queues the result; next takes a queued record, fills the message,
 * component list and trace widgets, and makes it current. The per-frame update slides the panel in
 * while an error is current and fades it out once none is, then calls hide. widgetAutoInit must
 * run first so the bound widgets and locationY exist.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameObjectException;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

@Injectable
@WidgetXml("/ixledex/editor/gl/level/exception-panel.ui.xml")
public class ExceptionPanel extends Panel implements WidgetAnimator<ExceptionPanel> {

    private static final int DELAY = 750;
    @BindToName("exception-components")
    private List<String> components;
    /**
     * Error on display; null means the panel is idle or fading out, which both log and update
     * test.
     */
    private Analysed current;
    private GameObjectAsset gameObjectAsset;
    @BindToName("exception-hide")
    private Label hide;
    private int locationY;
    @BindToName("exception-message")
    private Label message;
    @BindToName("exception-open")
    private Label open;
    @Inject
    private ScreenController screenController;
    @Inject
    private PluginTool tool;
    @BindToName("exception-trace")
    private TextField trace;
    private int animationTime;
    @Inject
    private WorldEditorModule worldEditorModule;
    /**
     * Pending errors; push and pop both work at the head, so the most recently logged error is
     * shown next.
     */
    private final ArrayDeque<Analysed> queue;

    public ExceptionPanel() {
        animationTime = 0;
        queue = new ArrayDeque<Analysed>();
    }

    public void log(Throwable t) {
        // Display starts only when nothing is current; otherwise the record waits until the hide
        // label calls next.
        queue.push(detect(worldEditorModule, t));
        if (current == null) {
            next();
        }
    }

    /**
     * Unwraps a GameObjectException to its cause and finds which components of the game object
     * appear in the stack trace. If the wrapper has no cause, the wrapper itself is reported.
     */
    private static Analysed detect(WorldEditorModule worldEditorModule, Throwable t) {
        final Analysed data = new Analysed();
        final GameObjectAsset gameObject;
        // The reported throwable becomes the wrapper's cause, so a wrapped NullPointerException is
        // shown as "NullPointerException" with its own message and trace.
        if (t instanceof GameObjectException) {
            final GameObjectException go = (GameObjectException) t;
            GameObject go2 = go.gameObject;
            gameObject = worldEditorModule.getEditLevel().get().getGameObjectFrom(go2);
            t = go.getCause() != null ? go.getCause() : t;
        }
        else {
            gameObject = null;
        }
        data.gameObject = gameObject;
        data.className = t.getClass().getSimpleName();
        data.message = t.getMessage();
        data.trace = t.getStackTrace();
        if (gameObject != null) {
            final String scriptClassName = ScriptComponentSandbox.class.getName();
            // Scans frames top-down and stops at the first frame that matches any component, or at
            // the first frame whose class is in the editor package.
            for (int i = 0, l = data.trace.length; i < l && data.components.isEmpty(); ++i) {
                String cls = data.trace[i].getClassName();
                if (cls.startsWith("ixledex.editor")) {
                    break;
                }
                for (final ComponentAsset ca: gameObject.getComponents()) {
                    if (ca.getComponentClassName().equals(cls)) {
                        data.components.add(ca);
                    }
                    else if (ca.getComponentClassName().equals(scriptClassName)) {
                        final ScriptComponentSandbox sc = (ScriptComponentSandbox) gameObject.getComponent(ca);
                        if (sc.getSandboxClassName().equals(cls)) {
                            data.components.add(ca);
                        }
                    }
                }
            }
        }
        Log.printStack(t);
        return data;
    }

    private void hide() {
        current = null;
        gameObjectAsset = null;
        components.setElements((String[]) null);
        trace.setText(null);
        setVisible(false);
    }

    private void next() {
        final Analysed a;
        try {
            a = queue.pop();
        }
        catch (NoSuchElementException e) {
            current = null;
            return;
        }
        current = a;

        final StringBuilder sb = new StringBuilder();
        sb.append(a.className);
        if (a.message != null) {
            sb.append(": ").append(a.message);
        }
        final String scriptClassName = ScriptComponentSandbox.class.getName();
        boolean hasScript = false;
        // The trace text stops at the first editor frame, as the scan in detect does, so only
        // frames from game and script code are listed.
        for (int i = 0; i < a.trace.length; ++i) {
            final StackTraceElement e = a.trace[i];
            if (e.getClassName().startsWith("ixledex.editor")) {
                break;
            }
            sb.append("\nat ").append(ExceptionPanel.toString(e));
        }
        final int l = a.components.size();
        final String[] componentNames = new String[l];
        // Each component is listed by its own text, with a script's class name appended, e.g. "Foo
        // (MyScript)" when the sandbox has a class name set.
        for (int i = 0; i < l; ++i) {
            final ComponentAsset ca = a.components.get(i);
            componentNames[i] = ca.toString();
            if (ca.getComponentClassName().equals(scriptClassName)) {
                final ScriptComponentSandbox sc = (ScriptComponentSandbox) a.gameObject.getComponent(ca);
                if (sc.className != null) {
                    componentNames[i] += " (" + sc.className.name + ")";
                }
            }
        }

        final StringBuilder sb2 = new StringBuilder();
        // Component wording is used only when detect matched a component; errors without a game
        // object get the plain script text.
        if (a.gameObject != null) {
            final String gameObject = a.gameObject.getID();
            if (a.components.isEmpty()) {
                sb2.append(WorldEditorTxt.gameObjectException.get(gameObject));
            }
            else {
                sb2.append(WorldEditorTxt.componentException.get(gameObject));
            }
        }
        else {
            sb2.append(WorldEditorTxt.scriptException);
        }

        message.setText(sb2.toString());
        components.setElements(componentNames);
        components.setVisible(l > 0);
        trace.setText(sb.toString());
        open.setVisible(a.gameObject != null || hasScript);
        gameObjectAsset = a.gameObject;
        setVisible(true);
    }

    /**
     * Yields "a.B.run(B.java:12)", "a.B.run(B.java)" when the line is negative, or just "a.B.run"
     * when there is no file name.
     */
    private static String toString(StackTraceElement e) {
        final String fileName = e.getFileName();
        final int line = e.getLineNumber();
        final String className = e.getClassName() + "." + e.getMethodName();
        return fileName != null ? className + (line >= 0 ? "(" + fileName + ":" + line + ")" : "(" + fileName + ")") : className;
    }

    public void clear() {
        queue.clear();
        hide();
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        open.setTextObject(WorldEditorTxt.openGameObject);
        hide.setTextObject(TTxt.hide);
        open.addActionListener((e) -> {
            screenController.inspectGameObject(this.gameObjectAsset, true);
        });
        hide.addActionListener((e) -> {
            // Shows the next queued error, or sets current to null when none is left, which starts
            // the fade-out.
            this.next();
        });
        addAnimator(this);
        locationY = getLocationY();
    }

    @Override
    public final void update(ExceptionPanel widget, long deltaTime) {
        if (current == null) {
            // Fade-out: opacity follows animationTime linearly, e.g. 375 of 750 ms gives 0.5, and
            // hide runs once it reaches 0.
            animationTime = MathFunc.max(animationTime - (int) deltaTime, 0);
            final float v = MathFunc.clamp(((float) animationTime) / ((float) DELAY), 0f, 1f);
            widget.setLocation(-1, locationY);
            widget.setOpacity(v);
            if (animationTime == 0) {
                widget.hide();
            }
        }
        else {
            animationTime = MathFunc.min(animationTime + (int) deltaTime, DELAY);
            final float v = MathFunc.clamp(((float) animationTime) / ((float) DELAY), 0f, 1f);
            // Slide-in: r goes from minus the panel height at v = 0 to 0 at v = 1, e.g. after 250
            // of 750 ms the panel sits two thirds of its height above locationY.
            final float r = (v - 1f) * getHeightOnScreen();
            widget.setLocation(-1, locationY + (int) r);
            widget.setOpacity(1f);
        }
    }

    /**
     * Result of detect: the shown throwable's data, the failing game object's asset or null, and
     * the components matched in the trace.
     */
    static class Analysed {

        String className;
        GameObjectAsset gameObject;
        String message;
        StackTraceElement[] trace;
        final Array<ComponentAsset> components;

        Analysed() {
            components = new Array<>();
        }
    }
}
