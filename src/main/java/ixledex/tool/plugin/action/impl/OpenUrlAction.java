/*
 * Puts the URL on the clipboard first, then asks the platform to open it, so the clipboard holds
 * it even if that call fails.
 */
package ixledex.tool.plugin.action.impl;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.input.Clipboard;

public class OpenUrlAction implements IToolAction<IModule> {
    private final String httpUrl;

    public OpenUrlAction(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    @Override
    public void run(IModule accessor) {
        Clipboard.set(httpUrl);
        accessor.getTool().getPlatform().openUrl(httpUrl);
    }
}
