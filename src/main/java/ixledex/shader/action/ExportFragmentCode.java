package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.i18n.TTxt;

public class ExportFragmentCode implements IToolAction<ShaderModule>
{
    private final String code;

    public ExportFragmentCode(final String code)
    {
        this.code = code;
    }

    @Override
    public void run(final ShaderModule module)
    {
        // Writes the code with a .frag extension; the success and failure labels are the same ones
        // the vertex export uses.
        ExportVertexCode.exportCode(module, code, "frag", TTxt.vertexExportOk, TTxt.vertexExportKo);
    }
}
