/*
 * Gives an editor slider integer bounds that are read at run time by reflection; for example, min
 * 1 and max 179 bound a field of view.
 */
package com.ixledex.gamekit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bounds of a float component field; the editor shows such a field as a slider from min to max.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Range {

    int min();

    int max();
}
