/*
 * Lets the user pick a file and passes its whole content to the callback as a string. The dialog's
 * answer is wrapped: a chosen file is opened and read fully, then given to callback.onValid. An
 * IOException is logged and becomes callback.onCancel, as does cancelling the dialog itself. So
 * the callback receives exactly one of onValid or onCancel for each dialog answer.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.io.Stream;

import java.io.File;
import java.io.IOException;

public class ImportVertexCode implements IToolAction<ShaderModule>
{
    private final IAnswer<String> callback;

    public ImportVertexCode(final IAnswer<String> callback)
    {
        this.callback = callback;
    }

    @Override
    public void run(final ShaderModule module)
    {
        importCode(module, TTxt.importVertexCode, callback);
    }

    static void importCode(final ShaderModule module, final Object title, final IAnswer<String> callback)
    {
        final PluginTool tool = module.getTool();
        final IAnswer<File> action = new IAnswer<File>()
        {
            @Override
            public void onValid(final File filename)
            {
                final Stream stream = new Stream(filename.getPath());
                try
                {
                    stream.open();
                    // new String(byte[]) decodes the bytes with the platform's default charset.
                    callback.onValid(new String(stream.readFully()));
                }
                catch(final IOException e)
                {
                    tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
                    callback.onCancel();
                }
                finally
                {
                    // The stream is closed in the finally block, so it is closed after a failed
                    // open or read as well as after a successful one.
                    stream.close();
                }
            }

            @Override
            public void onCancel()
            {
                callback.onCancel();
            }
        };
        tool.getHud().openFile(action, title);
    }
}
