/*
 * Imports fragment shader source through the shared ImportVertexCode.importCode flow; only the
 * dialog title differs, and the result goes to the same kind of callback.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.i18n.TTxt;

public class ImportFragmentCode implements IToolAction<ShaderModule>
{
    private final IAnswer<String> callback;

    public ImportFragmentCode(final IAnswer<String> callback)
    {
        this.callback = callback;
    }

    @Override
    public void run(final ShaderModule module)
    {
        ImportVertexCode.importCode(module, TTxt.importFragmentCode, callback);
    }
}
