/*
 * Puts the address on the clipboard first, then asks the platform to open an email to it, so the
 * clipboard holds it even if that call fails.
 */
package ixledex.tool.plugin.action.impl;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.input.Clipboard;

public class OpenEmailAction implements IToolAction<IModule> {
    private final String mailTo;

    public OpenEmailAction(String mailTo) {
        this.mailTo = mailTo;
    }

    @Override
    public void run(IModule accessor) {
        Clipboard.set(mailTo);
        accessor.getTool().getPlatform().openEmail(mailTo);
    }
}
