/*
 * Holds a named filter whose definition is a string of filter expressions, and tests file names
 * against it through a Passages object built lazily from that definition. The static validators
 * reject a spec that is empty or has doubled or trailing separators, then check each expression.
 * Changes to the name or definition are reported to the optional manager, and a definition change
 * drops the cached Passages so the next query rebuilds it. Merging joins the expressions of two
 * definitions as a set.
 */
package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.util.text.StringUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Navngivet filter, hvis definition består af filter-udtryk adskilt af ; eller ,.
 */
public class Filter implements Comparable<Object>, Serializable, FilterI {
	/** serialVersionUID */
	private static final long serialVersionUID = 5001903272058312429L;
	/**
	 * The name is the sort key for compareTo. The definition may be null.
	 */
	private String name, definition;
	/**
	 * Transient, so after deserialization it is null and change notifications are skipped.
	 */
	private transient FilterManagerI filterManager;
	/**
	 * Built from the definition on first use and reset by setDefinition. Being transient, it is
	 * rebuilt after deserialization.
	 */
	private transient Passages passages;
	/** Kontrollerer, om en filter-specifikation er valid. Filter-specifikationen kan bestå af ét eller flere filter-udtryk. */
	public static final boolean isValidFilterSpec(String filter) {
		if (!StringUtils.hasText(filter))
			return false;
		// StringTokenizer silently skips empty tokens, so empty expressions such as "a,,b" or "a;"
		// must be caught here, before tokenizing.
		if (((filter.indexOf(",,") != -1) || (filter.indexOf(";;") != -1)))
			return false;
		char lastChar = filter.charAt(filter.length() - 1);
		if ((lastChar == ',') || (lastChar == ';'))
			return false;
		// Both ';' and ',' separate expressions, so "*.txt;*.doc,*.log" yields three expressions,
		// each checked in turn.
		StringTokenizer filterspec = new StringTokenizer(filter, ";,", false);
		while (filterspec.hasMoreTokens()) {
			String filterelement = filterspec.nextToken();
			if (!isValidFilter(filterelement))
				return false;
		}
		return true;
	}
	/** Kontrollerer, om et enkelt filter-udtryk er valid. "." og ".." er ikke valide. */
	public static final boolean isValidFilter(String filter) {
		if (filter == null)
			return false;
		// Surrounding whitespace is ignored. "a; " therefore fails, because its last token " "
		// trims to empty.
		filter = filter.trim();
		if (filter.length() == 0)
			return false;
		if ((filter.equals(".") || filter.equals("..")))
			return false;
		return StandardFileFilter.isValid(filter);
	}
	/**
	 * A variant that reports no definition and denies every file while its definition is null.
	 * Once a definition is set, file tests use the base rules.
	 */
	public static class DefaultDenyingFilter extends Filter {
		public DefaultDenyingFilter(String name, String definition, FilterManagerI filterManager) {
			super(name, definition, filterManager);
		}
		@Override
		public boolean hasDefinition() {
			return false;
		}
		@Override
		public boolean allowsThrough(String file) {
			if (getDefinition() != null)
				return super.allowsThrough(file);
			return false;
		}
	}
    public Filter(String name, String definition, FilterManagerI filterManager) {
        this.filterManager = filterManager;
        this.name = name;
        this.definition = definition;
    }
    @Override
	public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        if (filterManager != null)
        	filterManager.nameChanged(this, oldName);
    }

    @Override
	public synchronized void setDefinition(String definition) {
    	// Clearing the cache under the same lock as getPassages means a later call cannot return
    	// passages built from the old definition.
    	passages = null;
        this.definition = definition;
        if (filterManager != null)
        	filterManager.definitionChanged(this);
    }
    @Override
	public String getName() {
        return name;
    }

    @Override
	public String getDefinition() {
        return definition;
    }

    @Override
	public int compareTo(Object o) {
        return name.compareTo(((FilterI) o).getName());
    }
    /** Implementeret ud fra antagelse om, at definition er et streng-tokenizet array, seperateret af ;. */
    @Override
	public void mergeDefinition(String newDefinition) {
        // A null new definition changes nothing. A null current definition is replaced by the new
        // one whole.
        if (newDefinition == null)
        	return;
        if (definition == null)
        	setDefinition(newDefinition);
        else if (!newDefinition.equals(definition)) {
	        // Expressions are split on ';' only, and duplicates collapse in the set. For example,
	        // "a;b" merged with "b;c" gives a, b and c, each followed by ';' in HashSet iteration
	        // order.
	        StringTokenizer defTokens = new StringTokenizer(definition, ";");
	        StringTokenizer newTokens = new StringTokenizer(newDefinition, ";");

	        HashSet<String> merge = new HashSet<String>();
	        while (defTokens.hasMoreTokens())
	        	merge.add(defTokens.nextToken());
	        while (newTokens.hasMoreTokens())
	        	merge.add(newTokens.nextToken());
	        Iterator<String> expressions = merge.iterator();
	        StringBuffer result = new StringBuffer(newDefinition.length()+definition.length());
			while (expressions.hasNext()) {
				result.append(expressions.next());
				result.append(';');
			}
			// Going through setDefinition clears the cached passages and notifies the manager.
			setDefinition(result.toString());
        }
    }
    @Override
	public synchronized Passages getPassages() {
    	if (passages == null)
    		passages = new Passages(definition);
    	return passages;
    }

	@Override
	public NativeFilenameFilter getFilenameFilter() {
		return getPassages().getFilenameFilter();
	}

	@Override
	public boolean allowsThrough(String file) {
		return getPassages().canPass(file);
	}
	/** Merger med given filter-parameter - opdaterer det aktuelle filter-objekt, men med undtagelse for
	 * det tilfælde, at the filter spec. er samme objekt som this.
	 * @return this, med ev. modifikationer.
	 */
	@Override
	public FilterI mergeWith(FilterI f) {
		// Merging a filter with itself is skipped. The same object is returned either way, so
		// calls can be chained.
		if (f != this)
			mergeDefinition(f.getDefinition());
		return this;
	}
	@Override
	public boolean hasDefinition() {
		// An empty string counts as no definition, just like null.
		return definition != null && !definition.equals("");
	}
}
