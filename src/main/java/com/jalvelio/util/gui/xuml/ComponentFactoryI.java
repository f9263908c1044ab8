package com.jalvelio.util.gui.xuml;

/**
 * Reads and writes the value of one kind of component; named on a component by its
 * "xuml-factory" client property.
 *
 * @param <C> the component type
 * @param <V> the value type
 */
public interface ComponentFactoryI<C, V> {
    V getValue(C component);

    /** Sets the component from the value, converting it where needed. */
    void setValue(C component, Object value);
}
