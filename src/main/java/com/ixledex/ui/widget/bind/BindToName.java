package com.ixledex.ui.widget.bind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the widget of the given name in the layout file of its panel; the field is
 * filled by Widget.bindTo.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindToName {
	/**
	 * The name of the widget, as given by the name attribute of its widget tag.
	 */
	String value();
}
