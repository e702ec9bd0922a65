package com.github.solvavik.nexusdialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds the value of each field by name. Every change made through setValue is reported to the
 * listeners registered for that name, and to those registered for all names.
 */
public abstract class FormModel {

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Returns the stored value, or null when nothing is stored under that name.
     */
    protected abstract Object getBackingValue(String name);

    protected abstract void setBackingValue(String name, Object value);

    public Object getValue(String name) {
        return getBackingValue(name);
    }

    /**
     * Stores the value and fires a change event when it differs (by equals) from the previous one,
     * so writing back the same value does not call the listeners again.
     */
    public void setValue(String name, Object newValue) {
        Object oldValue = getBackingValue(name);
        setBackingValue(name, newValue);
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
        }
    }

    /**
     * Listens to every name; FormController uses it to refresh the element shown for a field.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(name, listener);
    }

    /**
     * True when a listener is registered for this name or for all names.
     */
    public boolean hasListeners(String name) {
        return propertyChangeSupport.hasListeners(name);
    }
}
