/*
 * Empty request event; ActionHistoryService.restore handles it by redoing the latest undone
 * action.
 */
package ixledex.tool.plugin.service.history.event;

import ixledex.tool.plugin.event.IEvent;

public class ActionRedoEvent implements IEvent {

}
