/*
 * Stand-in for a platform class that no registry reached here serves, written from how the
 * entities use it: keeps the property-change listeners added to one instance and tells them of
 * each change the entity reports through propertyChanged. A copy made by clone() starts with no
 * listeners.
 */
package com.haulmont.chile.core.model.impl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractInstance implements Serializable {

    private transient Collection<PropertyChangeListener> propertyChangeListeners;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeListeners == null) {
            propertyChangeListeners = new ArrayList<>();
        }
        propertyChangeListeners.add(listener);
    }

    public void propertyChanged(String property, Object prev, Object curr) {
        if (propertyChangeListeners != null) {
            PropertyChangeEvent event = new PropertyChangeEvent(this, property, prev, curr);
            for (PropertyChangeListener listener : propertyChangeListeners) {
                listener.propertyChange(event);
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        AbstractInstance copy = (AbstractInstance) super.clone();
        copy.propertyChangeListeners = null;
        return copy;
    }
}
