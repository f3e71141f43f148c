/*
 * Single-method action contract, run against an accessor of type T and usable as a lambda.
 */
package ixledex.tool.plugin.action;

import ixledex.tool.plugin.PluginToolAccessor;

@FunctionalInterface
public interface IToolAction<T extends PluginToolAccessor> {

    void run(T accessor);
}
