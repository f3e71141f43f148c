/*
 * Turns an action into a queued loading task: run takes the tool from the accessor and queues a
 * Task whose body calls runAsync and yields its boolean.
 */
package ixledex.tool.plugin.action;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginToolAccessor;

import com.ixledex.threading.Task;

public abstract class AsyncAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        PluginTool tool = accessor.getTool();
        tool.getActions().queueLoading(new Task<>(task ->
                runAsync(accessor)
        ));
    }

    protected abstract boolean runAsync(T accessor);
}
