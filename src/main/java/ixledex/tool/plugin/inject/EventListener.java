package ixledex.tool.plugin.inject;

import ixledex.tool.plugin.event.IEvent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a component that the injector calls when an event of the given class (or a
 * subclass) is fired. Kept at runtime so reflection can find it on methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target (ElementType.METHOD)
public @interface EventListener {
	/** The class of the events this method listens to. */
	Class<? extends IEvent> value();
}
