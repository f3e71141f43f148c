/*
 * Empty request event; ActionHistoryService.cancel handles it by undoing the most recent recorded
 * action.
 */
package ixledex.tool.plugin.service.history.event;

import ixledex.tool.plugin.event.IEvent;

public class ActionUndoEvent implements IEvent {

}
