/*
 * Holds a node's selection as an array of flag sets, one per source (user, administrator or
 * profile) and kind (direct, inherited downstream, summarised upstream, filtered). The array is
 * kept in descending weight order so that a binary search on weight alone can find, replace or
 * remove a set. Mutators such as set, clear and the reset family rewrite the array under one lock
 * on the class object, shared by all instances. Readers copy the array reference under that lock
 * and evaluate it afterwards. getFinalSelection, getNodeFlags and combine resolve the array into
 * one effective set, and stream and parse convert it to and from '+'-separated text, which also
 * defines equals and hashCode.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.util.invoke.constructs.Transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The selection flag represents the complete information on a node selection
 * including all calculated flags.
 * 
 * NOTE: selection information is accessible via 3 states each state having a
 * specific role:

 * 1. user set flag state
 * 2. intermediate calculated flag state
 * 3. final selection
 * 
 * The internal flag state corresponds to the set flags only. Additional convenience methods
 * allow retrieval of the calculated flags and the derived selection state.
 */
public class SelectionFlagSet implements Serializable {
	private static final long serialVersionUID = 3217169257250701767L;
	/**
	 * Bit values that getConsoleUserSelectionState combines with '|', so 4 and 8 can be added to
	 * the included or excluded bit.
	 */
	public static final int USER_SELECT_UNSELECTED = 0;
	public static final int USER_SELECT_INCLUDED = 1;
	public static final int USER_SELECT_EXCLUDED = 2;
	public static final int USER_SELECT_BY_PARENT = 4;
	public static final int USER_SELECT_LOCKED = 8;
	/**
	 * Guards the validate calls in set, merge, clear and getUserSelection; the constructors and
	 * removePersistenceLocked call validate regardless.
	 */
	private static final boolean VALIDATE = true;

	/**
	 * Splits on a literal '+', the same separator both stream methods write between sets, so parse
	 * reads back what stream produced.
	 */
	private static Pattern flagsetSeparatorPattern = Pattern.compile("\\+");
	/**
	 * Built before any instance exists, because validate compares every checked set against these.
	 */
	private static final Set<NodeFlag>[] INVALID_FLAG_SETS = buildInvalidFlagSets();

	/**
	 * Null stands for no sets at all; clear and the reset methods store null rather than an empty
	 * array when nothing remains.
	 */
	private Set<NodeFlag> [] flagsets; // kept sorted by WEIGHT_COMPARATOR (highest weight first)

	/**
	 * Used only by getKey. Because the source weights dominate, any profile set (at least 124)
	 * outranks any administrator set (60 to 80), which outranks any user set (28 to 48), which
	 * outranks any set without a source (at most 16).
	 */
	private static int PROFILE_WEIGHT = 128, GLOBAL_WEIGHT = 64, USER_WEIGHT = 32, FILTER_WEIGHT = 16,
	FILTER_APPLIED_WEIGHT = -1, DOWNSTREAM_WEIGHT = -2, UPSTREAM_WEIGHT = -4;

	public SelectionFlagSet() {
	}
	
	/**
	 * Copies each non-null set into a new EnumSet and packs the copies into an array of exactly
	 * the surviving count. It then sorts them by weight, which later binary searches depend on.
	 * Example: an array of three with a null in the middle gives a two-element array. A null
	 * argument leaves flagsets null.
	 */
	public SelectionFlagSet(final Set<NodeFlag>[] flagsets) {
		if (flagsets != null) {
			Set<NodeFlag>[] tmp = new Set[flagsets.length];
			int ndx = 0;
			for (final Set<NodeFlag> fs : flagsets) {
				if (fs != null) {
					tmp[ndx++] = EnumSet.copyOf(fs);
				}
			}
			this.flagsets = new Set[ndx];
			System.arraycopy(tmp, 0, this.flagsets, 0, ndx);
		}
		sort(this.flagsets);
		validate(this.flagsets);
	}
	
	public SelectionFlagSet(final SelectionFlagSet source) {
		// Goes through the array constructor, so the new instance owns copies of the source's sets
		// rather than sharing them.
		this(source != null ? source.flagsets : null);
	}
	
	/**
	 * Stores a copy of the single set as given, without the sorting, source normalisation or type
	 * handling that set() applies. A null or empty set leaves no sets.
	 */
	public SelectionFlagSet(final Set<NodeFlag> flagset) {
		validate(flagset);
		flagsets = flagset != null && flagset.size() > 0 ? new Set[]{EnumSet.copyOf(flagset)} : null;
	}
	
	public SelectionFlagSet(final NodeFlag... flags) {
		// EnumSet.of(first, rest) also holds the first flag a second time, which the set
		// collapses, so the result is just the distinct flags.
		final Set<NodeFlag> set = EnumSet.of(flags[0], flags);
		validate(set);
		flagsets = flags != null && flags.length > 0? new Set[]{set} : null;
	}
	
	public SelectionFlagSet(final Selection selection) {
		// Takes a Selection's flags as the only set, without validation or normalisation.
		flagsets = selection != null ? new Set[]{EnumSet.copyOf(selection.getFlags())} : null;
	} 
	
	public void removePersistence() {
		// Held throughout, so no set made by another thread meanwhile is overwritten.
		synchronized (SelectionFlagSet.class) {
			removePersistenceLocked();
		}
	}

	/**
	 * Acts on the first user set in weight order that includes or excludes and is not upstream; if
	 * that set is not PERSISTENT, nothing changes. Otherwise a copy swaps PERSISTENT for
	 * CALC_DOWNSTREAM, every stored set holding both USER and PERSISTENT is dropped, and the copy
	 * is re-added through set(). Example: {USER, PERSISTENT, INCLUDED, FOLDER} weighs 32 and comes
	 * back as the same set with CALC_DOWNSTREAM, weighing 30.
	 */
	private void removePersistenceLocked() {
		final Set<NodeFlag>[] tmp = flagsets;
		
		if (tmp == null || tmp.length == 0) {
			return;
		}
		
		Set<NodeFlag> userSel = getUserSelection(tmp, true);
		if (userSel == null) {
			return;
		}
		
		if (!userSel.contains(NodeFlag.PERSISTENT)) {
			return;
		}
		
		// Copied before editing because userSel is the stored set itself, which the loop below
		// removes from the array.
		userSel = EnumSet.copyOf(userSel);
		if (userSel.contains(NodeFlag.INCLUDED) || userSel.contains(NodeFlag.EXCLUDED)) {
			userSel.remove(NodeFlag.PERSISTENT);
			userSel.add(NodeFlag.CALC_DOWNSTREAM);
		} else {
			userSel = null;
		}
		
		int ndx = 0;
		// Sized for the worst case and packed into remain, so set() later works on an array
		// without null holes.
		Set<NodeFlag> [] copy = new Set[tmp.length];
		for (final Set<NodeFlag> set : tmp) {
			if (set == null) {
				continue;
			}
			if (!set.contains(NodeFlag.USER) || !set.contains(NodeFlag.PERSISTENT)) {
				copy[ndx++] = set;
			}
		}
		
		Set<NodeFlag> [] remain = new Set[ndx];
		System.arraycopy(copy, 0, remain, 0, remain.length);
		
		this.flagsets = remain;
		validate(flagsets);
		if (userSel != null) {
			set(NodeFlag.getNodeTypeFlag(userSel), userSel);
		}
	}
	
	/**
	 * Adds at most one calculation penalty (FILTER_APPLIED before downstream before upstream), at
	 * most one source weight (profile before administrator before user) and the filter bonus.
	 * Example: {USER, FILTERED, FILTER_APPLIED} gives 32 + 16 - 1 = 47, and {ADMINISTRATOR,
	 * CALC_UPSTREAM} gives 64 - 4 = 60. A null set weighs 0.
	 */
	private static int getKey(final Set<NodeFlag> flags) {
        if (flags == null) {
        	return 0;
        }
        int result = 0;
        if (flags.contains(NodeFlag.FILTER_APPLIED)) {
            	result = result + FILTER_APPLIED_WEIGHT;
        } else if (flags.contains(NodeFlag.CALC_DOWNSTREAM)) {
            	result = result + DOWNSTREAM_WEIGHT;
        } else if (flags.contains(NodeFlag.CALC_UPSTREAM)) {
        		result = result + UPSTREAM_WEIGHT;
        }
        if (flags.contains(NodeFlag.PROFILED)) {
           	result = result + PROFILE_WEIGHT;
        } else if (flags.contains(NodeFlag.ADMINISTRATOR)) { 
           	result = result + GLOBAL_WEIGHT;
        } else if (flags.contains(NodeFlag.USER)) {
           	result = result + USER_WEIGHT;
        }
        if (flags.contains(NodeFlag.FILTERED)) {
           	result = result + FILTER_WEIGHT;
        }
        
        return result;
	}
	
	public void setNodeType(final BackupTreeNodeType type) {
		if (type == null) throw new IllegalArgumentException("type is required");
		setNodeType(NodeFlag.getInstance(type));
	}
	
	/**
	 * Retypes, in place and without taking the lock, each stored set that includes or excludes;
	 * sets with neither flag keep their type. getKey reads no node-type flag, so retyping between
	 * FOLDER and FILE leaves the sort order valid.
	 */
	public void setNodeType(final NodeFlag type) {
		if (type == null) throw new IllegalArgumentException("type is required");
		final Set<NodeFlag>[] tmp = flagsets;
		if (tmp == null) {
			return;
		}
		
		final int len = tmp.length;
		for (int i=0; i < len; i++) {
			if (tmp[i].contains(NodeFlag.INCLUDED) || tmp[i].contains(NodeFlag.EXCLUDED)) {
				tmp[i] = NodeFlag.removeNodeTypeFlags(tmp[i]);
				tmp[i].add(type);
			}
		}
	}
	
	/**
	 * Normalises the flags before storing them. The node type is replaced by nodeType, and only
	 * one source remains, with PROFILED taking precedence over ADMINISTRATOR over USER. A set
	 * naming no source becomes a USER set. Example: {ADMINISTRATOR, USER, INCLUDED} is stored as
	 * {ADMINISTRATOR, INCLUDED} plus the type.
	 */
	public void set(final NodeFlag nodeType, Set<NodeFlag> flags) {
		if (nodeType == null || flags == null) {
			throw new IllegalArgumentException("nodeType and flags argument are required");
		}
		if (VALIDATE) validate(flags);
		
		flags = NodeFlag.removeNodeTypeFlags(flags);
		flags.add(nodeType);
		
		if (flags.contains(NodeFlag.PROFILED)) {
			flags.remove(NodeFlag.ADMINISTRATOR);
			flags.remove(NodeFlag.USER);
		} else if (flags.contains(NodeFlag.ADMINISTRATOR)) {
			flags.remove(NodeFlag.USER);
		} else {
			flags.add(NodeFlag.USER);
		}
		
		synchronized (SelectionFlagSet.class) {
			// A set that neither includes nor excludes is a removal request: clear drops every
			// stored set of the same weight, whatever its flags.
			if (!flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.EXCLUDED)) {
				clear(flags);
				return;
			}
			
			if (flagsets == null) {
				flagsets = new Set[]{flags};
				return;
			}
		
			// search for flags
			int index = Arrays.binarySearch(flagsets, flags, WEIGHT_COMPARATOR);
			// A hit means a stored set already has this weight, and it is replaced in place. So
			// set() never adds a second set of an existing weight. Example: {USER, EXCLUDED, FILE}
			// replaces {USER, INCLUDED, FOLDER}, since both weigh 32.
			if (index >= 0) {
				flagsets[index] = flags;
				return;
			}
			
			// create result of new length
			index = -index-1;
			Set<NodeFlag> [] result = new Set[flagsets.length+1];
			
			// copy segment 1 if any
			if (index > 0) {
				System.arraycopy(flagsets, 0, result, 0, index);
			}
			
			// copy flags to insertion point
			result[index] = flags;
			
			// copy segment 2 if any
			if (index < flagsets.length) {
				System.arraycopy(flagsets, index, result, index+1, flagsets.length - index);
			}
			
			flagsets = result;
		}
	}
	
	public void set(final BackupTreeNodeType nodeType, final Set<NodeFlag> flags) {
		set(NodeFlag.getInstance(nodeType), flags);
	}
	
	/**
	 * Walks selections from last to first and stores each including or excluding set through
	 * set(). The addedFlags are first added to the caller's own set objects. Because set()
	 * replaces by weight, when two given sets share a weight the one earlier in the array is
	 * stored last and wins.
	 */
	public void merge(final NodeFlag nodeType, final Set<NodeFlag>[] selections, final NodeFlag... addedFlags) {
		if (selections == null || selections.length == 0) return;
		
		for (int i=selections.length-1; i>=0; i--) {
			Set<NodeFlag> set = selections[i];
			if (set == null) continue;
			if (set.contains(NodeFlag.INCLUDED) || set.contains(NodeFlag.EXCLUDED)) {
				if (addedFlags != null && addedFlags.length > 0) {
					for (NodeFlag af : addedFlags) {
						set.add(af);
					}
				}
				set(nodeType, set);
			}
		}
		
		if (VALIDATE) validate(flagsets);
	}

	/**
	 * Removes every stored set whose weight equals that of flags by repeating the binary search
	 * until it misses, so sets with different flags but the same weight also go. Removing the last
	 * remaining set stores null.
	 */
	public void clear(final Set<NodeFlag> flags) {
		if (flags == null) {
			throw new IllegalArgumentException("flags argument is required");
		}
		
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return;
			}
		
			// search for flags
			int index;
			do {
				index = Arrays.binarySearch(flagsets, flags, WEIGHT_COMPARATOR);
				if (index == 0 && flagsets.length == 1) {
					flagsets = null;
					return;
				}
				if (index < 0) {
					return;
				}
			
				// create result of new length
				Set<NodeFlag> [] result = new Set[flagsets.length-1];
			
				// copy segment 1 if any
				if (index > 0) {
					System.arraycopy(flagsets, 0, result, 0, index);
				}
			
				// copy segment 2 if any
				if (index < flagsets.length - 1) {
					System.arraycopy(flagsets, index+1, result, index, flagsets.length - index - 1);
				}
			
				flagsets = result;
			} while (index >= 0);
		}
		if (VALIDATE) validate(flagsets);
	}

	public void resetUpstream() {
		// Drops every upstream set, profile and administrator ones included.
		reset(NodeFlag.CALC_UPSTREAM, true);
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) return;
			// getPartialFlags copies these four summary flags from stored sets into its result, so
			// stripping them here stops stale summaries from being reported.
			for (Set<NodeFlag> flags : flagsets) {
				flags.remove(NodeFlag.SOME_EXCLUDED);
				flags.remove(NodeFlag.SOME_INCLUDED);
				flags.remove(NodeFlag.SOME_EXCLUDE_FILTER);
				flags.remove(NodeFlag.SOME_INCLUDE_FILTER);
			}
		}
	}
	
	public void resetDownstream() {
		// Drops every CALC_DOWNSTREAM set, whatever its source.
		reset(NodeFlag.CALC_DOWNSTREAM, true);
	}
	
	public void resetFiltered() {
		// With clearGlobal false, reset drops every FILTERED set and also every PROFILED or
		// ADMINISTRATOR set, whether filtered or not.
		reset(NodeFlag.FILTERED, false);
	}
	
	private void reset(final NodeFlag flag, final boolean clearGlobal) {
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return;
			}

			List<Set<NodeFlag>> remain = null;
			for (final Set<NodeFlag> fs : flagsets) {
				// Keeps a set only when it lacks flag and, unless clearGlobal is set, is neither
				// PROFILED nor ADMINISTRATOR. Kept sets stay in weight order, and an empty result
				// stores null.
				if (!fs.contains(flag) && (clearGlobal || (!fs.contains(NodeFlag.PROFILED) && !fs.contains(NodeFlag.ADMINISTRATOR)))) {
					if (remain == null) {
						remain = new ArrayList<Set<NodeFlag>>(flagsets.length);
					}
					remain.add(fs);
				}
			}

			if (remain != null && remain.size() > 0) {
				flagsets = remain.toArray(new Set[remain.size()]);
			} else {
				flagsets = null;
			}
		}
	}
	
	
	public void resetGlobalFilters() {
		// remove flag filter only if selection source is global (or profile)
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return;
			}

			List<Set<NodeFlag>> remain = null;
			for (final Set<NodeFlag> fs : flagsets) {
				// Every unfiltered set survives, and so does every filtered set from a user or
				// with no source; kept sets stay in weight order.
				if (!fs.contains(NodeFlag.FILTERED) || (!fs.contains(NodeFlag.PROFILED) && !fs.contains(NodeFlag.ADMINISTRATOR))) {
					if (remain == null) {
						remain = new ArrayList<Set<NodeFlag>>(flagsets.length);
					}
					remain.add(fs);
				}
			}

			if (remain != null && remain.size() > 0) {
				flagsets = remain.toArray(new Set[remain.size()]);
			} else {
				flagsets = null;
			}
		}
	}
		
	/**
	 * Replaces the array with a copy of the source's array. The set objects themselves are shared,
	 * so in-place changes such as setNodeType or resetUpstream show up in both instances. A null
	 * or empty source leaves no sets.
	 */
	public void resetAll(final SelectionFlagSet flagset) {
		synchronized (SelectionFlagSet.class) {
			if (flagset == null) {
				flagsets = null;
			} else {
				Set<NodeFlag>[] sets = flagset.getFlagSets();
				if (sets == null || sets.length == 0) {
					flagsets = null;
					return;
				}
				flagsets = new Set[sets.length];
				System.arraycopy(sets, 0, flagsets, 0, sets.length);
			}
		}
	}
	
	public void reset() {
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return;
			}

			List<Set<NodeFlag>> remain = null;
			for (final Set<NodeFlag> fs : flagsets) {
				// Keeps only sets that are not calculated in either direction, dropping upstream
				// summaries and inherited downstream sets alike.
				if (!fs.contains(NodeFlag.CALC_UPSTREAM) && !fs.contains(NodeFlag.CALC_DOWNSTREAM)) {
					if (remain == null) {
						remain = new ArrayList<Set<NodeFlag>>(flagsets.length);
					}
					remain.add(fs);
				}
			}

			if (remain != null && remain.size() > 0) {
				flagsets = remain.toArray(new Set[remain.size()]);
			} else {
				flagsets = null;
			}
		}
	}

	public void deselect() {
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return;
			}
			List<Set<NodeFlag>> remain = null;
			for (final Set<NodeFlag> fs : flagsets) {
				// Keeps only non-calculated PROFILED or ADMINISTRATOR sets, so every user-level
				// and every calculated set is removed.
				if (!fs.contains(NodeFlag.CALC_UPSTREAM) && !fs.contains(NodeFlag.CALC_DOWNSTREAM) && 
					(fs.contains(NodeFlag.ADMINISTRATOR) || fs.contains(NodeFlag.PROFILED))
				) {
					if (remain == null) {
						remain = new ArrayList<Set<NodeFlag>>(flagsets.length);
					}
					remain.add(fs);
				}
			}
			if (remain != null && remain.size() > 0) {
				flagsets = remain.toArray(new Set[remain.size()]);
			} else {
				flagsets = null;
			}
		}
	}

	/**
	 * Never returns null, and an empty array stands for no sets. The returned array is new, but
	 * its elements are the stored set objects, so changing one changes this instance.
	 */
	public Set<NodeFlag>[] getFlagSets() {
		synchronized (SelectionFlagSet.class) {
			if (flagsets == null) {
				return new Set[0];
			}
			Set<NodeFlag>[] result = new Set[flagsets.length];
			System.arraycopy(flagsets, 0, result, 0, flagsets.length);
			
			return result;
		}
	}
	
	public Selection getSelection(final NodeFlag nodeType) {
		if (nodeType == null) {
			throw new IllegalArgumentException("nodeType must be specified");
		}
		
		// Starts from the full getNodeFlags resolution and then replaces the type flag with
		// nodeType.
		Set<NodeFlag> flags = getNodeFlags();
		if (flags == null) {
			return null;
		}

		flags = NodeFlag.removeNodeTypeFlags(flags);
		flags.add(nodeType);
		
		// For a folder, an applied, non-partial filter counts as a plain selection, so FILTERED is
		// dropped.
		if (nodeType == NodeFlag.FOLDER && flags.contains(NodeFlag.FILTER_APPLIED) && !flags.contains(NodeFlag.PARTIAL)) {
			flags.remove(NodeFlag.FILTERED);
		}
		
		// A persistent user inclusion under an upstream exclusion is reported as mixed. Example:
		// {USER, PERSISTENT, INCLUDED} with an EXCLUDED upstream summary gains EXCLUDED and
		// PARTIAL.
		if (flags.contains(NodeFlag.PERSISTENT) && flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR)) {
			Set<NodeFlag> upstream = getUpstreamFlags();
			if (upstream != null && upstream.contains(NodeFlag.EXCLUDED)) {
				flags.add(NodeFlag.EXCLUDED);
				flags.add(NodeFlag.PARTIAL);
			}
		}
		
		return (flags != null ? Selection.getInstance(flags) : null);
	}
	public Selection getSelection(final BackupTreeNodeType nodeType) {
		return getSelection(NodeFlag.getInstance(nodeType));
	}
	
	public Selection getSelection() {
		// Same resolution as above, but keeps whatever type flag getNodeFlags produced.
		final Set<NodeFlag> flags = getNodeFlags();
		return (flags != null ? Selection.getInstance(flags) : null);
	}
	
	/**
	 * 
	 * @param flagsets array of flagsets
	 * @return the first USER flag set that is INCLUDED or EXCLUDED, or null if there is none
	 */
	private static Set<NodeFlag> getUserSelection(final Set<NodeFlag>[] flagsets, final boolean downStream) {
		if (flagsets == null) {
			return null;
		}

		if (VALIDATE) validate(flagsets);
		
		// Because the array is in weight order, the first match is the highest-weighted user set.
		// With downStream set, upstream summaries are skipped.
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null) {
				continue;
			}
			if (downStream && flags.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			if (!flags.contains(NodeFlag.USER)) {
				continue;
			}
			if (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED)) {
				return flags;
			}
		}
		
		return null;
	}
	
	public Set<NodeFlag> getNodeFlags() {
		// Resolves without skipping upstream sets.
		return getNodeFlags(false);
	}
	
	/**
	 * Resolves the stored sets in three stages and returns the first one that yields a result.
	 * First, an unfiltered, non-partial profile or administrator set wins, and after it a pure
	 * exclusion. Second comes getFinalSelection. Third, the sets are merged into a union. Most
	 * results carry the SOME_ summary from getPartialFlags. The result is never null; nothing
	 * resolvable gives an empty set.
	 */
	private Set<NodeFlag> getNodeFlags(final boolean downstream) {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			// Only the array reference is read under the lock. Mutators that swap in a new array
			// leave this snapshot intact.
			flagsets = this.flagsets;
		}

		if (flagsets == null) {
			return EnumSet.noneOf(NodeFlag.class);
		}
		
		final Set<NodeFlag> partial = getPartialFlags(flagsets);
		
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null) {
				continue;
			}
			
			if (downstream && flags.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			
			if (!flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.EXCLUDED)) {
				continue;
			}

			// profile selection
			if ((flags.contains(NodeFlag.PROFILED) || flags.contains(NodeFlag.ADMINISTRATOR)) && 
				!flags.contains(NodeFlag.PARTIAL) && !flags.contains(NodeFlag.FILTERED)) {
				// Returned as stored, without a copy and without the summary flags.
				return flags;
			}

			// A pure exclusion that is neither partial nor filtered is returned as a copy with the
			// summary added.
			if (!flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.EXCLUDED)) {
				if (!flags.contains(NodeFlag.PARTIAL) && !flags.contains(NodeFlag.FILTERED)) {
					Set<NodeFlag> result = EnumSet.copyOf(flags); 
					result.addAll(partial);
					return result;
				}
			}
		}

		// Second stage. getFinalSelection ignores the downstream argument. Summary flags are added
		// unless the winning set comes from a profile or administrator.
		Set<NodeFlag> result = getFinalSelection(false);
		if (result != null && result.size() > 0) {
			if (!result.contains(NodeFlag.PROFILED) && !result.contains(NodeFlag.ADMINISTRATOR)) {
				result.addAll(partial);
			}
			return result;
		}
		
		result = EnumSet.noneOf(NodeFlag.class);
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null) {
				continue;
			}
			
			if (downstream && flags.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			
			// Third stage: an unfiltered persistent or inherited set that includes or excludes
			// ends the search. One with neither flag only seeds result, and later matches
			// overwrite or extend it.
			if (flags.contains(NodeFlag.PERSISTENT) || flags.contains(NodeFlag.CALC_DOWNSTREAM)) {
				if (!flags.contains(NodeFlag.FILTERED)) {
					result = EnumSet.copyOf(flags);
					if (flags.contains(NodeFlag.EXCLUDED) || flags.contains(NodeFlag.INCLUDED)) {
						result.addAll(partial);
						return result;
					}
				}
			}
			
			// Any filtered or filter-applied set hands over to the top user selection. If there is
			// none, that set itself is returned.
			if (flags.contains(NodeFlag.FILTERED) || flags.contains(NodeFlag.FILTER_APPLIED)) {
				result = getUserSelection(flagsets, downstream);
				result = result != null ? EnumSet.copyOf(result) : EnumSet.copyOf(flags);
				result.addAll(partial);
				return result;
			}
			
			// Upstream summaries lose EXCLUDED. An upstream inclusion is returned at once;
			// otherwise its remaining flags join the union.
			if (flags.contains(NodeFlag.CALC_UPSTREAM)) {
				final Set<NodeFlag> upstream = EnumSet.copyOf(flags);
				upstream.remove(NodeFlag.EXCLUDED);
				if (upstream.contains(NodeFlag.INCLUDED)) {
					result = upstream;
					result.addAll(partial);
					return result;
				}
				result.addAll(upstream);
				continue;
			}
			
			result.addAll(flags);
		}
		
		// PERSISTENT is dropped from the merged union, which also reports mixed INCLUDED and
		// EXCLUDED as PARTIAL. A union with neither INCLUDED nor CALC_DOWNSTREAM counts as no
		// selection.
		result.remove(NodeFlag.PERSISTENT);
		
		if ((result.contains(NodeFlag.CALC_DOWNSTREAM)) ||
			(result.contains(NodeFlag.INCLUDED))) {
			
			if (result.contains(NodeFlag.INCLUDED) && result.contains(NodeFlag.EXCLUDED)) {
				result.add(NodeFlag.PARTIAL);
			}
			
			result.addAll(partial);
		    return result;
		}
		return EnumSet.noneOf(NodeFlag.class);
	}

	/**
	 * Reports the user-level upstream view, ignoring profile and administrator sets. The first
	 * loop looks for any exclusion outside inherited sets; inherited sets count only when
	 * filter-applied. The second loop returns a copy of the first non-inherited set that includes
	 * or excludes, with type flags removed by NodeFlag.removeNodeTypeFlags. It adds EXCLUDED and
	 * PARTIAL when an exclusion was found and that set is not itself upstream. Example: a
	 * persistent user inclusion plus an upstream user exclusion gives the inclusion flags with
	 * EXCLUDED and PARTIAL.
	 */
	public Set<NodeFlag> getUpstreamFlags() {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null) {
			return EnumSet.noneOf(NodeFlag.class);
		}
	
		boolean hasExclusions = false;
		for (Set<NodeFlag> flags : flagsets) {
			if (flags == null) continue;
			if (flags.contains(NodeFlag.ADMINISTRATOR) || flags.contains(NodeFlag.PROFILED)) continue;
			if (flags.contains(NodeFlag.CALC_DOWNSTREAM) && !flags.contains(NodeFlag.FILTER_APPLIED)) continue;
			if (flags.contains(NodeFlag.EXCLUDED)) {
				hasExclusions = true;
				break;
			}
		}
		
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null) continue;
			if (flags.contains(NodeFlag.CALC_DOWNSTREAM) || flags.contains(NodeFlag.ADMINISTRATOR) || flags.contains(NodeFlag.PROFILED)) {
				continue;
			}
			if (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED)) {	
				final Set<NodeFlag> result = NodeFlag.removeNodeTypeFlags(EnumSet.copyOf(flags));
				if (hasExclusions && !flags.contains(NodeFlag.CALC_UPSTREAM)) {
					result.add(NodeFlag.EXCLUDED);
					result.add(NodeFlag.PARTIAL);
				}
				return result;
			}
		}
		
		return EnumSet.noneOf(NodeFlag.class);
	}
	
	/**
	 * Returns a copy of the highest-weighted PERSISTENT set, or an empty set, never null.
	 */
	public Set<NodeFlag> getPersistentFlags() {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null) {
			return EnumSet.noneOf(NodeFlag.class);
		}

		for (final Set<NodeFlag> flags : flagsets) {
			if (flags != null && flags.contains(NodeFlag.PERSISTENT)) {
				return EnumSet.copyOf(flags);
			}
		}
		
		return EnumSet.noneOf(NodeFlag.class);
	}
	
	/**
	 * As above, but the set must also contain source. A null source matches any persistent set.
	 */
	public Set<NodeFlag> getPersistentFlags(final NodeFlag source) {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null) {
			return EnumSet.noneOf(NodeFlag.class);
		}
		
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags != null) {
				if ((source == null || flags.contains(source)) && flags.contains(NodeFlag.PERSISTENT)) {
					return EnumSet.copyOf(flags);
				}
			}
		}
		
		return EnumSet.noneOf(NodeFlag.class);
	}
	
	/**
	 * True only when the winning set is a pure, non-upstream exclusion. A filtered one counts only
	 * once its filter is applied. Example: {USER, EXCLUDED, FILE} is excluded, while {USER,
	 * EXCLUDED, FILTERED} is not.
	 */
	public boolean isExcluded() {
		final Set<NodeFlag> sel = getFinalSelection(false);
		
		if( sel == null )   return false;
		if( !sel.contains( NodeFlag.EXCLUDED ) )   return false;
		if( sel.contains( NodeFlag.FILTERED ) && !sel.contains( NodeFlag.FILTER_APPLIED ) )   return false;
		if( sel.contains(NodeFlag.CALC_UPSTREAM) )   return false;
		if( sel.contains(NodeFlag.INCLUDED) )   return false;
		
		return true;
	}
	
	/**
	 * True when the winning set includes, is not upstream, and is either unfiltered or has its
	 * filter applied; getFinalSelection never returns a set holding both INCLUDED and EXCLUDED.
	 */
	public boolean isIncluded() {
		final Set<NodeFlag> sel = getFinalSelection(false);
		
		if( sel == null )   return false;
		if( !sel.contains( NodeFlag.INCLUDED ) )   return false;
		if( sel.contains( NodeFlag.FILTERED ) && !sel.contains( NodeFlag.FILTER_APPLIED ) )   return false;
		if( sel.contains(NodeFlag.CALC_UPSTREAM) )   return false;
		
		return true;
	}

	/**
	 * 
	 * @return true if selection contains INCLUDED (user or calculated)
	 */
	public boolean hasSomeIncluded() {
		// getNodeFlags returns an empty set rather than null, so an empty resolution gives false.
		// The SOME_INCLUDED summary flag does not count here.
		final Set<NodeFlag> sel = getNodeFlags();
		return sel.contains(NodeFlag.INCLUDED);
	}
	
	/**
	 * 
	 * @return true if selection contains any user selection
	 */
	public boolean hasSomeUserSelection() {
		Set<NodeFlag>[] flags = getFlagSets();
		if (flags == null || flags.length == 0) {
			return false;
		}
		
		// Counts any set from a user that is not inherited and includes, excludes or filters. User
		// upstream summaries therefore count as well.
		for (Set<NodeFlag> sel : flags) {
			if (sel == null || sel.size() == 0) {
				continue;
			}
			
			if (sel.contains(NodeFlag.CALC_DOWNSTREAM)) {
				continue;
			}
			
			if (!sel.contains(NodeFlag.USER)) {
				continue;
			}
			
			if (sel.contains(NodeFlag.INCLUDED) || sel.contains(NodeFlag.EXCLUDED) || sel.contains(NodeFlag.FILTERED)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the array reference under the lock and resolves the snapshot without holding it.
	 */
	public Set<NodeFlag> getFinalSelection(final boolean calculatedOnly) {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}
		return getFinalSelection(flagsets, calculatedOnly);
	}
	
	/**
	 * The first pass lets an inherited, pure exclusion win whatever its weight. One that is
	 * filter-applied counts only if not partial; otherwise it must be neither filtered nor
	 * partial. Example: with [{PROFILED, INCLUDED, FOLDER} weight 128, {USER, EXCLUDED,
	 * CALC_DOWNSTREAM, FOLDER} weight 30], the inherited exclusion is returned. Without it, the
	 * second pass returns the profile inclusion. The result is always a copy or an empty set.
	 */
	public static Set<NodeFlag> getFinalSelection(final Set<NodeFlag>[] flagsets, final boolean calculatedOnly) {
		if (flagsets == null) return EnumSet.noneOf(NodeFlag.class);

		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null)continue;
			if (!flags.contains(NodeFlag.CALC_DOWNSTREAM)) continue;
			if (!flags.contains(NodeFlag.EXCLUDED)) continue;
			if (calculatedOnly && !flags.contains(NodeFlag.CALC_DOWNSTREAM)) continue;
			if (flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.EXCLUDED)) continue;
			if (flags.contains(NodeFlag.FILTER_APPLIED)) {
				if (!flags.contains(NodeFlag.PARTIAL)) {
					return EnumSet.copyOf(flags);
				}
				continue;
			} 
			if (!flags.contains(NodeFlag.FILTERED) && !flags.contains(NodeFlag.PARTIAL) ) { 
				return EnumSet.copyOf(flags);
			}
		}
		
		// no calculated downstream exclusion => consider user/default inclusion
		for (final Set<NodeFlag> flags : flagsets) {
			if (flags == null) continue;
			if (flags.contains(NodeFlag.CALC_UPSTREAM)) continue;
			if (calculatedOnly && !flags.contains(NodeFlag.CALC_DOWNSTREAM)) continue;
			if (!flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.EXCLUDED)) continue;
			if (flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.EXCLUDED)) continue;
			// Second pass: the highest-weighted non-upstream set that purely includes or purely
			// excludes. A filtered set qualifies only when its filter is applied and it is not
			// partial.
			if (flags.contains(NodeFlag.FILTER_APPLIED) && !flags.contains(NodeFlag.PARTIAL)) {
				return EnumSet.copyOf(flags);
			}
			if (!flags.contains(NodeFlag.FILTERED)) {
				return EnumSet.copyOf(flags);
			}
		}
		return EnumSet.noneOf(NodeFlag.class);
	}
	
	/**
	 * 
	 * @param selections
	 * @return true if any non-upstream (or filter applied) selection carries SOME_PROFILED_FILTER or is a profiled, filtered and applied inclusion
	 */
	private static boolean containsProfiledIncludeFilter(final Set<NodeFlag>[] selections) {
		if (selections == null) {
			return false;
		}
		
		for (Set<NodeFlag> flags : selections) {
			if (flags == null) {
				continue;
			}
			if (flags.contains(NodeFlag.CALC_UPSTREAM) && !flags.contains(NodeFlag.FILTER_APPLIED)) {
				continue;
			}
			
			if (flags.contains(NodeFlag.SOME_PROFILED_FILTER)) {
				return true;
			}
			if (flags.containsAll(EnumSet.of(NodeFlag.PROFILED, NodeFlag.FILTERED, NodeFlag.FILTER_APPLIED, NodeFlag.INCLUDED))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the SOME_ summary over all sets. Inherited sets report inclusion or exclusion only
	 * when unfiltered or filter-applied, and other sets only when upstream or partial. User
	 * filters and profiled applied inclusion filters are also reported, and SOME_ flags already
	 * stored are carried over. Example: {USER, EXCLUDED, CALC_UPSTREAM} adds SOME_EXCLUDED. {USER,
	 * INCLUDED, CALC_DOWNSTREAM, FILTERED} adds SOME_INCLUDE_FILTER but not SOME_INCLUDED.
	 */
	private static Set<NodeFlag> getPartialFlags(final Set<NodeFlag>[] selections) {
		// check for some exclusion flags
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		
		if (selections == null) {
			return result;
		}
		
		for (final Set<NodeFlag> flags : selections) {
			if (flags == null) continue;

			if (flags.contains(NodeFlag.EXCLUDED)) {
				if (flags.contains(NodeFlag.CALC_DOWNSTREAM)) {
					if (!flags.contains(NodeFlag.FILTERED) || flags.contains(NodeFlag.FILTER_APPLIED)) {
						result.add(NodeFlag.SOME_EXCLUDED);
					}
				} else if (flags.contains(NodeFlag.CALC_UPSTREAM) || flags.contains(NodeFlag.PARTIAL)) {
					result.add(NodeFlag.SOME_EXCLUDED);
				}
			}
			
			if (flags.contains(NodeFlag.INCLUDED)) {
				if (flags.contains(NodeFlag.CALC_DOWNSTREAM)) {
					if (!flags.contains(NodeFlag.FILTERED) || flags.contains(NodeFlag.FILTER_APPLIED)) {
						result.add(NodeFlag.SOME_INCLUDED);
					}
				} else if (flags.contains(NodeFlag.CALC_UPSTREAM) || flags.contains(NodeFlag.PARTIAL)) {
					result.add(NodeFlag.SOME_INCLUDED);
				}
			}
		
			if (flags.contains(NodeFlag.FILTERED) && flags.contains(NodeFlag.USER)) {
				if (flags.contains(NodeFlag.EXCLUDED)) {
					result.add(NodeFlag.SOME_EXCLUDE_FILTER);
				}
				if (flags.contains(NodeFlag.INCLUDED)) {
					result.add(NodeFlag.SOME_INCLUDE_FILTER);
				}
			}
			if (flags.contains(NodeFlag.PROFILED) && flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.FILTERED) && flags.contains(NodeFlag.FILTER_APPLIED)) {
				result.add(NodeFlag.SOME_PROFILED_FILTER);
			}
			if (flags.contains(NodeFlag.SOME_EXCLUDED)) result.add(NodeFlag.SOME_EXCLUDED);
			if (flags.contains(NodeFlag.SOME_INCLUDED)) result.add(NodeFlag.SOME_INCLUDED);
			if (flags.contains(NodeFlag.SOME_EXCLUDE_FILTER)) result.add(NodeFlag.SOME_EXCLUDE_FILTER);
			if (flags.contains(NodeFlag.SOME_INCLUDE_FILTER)) result.add(NodeFlag.SOME_INCLUDE_FILTER);
			if (flags.contains(NodeFlag.SOME_PROFILED_FILTER)) result.add(NodeFlag.SOME_PROFILED_FILTER);
		}
		
		return result;
		
	}
	/**
	 * Downstream flags are copies of the non-upstream flag sets that are either INCLUDED or EXCLUDED (not both, unless FILTERED).
	 * FILTERED flag sets are only returned if they are USER or FILTER_APPLIED flag sets.
	 * 
	 * @return the downstream flag sets, never null
	 */
	public Set<NodeFlag>[] getDownstreamFlags() {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null || flagsets.length == 0) {
			return new Set[0];
		}
		
		final List<Set<NodeFlag>> result = new ArrayList<Set<NodeFlag>>(5);
		for (final Set<NodeFlag> set : flagsets) {
			if (set == null) {
				continue;
			}
			if (set.contains(NodeFlag.INCLUDED) && set.contains(NodeFlag.EXCLUDED) && !set.contains(NodeFlag.FILTERED)) {
				continue;
			}
			if (!set.contains(NodeFlag.INCLUDED) && !set.contains(NodeFlag.EXCLUDED)) {
				continue;
			}
			if (set.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			
			if (set.contains(NodeFlag.FILTERED)) {
				if (set.contains(NodeFlag.USER) || set.contains(NodeFlag.FILTER_APPLIED)) {
					Set<NodeFlag> tmp = EnumSet.copyOf(set);
					// Only the copy is marked, so a profiled filter is flagged in the result
					// without changing the stored set. The result keeps the stored weight order.
					if (tmp.contains(NodeFlag.PROFILED)) {
						tmp.add(NodeFlag.SOME_PROFILED_FILTER);
					}
					result.add(tmp);
				}
				continue;
			}
			
			result.add(EnumSet.copyOf(set));
		}
		
		return result.toArray(new Set[result.size()]);
	}

	public boolean persistent() {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null) {
			return false;
		}
		
		for (final Set<NodeFlag> flags : flagsets) {
			// A persistent set that neither includes nor excludes does not count.
			if (flags != null && flags.contains(NodeFlag.PERSISTENT) && (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sorts by descending weight. The subtraction cannot overflow because getKey stays between -4
	 * and 144. Sets of equal weight compare as equal, which lets set() and clear() find a set by
	 * its weight alone.
	 */
	private static final Comparator<Set<NodeFlag>> WEIGHT_COMPARATOR = new Comparator<Set<NodeFlag>>() {
		@Override
		public int compare(final Set<NodeFlag> o1, final Set<NodeFlag> o2) {
			return getKey(o2) - getKey(o1);
		}
	};

	public static void sort(final Set<NodeFlag>[] flags) {
		if (flags == null) {
			return;
		}
		
		// Object sorting in Arrays.sort is stable, so sets of equal weight keep their given order.
		Arrays.sort(flags, WEIGHT_COMPARATOR);
	}
	
	@Override
	public int hashCode() {
		// Built on stream(), so it stays consistent with equals.
		final String text = stream();
		return text != null ? text.hashCode() : "".hashCode(); 
	}
	
	@Override
	public boolean equals(final Object ref) {
		if (!(ref instanceof SelectionFlagSet)) {
			return false;
		}
		// Two instances are equal when their character encodings match. The same sets in a
		// different order, or flags encoded differently, make them unequal.
		final String txt = stream(), rtxt = ((SelectionFlagSet)ref).stream();
		return (txt == null ? "" : txt).equals(rtxt == null ? "" : rtxt);
	}
	
	@Override
	public String toString() {
		// One line per non-empty set, separated by CRLF, in weight order.
		StringBuilder result = new StringBuilder();
		Set<NodeFlag>[] flagSets = getFlagSets();
		if (flagSets != null) {
			for (Set<NodeFlag> flags : flagSets) {
				if (flags == null || flags.size() == 0) {
					continue;
				}
			
				if (result.length() > 0) {
					result.append("\r\n");
				}
			
				result.append(flags.toString());
			}
		}
		
		return result.toString();
	}
		
	/**
	 * 
	 * @return string representation of flag sets. flag sets are separated with '+' internally NodeFlag character encoding is used. 
	 */
	public String stream() {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null || flagsets.length == 0) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (final Set<NodeFlag> fset : flagsets) {
			if (fset == null || fset.size() == 0) {
				continue;
			}
			if (result.length() > 0) {
				result.append('+');
			}
			
			// Each flag becomes its single NodeFlag character, in the set's iteration order, so
			// parse can read it back one character at a time.
			for (final NodeFlag f : fset) {
				if (f == null) continue;
				result.append(f.toChar());
			}
		}

		return result.toString();
	}
	
	/**
	 * Same framing as stream(), with each set's text supplied by set2Str. For the two-argument
	 * parse to read it back, that text must not contain '+'.
	 */
	public String stream(Transform<Set<NodeFlag>, String> set2Str) {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}
		
		if (flagsets == null || flagsets.length == 0) {
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		for (Set<NodeFlag> fset : flagsets) {
			if (fset == null || fset.size() == 0) {
				continue;
			}
			if (result.length() > 0) {
				result.append('+');
			}
			
			result.append(set2Str.transform(fset));
		}
		
		return result.toString();
	}
	
	public static String stream(final SelectionFlagSet selection) {
		return selection != null ? selection.stream() : "";
	}
	
	/**
	 * Splits on '+' and skips characters NodeFlag.parse does not recognise. It adds the type flag
	 * from NodeFlag.getTypeFlag, then builds through the array constructor, which copies and
	 * sorts. Pattern.split drops trailing empty parts, so "ab+" yields one set. Null or empty text
	 * gives an instance without sets.
	 */
	public static SelectionFlagSet parse(final String text) {
		SelectionFlagSet result = new SelectionFlagSet();
	
		if (text == null || text.length() == 0) {
			return result;
		}
	
		String [] sets = flagsetSeparatorPattern.split(text);
		
		Set<NodeFlag> [] flagsets = new Set[sets.length];
		int setIndex = 0;
		for (String set : sets) {
			Set<NodeFlag> flags = EnumSet.noneOf(NodeFlag.class);
			for (char c : set.toCharArray()) {
				NodeFlag f = NodeFlag.parse(c);
				if (f != null) flags.add(f);
			}
			flags.add(NodeFlag.getTypeFlag(flags));
			flagsets[setIndex++] = flags;
		}
		
		return new SelectionFlagSet(flagsets);
	}
	
	/**
	 * Goes through set(), so each parsed set is normalised and placed by weight. A set that
	 * neither includes nor excludes removes stored sets of its weight instead of being added.
	 */
	public static SelectionFlagSet parse(final String text, final Transform<String, Set<NodeFlag>> str2Set) {
		SelectionFlagSet result = new SelectionFlagSet();
	
		if (text == null || text.length() == 0) {
			return result;
		}
	
		String [] sets = flagsetSeparatorPattern.split(text);
		for (String set : sets) {
			Set<NodeFlag> flags = str2Set.transform(set);
			result.set(NodeFlag.getTypeFlag(flags), flags);
		}
		
		return result;
	}
	
	@Override
	public SelectionFlagSet clone() {
		SelectionFlagSet result = new SelectionFlagSet();
		result.resetAll(this);
		return result;
	}

	
	/**
	 * True when a single stored set holds every given flag; the flags spread over several sets do
	 * not count.
	 */
	public boolean contains(NodeFlag... flags) {
		Set<NodeFlag>[] flagsets;
		synchronized (SelectionFlagSet.class) {
			flagsets = this.flagsets;
		}

		if (flagsets == null || flags == null || flags.length == 0) {
			return false;
		}

		final Set<NodeFlag> flagSet = EnumSet.of(flags[0], flags);
		for( final Set<NodeFlag> set : flagsets ) {
			if(set.containsAll(flagSet)) return true;
		}

		return false;
	}

	/**
	 * 
	 * @return the combined selection flags of the given flag sets, never null
	 */
	public static final Set<NodeFlag> combine(Set<NodeFlag>[] flagsets) {
		if (flagsets == null || flagsets.length == 0) {
			return EnumSet.noneOf(NodeFlag.class);
		}
		
		boolean someProfiledFilter = containsProfiledIncludeFilter(flagsets);
		
		Set<NodeFlag> finalSel = getFinalSelection(flagsets, false);

		if (finalSel != null && finalSel.size() > 0) {
			Set<NodeFlag> result = EnumSet.copyOf(finalSel);
			if (someProfiledFilter) {
				result.add(NodeFlag.SOME_PROFILED_FILTER);
			}
			return result;
		}
		
		for (Set<NodeFlag> set : flagsets) {
			if (set == null || (set.contains(NodeFlag.INCLUDED) && set.contains(NodeFlag.EXCLUDED))) {
				continue;
			}
			
			if (!set.contains(NodeFlag.INCLUDED) && !set.contains(NodeFlag.EXCLUDED)) {
				continue;
			}
			
			if (set.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			
			Set<NodeFlag> result = EnumSet.copyOf(set);
			
			if (!result.contains(NodeFlag.FILTERED)) {
				if (someProfiledFilter) {
					result.add(NodeFlag.SOME_PROFILED_FILTER);
				}
				return result;
			}
			
			// return the applied filter without its FILTERED flag
			if (result.contains(NodeFlag.FILTER_APPLIED) && !result.contains(NodeFlag.PARTIAL)) {
				result.remove(NodeFlag.FILTERED);
				if (result.contains(NodeFlag.PROFILED)) {
					result.add(NodeFlag.SOME_PROFILED_FILTER);
				}
				if (someProfiledFilter) {
					result.add(NodeFlag.SOME_PROFILED_FILTER);
				}
				return result;
			}
		}
		
		for (Set<NodeFlag> set : flagsets) {
			if (set == null) {
				continue;
			}
			if (!(set.contains(NodeFlag.INCLUDED) || set.contains(NodeFlag.EXCLUDED))) {
				continue;
			}
			if (set.contains(NodeFlag.CALC_UPSTREAM)) {
				continue;
			}
			
			Set<NodeFlag> result = EnumSet.copyOf(set);
			if (someProfiledFilter) {
				result.add(NodeFlag.SOME_PROFILED_FILTER);
			}
			
			return result;
		}
		
		return EnumSet.noneOf(NodeFlag.class);
	}
	
	/**
	 * Treats null and empty as equal. Otherwise the sets are equal when they have the same size
	 * and s1 holds all of s2.
	 */
	private static boolean equals(Set<NodeFlag> s1, Set<NodeFlag> s2) {
		if (s1 == null || s1.size() == 0) {
			return s2 == null || s2.size() == 0;
		}
		
		if (s1.size() != s2.size()) {
			return false;
		}
		
		return s1.containsAll(s2);
	}
	
	/**
	 * Checks each non-empty set for an exact match with one of the invalid sets and logs a warning
	 * with a stack trace. The exception is caught on the spot, so callers continue with the set
	 * unchanged.
	 */
	private static void validate(Set<NodeFlag> ... flagsets) {
		if (flagsets == null || flagsets.length == 0) {
			return;
		}
		
		for (Set<NodeFlag> flags : flagsets) {
			if (flags == null || flags.size() == 0) {
				continue;
			}
			
			for (Set<NodeFlag> invalid : INVALID_FLAG_SETS) {
				if (!equals(flags, invalid)) {
					continue;
				}
				try {
					throw new IllegalStateException("Invalid flag set(s) encountered");
				} catch (Exception e) {
					Logger.getLogger(SelectionFlagSet.class).warn("Invalid selection flag set", e);
				}
			}
		}
	}
	
	private static Set<NodeFlag>[] buildInvalidFlagSets() {
		// Four exact sets: a user inclusion or exclusion of a folder or file with no further
		// flags. Adding any flag, such as CALC_DOWNSTREAM, makes a set no longer match.
		return new Set[]{
			EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.FOLDER),
			EnumSet.of(NodeFlag.USER, NodeFlag.EXCLUDED, NodeFlag.FOLDER),
			EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.FILE),
			EnumSet.of(NodeFlag.USER, NodeFlag.EXCLUDED, NodeFlag.FILE)
		};
	}
	
    /**
     * 
     * @return Any combination of the following values:
     * 	<table>
	 * 	<tr><th>USER_SELECT_UNSELECTED</th>	<td>0</td>	<td>The item is neither selected nor locked.</td></tr>
	 * 	<tr><th>USER_SELECT_INCLUDED</th>	<td>1</td>	<td>The item is included.</td></tr>
	 *	<tr><th>USER_SELECT_EXCLUDED</th>	<td>2</td>	<td>The item is excluded.</td></tr>
	 *	<tr><th>USER_SELECT_BY_PARENT</th>	<td>4</td>	<td>The selection is calculated downstream (inherited).</td></tr>
	 *	<tr><th>USER_SELECT_LOCKED</th>	<td>8</td>	<td>The selection comes from a profile or administrator and is not user selectable.</td></tr>
     *	</table>
	 *  
     */
	public int getConsoleUserSelectionState() {
		// Example: a winning set {USER, INCLUDED, CALC_DOWNSTREAM, FILE} gives 1 | 4 = 5, and
		// {PROFILED, EXCLUDED, FOLDER} gives 8. Any set that is filtered or does not come from a
		// user gives 0, unless a profile or administrator lock applied first.
		Set<NodeFlag> finsel = getFinalSelection(false);
		
		if (finsel == null || finsel.size() == 0) {
			return USER_SELECT_UNSELECTED;
		}
		
		if (!finsel.contains(NodeFlag.INCLUDED) && !finsel.contains(NodeFlag.EXCLUDED)) {
			return USER_SELECT_UNSELECTED;
		}
		
		if (finsel.contains(NodeFlag.PROFILED) || finsel.contains(NodeFlag.ADMINISTRATOR)) {
			if (!finsel.contains(NodeFlag.FILTERED) || finsel.contains(NodeFlag.FILTER_APPLIED)) {
				return USER_SELECT_LOCKED;
			}
			if (finsel.contains(NodeFlag.CALC_UPSTREAM) && finsel.contains(NodeFlag.FILE)) {
				return USER_SELECT_LOCKED;
			}
		}
		
		if (!finsel.contains(NodeFlag.USER) || finsel.contains(NodeFlag.FILTERED)) {
			return USER_SELECT_UNSELECTED;
		}
		
		int inherited = finsel.contains(NodeFlag.CALC_DOWNSTREAM) ? USER_SELECT_BY_PARENT : USER_SELECT_UNSELECTED;
		
		if (finsel.contains(NodeFlag.INCLUDED)) {
			return USER_SELECT_INCLUDED | inherited;
		}
	
		if (finsel.contains(NodeFlag.EXCLUDED)) {
			return USER_SELECT_EXCLUDED | inherited;
		}
		
		return USER_SELECT_UNSELECTED;
	}
}
