package com.ixledex.util;

import com.ixledex.math.IInterpolable;

/**
 * A value that key frames hold: it copies itself and interpolates between two other values.
 */
public interface IData<T> extends IValueCopy<T>, IInterpolable<T> {
}
