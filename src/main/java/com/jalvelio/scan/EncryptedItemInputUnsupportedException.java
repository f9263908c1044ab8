/*
 * Checked exception for encrypted items that cannot be read, with its message looked up from the
 * string resource under a fixed key.
 */
package com.jalvelio.scan;

import com.jalvelio.common.StringResource;

public class EncryptedItemInputUnsupportedException extends ItemInputUnsupportedException {
    public EncryptedItemInputUnsupportedException(StringResource strRes) {
        super(strRes.getString("unsupported.encrypted.file"));
    }
}
