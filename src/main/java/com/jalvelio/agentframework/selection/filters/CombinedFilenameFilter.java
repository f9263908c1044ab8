/*
 * Combines several NativeFilenameFilters with OR. A name is accepted as soon as any filter in the
 * chain accepts it. The native filter strings of the non-null members are joined with ";".
 */
package com.jalvelio.agentframework.selection.filters;

import java.io.File;
import java.io.FilenameFilter;

public class CombinedFilenameFilter implements NativeFilenameFilter {
	
	private final NativeFilenameFilter[] chain;
	
	public CombinedFilenameFilter(NativeFilenameFilter...filters) {
		super();
		// A null varargs array becomes an empty chain, and an empty chain accepts nothing.
		chain = (filters != null)?filters:new NativeFilenameFilter[0];
	}

	@Override
	public boolean accept(File dir, String name) {
		for (FilenameFilter f : chain) {
			if (f.accept(dir, name)) return true;
		}
		return false;
	}

	@Override
	public boolean isCombinedFilter() {
		if ((chain == null) || (chain.length == 0)) return false;
		
		int count = 0;
		for(NativeFilenameFilter f : chain) {
			if (f == null) continue;
			count++;
			// The result is combined when more than one filter is non-null, or when a single
			// non-null filter is itself combined.
			if ((count > 1) || f.isCombinedFilter()) return true;
		}
		return false;
	}

	@Override
	public String getNativeFilter() {
		StringBuilder result = new StringBuilder();
		
		for(NativeFilenameFilter f : chain) {
			if ((f == null) || (f.getNativeFilter() == null)) continue;
			if (result.length() > 0) result.append(";");
			
			result.append(f.getNativeFilter());
		}
		
		return result.toString();
	}
}
