package com.jalvelio.util.formats.vhd;

/**
 * VHD disk types; the ordinal is the value written to the footer, so the order is fixed.
 */
public enum DiskType {
    NONE, RESERVED, FIXED, DYNAMIC, DIFFERENCING
}
