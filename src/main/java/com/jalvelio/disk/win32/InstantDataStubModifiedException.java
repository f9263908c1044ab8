package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.IOException;

/**
 * The file changed after it was archived, so its stub no longer stands for it.
 */
class InstantDataStubModifiedException extends IOException {
    InstantDataStubModifiedException(StringResource strRes) {
        super(strRes.getString("instant.data.stub.modified"));
    }
}
