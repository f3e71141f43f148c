/*
 * Holds a single clipboard value and notifies registered listeners whenever a held value is
 * dropped, either by clear or by being replaced in store; peek reads the value without changing
 * anything.
 */
package ixledex.tool.plugin.service;

import java.util.ArrayList;
import java.util.List;

public class ClipboardService {

    private volatile Object object;

    private final List<ClipboardListener> listeners = new ArrayList<ClipboardListener>();

    public final void store(final Object object) {
        // Clearing first makes listeners hear about the displaced value, even when the same object
        // is stored again.
        clear();
        this.object = object;
    }

    public final Object peek() {
        return object;
    }

    public final void clear() {
        final Object object = this.object;
        this.object = null;
        if (object != null) {
            for (final ClipboardListener listener: listeners) {
                listener.onValueLost(object);
            }
        }
    }

    public void register(final ClipboardListener listener) {
        listeners.add(listener);
    }

    public void unregister(final ClipboardListener listener) {
        listeners.remove(listener);
    }

    public interface ClipboardListener {
        void onValueLost(Object object);
    }
}
