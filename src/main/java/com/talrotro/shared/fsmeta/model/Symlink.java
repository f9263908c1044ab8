package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.StringUtil;

/**
 * A symbolic link to create within a Location: 'from' is the link, 'to' its target; build()
 * rejects a null or empty value for either.
 */
public class Symlink {
	private final String from;
	private final String to;

	private Symlink(String from, String to) {
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	@Override
	public String toString() {
		return "Symlink{" + "from='" + from + '\'' + ", to='" + to + '\'' + '}';
	}

	public static class Builder {
		private String from;
		private String to;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder from(String from) {
			this.from = from;
			return this;
		}

		public Builder to(String to) {
			this.to = to;
			return this;
		}

		public Symlink build() {
			if (StringUtil.isNullOrEmpty(from)) {
				throw new IllegalArgumentException("Symlink requires 'from'");
			}
			if (StringUtil.isNullOrEmpty(to)) {
				throw new IllegalArgumentException("Symlink requires 'to'");
			}
			return new Symlink(from, to);
		}
	}
}
