/*
 * Base for actions that show a HUD dialog: the final run always asks the subclass for a
 * Hud.AskDialog, then passes its dialog and callback to the tool's HUD.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.ui.Hud;

public abstract class AskDialogAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Hud.AskDialog dialog = askDialog(accessor);
        accessor.getTool().getHud().askDialog(dialog.getDialog(), dialog.getCallback());
    }

    protected abstract Hud.AskDialog askDialog(T accessor);
}
