/*
 * Empty event sent whenever ActionHistoryService changes its undo or redo stacks.
 */
package ixledex.tool.plugin.service.history.event;

import ixledex.tool.plugin.event.IEvent;

public class ActionHistoryStateEvent implements IEvent {

}
