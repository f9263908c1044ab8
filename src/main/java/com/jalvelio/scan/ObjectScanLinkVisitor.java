/*
 * Generic visitor over only the two link kinds, reached through ScanLink's accept.
 */
package com.jalvelio.scan;

public interface ObjectScanLinkVisitor<T> {
    T visit(ScanItemLink scanLink);
    T visit(ScanNodeLink scanLink);
}
