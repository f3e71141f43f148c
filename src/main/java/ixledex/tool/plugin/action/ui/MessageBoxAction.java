/*
 * Base for actions that show a message box: the final run asks the subclass for the
 * Hud.MessageBoxContent and passes it as it is to the HUD for display.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.ui.Hud;

public abstract class MessageBoxAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Hud.MessageBoxContent content = messageBox(accessor);
        accessor.getTool().getHud().showMessageBoxContent(content);
    }

    protected abstract Hud.MessageBoxContent messageBox(T accessor);
}
