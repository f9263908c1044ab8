/*
 * Base for per-item check state in a selection list: subclasses supply name, date and length,
 * while this class keeps the checked and excluded flags and maps them to an icon index and then an
 * icon. The index constants are shared, so subclasses can return states this class never produces.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;

import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;

public abstract class CheckData implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = 8239867542785943651L;
	public final static int NORMAL = 0, DENIED = 1, EXCLUDED = 2;
	public final static int INCLUDED = 3, FILTER_INCLUDED = 4, PROFILING_EXCLUDED = 5, PROFILING_INCLUDED = 6, PROFILING_FILTER_INCLUDED = 7;
	protected boolean checked;
	protected boolean excluded;
	long cachelength = -1;
	long lastMod = -1;
	protected transient Date cachedate;
	
	public abstract String getName();
	
	public String getDisplayName() {
		return getName();
	}
	
	public abstract Date getDate();
	
	public abstract long getLength();
	
	/**
	 * Checked wins over excluded, but setExcluded clears checked, so both are true only if
	 * setChecked(true) follows it.
	 */
	public int getIconIdx() {
		if(checked)
			return INCLUDED;
		if(excluded)
			return EXCLUDED;
		return NORMAL;
	}
	
	public ImageIcon getIcon() {
		
		int idx = getIconIdx();
		
		switch(idx) {
		case INCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_USER_INCLUDED);
		case NORMAL:
		default:
			return ImageCache.getIcon(AppImage.ITEM);
		}
	}
	
	public void setChecked(boolean check) {
		checked = check;
	}
	
	public boolean isExcluded() {
		return excluded;
	}
	
	public void setExcluded(boolean val) {
		excluded = val;
		if(excluded)
			checked = false;
	}
	
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Compares this name with the other's toString, which for a CheckData is its display name.
	 */
	public int compareTo(Object other) {
		return getName().compareTo(other.toString());
	}
	
}
