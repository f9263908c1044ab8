package com.jalvelio.ui.backup;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Map;

import javax.swing.DefaultSingleSelectionModel;

/**
 * Tab selection that asks the listener of the tab being left before it moves; a veto keeps the
 * tab. Listeners are kept per tab index.
 */
class VetoableSingleSelectionModel extends DefaultSingleSelectionModel {

    private final Map<Integer, VetoableChangeListener> listeners = Maps.newHashMap();
    private Component component;

    void addVetoableChangeListener(int index, VetoableChangeListener listener) {
        listeners.put(index, listener);
    }

    /**
     * The component named as the source of the change events.
     */
    void setComponent(Component component) {
        this.component = component;
    }

    void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public void setSelectedIndex(int index) {
        int oldIndex = getSelectedIndex();
        VetoableChangeListener listener = listeners.get(oldIndex);
        if (listener != null && oldIndex != index) {
            Object source = component != null ? component : this;
            try {
                listener.vetoableChange(new PropertyChangeEvent(source, "selectedIndex", oldIndex, index));
            } catch (PropertyVetoException ex) {
                return;
            }
        }
        super.setSelectedIndex(index);
    }
}
