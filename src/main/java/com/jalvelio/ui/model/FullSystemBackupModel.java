/*
 * Reports whether a feature is included; empty() always answers false.
 */
package com.jalvelio.ui.model;

public interface FullSystemBackupModel {

	boolean isFeatureIncluded();

	static FullSystemBackupModel empty() {
		return () -> false;
	}
}
