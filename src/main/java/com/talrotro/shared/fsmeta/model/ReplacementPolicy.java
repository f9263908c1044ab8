/*
 * Policy that every TEMPLATE copy carries; getTemplates filters on it.
 */
package com.talrotro.shared.fsmeta.model;

public enum ReplacementPolicy {
	ALWAYS, NEVER;
}
