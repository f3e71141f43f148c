/*
 * Base for actions that open a custom widget dialog: the final run takes the widget built by the
 * subclass and adds it to the tool UI as a dialog.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;

import com.ixledex.ui.widget.Widget;

public abstract class DialogAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Widget widget = dialog(accessor);
        accessor.getTool().getUI().addDialog(widget);
    }

    protected abstract Widget dialog(T accessor);
}
