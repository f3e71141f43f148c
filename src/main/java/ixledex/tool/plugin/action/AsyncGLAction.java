package ixledex.tool.plugin.action;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginToolAccessor;

import com.ixledex.opengl.IGLApi;

/**
 * Base for actions that must touch the GL API; run hands the work to the tool's GL thread instead
 * of running it in the caller.
 */
public abstract class AsyncGLAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        PluginTool tool = accessor.getTool();
        tool.runInGLThread(api ->
                runGL(api, accessor)
        );
    }

    /**
     * Invoked on the GL thread with the API handle: at once when run is called there, else later.
     */
    protected abstract void runGL(IGLApi api, T accessor);
}
