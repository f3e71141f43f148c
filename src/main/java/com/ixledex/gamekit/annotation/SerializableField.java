package com.ixledex.gamekit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a component as stored with the component and edited in the world editor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializableField {

    /**
     * The name shown for the field.
     */
    String value();

    /**
     * A description of the field; empty for none.
     */
    String desc() default "";
}
