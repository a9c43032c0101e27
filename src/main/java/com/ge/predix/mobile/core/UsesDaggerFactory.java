package com.ge.predix.mobile.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a service class; nothing reads it.
 */
@Target(ElementType.TYPE)
@interface UsesDaggerFactory {
}
