/*
 * Tag names of the settings file, as written by SettingsIO.
 */
package ixledex.tool.plugin.settings;

public enum Tag {
    studio_settings, lang, gui, guiX, guiY, guiWidth, guiHeight, dialogDefaultReplies, dialogDefaultReply, hud, folder, filter;

    /**
     * Returns null for unknown or null names, because the exceptions from valueOf are caught.
     */
    public static Tag findTag(final String name) {
        try {
            return valueOf(name);
        } catch (final Throwable e) {
            return null;
        }
    }

}
