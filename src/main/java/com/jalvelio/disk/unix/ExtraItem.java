package com.jalvelio.disk.unix;

import com.jalvelio.common.extra.ExtraData;
import com.google.common.base.Preconditions;

/**
 * One piece of metadata read from the file system: the extra data key and its value.
 */
public final class ExtraItem {
    public final String key;
    public final ExtraData value;

    public ExtraItem(String key, ExtraData value) {
        this.key = Preconditions.checkNotNull(key, "key");
        this.value = Preconditions.checkNotNull(value, "value");
    }
}
