/*
 * Carries no data; the event's type alone is the signal.
 */
package ixledex.tool.plugin.ui.component.transform.event;

import ixledex.tool.plugin.event.IEvent;

public class MoveToCenterEvent implements IEvent {
}
