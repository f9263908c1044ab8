package com.jalvelio.backup.snapshot;

import com.jalvelio.common.StringResource;
import java.io.IOException;

/**
 * The local copy holds no base entry for a patch.
 */
public class BaseEntryNotFoundException extends IOException {
    public BaseEntryNotFoundException(StringResource strRes) {
        super(strRes.getString("base.entry.not.found"));
    }
}
