/*
 * Walks a component and the components GuiComponentTree's iterator gives for it, and for each text
 * component, button, combo box, list or spinner reads or writes one value, keyed by component name
 * in a caller's map. getValues and setValues skip unnamed components and setValues skips names the
 * map lacks, while clearValues resets every such component, named or not. Values are converted on
 * the way in: text from toString, selection from the string "true", and lists matched element by
 * element. Separately, getHook attaches a tag set to a JComponent as a client property, so the
 * hook lives and dies with the component.
 */
package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.gui.GuiComponentTree;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

/**
 * Reads and writes the values of a form's named components (text fields, buttons, combo boxes,
 * lists, spinners), keyed by component name, and keeps each component's hook.
 */
public final class XumlInterpreter {
    /**
     * One shared interpreter; it keeps no state of its own, as hooks are stored on the components.
     */
    private static final XumlInterpreter INSTANCE = new XumlInterpreter();
    /**
     * Prefixed with the class name so the client property cannot clash with keys set by other
     * code.
     */
    private static final String HOOK_KEY = XumlInterpreter.class.getName() + ".hook";

    private XumlInterpreter() {
    }

    public static XumlInterpreter getInstance() {
        return INSTANCE;
    }

    /** Puts the value of the component and of each named component inside it. */
    public void getValues(Component component, Map<String, Object> values) {
        // The component itself is checked first; if two components share a name, the later one in
        // the walk overwrites the earlier map entry.
        for (Component c : withChildren(component)) {
            if (c.getName() != null && isValueComponent(c)) {
                values.put(c.getName(), getValue(c));
            }
        }
    }

    /** Sets each named component whose name is a key of the map. */
    public void setValues(Component component, Map<String, Object> values) {
        for (Component c : withChildren(component)) {
            // containsKey rather than a null check, so a key mapped to null still resets the
            // component to its empty value.
            if (c.getName() != null && values.containsKey(c.getName()) && isValueComponent(c)) {
                setValue(c, values.get(c.getName()));
            }
        }
    }

    public void clearValues(Component component) {
        // Unlike the other two walks this one ignores names, so unnamed fields are cleared as
        // well.
        for (Component c : withChildren(component)) {
            if (isValueComponent(c)) {
                setValue(c, null);
            }
        }
    }

    /**
     * @param create whether to make a hook for a component that has none
     * @return the hook, null when there is none and none is made
     */
    public GuiInterpreterHookI getHook(Component component, boolean create) {
        // Only JComponents carry client properties, so other components never get a hook, even
        // with create set.
        if (!(component instanceof JComponent)) {
            return null;
        }
        JComponent jc = (JComponent) component;
        Object hook = jc.getClientProperty(HOOK_KEY);
        if (hook == null && create) {
            // A copy-on-write set lets callers iterate the tags while others add or remove them.
            Set<String> tags = new CopyOnWriteArraySet<>();
            hook = (GuiInterpreterHookI) () -> tags;
            // Stored on the component, so later calls return this same hook and tag set.
            jc.putClientProperty(HOOK_KEY, hook);
        }
        return (GuiInterpreterHookI) hook;
    }

    private static Iterable<Component> withChildren(Component component) {
        // Collected into a list first, so callers can walk the result without touching the tree
        // iterator.
        java.util.List<Component> result = new java.util.ArrayList<>();
        result.add(component);
        if (component instanceof Container) {
            GuiComponentTree.createComponentItr((Container) component).forEach(result::add);
        }
        return result;
    }

    private static boolean isValueComponent(Component c) {
        return c instanceof JTextComponent || c instanceof AbstractButton || c instanceof JComboBox
                || c instanceof JList || c instanceof JSpinner;
    }

    private static Object getValue(Component c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        } else if (c instanceof AbstractButton) {
            return ((AbstractButton) c).isSelected();
        } else if (c instanceof JComboBox) {
            return ((JComboBox<?>) c).getSelectedItem();
        } else if (c instanceof JList) {
            return ((JList<?>) c).getSelectedValuesList();
        }
        // Reached only for JSpinner, because callers pass just the components isValueComponent
        // accepts.
        return ((JSpinner) c).getValue();
    }

    private static void setValue(Component c, Object value) {
        // Text gets "" for null; a button is selected only when the value's string is "true" in
        // any case, so Boolean.TRUE and "TRUE" select it but "yes" clears it.
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).setText(value != null ? value.toString() : "");
        } else if (c instanceof AbstractButton) {
            ((AbstractButton) c).setSelected(value != null && Boolean.parseBoolean(value.toString()));
        } else if (c instanceof JComboBox) {
            ((JComboBox<?>) c).setSelectedItem(value);
        } else if (c instanceof JList) {
            // A collection selects every model element it contains, while any other value selects
            // that single value and scrolls to it.
            if (value == null) {
                ((JList<?>) c).clearSelection();
            } else if (value instanceof Collection) {
                JList<?> list = (JList<?>) c;
                // Sized for the worst case of every element selected; n counts how many matched.
                int[] indices = new int[list.getModel().getSize()];
                int n = 0;
                for (int i = 0; i < indices.length; i++) {
                    if (((Collection<?>) value).contains(list.getModel().getElementAt(i))) {
                        // For model a, b, c, d and value [b, d], indices gets 1 and 3 with n = 2;
                        // values absent from the model are ignored.
                        indices[n++] = i;
                    }
                }
                // Trimmed to the n matches so no unused zero entry selects the first row.
                list.setSelectedIndices(Arrays.copyOf(indices, n));
            } else {
                ((JList<?>) c).setSelectedValue(value, true);
            }
        } else if (value != null) {
            ((JSpinner) c).setValue(value);
        }
    }
}
