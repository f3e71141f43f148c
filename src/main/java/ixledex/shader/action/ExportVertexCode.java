/*
 * Saves shader source to a file that the user picks in a save dialog. run passes the extension
 * "vert", and fragment export reuses exportCode with its own extension and labels. The dialog
 * callback writes the text, then shows the ok label, or logs the exception and shows the ko label.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.service.log.PluginLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportVertexCode implements IToolAction<ShaderModule>
{
    private final String code;

    public ExportVertexCode(final String code)
    {
        this.code = code;
    }

    @Override
    public void run(final ShaderModule module)
    {
        exportCode(module, code, "vert", TTxt.vertexExportOk, TTxt.vertexExportKo);
    }

    static void exportCode(final ShaderModule module, final String code, final String extension, final Object okLabel,
            final Object koLabel)
    {
        final PluginTool tool = module.getTool();
        tool.getHud().saveFileDialog(filename ->
        {
            try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filename)))
            {
                // getBytes() with no argument encodes the text in the platform's default charset.
                out.write(code.getBytes());
            }
            catch(final IOException e)
            {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
                tool.getHud().show(koLabel);
                // The early return means a failed write never shows the ok label.
                return;
            }
            tool.getHud().show(okLabel);
        }, TTxt.exportShaderCode, extension);
    }
}
