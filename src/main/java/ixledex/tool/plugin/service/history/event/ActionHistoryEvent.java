/*
 * Contract for a recordable action: a display name plus hooks that undo and redo it.
 */
package ixledex.tool.plugin.service.history.event;

import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.i18n.LangString;

public interface ActionHistoryEvent extends IEvent {
    LangString name();

    void cancelAction();

    void restoreAction();
}
