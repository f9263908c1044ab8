/*
 * Location names; only ABSOLUTE takes a base path.
 */
package com.talrotro.shared.fsmeta.model;

public enum LocationName {
    ABSOLUTE, INSTALL, CONFIG, LOG, DATA, BRAND, LAUNCH
}
