/*
 * Stand-in for a platform class that no registry reached here serves, written from how the
 * entities use it: CASCADE deletes the referenced children with their owner.
 */
package com.haulmont.cuba.core.global;

public enum DeletePolicy {
    CASCADE
}
