/*
 * Type annotation listing component classes the injector fetches or creates before filling the
 * annotated component's fields.
 */
package ixledex.tool.plugin.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoadComponent {
  Class[] value();
}
