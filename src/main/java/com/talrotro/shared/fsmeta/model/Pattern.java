/*
 * Set of include globs and optional exclude globs, marked as matching files or directories and
 * optionally carrying POSIX ownership and mode. Builder accumulates globs across calls, and
 * build() checks them for emptiness, requires a type, and passes every glob through
 * GlobUtil.validateGlob before creating the Pattern.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.GlobUtil;
import com.talrotro.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Pattern {
	private final List<String> globs;
	private final List<String> excludeGlobs;
	private final PatternType type;
	private final PosixMeta posixMeta;

	private Pattern(List<String> globs, List<String> excludeGlobs, PatternType type, PosixMeta posixMeta) {
		this.globs = globs;
		this.excludeGlobs = excludeGlobs;
		this.type = type;
		this.posixMeta = posixMeta;
	}

	public List<String> getGlobs() {
		return globs;
	}

	public PatternType getType() {
		return type;
	}

	public Optional<PosixMeta> getPosixMeta() {
		return Optional.ofNullable(posixMeta);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Pattern{");
		sb.append("globs=[").append(arrayContentAsString(globs)).append("]");
		sb.append(", excludeGlobs=[").append(arrayContentAsString(excludeGlobs)).append("]");
		sb.append(", type=");
		sb.append(type);
		if (posixMeta != null) {
			sb.append(", posixMeta=");
			sb.append(posixMeta);
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Each glob is single-quoted with embedded quotes backslash-escaped, so globs a*.txt and it's
	 * give 'a*.txt','it\'s'.
	 */
	private String arrayContentAsString(List<String> globs) {
		return globs.stream()
				.map(s -> "'" + s.replace("'", "\\'") + "'")
				.collect(Collectors.joining(","));
	}

	public List<String> getExcludedGlobs() {
		return excludeGlobs;
	}

	public static class Builder {
		/**
		 * Both lists start empty and the glob setters append rather than replace, so glob("a")
		 * then globs(["b","c"]) holds a, b, c.
		 */
		private List<String> globs = new ArrayList<>();
		private List<String> excludeGlobs = new ArrayList<>();
		private PatternType type;
		private PosixMeta posixMeta;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder glob(String glob) {
			this.globs.add(glob);
			return this;
		}

		public Builder globs(List<String> globs) {
			this.globs.addAll(globs);
			return this;
		}

		public Builder excludeGlob(String glob) {
			this.excludeGlobs.add(glob);
			return this;
		}

		public Builder excludeGlobs(List<String> globs) {
			this.excludeGlobs.addAll(globs);
			return this;
		}

		/**
		 * Case is ignored via upper-casing, so "dir" gives DIR; a null or empty type fails at once
		 * rather than at build().
		 */
		public Builder type(String type) {
			if (StringUtil.isNullOrEmpty(type)) {
				throw new IllegalArgumentException("Pattern requires 'type'");
			}
			try {
				this.type = PatternType.valueOf(type.toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Invalid pattern type '" + type + "'");
			}

			return this;
		}

		public Builder posixMeta(Optional<PosixMeta> posixMeta) {
			this.posixMeta = posixMeta.orElse(null);
			return this;
		}

		public Pattern build() {
			// At least one include glob is required and none may be null or empty; exclude globs
			// are optional but each must be non-empty.
			if (globs.isEmpty() || globs.stream().anyMatch(StringUtil::isNullOrEmpty)) {
				throw new IllegalArgumentException("Pattern requires 'glob'");
			}
			if (excludeGlobs.stream().anyMatch(StringUtil::isNullOrEmpty)) {
				throw new IllegalArgumentException("Pattern requires 'excludeGlob' to have a valid, non empty string");
			}
			if (type == null) {
				throw new IllegalArgumentException("Pattern requires 'type'");
			}
			return new Pattern(validateGlobs(globs), validateGlobs(excludeGlobs), type, posixMeta);
		}

		/**
		 * Returns the same list it received, after GlobUtil.validateGlob has been applied to each
		 * entry in order.
		 */
		private static List<String> validateGlobs(List<String> globs) {
			globs.forEach(GlobUtil::validateGlob);
			return globs;
		}
	}
}
