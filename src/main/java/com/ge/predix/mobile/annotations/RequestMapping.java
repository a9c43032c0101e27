package com.ge.predix.mobile.annotations;

import com.ge.predix.mobile.enums.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a service class, the service name its requests start with; on a method, the sub-path and
 * verbs it answers. Only whitelisted services are reachable while the router is in secure mode.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequestMapping {

	String value() default "";

	RequestMethod[] method() default {};

	// Takes effect only while the router is in secure mode; it has no effect otherwise.
	boolean whitelisted() default false;
}
