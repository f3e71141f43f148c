/*
 * Lifecycle events ScreenManager sends: ENTER on push, BACKGROUND when covered, FOREGROUND when
 * uncovered, EXIT on destroy.
 */
package ixledex.tool.plugin.ui.screen;

public enum ScreenState {
    ENTER, FOREGROUND, BACKGROUND, EXIT;
}
