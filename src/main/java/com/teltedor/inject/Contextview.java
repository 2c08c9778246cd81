/*
 * Annotation for types carrying one int value, kept at run time so reflection can read it.
 */
package com.teltedor.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 内容View
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Contextview {
    int value();
}
