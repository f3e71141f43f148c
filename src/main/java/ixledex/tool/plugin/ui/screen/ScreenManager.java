/*
 * Keeps a stack of screens and drives it from update, which is called once per frame. nextScreen
 * only queues a screen; on the next update the queue is applied by pushing new screens or
 * unwinding to ones already on the stack, sending ScreenState events along the way. When the top
 * screen changes or a UI reload is signalled, the shared panel is rebuilt from the loading screen
 * plus the screens down to the first non-overlay one; dialog screens go to the UI as dialogs
 * instead. Each frame then updates those screens and shows the loading screen or starts its fade.
 */
package ixledex.tool.plugin.ui.screen;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.screen.impl.LoadingScreen;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreenManager {
    private final PluginTool tool;

    private final Panel contents = new Panel();
    private final LoadingScreen loadingScreen;
    private boolean forceSync;
    private boolean fadeStarted;
    /**
     * The screens included by the last panel rebuild, listed from the top of the stack down.
     */
    private Array<IScreen> screenActive = new Array<>();
    private final Array<IScreen> screenStack = new Array<>();
    /**
     * Requests queued by nextScreen, applied in order at the start of the next update.
     */
    private List<IScreen> nextScreens = new Array<>();
    private IScreen lastScreen = null;

    public ScreenManager(PluginTool tool, LoadingScreen loadingScreen) {
        this.tool = tool;
        this.loadingScreen = loadingScreen;
    }

    public PluginTool getTool() {
        return tool;
    }

    public Panel getContents() {
        return contents;
    }

    @PostConstruct
    private void postConstruct() {
        contents.setLayout(new GridLayout());
        contents.setInsets(0, 0, 0, 0);
    }

    @EventListener(LoadUiEvent.class)
    public void reloadUi() {
        forceSync = true;
    }

    public void nextScreen(IScreen screen) {
        this.nextScreens.add(screen);
    }

    public IScreen getCurrentScreen() {
        return this.screenStack.peek();
    }

    public boolean onEscape() {
        IScreen peek = this.screenStack.peek();
        boolean res = peek.onEscape();
        // If the top screen does not handle Escape it is popped, but never the last one, which
        // keeps the stack from emptying.
        if (!res && this.screenStack.size() > 1) {
            exitScreen(peek);
            res = true;
        }
        return res;
    }

    /** Exits current screen. */
    public void exitScreen(IScreen screen) {
        if (screen != this.screenStack.peek()) {
            throw new IllegalArgumentException("Screen is not current");
        }

        // The bottom screen is never popped here; the tool's escape action decides instead.
        if (this.screenStack.size() == 1) {
            this.tool.getActions().onEscape();
        } else {
            this.destroyScreen(this.screenStack.pop());
            if (!this.screenStack.isEmpty()) {
                this.screenStack.peek().onStateChanged(ScreenState.FOREGROUND);
            }
        }
    }

    private void exitToScreen(IScreen screen) {
        if (!this.screenStack.contains(screen)) {
            throw new IllegalArgumentException("Screen does not exist");
        }

        // Example: with stack [A, B, C] and target A, C and then B are destroyed, and A gets
        // FOREGROUND once.
        while (this.screenStack.peek() != screen) {
            this.destroyScreen(this.screenStack.pop());
        }

        if (!this.screenStack.isEmpty()) {
            this.screenStack.peek().onStateChanged(ScreenState.FOREGROUND);
        }
    }

    private void destroyScreen(IScreen screen) {
        // Destruction runs on the GL thread because it may free GL resources, at once when the
        // screen is left from a frame; the panel, in the UI until the next update, is hidden so
        // that it is not drawn freed. EXIT is sent right away.
        screen.getContents().setVisible(false);
        screen.onStateChanged(ScreenState.EXIT);
        this.tool.runInGLThread(screen::destroy);
    }

    private void pushNextScreen() {
        if (this.nextScreens.isEmpty()) {
            return;
        }

        // The queue is swapped out before it is processed, so screens queued from the state
        // callbacks below wait until the next update.
        List<IScreen> nextScreens = this.nextScreens;
        this.nextScreens = new ArrayList<>();

        for (IScreen screen : nextScreens) {
            // Re-queuing the current top screen does nothing.
            if (!this.screenStack.isEmpty() && this.screenStack.peek() == screen) {
                continue;
            }

            if (this.screenStack.contains(screen)) {
                this.exitToScreen(screen);
            } else {
                if (!this.screenStack.isEmpty()) {
                    // The screen being covered gets BACKGROUND before the new one gets ENTER.
                    this.screenStack.peek().onStateChanged(ScreenState.BACKGROUND);
                }
                this.screenStack.push(screen);
                screen.onStateChanged(ScreenState.ENTER);
            }
        }
    }

    private void syncUiPanel() {
        UI ui = this.tool.getUI();
        Widget popup = ui.getPopup();
        if (popup != null) {
            popup.setVisible(false);
            ui.setPopup(null);
        }
        // The dialogs close where dialog screens were shown, whose dialogs are added again below.
        // Other dialogs stay until answered: an action that left a screen may have opened one
        // since, and waits on it (a path asked after an import).
        for (IScreen screen : this.screenActive) {
            if (screen instanceof DialogScreen) {
                ui.closeAllDialogs();
                break;
            }
        }

        Array<IScreen> screenActive = new Array<>();
        Array<Widget> widgets = new Array<Widget>();
        widgets.add(this.loadingScreen.getContents());
        // Walks down from the top and stops at the first screen that is not an overlay. With [A,
        // B(overlay), C(overlay)], C, B and A are all included. A dialog screen is never an
        // overlay, so nothing below it is drawn.
        loop: for (int i = this.screenStack.size() - 1; i >= 0; i--) {
            IScreen screen = this. screenStack.get(i);
            screenActive.add(screen);

            Widget contents = screen.getContents();
            if (screen instanceof DialogScreen) {
                ui.addDialog(contents);
            } else {
                widgets.add(contents);
            }

            if (!screen.isOverlay()) {
                break loop;
            }
        }
        // Reversing puts the lowest screen first and the loading screen last.
        Collections.reverse(widgets);
        this.screenActive = screenActive;

        // Synchronise:
        this.contents.removeAll();
        for (Widget widget : widgets) {
            // Every widget is stretched to fill the grid, so the screens lie on top of each other.
            widget.getConstraint().setWeight(1.0f, 1.0f).setFill(true, true);
            this.contents.add(widget);
        }
    }

    public void update(IGLApi gl) {
        pushNextScreen();

        IScreen currentScreen = this.screenStack.peek();
        // The panel is rebuilt only when the top screen changes or a UI reload set forceSync,
        // since a rebuild closes the popup and the dialog screens' dialogs.
        if (currentScreen != this.lastScreen || this.forceSync) {
            this.lastScreen = currentScreen;
            this.syncUiPanel();
            this.forceSync = false;
        }

        // Update all visible screens
        boolean loading = false;
        for (IScreen screen : this.screenActive) {
            // The loaded flag comes from the top screen, not from each screen, so every active
            // screen is shown or hidden by whether the top one has contents.
            boolean loaded = currentScreen.isLoaded();
            screen.update(gl);
            screen.getContents().setVisible(loaded);
            loading |= !loaded;
        }

        // While loading, the loading screen stays visible and fadeStarted is reset, so the fade
        // starts exactly once after each load finishes.
        if (loading) {
            this.loadingScreen.getContents().setVisible(true);
            this.fadeStarted = false;
        } else if (!this.fadeStarted && this.loadingScreen.getContents().isVisible()) {
            this.loadingScreen.startFade();
            this.fadeStarted = true;
        }
    }
}
