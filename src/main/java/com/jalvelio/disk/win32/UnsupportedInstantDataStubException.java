/*
 * An IOException whose message is the localized text for an unsupported instant-data stub.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.IOException;

class UnsupportedInstantDataStubException extends IOException {
    UnsupportedInstantDataStubException(StringResource strRes) {
        super(strRes.getString("instantdata.stub.file.unsupported"));
    }
}
