/*
 * One named filesystem location with an optional base path, a tag condition, and the patterns,
 * copies and symlinks that apply when that condition holds. Builder turns strings into a
 * LocationName and a parsed Condition, and build() checks that only ABSOLUTE carries a base;
 * FsMetaExtractor then filters locations by name and condition.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.fsmeta.model.condition.Condition;
import com.talrotro.shared.util.JsonParseUtil;
import com.talrotro.shared.util.StringUtil;

import java.util.List;
import java.util.Optional;

public class Location {
	private final LocationName name;
	private final String base;
	private final Condition<Tag> condition;
	private final List<Pattern> patterns;
	private final List<Copy> copies;
	private final List<Symlink> symlinks;

	private Location(LocationName name, String base, Condition<Tag> condition, List<Pattern> patterns,
			List<Copy> copies, List<Symlink> symlinks) {
		this.name = name;
		this.base = base;
		this.condition = condition;
		this.patterns = patterns;
		this.copies = copies;
		this.symlinks = symlinks;
	}

	public LocationName getName() {
		return name;
	}

	/**
	 * Present only for ABSOLUTE locations, as build() enforces.
	 */
	public Optional<String> getBase() {
		return Optional.ofNullable(base);
	}

	/**
	 * Never null on a built instance: a missing condition becomes Condition.constant(true,
	 * Tag.class) in build().
	 */
	public Condition<Tag> getCondition() {
		return condition;
	}

	public List<Pattern> getPatterns() {
		return patterns;
	}

	public List<Copy> getCopies() {
		return copies;
	}

	public List<Symlink> getSymlinks() {
		return symlinks;
	}

	@Override
	public String toString() {
		// base and condition are omitted when null; the three lists always print.
		return "Location{"
				+ "name=" + name
				+ (base != null ? ", base='" + base + "'" : "")
				+ (condition != null ? ", condition='" + condition + "'" : "")
				+ ", patterns=" + patterns
				+ ", copies=" + copies
				+ ", symlinks=" + symlinks
				+ '}';
	}

	public static class Builder {
		private LocationName name;
		private String base;
		private Condition<Tag> condition;
		private List<Pattern> patterns;
		private List<Copy> copies;
		private List<Symlink> symlinks;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		/**
		 * Upper-cased before lookup, so "config" maps to CONFIG; an unknown name fails with a
		 * message quoting the input.
		 */
		public Builder name(String name) {
			if (StringUtil.isNullOrEmpty(name)) {
				throw new IllegalArgumentException("Location requires 'name'");
			}
			try {
				this.name = LocationName.valueOf(name.toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Invalid location name '" + name + "'");
			}

			return this;
		}

		public Builder base(Optional<String> base) {
			this.base = base.orElse(null);
			return this;
		}

		/**
		 * The text is parsed right here by Condition.parse, so a malformed condition fails at this
		 * call rather than at build(); empty or absent text clears any earlier condition.
		 */
		public Builder condition(Optional<String> condition) {
			if (condition.isPresent() && !condition.get().isEmpty()) {
				this.condition = Condition.parse(condition.get(), Tag.class);
			} else {
				this.condition = null;
			}
			return this;
		}

		public Builder patterns(List<Pattern> patterns) {
			this.patterns = patterns;
			return this;
		}

		public Builder copies(List<Copy> copies) {
			this.copies = copies;
			return this;
		}

		public Builder symlinks(List<Symlink> symlinks) {
			this.symlinks = symlinks;
			return this;
		}

		public Location build() {
			if (name == null) {
				throw new IllegalArgumentException("Location requires 'name'");
			}
			// Example: name "absolute" with base "/opt" passes, "absolute" without a base fails,
			// and "log" with base "/var" fails.
			if (name == LocationName.ABSOLUTE) {
				if (StringUtil.isNullOrEmpty(base)) {
					throw new IllegalArgumentException("Location ABSOLUTE requires 'base'");
				}
			} else if (!StringUtil.isNullOrEmpty(base)) {
				throw new IllegalArgumentException("Location " + name + " may not specify 'base'");
			}
			final Condition<Tag> cond = (condition == null ? Condition.constant(true, Tag.class) : condition);
			return new Location(name, base, cond, JsonParseUtil.protectList(patterns), JsonParseUtil.protectList(copies), JsonParseUtil.protectList(symlinks));
		}
	}
}
