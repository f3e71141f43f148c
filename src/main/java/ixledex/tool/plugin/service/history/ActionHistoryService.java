/*
 * Keeps undo and redo stacks of ActionHistoryEvent objects fed by the event system. Each reported
 * action is pushed onto the undo stack. Undo and redo events move the top entry between the stacks
 * and call its cancel or restore hook. Every change dispatches an ActionHistoryStateEvent so
 * listeners can refresh. The name getters expose the labels of the next undo and redo.
 */
package ixledex.tool.plugin.service.history;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.inject.EventAsync;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.service.history.event.ActionHistoryEvent;
import ixledex.tool.plugin.service.history.event.ActionHistoryStateEvent;
import ixledex.tool.plugin.service.history.event.ActionRedoEvent;
import ixledex.tool.plugin.service.history.event.ActionUndoEvent;

import com.ixledex.util.Array;

public class ActionHistoryService {
    private final Array<ActionHistoryEvent> prevActions = new Array<ActionHistoryEvent>();
    private final Array<ActionHistoryEvent> nextActions = new Array<ActionHistoryEvent>();
    private final PluginTool tool;

    public ActionHistoryService(final PluginTool tool) {
        this.tool = tool;
    }

    @EventListener(ActionHistoryEvent.class)
    public void onAction(final ActionHistoryEvent actionHistory) {
        prevActions.push(actionHistory);
        // A new action invalidates whatever was undone, so the redo stack is emptied.
        nextActions.clear();
        tool.dispatchEvent(new ActionHistoryStateEvent());
    }

    @EventAsync
    @EventListener(ActionUndoEvent.class)
    public void cancel() {
        if (prevActions.isEmpty()) {
            return;
        }
        // Undo and redo mirror each other: with A then B recorded, one undo cancels B and makes it
        // the next redo.
        final ActionHistoryEvent event = prevActions.pop();
        event.cancelAction();
        nextActions.push(event);
        tool.dispatchEvent(new ActionHistoryStateEvent());
    }

    @EventAsync
    @EventListener(ActionRedoEvent.class)
    public void restore() {
        if (nextActions.isEmpty()) {
            return;
        }
        final ActionHistoryEvent event = nextActions.pop();
        event.restoreAction();
        prevActions.push(event);
        tool.dispatchEvent(new ActionHistoryStateEvent());
    }

    public void clear() {
        nextActions.clear();
        prevActions.clear();
        tool.dispatchEvent(new ActionHistoryStateEvent());
    }

    public LangString getCancelActionName() {
        // Null signals that there is nothing to undo.
        return prevActions.isEmpty() ? null : prevActions.peek().name();
    }

    public LangString getRestoreActionName() {
        return nextActions.isEmpty() ? null : nextActions.peek().name();
    }
}
