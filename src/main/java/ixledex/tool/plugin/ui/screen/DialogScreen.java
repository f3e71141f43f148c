/*
 * A screen whose contents ScreenManager shows as a UI dialog, not in its own panel. Because
 * isOverlay is false, a dialog screen is the lowest screen drawn. Escape and exit remove it
 * through the ScreenManager, and of() wraps a plain widget as one of these screens.
 */
package ixledex.tool.plugin.ui.screen;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface DialogScreen extends IScreen {
    public PluginTool getTool();
    public ScreenManager getScreenManager();

    public Widget getContents();

    @Override
    public default void onStateChanged(ScreenState state) {
    }

    @Override
    public default boolean isOverlay() {
        return false;
    }

    @Override
    public void destroy(IGLApi gl);

    @Override
    public default boolean onEscape() {
        // Returns true after exiting so that ScreenManager.onEscape does not also pop the screen.
        exit();
        return true;
    }

    public default void show() {
        getContents().setVisible(true);
    }

    public default void exit() {
        // exitScreen throws unless this screen is on top of the stack; if it is the only screen,
        // the tool's escape action runs instead.
        getScreenManager().exitScreen(this);
        getContents().setVisible(false);
    }

    public default boolean isVisible() {
        return getContents().isVisible();
    }

    @Override
    public void update(IGLApi gl);

    public static DialogScreen of(Widget widget, ScreenManager screenManager) {
        return new DialogScreen() {
            @Override
            public PluginTool getTool() {
                return screenManager.getTool();
            }

            @Override
            public ScreenManager getScreenManager() {
                return screenManager;
            }

            @Override
            public Widget getContents() {
                return widget;
            }

            @Override
            public void update(IGLApi gl) {
            }

            @Override
            public void destroy(IGLApi gl) {
                // Only widgets that implement IDestroyable hold anything to free; the others are
                // left to the UI.
                if (widget instanceof IDestroyable) {
                    ((IDestroyable) widget).destroy(gl);
                }
            }
        };
    }
}
