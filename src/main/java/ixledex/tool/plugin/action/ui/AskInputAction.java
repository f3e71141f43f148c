/*
 * Base for text prompts: the final run gets a Hud.AskInput from the subclass and unpacks its
 * answer, title, message, default value and validator into the HUD's askInput call, so subclasses
 * only build the description.
 */
package ixledex.tool.plugin.action.ui;

import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.ui.Hud;

public abstract class AskInputAction<T extends PluginToolAccessor> implements IToolAction<T> {

    @Override
    public final void run(T accessor) {
        Hud.AskInput input = askInput(accessor);
        accessor.getTool().getHud().askInput(input.getAnswer(), input.getTitle(), input.getMessage(), input.getDefaultValue(), input.getInputValidator());
    }

    protected abstract Hud.AskInput askInput(T accessor);
}
