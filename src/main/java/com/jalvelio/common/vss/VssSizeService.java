package com.jalvelio.common.vss;

/**
 * A VSS service taken for a size calculation or scan analysis.
 */
public interface VssSizeService extends VssServiceSnap {
}
