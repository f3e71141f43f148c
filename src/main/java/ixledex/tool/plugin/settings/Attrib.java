/*
 * Attribute names used by the settings tag reader and writer.
 */
package ixledex.tool.plugin.settings;

public enum Attrib {
    type, name, value, weightY, minimized, autoMinimize
}
