package com.jalvelio.disk.win32;

import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.Optional;

/**
 * Tells stubbed files apart on Windows and reads their stubs.
 */
interface Win32ItemStubInput {
    MountInput.StubResult getStub(ScanItem item) throws IOException;

    /**
     * Picks the stream of a file that holds its stub.
     */
    StreamSelector getStubStreamSelector();

    Optional<InstantDataStubInfo> getStubFromReparseData(byte[] data, int length) throws IOException;

    interface StreamSelector {
        boolean select(BackupOperatorStream stream);
    }
}
