/*
 * Callback interface with one no-argument notification method, certificateUpgraded.
 */
package com.jalvelio.agentservice.cloud;

public interface CertificateUpgradeCallback {
	void certificateUpgraded();
}
