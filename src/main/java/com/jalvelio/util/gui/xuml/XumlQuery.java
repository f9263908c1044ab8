package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.Empty;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.invoke.reflect.ClassHierarchyIterator;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A core class of the xuml framework, enabling the user to query the
 * component tree in a CSS-fashion where selectors are either
 * names, simple class names or so-called tags.
 * <p/>
 * Its main purpose is to allow manipulation of individuals or entire sets of components in a
 * one-two-three fashion, but it can also be used to make queries about a component using this fashion,
 * a prime example being the hasTag() method.
 */
public final class XumlQuery implements Iterable<Component> {

    /**
     * Holds the matched components in tree-iteration order; a single-component query holds exactly
     * that component.
     */
    private List<Component> queryMatches;
    private Logger logger = Logger.getLogger(XumlQuery.class.getSimpleName());

    /**
     * Searches the component tree below parent. An expression starting with '.' matches
     * components holding that tag, one starting with '#' matches the first component with
     * that name, and any other expression matches components by simple class name
     * (including their superclasses).
     *
     * @param parent the root of the search
     * @param expression the search expression; null yields an empty query
     */
    private XumlQuery(Container parent, String expression) {
        // Any early return below (a null expression) leaves this empty list, so every operation on
        // the query becomes a no-op.
        queryMatches = Empty.getList();
        if (expression == null)
            return;
        if (expression.startsWith(".")) {
            queryMatches = new ArrayList<Component>();
            for (Component childComp : GuiComponentTree.createComponentItr(parent)) {
                // The tag is the expression without its leading '.'; for example, ".refresh"
                // matches components whose hook tags contain "refresh".
                if ($X(childComp).hasTag(expression.substring(1)))
                    queryMatches.add(childComp);
            }
            return;
        }

        if (expression.startsWith("#")) {
            // A name query holds at most one component: the search stops at the first named
            // component whose name matches the text after '#'.
            queryMatches = new ArrayList<Component>(1);
            for (Component childComp : GuiComponentTree.createNamedComponentItr(parent)) {
                if (childComp.getName().equals(expression.substring(1))) {
                    queryMatches.add(childComp);
                    break;
                }
            }
            return;
        }

        queryMatches = new ArrayList<Component>();
        // With no prefix, the expression is a class name compared ignoring case, so "jcomponent"
        // matches every JComponent subclass below parent.
        for (Component childComp : GuiComponentTree.createComponentItr(parent)) {
            if (classNameFoundOn(expression, childComp))
                queryMatches.add(childComp);
        }
    }

    /**
     * Perform operation on each component held as a match to the query.
     * It will not recurse through child components.
     *
     * @param operation
     *            The operation to perform on each component.
     * @return self
     */
    public XumlQuery each(Operation<Component> operation) {
        // A null operation is ignored; the query is still returned so calls can be chained.
        if (operation != null)
            for (Component c : queryMatches) {
                operation.perform(c);
            }
        return this;
    }

    /**
     * Perform operation on the first component held as a match to the query.
     *
     * @param operation
     *            The operation to perform on the first component.
     * @return self
     */
    public XumlQuery first(Operation<Component> operation) {
        if (operation != null && queryMatches.size() > 0)
            operation.perform(queryMatches.get(0));
        return this;
    }

    public Component first() {
        return queryMatches.size() > 0 ? queryMatches.get(0) : null;
    }

    /**
     * Returns the first match assignable to type (subclasses count), or null if none is.
     */
    public <T> T first(Class<T> type) {
        for (Component c : queryMatches)
            if (type.isAssignableFrom(c.getClass()))
                return type.cast(c);
        return null;
    }

    /**
     * Convenience method for allowing searches within the first matching container.
     *
     * @param expression the search expression
     * @return a new query holding the matches
     */
    public XumlQuery find(String expression) {
        // Only the first match that is a Container is searched; later containers are ignored.
        for (Component c : queryMatches) {
            if (c instanceof Container)
                return new XumlQuery((Container)c, expression);
        }

        // Return an empty query
        return new XumlQuery(new JPanel(), null);
    }


    /**
     * From current position, look for ancestors
     * with a matching expression.
     *
     * @param expression
     * @return a new query holding the ancestor found
     */
    public XumlQuery parent(String expression) {

        for (Component c : queryMatches) {
            if (c instanceof Container) {
                Container p = c.getParent();
                while (p != null) {
                    if (classNameFoundOn(expression, p)) {
                        break;
                    }
                    p = p.getParent();
                }
                return p != null ? new XumlQuery(p) : new XumlQuery(new JPanel(), null);
            }
        }

        // Return an empty query
        return new XumlQuery(new JPanel(), null);
    }




    public XumlQuery addActionListener(final ActionListener al) {
        if (al == null)
            return this;

        // Components without a public addActionListener(ActionListener) method are skipped
        // silently, so this can be applied to a mixed set of matches.
        return each(new Operation<Component>() {
            @Override
            public void perform(Component c) {
                try {
                    Method method = c.getClass().getMethod("addActionListener", ActionListener.class);
                    method.invoke(c, al);
                } catch (Exception e) {
                    // Incompatible component, no method exists.
                }
            }
        });
    }


    public XumlQuery(Component c) {
        queryMatches = new ArrayList<Component>(1);
        queryMatches.add(c);
    }

    /**
     * @return all matching components
     */
    @Override
    public Iterator<Component> iterator() {
        return queryMatches.iterator();
    }


    /**
     * @param index Index of the component to retrieve
     * @return the component at the specified index
     */
    public Component componentAt(int index) {
        return queryMatches.get(index);
    }


    /**
     * @see #requestAsync(String,TextResponseListenerI)
     * @param request the request
     */
    public void requestAsync(String request) {
        requestAsync(request, null);
    }


    /**
     * Performs a request for each matching component and listens for the response, which is
     * returned asynchronously. The request is fired on the component itself if it is an instance
     * of TextComponentI, otherwise on its parent form; a component with no parent form is skipped.
     *
     * When a response is received, the form is refreshed if the component has the refresh or
     * refresh-parent tag, and the listener, if provided, is notified.
     *
     * @param request the request
     * @param responseListener the response listener
     */
    public void requestAsync(String request, final TextResponseListenerI responseListener) {
        for (final Component c : queryMatches) {
            // A TextComponentI match fires its own request; any other match fires through its own
            // form, and a match with no form is skipped.
            final Component form = c instanceof TextComponentI ? c : $X(c).form().first();
            if (form == null)
                continue;
            ((TextComponentI)form).fireRequest(new TextRequest(c, request, new TextResponseListenerI() {
                @Override
                public void responseReceived(TextRequest request) {
                    XumlQuery q = $X(c);
                    // Either tag refreshes the same form object the request was fired on.
                    if (q.hasTag("refresh") || q.hasTag("refresh-parent"))
                        ((TextComponentI) form).fireRefresh();
                    if (responseListener != null)
                        responseListener.responseReceived(request);
                }

                @Override
                public void requestFailed(TextRequest request, Exception error) {
                    if (responseListener != null)
                        responseListener.requestFailed(request, error);
                }
            }));
        }
    }

    /**
     * Resets all values currently present in the component.
     *
     * @return self
     */
    public XumlQuery clearValues() {
        for (Component c : queryMatches)
            XumlInterpreter.getInstance().clearValues(c);
        return this;
    }

    public XumlQuery setValues(Map<String, Object> values) {
        for (Component c : queryMatches)
            XumlInterpreter.getInstance().setValues(c, values);
        return this;
    }

    public XumlQuery getValues(Map<String, Object> values) {
        for (Component c : queryMatches)
            XumlInterpreter.getInstance().getValues(c, values);
        return this;
    }


    /**
     * @param tag The name of tag to look for.
     * @return True if the component holds the given tag.
     */
    public boolean hasTag(String tag) {
        if (tag == null)
            return false;

        // True if any match holds the tag, not only if all of them do.
        for (Component c : queryMatches) {
            // Hooks are looked up with false here and in removeTag, and a null hook counts as
            // holding no tags.
            GuiInterpreterHookI hook = XumlInterpreter.getInstance().getHook(c, false);
            if (hook != null) {
                Set<String> tags = hook.getTags();
                if (tags != null)
                    if (tags.contains(tag))
                        return true;
            }
        }
        return false;
    }

    /**
     * Add a tag to all components of this query.
     *
     * @param tag the name of the tag to add
     * @return self
     */
    public XumlQuery addTag(String tag) {
        if (tag == null)
            return this;

        for (Component c : queryMatches) {
            // addTag and toggleTag look the hook up with true.
            GuiInterpreterHookI hook = XumlInterpreter.getInstance().getHook(c, true);
            Set<String> tags = hook.getTags();
            if (tags != null)
                tags.add(tag);
        }
        return this;
    }

    /**
     * Remove a tag from all components of this query.
     *
     * @param tag The name of the tag to remove.
     * @return self
     */
    public XumlQuery removeTag(String tag) {
        if (tag == null)
            return this;

        for (Component c : queryMatches) {
            GuiInterpreterHookI hook = XumlInterpreter.getInstance().getHook(c, false);
            if (hook != null) {
                Set<String> tags = hook.getTags();
                if (tags != null)
                    tags.remove(tag);
            }
        }
        return this;
    }

    /**
     * Toggle a tag from all components of this query.
     *
     * @param tag The name of the tag to toggle.
     * @return self
     */
    public XumlQuery toggleTag(String tag) {
        if (tag == null)
            return this;

        for (Component c : queryMatches) {
            GuiInterpreterHookI hook = XumlInterpreter.getInstance().getHook(c, true);
            Set<String> tags = hook.getTags();
            // A null tag set is left alone, so the tag is neither added nor removed.
            if (tags != null) {
                if (tags.contains(tag)) {
                    tags.remove(tag);
                } else
                    tags.add(tag);
            }
        }
        return this;
    }


    /**
     * Retrieves the parent form to which a component belongs. A 'form' is defined as the
     * first parent that is an instance of TextComponentI.
     *
     * @return the XumlQuery of the parent form
     */
    public XumlQuery form() {
        // Only the first match is used. The walk starts at its parent, so a TextComponentI match
        // is not its own form.
        if (queryMatches.size() > 0) {
            Container parent = queryMatches.get(0).getParent();
            while (parent instanceof Container) {
                if (parent instanceof TextComponentI)
                    return new XumlQuery(parent);
                parent = parent.getParent();
            }
        }
        // When there are no matches or no TextComponentI ancestor, the result is an empty query.
        return new XumlQuery(null, null);
    }

    public Map<String, Object> values() {
        Map<String, Object> result = new HashMap<String, Object>();
        // All matches write into one map, so when two matches report the same key, the later one
        // wins.
        for (Component c : queryMatches)
            GuiFactory.getGUIInterpreter().getValues(c, result);
        return result;
    }

    public Object value() {
        return getOrSetValue(null);
    }


    /**
     * Passing null reads the value instead of setting it and discards the result; a null value is
     * never written.
     */
    public XumlQuery value(Object value) {
        getOrSetValue(value);
        return this;
    }


    public void enable() {
        for (Component c : queryMatches)
            c.setEnabled(true);

    }

    public void disable() {
        for (Component c : queryMatches)
            c.setEnabled(false);
    }

    public void setEnabled(boolean val) {
        for (Component c : queryMatches)
            c.setEnabled(val);
    }

    public void show() {
        for (Component c : queryMatches)
            c.setVisible(true);

    }

    public void hide() {
        for (Component c : queryMatches)
            c.setVisible(false);
    }

    /**
     * Only the first match is removed from its parent; a match with no parent is left as it is.
     */
    public void remove() {
        if (queryMatches.size() > 0 && queryMatches.get(0).getParent() != null) {
            queryMatches.get(0).getParent().remove(queryMatches.get(0));
        }
    }

    /**
     * The component is added to the first match only, and only if that match is a Container.
     */
    public void add(Component component) {
        if (queryMatches.size() > 0 && queryMatches.get(0) instanceof Container) {
            ((Container)queryMatches.get(0)).add(component);
        }
    }

    public StringBuilder valuesQueryStr() {

        // Builds key=value pairs joined by '&', with each key and value URL-encoded and a null
        // value written as "". For example, {name=x} gives "name=x". The pair order follows the
        // HashMap, so it is not fixed.
        return Itq.from(values()).select(new Transform<Pair<String, Object>, String>() {
            @Override
            public String transform(Pair<String, Object> input) {
                return String.format("%s=%s", StringUtils.urlEncode(input.getLeft()),
                        StringUtils.urlEncode(input.getRight() != null ? input.getRight().toString() : ""));
            }
        }).concat("&");
    }

    public static XumlQuery $X(Component c) {
        return new XumlQuery(c);
    }

    public static XumlQuery $X(Container root, String s) {
        return new XumlQuery(root, s);
    }

    /**
     * Compare name, ignoring case, with the simple name of the object's class
     * and of each class in its hierarchy.
     *
     * @param name The class name to search for
     * @param o    the object to check
     * @return true if any of the class names matched the given name
     */
    private boolean classNameFoundOn(String name, Object o) {
        Class<? extends Object> cl = o.getClass();
        // The component's own class is checked first; then each class the hierarchy iterator
        // yields is checked with the same case-insensitive rule.
        if (cl.getSimpleName().equalsIgnoreCase(name))
            return true;
        ClassHierarchyIterator it = new ClassHierarchyIterator(cl);
        Class<?> c;
        while (it.hasNext()) {
            c = it.next();
            if (c.getSimpleName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }


    @SuppressWarnings("unchecked")
    private Object getOrSetValue(Object value) {
        // An empty query returns null without error.
        if (queryMatches.size() > 0) {
            Component c = queryMatches.get(0);
            boolean err = false;
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                // The "xuml-factory" client property must hold a factory class name as a String. A
                // new factory instance is created on each call.
                Object accessorClass = jc.getClientProperty("xuml-factory");
                if (accessorClass instanceof String) {
                    try {
                        Class<?> cl = Class.forName((String)accessorClass);
                        ComponentFactoryI<Component, ?> factory = Cast.uncheckedConvert(cl.newInstance());
                        if (value == null) {
                            return factory.getValue(jc);
                        }
                        else {
                            factory.setValue(jc, value);
                        }
                    } catch (Exception e) {
                        // Lookup, instantiation and accessor failures are logged and then reported
                        // as the IllegalStateException below.
                        logger.error(e.getMessage(), e);
                        err = true;
                    }
                } else
                    err = true;
            } else
                err = true;
            if (err) {
                // For example: "Could not set value of component of type JLabel as no accessor
                // could be found".
                throw new IllegalStateException(String.format(
                        "Could not " + ((value == null) ? "get" : "set") + " value of component of type %s as no accessor could be found",
                        c.getClass().getSimpleName()));
            }
        }
        return null;
    }
}
