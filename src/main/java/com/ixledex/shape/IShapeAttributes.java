/*
 * Fluent styling for shapes, where each method returns T so calls can be chained. withAttributes
 * forwards the geometry attributes to each child of an Aggregation, or to a delegate's wrapped
 * representation.
 */
package com.ixledex.shape;

import com.ixledex.math.Color4b;
import com.ixledex.shape.geometry.AbstractGeometry;
import com.ixledex.shape.modifier.Aggregation;

public interface IShapeAttributes<T> {

    T filled();

    T wired();

    /**
     * For implementers that are neither Aggregation nor IShapeDelegate, this does nothing and only
     * returns this cast to T.
     */
    default T withAttributes(AbstractGeometry attributes) {
        if (this instanceof Aggregation) {
            for (IShapeRepresentation<?> child : ((Aggregation)this).getShapeRepresentations()) {
                child.withAttributes(attributes);
            }
        } else if (this instanceof IShapeDelegate) {
            ((IShapeDelegate<?>)this).getShapeRepresentation().withAttributes(attributes);
        }
        return (T)this;
    }

    T withColor(Color4b color);

    T withFill(boolean filled);

}
