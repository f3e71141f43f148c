/*
 * Base for file-open actions: the final run gets the Hud.OpenFile description from the subclass
 * and passes it to the HUD's openFile.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.ui.Hud;

public abstract class OpenFileAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Hud.OpenFile file = openFile(accessor);
        accessor.getTool().getHud().openFile(file);
    }

    protected abstract Hud.OpenFile openFile(T accessor);
}
