/*
 * Holds, for a subclass, a DecoupledIOCheck fixed at construction plus an interrupt check,
 * progress callback and thread name that can be replaced through setters at any time.
 */
package com.jalvelio.common.stream;

abstract class AbstractDecoupledIOWrapper {

	private final DecoupledIOCheck enabledCheck;
	
	/**
	 * The interrupt check and progress callback stay null until their setters are called.
	 */
	private InterruptCheck interruptCheck = null;
	private ProgressCallback progressCallback = null;
	private String threadName = "";

	public AbstractDecoupledIOWrapper(final DecoupledIOCheck enabledCheck) {
		this.enabledCheck = enabledCheck;
	}
	
	public InterruptCheck getInterruptCheck() {
		return interruptCheck;
	}

	public void setInterruptCheck(InterruptCheck interruptCheck) {
		this.interruptCheck = interruptCheck;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	public DecoupledIOCheck getEnabledCheck() {
		return enabledCheck;
	}
	
	public ProgressCallback getProgressCallback() {
		return progressCallback;
	}

	public void setProgressCallback(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}

}
