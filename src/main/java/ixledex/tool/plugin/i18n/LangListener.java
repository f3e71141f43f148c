/*
 * Callback run after each language reload completes.
 */
package ixledex.tool.plugin.i18n;

public interface LangListener {
    public void onLangChanged();
}
