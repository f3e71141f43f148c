/*
 * Runtime-visible annotation for a module type. about must be given, themes defaults to one tool
 * theme resource, and resources and langs default to empty arrays.
 */
package ixledex.tool.plugin.module;

import ixledex.tool.plugin.i18n.LangString;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration of a module: about information, themes, resources and languages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleConfiguration {
	public AboutConfiguration about();
	public String[] themes() default {"/ixledex/tool/plugin/ui/tool.theme.xml"};
	public String[] resources() default {};
	public Class<? extends LangString>[] langs() default {};
}
