/*
 * Runtime-visible annotation for a module type that carries its about text: a header, an email and
 * a url, each empty unless given.
 */
package ixledex.tool.plugin.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * About information of a module.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AboutConfiguration {
	public String header() default "";
	public String email() default "";
	public String url() default "";
}
