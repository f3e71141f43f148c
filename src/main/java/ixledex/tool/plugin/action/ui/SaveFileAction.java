/*
 * Base for file-save actions: the final run gets the Hud.SaveFile description from the subclass
 * and passes it to the HUD's save dialog.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.ui.Hud;

public abstract class SaveFileAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Hud.SaveFile file = saveFile(accessor);
        accessor.getTool().getHud().saveFileDialog(file);
    }

    protected abstract Hud.SaveFile saveFile(T accessor);
}
