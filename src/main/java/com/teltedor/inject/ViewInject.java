/*
 * Annotation for fields carrying a view id and a parentId that defaults to 0, kept at run time for
 * reflection.
 */
package com.teltedor.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * View资源注入
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int id();
    int parentId() default 0;
}
