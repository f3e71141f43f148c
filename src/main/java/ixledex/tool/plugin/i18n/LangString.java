/*
 * Translatable text keyed by ID; setLang supplies its value through setValue.
 */
package ixledex.tool.plugin.i18n;

public interface LangString {
    public String getKey();

    public String get(Object... args);

    public String get();

    public void setValue(String value);
}
