package com.jalvelio.scan;

import java.io.IOException;

public interface MountInput {
     /**
      * Throws ItemInputUnsupportedException for an item it cannot open, such as the encrypted
      * subclass.
      */
     ItemInput createItem(ScanItem scanItem) throws IOException, ItemInputUnsupportedException;

     LinkInput createLink(ScanLink scanLink) throws IOException;
}
