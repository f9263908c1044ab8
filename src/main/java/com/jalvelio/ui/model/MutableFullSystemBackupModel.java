package com.jalvelio.ui.model;

import org.springframework.stereotype.Component;

/**
 * Whether the full system backup feature is on, as last confirmed by the service. Read by the
 * selection models from any thread.
 */
@Component
public class MutableFullSystemBackupModel implements FullSystemBackupModel {

	private volatile boolean featureIncluded;

	@Override
	public boolean isFeatureIncluded() {
		return featureIncluded;
	}

	public void setFeatureEnabled(boolean featureIncluded) {
		this.featureIncluded = featureIncluded;
	}
}
