/*
 * A representation that forwards reserving, triangulating and styling to a wrapped representation.
 * Each fluent method returns the wrapper itself rather than the inner object, so chained calls
 * keep the wrapper's type. reserve and triangulate pass straight through.
 */
package com.ixledex.shape;

import com.ixledex.math.Color4b;

public interface IShapeDelegate<T extends IShapeDelegate<T>> extends IShapeRepresentation<T> {

    IShapeRepresentation<?> getShapeRepresentation();

    @Override
    default T filled() {
        getShapeRepresentation().filled();
        // The wrapped object's return value is discarded so the chain stays on this wrapper.
        return (T) this;
    }

    @Override
    default void reserve(IShapeBuilder<?> builder) {
        getShapeRepresentation().reserve(builder);
    }

    @Override
    default void triangulate(IShapeBuilder<?> builder) {
        getShapeRepresentation().triangulate(builder);
    }

    @Override
    default T wired() {
        getShapeRepresentation().wired();
        return (T) this;
    }

    @Override
    default T withColor(Color4b color) {
        getShapeRepresentation().withColor(color);
        return (T) this;
    }

    @Override
    default T withFill(boolean filled) {
        getShapeRepresentation().withFill(filled);
        return (T) this;
    }
}
