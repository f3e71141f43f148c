package com.ixledex.ui.widget.bind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the layout file (.ui.xml or .ui.json) of a widget class. A widget tag of this class nested
 * in another layout is built from this file instead of being created empty, and so is a panel of
 * this class made in code (see Panel).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WidgetXml {
	/**
	 * The path of the layout file, as given to a Stream.
	 */
	String value();
}
