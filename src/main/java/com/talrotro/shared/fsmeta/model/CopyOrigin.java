/*
 * Origins of a Copy; only TEMPLATE copies carry a replacement policy.
 */
package com.talrotro.shared.fsmeta.model;

public enum CopyOrigin {
	CLIENT, TEMPLATE;
}
