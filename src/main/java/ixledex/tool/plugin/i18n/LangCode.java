package ixledex.tool.plugin.i18n;

public enum LangCode {
    auto_detect,
    en, // English
    fr, // French
    de, // German
    /**
     * Shows string keys instead of translated text.
     */
    dev // Show the ID of the string instead
}
