/*
 * Owner, group and numeric permission mode for a pattern. Builder keeps the mode as text and
 * converts it in build() through PosixFileMode.fromString, so an invalid mode surfaces there;
 * getMode turns the stored integer back into ls -l form.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.StringUtil;

public class PosixMeta {
	private final String owner;
	private final String group;
	private final int mode;

	private PosixMeta(String owner, String group, int mode) {
		this.owner = owner;
		this.group = group;
		this.mode = mode;
	}

	public String getOwner() {
		return owner;
	}

	public String getGroup() {
		return group;
	}

	public int getNumericMode() {
		return mode;
	}

	public String getMode() {
		return PosixFileMode.toString(mode);
	}

	@Override
	public String toString() {
		// Mode prints in octal without a leading zero, so 0755 shows as mode=755.
		return "PosixMeta{" + "owner='" + owner + '\'' + ", group='" + group + '\'' + ", mode=" + Integer
				.toString(mode, 8) + '}';
	}

	public static class Builder {
		private String owner;
		private String group;
		private String mode;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder owner(String owner) {
			this.owner = owner;
			return this;
		}

		public Builder group(String group) {
			this.group = group;
			return this;
		}

		public Builder mode(String mode) {
			this.mode = mode;
			return this;
		}

		/**
		 * All three fields are required; owner and group are stored as given, with no check that
		 * they exist.
		 */
		public PosixMeta build() {
			if (StringUtil.isNullOrEmpty(owner)) {
				throw new IllegalArgumentException("Posix requires 'owner'");
			}
			if (StringUtil.isNullOrEmpty(group)) {
				throw new IllegalArgumentException("Posix requires 'group'");
			}
			if (StringUtil.isNullOrEmpty(mode)) {
				throw new IllegalArgumentException("Posix requires 'mode'");
			}
			return new PosixMeta(owner, group, PosixFileMode.fromString(mode));
		}
	}
}
