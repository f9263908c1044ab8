/*
 * Common entry for links that can also be dispatched to a link-only visitor.
 */
package com.jalvelio.scan;

public interface ScanLink extends ScanCommonEntry {
    <T> T accept(ObjectScanLinkVisitor<T> visitor);
}
