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
        // Writes the code with a .frag extension, through the same save flow as the vertex export.
        ExportVertexCode.exportCode(module, code, "frag", TTxt.fragmentExportOk, TTxt.fragmentExportKo);
    }
}
