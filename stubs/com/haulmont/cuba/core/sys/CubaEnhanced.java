/*
 * Stand-in for a platform class that no registry reached here serves, written from how the
 * entities use it: a marker for entity classes that raise their own property-change events.
 */
package com.haulmont.cuba.core.sys;

public interface CubaEnhanced {
}
