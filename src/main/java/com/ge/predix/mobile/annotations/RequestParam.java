package com.ge.predix.mobile.annotations;

import com.ge.predix.mobile.enums.ParamLocation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method parameter filled from the named request parameter, looked up in the given locations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {

	String value();

	/**
	 * By default the value may come from the query, the body or a header.
	 */
	ParamLocation[] location() default {ParamLocation.QUERY, ParamLocation.BODY, ParamLocation.HEADER};

	boolean required() default true;
}
