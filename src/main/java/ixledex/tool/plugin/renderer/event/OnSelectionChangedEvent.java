package ixledex.tool.plugin.renderer.event;

import ixledex.tool.plugin.event.IEvent;

/**
 * This event is fired when the current object selection has changed.
 */
public class OnSelectionChangedEvent implements IEvent {

    /** Specifies if this currently selected objects should be tracked in the history. By default this is set to true. */
    private boolean trackInHistory = true;

    /**
     * Opaque payload: may be null, and listeners must cast it to whatever type the publisher uses.
     */
    private final Object selection;

    public OnSelectionChangedEvent(Object selection) {
        this.selection = selection;
    }

    /**
     * Pass false to change the selection without adding a history entry.
     */
    public OnSelectionChangedEvent(Object selection, boolean trackInHistory) {
        this.selection = selection;
        this.trackInHistory = trackInHistory;
    }

    public Object getSelection() {
        return selection;
    }

    public boolean isTrackInHistory() {
        return trackInHistory;
    }
}
