/*
 * Marks methods run after injection; their parameters receive registered components, and methods
 * wait while any argument is uninitialized.
 */
package ixledex.tool.plugin.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostConstruct {
}
