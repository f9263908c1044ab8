/*
 * Single hardlink target path for a Copy; build() rejects a missing or empty to, so every Hardlink
 * carries a non-empty target.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.StringUtil;

public class Hardlink {
	private final String to;

	private Hardlink(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	@Override
	public String toString() {
		return "Hardlink{" + "to='" + to + '\'' + '}';
	}

	public static class Builder {
		private String to;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder to(String to) {
			this.to = to;
			return this;
		}

		public Hardlink build() {
			// Checked only here, so to() may be called any number of times and the last value
			// wins.
			if (StringUtil.isNullOrEmpty(to)) {
				throw new IllegalArgumentException("Hardlink requires 'to'");
			}
			return new Hardlink(to);
		}
	}
}
