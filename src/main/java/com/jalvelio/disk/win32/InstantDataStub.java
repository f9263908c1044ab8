package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.ExtraDataKeys;
import com.jalvelio.scan.Stub;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A file whose data was archived by InstantData: its stub names the archived content by
 * thumbprint, so a backup records that thumbprint instead of reading the data.
 */
class InstantDataStub implements Stub {
    private final StringResource strRes;
    private final InstantDataStubInfo stubInfo;
    private final long size;
    private final long lastModified;

    InstantDataStub(StringResource strRes, InstantDataStubInfo stubInfo, long size, long lastModified) {
        this.strRes = strRes;
        this.stubInfo = stubInfo;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * The stub must belong to the account and still match the file's size and time; its
     * thumbprint becomes the base the item is patched against.
     */
    @Override
    public void verifyAndCaptureBaseThumbprint(UUID accountId, AtomicReference<Thumbprint> baseThumbprint) throws IOException {
        if (!stubInfo.getAccountId().equals(accountId)) {
            throw new IOException(strRes.format("instant.data.stub.of.other.account.0", stubInfo.getAccountId()));
        }
        Thumbprint thumbprint = stubInfo.getThumbprint();
        if (thumbprint.getSize() != size || stubInfo.getLastModified() != lastModified) {
            throw new InstantDataStubModifiedException(strRes);
        }
        baseThumbprint.set(thumbprint);
    }

    @Override
    public Thumbprint getThumbprint() {
        return stubInfo.getThumbprint();
    }

    /**
     * The stub's reparse point belongs to the archiving, not to the file, so it is not backed up.
     */
    @Override
    public ExtraMap prepareForBackup(ExtraMap extraMap) {
        ExtraMap prepared = ExtraMap.empty();
        for (Map.Entry<String, ExtraData> entry : extraMap.entries()) {
            if (!ExtraDataKeys.WIN32_REPARSE_POINT.equals(entry.getKey())) {
                prepared = prepared.put(entry.getKey(), entry.getValue());
            }
        }
        return prepared;
    }
}
