/*
 * Stand-in for a platform class that no registry reached here serves, written from how the
 * entities use it: marks a children set as a composition owned by its parent.
 */
package com.haulmont.chile.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Composition {
}
