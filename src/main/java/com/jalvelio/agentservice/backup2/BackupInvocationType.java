/*
 * Names the two ways a backup can start, each paired with a fixed message key that getMessageKey
 * returns.
 */
package com.jalvelio.agentservice.backup2;

/**
 * Enum identifying possible backup methods.
 */
public enum BackupInvocationType {
	MANUAL("manual.backup.started.on.0"),
	SCHEDULE("scheduled.backup.started.on.0");

	private final String messageKey;
	
	private BackupInvocationType(String messageKey) {
		this.messageKey = messageKey;
	}
	
	public String getMessageKey() {
		return messageKey;
	}
}
