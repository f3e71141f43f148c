/*
 * Pairs a key time with a value that can clone itself, which lets clone copy the value instead of
 * sharing it between keys.
 */
package com.ixledex.animation;

import com.ixledex.util.IData;

/**
 * One key of a {@link KeyFrame}: a time and the value at that time.
 */
public class KeyData<T extends IData<T>> implements Cloneable {
    /** Time of the key. */
    public float time;
    /** Value of the key. */
    public T value;

    public KeyData(final float time, final T value) {
        this.time = time;
        this.value = value;
    }

    /**
     * Returns a copy holding a copy of the value, so the copy can be changed apart from this key.
     */
    @Override
    public KeyData<T> clone() {
        // A null value stays null in the copy.
        return new KeyData<T>(this.time, this.value == null ? null : this.value.clone());
    }
}
