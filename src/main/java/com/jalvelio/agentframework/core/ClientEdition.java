/*
 * Fixed set of client editions, each pairing a licence id with a server flag; licence ids skip 2,
 * so they differ from ordinals.
 */
package com.jalvelio.agentframework.core;

/**
 * Client edition (license id) to identify applications
 */
public enum ClientEdition {
	
	DL(0, false), SE(1, true), ESE(3, true), DE(4, true);
	
	private final int licenceId;
	private final boolean server;
	
	private ClientEdition(int licenceId, boolean server) {
		this.licenceId = licenceId;
		this.server = server;
	}

	public int getLicenceId() { return licenceId; }
	
	public boolean isServer() { return server; }
	
}
