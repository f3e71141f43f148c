/*
 * Asks the user for a file name through the HUD input prompt, either to rename an existing file or
 * to name a new one, and hands the entered value to the given answer.
 */
package ixledex.tool.plugin.action.impl.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginToolAccessor;
import ixledex.tool.plugin.action.ui.AskInputAction;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;

public class AskFileName extends AskInputAction<PluginToolAccessor> {

    private final boolean existing;
    private final String defaultValue;
    private final IAnswer<String> answer;

    public AskFileName(boolean existing, String defaultValue, IAnswer<String> answer) {
        this.existing = existing;
        this.defaultValue = defaultValue;
        this.answer = answer;
    }

    @Override
    protected Hud.AskInput askInput(PluginToolAccessor accessor) {
        // Renaming shows defaultValue as it is, even null, while a new file falls back to the
        // localized new-file text when no default is given.
        if (existing) {
            return new Hud.AskInput(answer, null, TTxt.askRenameFileName, defaultValue, v -> validateInput(v));
        } else {
            return new Hud.AskInput(answer, null, TTxt.askNewFileName, defaultValue != null ? defaultValue : TTxt.newFile.get(), v -> validateInput(v));
        }
    }

    private boolean validateInput(String input) {
        boolean valid = input != null && !input.trim().isEmpty();
        // Input must be non-blank, and when renaming its trimmed form must also differ from
        // defaultValue, so " a.txt " with default "a.txt" is rejected.
        return valid && existing ? (valid & !input.trim().equals(defaultValue)) : valid;
    }
}
