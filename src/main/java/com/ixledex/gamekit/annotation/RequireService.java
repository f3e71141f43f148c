/*
 * Declares on a component class the service classes it uses; it is kept at run time and inherited,
 * so a subclass keeps its parent's list unless it declares its own.
 */
package com.ixledex.gamekit.annotation;

import com.ixledex.gamekit.IService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the game services a script component may ask for with getService.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface RequireService {

    Class<? extends IService>[] value();
}
