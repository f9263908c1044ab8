/*
 * Visitor over the two item stream kinds that returns a boolean for each.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface ItemStreamBooleanVisitor {
    boolean visit(ItemDataStream stream) throws IOException;

    boolean visit(ItemMetaStream stream) throws IOException;
}
