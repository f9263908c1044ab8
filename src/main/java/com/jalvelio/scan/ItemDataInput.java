package com.jalvelio.scan;

import java.io.IOException;
import java.util.Optional;

/**
 * An item input that may be a stub in place of the item's data.
 */
public interface ItemDataInput extends ItemInput {
    Optional<? extends Stub> getStub() throws IOException;
}
