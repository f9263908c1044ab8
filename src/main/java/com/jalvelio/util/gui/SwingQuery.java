/*
 * Selects Swing components with a small selector language and applies bulk operations to them in a
 * chained style. The $Q factories either wrap one component or run an expression (".tag", "#name",
 * "*", ":named" or a class name, comma-separated) over a container through GuiComponentTree
 * iterators, and they collect the results in queryMatches. Most other methods loop over that list
 * and return this for chaining. Tags and validation rules are stored on each JComponent as client
 * properties ("tags", "min", "max", "validator"), and validateText and monitorTextChanges read
 * them back.
 */
package com.jalvelio.util.gui;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.reflect.ClassHierarchyIterator;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class SwingQuery implements Iterable<Component> {

	/**
	 * Components selected by the query, kept in the order they were found; compound expressions
	 * can add the same component more than once.
	 */
	private List<Component> queryMatches;
	/**
	 * Only validateText writes to this logger, to report failures.
	 */
	private Logger logger = Logger.getLogger(SwingQuery.class.getSimpleName());
	
	public static SwingQuery $Q(Component c) {
		return new SwingQuery(c);
	}
	
	public static SwingQuery $Q(Container root, String s) {
		return new SwingQuery(root, s);
	}
	
	/**
	 * A null expression leaves the match list empty; find and parent pass a throwaway JPanel with
	 * null to build an empty query.
	 */
	private SwingQuery(Container parent, String expression) {
		queryMatches = new ArrayList<Component>();
		if(expression == null) {
			return;
		}
		
		//handle compound searches: $Q(root, "#box,#list")
		l1: for(String subExpression : expression.split(",")) {
			subExpression = subExpression.trim();
			//find by tag
			if(subExpression.startsWith(".")) {
				for(Component childComp : GuiComponentTree.createComponentItr(parent)) {
					// Wrapping the child in a single-element query reuses hasTag, which may also
					// convert the child's string tag property to a set.
					if($Q(childComp).hasTag(subExpression.substring(1))) {
						queryMatches.add(childComp);
					}
				}
			}
			//find by name
			else if(subExpression.startsWith("#")) {
				String name = subExpression.substring(1);
				for(Component childComp : GuiComponentTree.createNamedComponentItr(parent)) {
					if(childComp.getName().equals(name)) {
						queryMatches.add(childComp);
						// Only the first component with this name is taken; the labelled continue
						// moves on to the next sub-expression.
						continue l1;
					}
				}
			}
			//all
			else if(subExpression.startsWith("*")) {
				for(Component childComp : GuiComponentTree.createComponentItr(parent)) {
					queryMatches.add(childComp);
				}
			}
			//"pseudo" selector
			else if(subExpression.startsWith(":")) {
				// ":named" is the only pseudo selector, so any other part starting with ':' adds
				// nothing.
				if(subExpression.equals(":named")) {
					for(Component childComp : GuiComponentTree.createNamedComponentItr(parent)) {
						queryMatches.add(childComp);
					}
				}
			}
			//find by class name
			else {
				for(Component childComp : GuiComponentTree.createComponentItr(parent)) {
					// Compares the simple name of the component's class and of each type from
					// ClassHierarchyIterator, ignoring case, so "jbutton" selects JButton
					// components.
					if(classNameFoundOn(subExpression, childComp)) {
						queryMatches.add(childComp);
					}
				}
			}
		}
	}
	
	/**
	 * Public single-component form: the list holds exactly c.
	 */
	public SwingQuery(Component c) {
		queryMatches = new ArrayList<Component>(1);
		queryMatches.add(c);
	}
	
	
	public SwingQuery each(Operation<Component> operation) {
		if(operation != null) {
			for(Component c : queryMatches) {
				operation.perform(c);
			}
		}
		return this;
	}
	
	/**
	 * Filters the matches by runtime type; for example, a JTextField passes when cls is
	 * JTextComponent, and components that don't fit are skipped silently.
	 */
	public <T extends Component> SwingQuery each(Class<T> cls, Operation<T> operation) {
		if(operation != null) {
			for(Component c : queryMatches) {
				if(cls.isAssignableFrom(c.getClass())) {
					operation.perform(cls.cast(c));
				}
			}
		}
		return this;
	}
	
	public SwingQuery first(Operation<Component> operation) {
		if(operation != null && queryMatches.size() > 0) {
			operation.perform(queryMatches.get(0));
		}
		return this;
	}
	
	public Component first() {
		if(queryMatches.size() > 0) {
			return queryMatches.get(0);
		}
		return null;
	}
	
	/**
	 * Returns the first match assignable to type, or null when no match is.
	 */
	public <T> T first(Class<T> type) {
		for(Component c : queryMatches) {
			if(type.isAssignableFrom(c.getClass())) {
				return type.cast(c);
			}
		}
		return null;
	}
	
	/**
	 * Searches below only the first match that is a Container and ignores the rest; with no
	 * Container among the matches it returns an empty query.
	 */
	public SwingQuery find(String expression) {
		for(Component c : queryMatches) {
			if(c instanceof Container) {
				return new SwingQuery((Container)c, expression);
			}
		}
		return new SwingQuery(new JPanel(), null);
	}
	
	/**
	 * Walks upward from the first Container match and wraps its nearest ancestor whose class
	 * hierarchy has the given simple name; no such ancestor, or no Container match, gives an empty
	 * query.
	 */
	public SwingQuery parent(String expression) {
		for(Component c : queryMatches) {
			if(c instanceof Container) {
				Container ancestor;
				for(ancestor = c.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
					if(classNameFoundOn(expression, ancestor)) {
						// The nearest matching ancestor ends the search.
						break;
					}
				}
				return ancestor != null ? new SwingQuery(ancestor) : new SwingQuery(new JPanel(), null);
			}
		}
		return new SwingQuery(new JPanel(), null);
	}
	
	public SwingQuery addActionListener(final ActionListener listener) {
		if(listener == null) return this;
		return each(new Operation<Component>() {
			@Override
			public void perform(Component input) {
				try {
					// getMethod finds only public methods with this exact parameter type;
					// components without one throw, and the empty catch skips them, along with any
					// failure inside the invoked method.
					Method m = input.getClass().getMethod("addActionListener", ActionListener.class);
					m.invoke(input, listener);
				}
				catch(Exception e) {
				}
			}
		});
	}
	
	public SwingQuery addItemListener(final ItemListener l) {
		if(l == null) return this;
		return each(new Operation<Component>() {
			@Override
			public void perform(Component input) {
				try {
					// Same reflective lookup as addActionListener; components without a public
					// addItemListener(ItemListener) are skipped.
					Method m = input.getClass().getMethod("addItemListener", ItemListener.class);
					m.invoke(input, l);
				}
				catch(Exception e) {
				}
			}
		});
	}
	
	public SwingQuery addChangeListener(final ChangeListener l) {
		if(l == null) return this;
		return each(new Operation<Component>() {
			@Override
			public void perform(Component input) {
				try {
					// Components without a public addChangeListener(ChangeListener) are skipped by
					// the empty catch.
					Method m = input.getClass().getMethod("addChangeListener", ChangeListener.class);
					m.invoke(input, l);
				}
				catch(Exception e) {
				}
			}
		});
	}
	
	public SwingQuery addTextChangeListener(final Operation<DocumentEvent> listener) {
		if(listener == null) return this;
		// Only JTextComponent matches get a listener, attached to the Document each one holds at
		// this moment; inserts, removals and attribute changes all forward the same event.
		return each(JTextComponent.class, new Operation<JTextComponent>(){
			@Override
			public void perform(JTextComponent input) {
				try {
					input.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent e) {
							listener.perform(e);
						}
						@Override
						public void removeUpdate(DocumentEvent e) {
							listener.perform(e);
						}
						@Override
						public void changedUpdate(DocumentEvent e) {
							listener.perform(e);
						}
					});
				}
				catch(Exception e) {
					
				}
			}
		});
	}
	
	public SwingQuery monitorTextChanges(final Operation<Boolean> monitorCallback) {
		if(monitorCallback == null) return this;
			
		// On every edit in any matched field, all matched fields are checked again and the
		// combined result is passed to the callback.
		addTextChangeListener(new Operation<DocumentEvent>() {
			@Override
			public void perform(DocumentEvent input) {
				monitorCallback.perform(validateText());
			}
		});
		
		return this;
	}
	
	public boolean validateText() {
		// OutParam holds the result because the anonymous Operation cannot assign a local
		// variable; it starts true and is only ever set to false.
		final OutParam<Boolean> isOk = new OutParam<Boolean>();
		isOk.set(true);
		
		this.each(JTextComponent.class, new Operation<JTextComponent>() {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void perform(JTextComponent tc) {
				try {
					Document doc = tc.getDocument();
					int docLen = doc.getLength();
					// Empty fields that lack the "required" tag pass without the length or
					// validator checks.
					boolean required = $Q(tc).hasTag("required");
					if(required && docLen == 0) {
						isOk.set(false);
					}
					else if(docLen > 0) {
						//check min and max length properties
						Object min = tc.getClientProperty("min");
						// min and max are optional Integer client properties compared with the
						// document length; for example, min 3 with text "ab" gives length 2 and
						// fails.
						if(min instanceof Integer && docLen < (Integer)min) {
							isOk.set(false);
						}
						Object max = tc.getClientProperty("max");
						if(max instanceof Integer && docLen > (Integer)max) {
							isOk.set(false);
						}
						//handle custom validation transform property
						Object validator = tc.getClientProperty("validator");
						//validation transform should return 0 for ok and non-0 for anything else
						if(validator instanceof Transform) {
							try {
								Object result = ((Transform)validator).transform(tc.getText());
								// Only a non-zero Integer result fails; any other result, null
								// included, counts as valid.
								if(result instanceof Integer && (Integer)result != 0) {
									isOk.set(false);
								}
							}
							catch(Exception validatorEx) {
								// A validator that throws is logged and leaves the result
								// unchanged, so that validator does not fail the field.
								logger.error("Error monitoring text changes. Calling validator failed.", validatorEx);
							}
						}
					}
				}
				catch(Exception e) {
					logger.error("Error monitoring text changes.", e);
				}
			}
		});
		
		// With no text components among the matches the result stays true.
		return isOk.get();
	}
	
	@Override
	public Iterator<Component> iterator() {
		return queryMatches.iterator();
	}
	
	public Component componentAt(int index) {
		// Throws IndexOutOfBoundsException when index falls outside the match list.
		return queryMatches.get(index);
	}
	
	/**
	 * True if any matched JComponent carries the tag. Tags are stored either as a Set or as a
	 * space-separated String; a String is replaced by a Set when first read, so this check changes
	 * the component.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasTag(String tag) {
		if(tag == null) return false;
		for(Component c : queryMatches) {
			if(c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Object raw = jc.getClientProperty("tags");
				if(raw instanceof Set<?>) {
					if(((Set<String>)raw).contains(tag)) {
						return true;
					}
				}
				else if(raw instanceof String) {
					Set<String> tags = replaceWithSetBasedTags(jc, (String)raw);
					if(tags.contains(tag)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Splits on single spaces, so "a  b" also yields an empty-string tag; the new set replaces the
	 * client property and is returned for further edits.
	 */
	private Set<String> replaceWithSetBasedTags(JComponent c, String tags) {
		Set<String> set = new HashSet<String>();
		if(tags != null){
			for(String s : tags.split(" ")) {
				set.add(s);
			}
		}
		c.putClientProperty("tags", set);
		return set;
	}
	
	@SuppressWarnings("unchecked")
	public SwingQuery addTag(String tag) {
		if(tag == null) return this;
		for(Component c : queryMatches) {
			if(c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Object raw = jc.getClientProperty("tags");
				if(raw instanceof Set<?>) {
					((Set<String>)raw).add(tag);
				}
				else if(raw == null) {
					// A component with no tag property gets a fresh set holding only this tag.
					Set<String> tags = replaceWithSetBasedTags(jc, null);
					tags.add(tag);
				}
				else if(raw instanceof String) {
					Set<String> tags = replaceWithSetBasedTags(jc, (String)raw);
					tags.add(tag);
				}
			}
		}
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public SwingQuery removeTag(String tag) {
		if(tag == null) return this;
		for(Component c : queryMatches) {
			if(c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Object raw = jc.getClientProperty("tags");
				if(raw instanceof Set<?>) {
					((Set<String>)raw).remove(tag);
				}
				else if(raw instanceof String) {
					Set<String> tags = replaceWithSetBasedTags(jc, (String)raw);
					tags.remove(tag);
				}
			}
		}
		return this;
	}
	
	/**
	 * Acts only on components whose tags are already a Set; a null or String tag property is left
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public SwingQuery toggleTag(String tag) {
		if(tag == null) return this;
		for(Component c : queryMatches) {
			if(c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Object raw = jc.getClientProperty("tags");
				if(raw instanceof Set<?>) {
					if(((Set<String>)raw).contains(tag)) {
						((Set<String>)raw).remove(tag);
					}
					else {
						((Set<String>)raw).add(tag);
					}
				}
			}
		}
		return this;
	}
	
	public void enable() {
		for(Component c : queryMatches) {
			c.setEnabled(true);
		}
	}
	
	public void disable() {
		for(Component c : queryMatches) {
			c.setEnabled(false);
		}
	}
	
	public void setEnabled(boolean val) {
		for(Component c : queryMatches) {
			c.setEnabled(val);
		}
	}
	
	public void setVisible(boolean val) {
		for(Component c : queryMatches) {
			 c.setVisible(val);
		}
	}
	
	public void show() {
		for(Component c : queryMatches) {
			 c.setVisible(true);
		}
	}
	
	public void hide() {
		for(Component c : queryMatches) {
			 c.setVisible(false);
		}
	}
	
	// only removes the first match from its parent
	public void remove() {
		if(queryMatches.size() > 0 && queryMatches.get(0).getParent() != null) {
			queryMatches.get(0).getParent().remove(queryMatches.get(0));
		}
	}
	
	/**
	 * Adds to the first match only, and only if it is a Container; otherwise nothing happens.
	 */
	public void add(Component component) {
		if(queryMatches.size() > 0 && queryMatches.get(0) instanceof Container) {
			((Container)queryMatches.get(0)).add(component);
		}
	}
	
	/**
	 * Text of the first JTextComponent match, or null if there is none.
	 */
	public String text() {
		for(Component c : queryMatches) {
			if(c instanceof JTextComponent) {
				return ((JTextComponent)c).getText();
			}
		}
		return null;
	}
	
	public void setText(String text) {
		for(Component c : queryMatches) {
			if(c instanceof JTextComponent) {
				((JTextComponent) c).setText(text);
			}
		}
	}
	
	/**
	 * True only if every AbstractButton match is selected, and also true when the matches hold no
	 * buttons.
	 */
	public boolean isSelected() {
		boolean b = true;
		for(Component c : queryMatches) {
			if(c instanceof AbstractButton) {
				if(!((AbstractButton)c).isSelected()) {
					b = false;
				}
			}
		}
		return b;
	}
	
	/**
	 * Maps each named text component's name to its text; unnamed ones are skipped, and when a name
	 * repeats, the last component in match order wins.
	 */
	public Map<String, String> textValues() {
		final Map<String,String> values = new HashMap<String,String>();
		this.each(JTextComponent.class, new Operation<JTextComponent>() {
			@Override
			public void perform(JTextComponent input) {
				String name = input.getName();
				if(name != null) {
					values.put(name, input.getText());
				}
			}
		});
		
		return values;
	}
	
	/**
	 * Checks the object's own class first, then each class from ClassHierarchyIterator, comparing
	 * simple names without regard to case.
	 */
	private boolean classNameFoundOn(String name, Object o) {
		Class<?> cls = o.getClass();
		if(cls.getSimpleName().equalsIgnoreCase(name)) {
			return true;
		}
		for(Iterator<Class<?>> it = new ClassHierarchyIterator(cls); it.hasNext();) {
			if(it.next().getSimpleName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
