/*
 * Exposes an enabled flag, a size threshold and a buffering flag; snap returns an instance that
 * answers with fixed values.
 */
package com.jalvelio.common.stream;

public interface DecoupledIOSettings {
	boolean isEnabled();
	long getSizeThreshold();
	boolean useBuffer();

	/** Fixed settings of the given values, with buffering on. */
	static DecoupledIOSettings snap(final boolean enabled, final long sizeThreshold) {
		// The captured arguments keep the answers constant for the instance's whole life.
		return new DecoupledIOSettings() {
			@Override
			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public long getSizeThreshold() {
				return sizeThreshold;
			}

			@Override
			public boolean useBuffer() {
				return true;
			}
		};
	}

}
