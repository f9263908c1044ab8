/*
 * Immutable record of one copy entry inside a location: a source path, an optional target path,
 * optional hardlink targets, an origin and, for template copies only, a replacement policy.
 * Instances come only from Builder, whose string setters map text onto the enums and whose build()
 * enforces the cross-field rules. FsMetaExtractor reads these objects to produce its copy,
 * hardlink and template lists.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.JsonParseUtil;
import com.talrotro.shared.util.StringUtil;

import java.util.List;
import java.util.Optional;

public class Copy {
	private final CopyOrigin origin;
	private final String from;
	private final String to;
	private final ReplacementPolicy replacementPolicy;
	private final List<Hardlink> hardlinks;

	private Copy(CopyOrigin origin, String from, String to, ReplacementPolicy replacementPolicy,
			List<Hardlink> hardlinks) {
		this.origin = origin;
		this.from = from;
		this.to = to;
		this.replacementPolicy = replacementPolicy;
		this.hardlinks = hardlinks;
	}

	public CopyOrigin getOrigin() {
		return origin;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Empty for every CLIENT copy and present for every TEMPLATE copy, as build() enforces.
	 */
	public Optional<ReplacementPolicy> getReplacementPolicy() {
		return Optional.ofNullable(replacementPolicy);
	}

	public List<Hardlink> getHardlinks() {
		return hardlinks;
	}

	@Override
	public String toString() {
		// A null to, a null policy and an empty hardlink list are all left out, so a minimal
		// client copy prints as Copy{origin=CLIENT, from='a'}.
		return "Copy{" + "origin=" + origin + ", from='" + from + '\'' + (to != null ? ", to='" + to + '\'' : "")
				+ (replacementPolicy != null ? ", replacementPolicy=" + replacementPolicy : "")
				+ (!hardlinks.isEmpty() ? ", hardlinks=" + hardlinks : "") + '}';
	}

	public static class Builder {
		private CopyOrigin origin;
		private String from;
		private String to;
		private ReplacementPolicy replacementPolicy;
		private List<Hardlink> hardlinks;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		/**
		 * Upper-cased before lookup, so "template" becomes TEMPLATE; an unknown name such as
		 * "tmpl" is rethrown with a message quoting the bad value.
		 */
		public Builder origin(String origin) {
			if (StringUtil.isNullOrEmpty(origin)) {
				throw new IllegalArgumentException("Copy requires 'origin'");
			}
			try {
				this.origin = CopyOrigin.valueOf(origin.toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Invalid copy origin '" + origin + "'");
			}

			return this;
		}

		public Builder from(String from) {
			this.from = from;
			return this;
		}

		public Builder to(Optional<String> to) {
			this.to = to.orElse(null);
			return this;
		}

		/**
		 * An absent or empty string clears the policy, so a later call can undo an earlier one;
		 * the Optional itself must not be null.
		 */
		public Builder replacementPolicy(Optional<String> replacementPolicy) {
			if (replacementPolicy.isPresent() && !replacementPolicy.get().isEmpty()) {
				try {
					this.replacementPolicy = ReplacementPolicy.valueOf(replacementPolicy.get().toUpperCase());
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("Invalid replacement policy '" + replacementPolicy.get() + "'");
				}
			} else {
				this.replacementPolicy = null;
			}
			return this;
		}

		public Builder hardlinks(List<Hardlink> hardlinks) {
			this.hardlinks = hardlinks;
			return this;
		}

		public Copy build() {
			if (origin == null) {
				throw new IllegalArgumentException("Copy requires 'origin'");
			}
			if (StringUtil.isNullOrEmpty(from)) {
				throw new IllegalArgumentException("Copy requires 'from'");
			}
			// A copy needs at least one destination: a non-empty to, a non-empty hardlink list, or
			// both.
			if (StringUtil.isNullOrEmpty(to) && (null == hardlinks || hardlinks.isEmpty())) {
				throw new IllegalArgumentException("Copy requires 'to' or 'hardlink'(s)");
			}
			// These two checks tie policy to origin both ways: template without a policy fails,
			// and client with policy "always" fails too.
			if (origin == CopyOrigin.TEMPLATE && replacementPolicy == null) {
				throw new IllegalArgumentException("Copy requires 'replacementPolicy' when origin='template'");
			}
			if (origin != CopyOrigin.TEMPLATE && replacementPolicy != null) {
				throw new IllegalArgumentException("Copy 'replacementPolicy' only applicable when origin='template'");
			}
			return new Copy(origin, from, to, replacementPolicy, JsonParseUtil.protectList(hardlinks));
		}
	}
}
