/*
 * Shows or hides the plugin UI console according to the flag given at construction; isActive
 * reports the action as available for any module.
 */
package ixledex.tool.plugin.action.impl;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

public class ConsoleAction implements IToolAction<IModule> {
    private final boolean visible;

    public ConsoleAction(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void run(IModule accessor) {
        accessor.getTool().getPluginUi().setConsoleVisible(visible);
    }

    public static boolean isActive(IModule accessor) {
        return true;
    }
}
