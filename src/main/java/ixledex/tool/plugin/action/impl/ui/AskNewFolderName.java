/*
 * Prompts through the HUD for a new folder's name, prefilled with the localized new-folder text,
 * and accepts any value that is not null, empty or only whitespace before it reaches the given
 * answer.
 */
package ixledex.tool.plugin.action.impl.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.ui.AskInputAction;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;

public class AskNewFolderName extends AskInputAction<PluginToolAccessor> {

    private final IAnswer<String> answer;

    public AskNewFolderName(IAnswer<String> answer) {
        this.answer = answer;
    }

    @Override
    protected Hud.AskInput askInput(PluginToolAccessor accessor) {
        return new Hud.AskInput(answer, null, TTxt.askNewFolderName, TTxt.newFolder.get(), v -> validateInput(v));
    }

    private boolean validateInput(String inputValue) {
        return inputValue != null && !inputValue.trim().isEmpty();
    }
}
