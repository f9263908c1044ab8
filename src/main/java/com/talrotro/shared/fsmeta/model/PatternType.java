/*
 * Pattern kinds, parsed from strings by Pattern.Builder ignoring case.
 */
package com.talrotro.shared.fsmeta.model;

public enum PatternType {
	FILE, DIR;
}
