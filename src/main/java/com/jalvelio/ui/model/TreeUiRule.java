/*
 * Resolves the rules recorded for one tree entry into a single Result. Each kind of rule is held
 * as the Source that sets it, with NONE meaning unset; these are inclusion, exclusion, their
 * filter forms, global exclusion and, for nodes, child inclusion and exclusion. The higher-ranked
 * Source wins, with ties broken in a fixed order. getResult computes and caches the Result, and
 * every state query reads it. The filter rule maps and user flags take no part in resolution.
 */
package com.jalvelio.ui.model;

import com.jalvelio.selection.ItemFilter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class TreeUiRule {

	/**
	 * Rank of a rule's origin. Comparisons use declaration order, so NONE is lowest and FEATURE
	 * highest, and a higher rank overrides a lower one.
	 */
	public enum Source {
		NONE,
		DEFAULT,
		USER,
		PROFILE,
		SYSTEM,
		FEATURE;

		Source max(Source source) {
			return isLessThan(source) ? source : this;
		}

		/**
		 * True when this rank is at least every argument. With no arguments it is true.
		 */
		public boolean isGreaterThanOrEqualTo(Source... sources) {
			for (Source source : sources)
				if (compareTo(source) < 0)
					return false;
			return true;
		}

		/**
		 * Strict forms of the check above; like it, each returns true for an empty argument list.
		 */
		public boolean isGreaterThan(Source... sources) {
			for (Source source : sources)
				if (compareTo(source) <= 0)
					return false;
			return true;
		}

		public boolean isLessThan(Source... sources) {
			for (Source source : sources)
				if (compareTo(source) >= 0)
					return false;
			return true;
		}

		/**
		 * True only when every argument is this same constant, so NONE.isEqualTo(a, b) asks
		 * whether both are unset.
		 */
		public boolean isEqualTo(Source... sources) {
			for (Source source : sources)
				if (!equals(source))
					return false;
			return true;
		}
	}

	/**
	 * Detailed outcome when a Source decides. Node resolution uses the CHILD_EXCLUDED forms when
	 * child rules conflict with the winning rule.
	 */
	enum SourceState {
		INCLUDED,
		INCLUDED_CHILD_EXCLUDED,
		EXCLUDED,
		FILTER_INCLUDED,
		FILTER_INCLUDED_CHILD_EXCLUDED,
		FILTER_EXCLUDED,
		GLOBAL_EXCLUDED,
	}

	enum CommonState {
		NONE,
		CHILD_INCLUDED,
		SOURCE,
	}

	/**
	 * Immutable outcome. For NONE and CHILD_INCLUDED, source and sourceState are null; only SOURCE
	 * results carry both.
	 */
	public static class Result {

		private final CommonState commonState;
		private final Source source;
		private final SourceState sourceState;

		Result(CommonState commonState) {
			this.commonState = commonState;
			this.source = null;
			this.sourceState = null;
		}

		Result(Source source, SourceState sourceState) {
			this.commonState = CommonState.SOURCE;
			this.source = source;
			this.sourceState = sourceState;
		}

		public CommonState getState() {
			return commonState;
		}

		public Source getSource() {
			return source;
		}

		public SourceState getSourceState() {
			return sourceState;
		}
	}

	private static class ResultBuilder {

		Result none() {
			return new Result(CommonState.NONE);
		}

		Result childIncluded() {
			return new Result(CommonState.CHILD_INCLUDED);
		}

		Result included(Source source) {
			return new Result(source, SourceState.INCLUDED);
		}

		Result includedChildExcluded(Source source) {
			return new Result(source, SourceState.INCLUDED_CHILD_EXCLUDED);
		}

		Result excluded(Source source) {
			return new Result(source, SourceState.EXCLUDED);
		}

		Result filterIncluded(Source source) {
			return new Result(source, SourceState.FILTER_INCLUDED);
		}

		Result filterIncludedChildExcluded(Source source) {
			return new Result(source, SourceState.FILTER_INCLUDED_CHILD_EXCLUDED);
		}

		Result filterExcluded(Source source) {
			return new Result(source, SourceState.FILTER_EXCLUDED);
		}

		Result globalExcluded(Source source) {
			return new Result(source, SourceState.GLOBAL_EXCLUDED);
		}
	}

	public enum State {
		NONE,
		INCLUDED,
		EXCLUDED
	}

	private static final ResultBuilder RESULT_BUILDER = new ResultBuilder();
	/**
	 * Selects item resolution over node resolution. It also makes filter states count in
	 * isOverruled and in the included-by and excluded-by checks.
	 */
	private final boolean item;
	final Source inclusion;
	final Source exclusion;
	private final Source filterInclusion;
	final Map<Source, Set<ItemFilter>> filterInclusionRules;
	private final Source filterExclusion;
	final Map<Source, Set<ItemFilter>> filterExclusionRules;
	private final Source childInclusion;
	private final Source childExclusion;
	final Source globalExclusion;
	private final boolean userIncluded;
	private final boolean userExcluded;
	private final boolean userFilterIncluded;
	private final boolean userFilterExcluded;
	/**
	 * Filled lazily by getResult. It stays valid because every input field is final.
	 */
	private Result result;

	/**
	 * Node rule with every source NONE, so it resolves to a NONE result.
	 */
	public static final TreeUiRule EMPTY = new TreeUiRule(false, Source.NONE, Source.NONE, Source.NONE,
			Collections.emptyMap(), Source.NONE, Collections.emptyMap(), Source.NONE, Source.NONE, Source.NONE, false,
			false, false, false);

	public TreeUiRule(boolean item, Source inclusion, Source exclusion, Source filterInclusion,
			Map<Source, Set<ItemFilter>> filterInclusionRules, Source filterExclusion,
			Map<Source, Set<ItemFilter>> filterExclusionRules, Source childInclusion, Source childExclusion,
			Source globalExclusion, boolean userIncluded, boolean userExcluded, boolean userFilterIncluded,
			boolean userFilterExcluded) {
		this.item = item;
		this.inclusion = inclusion;
		this.exclusion = exclusion;
		this.filterInclusion = filterInclusion;
		this.filterInclusionRules = filterInclusionRules;
		this.filterExclusion = filterExclusion;
		this.filterExclusionRules = filterExclusionRules;
		this.childInclusion = childInclusion;
		this.childExclusion = childExclusion;
		this.globalExclusion = globalExclusion;
		this.userIncluded = userIncluded;
		this.userExcluded = userExcluded;
		this.userFilterIncluded = userFilterIncluded;
		this.userFilterExcluded = userFilterExcluded;
	}

	public boolean isUserIncluded() {
		return userIncluded;
	}

	public boolean isUserExcluded() {
		return userExcluded;
	}

	/**
	 * True when a source above USER decides with a plain include, exclude or global exclude, or
	 * with a filter state if this is an item. Example: an item with inclusion USER and exclusion
	 * PROFILE resolves to EXCLUDED at PROFILE, so it is overruled.
	 */
	public boolean isOverruled() {
		Result result = getResult();
		if (result.getState() == CommonState.SOURCE && Source.USER.isLessThan(result.getSource()))
			switch (result.getSourceState()) {
			case INCLUDED:
			case INCLUDED_CHILD_EXCLUDED:
			case EXCLUDED:
			case GLOBAL_EXCLUDED:
				return true;
			case FILTER_INCLUDED:
			case FILTER_INCLUDED_CHILD_EXCLUDED:
			case FILTER_EXCLUDED:
				return item;
			}
		return isExcludedByUserGlobal();
	}

	/**
	 * True only when the given source decides with an included state. Filter inclusions count only
	 * for items, as filter exclusions do below.
	 */
	private boolean isIncludedBy(Source source) {
		Result result = getResult();
		if (result.getState() == CommonState.SOURCE && source == result.getSource())
			switch (result.getSourceState()) {
			case INCLUDED:
			case INCLUDED_CHILD_EXCLUDED:
				return true;
			case FILTER_INCLUDED:
			case FILTER_INCLUDED_CHILD_EXCLUDED:
				return item;
			}
		return false;
	}

	private boolean isExcludedBy(Source source) {
		Result result = getResult();
		if (result.getState() == CommonState.SOURCE && source == result.getSource())
			switch (result.getSourceState()) {
			case EXCLUDED:
			case GLOBAL_EXCLUDED:
				return true;
			case FILTER_EXCLUDED:
				return item;
			}
		return false;
	}

	public boolean isIncludedByFeature() {
		return isIncludedBy(Source.FEATURE);
	}

	public boolean isExcludedByFeature() {
		return isExcludedBy(Source.FEATURE);
	}

	public boolean isExcludedBySystem() {
		return isExcludedBy(Source.SYSTEM);
	}

	public boolean isExcludedByProfile() {
		return isExcludedBy(Source.PROFILE);
	}

	public boolean isIncludedByProfile() {
		return isIncludedBy(Source.PROFILE);
	}

	/**
	 * Needs both a USER-decided exclusion and globalExclusion set to USER. For an item with global
	 * and plain exclusion both at USER, the global rule wins the tie and this returns true. If
	 * global is NONE, the result is EXCLUDED at USER and this returns false.
	 */
	public boolean isExcludedByUserGlobal() {
		return isExcludedBy(Source.USER) && globalExclusion == Source.USER;
	}

	/**
	 * Collapses the result to three states. Mixed CHILD_EXCLUDED forms count as included, and NONE
	 * or CHILD_INCLUDED give NONE.
	 */
	public State getState() {
		Result result = getResult();
		if (result.getState() == CommonState.SOURCE)
			switch (result.getSourceState()) {
			case INCLUDED:
			case INCLUDED_CHILD_EXCLUDED:
			case FILTER_INCLUDED:
			case FILTER_INCLUDED_CHILD_EXCLUDED:
				return State.INCLUDED;
			case EXCLUDED:
			case GLOBAL_EXCLUDED:
			case FILTER_EXCLUDED:
				return State.EXCLUDED;
			}
		return State.NONE;
	}

	public Result getResult() {
		if (result == null)
			result = item ? computeItemResult() : computeNodeResult();
		return result;
	}

	/**
	 * Takes the highest-ranked of the five item rules, breaking ties in this order: global
	 * exclusion, exclusion, filter exclusion, inclusion, filter inclusion. Example: exclusion and
	 * inclusion both at SYSTEM give EXCLUDED at SYSTEM.
	 */
	private Result computeItemResult() {
		if (Source.NONE.isEqualTo(globalExclusion, exclusion, filterExclusion, inclusion, filterInclusion))
			return RESULT_BUILDER.none();
		if (Source.NONE != globalExclusion
				&& globalExclusion.isGreaterThanOrEqualTo(exclusion, filterExclusion, inclusion, filterInclusion))
			return RESULT_BUILDER.globalExcluded(globalExclusion);
		if (Source.NONE != exclusion && exclusion.isGreaterThan(globalExclusion)
				&& exclusion.isGreaterThanOrEqualTo(filterExclusion, inclusion, filterInclusion))
			return RESULT_BUILDER.excluded(exclusion);
		if (Source.NONE != filterExclusion && filterExclusion.isGreaterThan(globalExclusion, exclusion)
				&& filterExclusion.isGreaterThanOrEqualTo(inclusion, filterInclusion))
			return RESULT_BUILDER.filterExcluded(filterExclusion);
		if (Source.NONE != inclusion && inclusion.isGreaterThan(globalExclusion, exclusion, filterExclusion)
				&& inclusion.isGreaterThanOrEqualTo(filterInclusion))
			return RESULT_BUILDER.included(inclusion);
		// Reached only when filter inclusion outranks the other four rules, so its source here is
		// never NONE.
		return RESULT_BUILDER.filterIncluded(filterInclusion);
	}

	/**
	 * Uses the same ranks as item resolution but checks inclusion before filter exclusion, then
	 * weighs the winner against the child rules. Filter exclusion only has to beat global and
	 * plain exclusion, and filter inclusion only plain inclusion.
	 */
	private Result computeNodeResult() {
		if (Source.NONE.isEqualTo(globalExclusion, exclusion, filterExclusion, inclusion, filterInclusion)) {
			if (Source.NONE == childInclusion)
				return RESULT_BUILDER.none();
			return RESULT_BUILDER.childIncluded();
		}
		if (Source.NONE != globalExclusion
				&& globalExclusion.isGreaterThanOrEqualTo(exclusion, filterExclusion, inclusion, filterInclusion)) {
			// A child inclusion ranked above the exclusion makes the node INCLUDED_CHILD_EXCLUDED
			// at the exclusion's source; a tie keeps it excluded. Example: global USER with child
			// inclusion PROFILE gives INCLUDED_CHILD_EXCLUDED at USER.
			if (globalExclusion.isGreaterThanOrEqualTo(childInclusion))
				return RESULT_BUILDER.globalExcluded(globalExclusion);
			return RESULT_BUILDER.includedChildExcluded(globalExclusion);
		}
		if (Source.NONE != exclusion && exclusion.isGreaterThan(globalExclusion)
				&& exclusion.isGreaterThanOrEqualTo(filterExclusion, inclusion, filterInclusion)) {
			if (exclusion.isGreaterThanOrEqualTo(childInclusion))
				return RESULT_BUILDER.excluded(exclusion);
			return RESULT_BUILDER.includedChildExcluded(exclusion);
		}
		if (Source.NONE != inclusion && inclusion.isGreaterThan(globalExclusion, exclusion, filterExclusion)
				&& inclusion.isGreaterThanOrEqualTo(filterInclusion)) {
			// Here a tie goes the other way: a child exclusion equal to the inclusion already
			// gives the mixed state.
			if (inclusion.isGreaterThan(childExclusion))
				return RESULT_BUILDER.included(inclusion);
			return RESULT_BUILDER.includedChildExcluded(inclusion);
		}
		if (Source.NONE != filterExclusion && filterExclusion.isGreaterThan(globalExclusion, exclusion)) {
			// Pure FILTER_EXCLUDED needs every inclusion unset, child inclusion among them;
			// otherwise the node is mixed.
			if (Source.NONE.isEqualTo(inclusion, filterInclusion, childInclusion))
				return RESULT_BUILDER.filterExcluded(filterExclusion);
			return RESULT_BUILDER.filterIncludedChildExcluded(filterExclusion);
		}
		if (Source.NONE != filterInclusion && filterInclusion.isGreaterThan(inclusion)) {
			// Pure FILTER_INCLUDED needs every exclusion unset, child exclusion among them.
			if (Source.NONE.isEqualTo(globalExclusion, exclusion, filterExclusion, childExclusion))
				return RESULT_BUILDER.filterIncluded(filterInclusion);
			return RESULT_BUILDER.filterIncludedChildExcluded(filterInclusion);
		}
		return RESULT_BUILDER.none();
	}

	/**
	 * Compares the source fields and user flags only. The item flag, both filter rule maps and the
	 * cached result are ignored, and hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TreeUiRule that = (TreeUiRule)o;

		if (userIncluded != that.userIncluded)
			return false;
		if (userExcluded != that.userExcluded)
			return false;
		if (userFilterIncluded != that.userFilterIncluded)
			return false;
		if (userFilterExcluded != that.userFilterExcluded)
			return false;
		if (inclusion != that.inclusion)
			return false;
		if (exclusion != that.exclusion)
			return false;
		if (!filterInclusion.equals(that.filterInclusion))
			return false;
		if (!filterExclusion.equals(that.filterExclusion))
			return false;
		if (childInclusion != that.childInclusion)
			return false;
		if (childExclusion != that.childExclusion)
			return false;
		return globalExclusion == that.globalExclusion;
	}

	@Override
	public int hashCode() {
		// Enum hash codes are identity-based, so these values differ between runs.
		int result = inclusion.hashCode();
		result = 31 * result + exclusion.hashCode();
		result = 31 * result + filterInclusion.hashCode();
		result = 31 * result + filterExclusion.hashCode();
		result = 31 * result + childInclusion.hashCode();
		result = 31 * result + childExclusion.hashCode();
		result = 31 * result + globalExclusion.hashCode();
		result = 31 * result + (userIncluded ? 1 : 0);
		result = 31 * result + (userExcluded ? 1 : 0);
		result = 31 * result + (userFilterIncluded ? 1 : 0);
		result = 31 * result + (userFilterExcluded ? 1 : 0);
		return result;
	}
}
