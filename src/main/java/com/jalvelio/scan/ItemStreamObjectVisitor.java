/*
 * Visitor over the two item stream kinds that returns a T for each.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface ItemStreamObjectVisitor<T> {
    T visit(ItemDataStream stream) throws IOException;

    T visit(ItemMetaStream stream) throws IOException;
}
