/*
 * Looks up an instant-data stub from a file's attributes and backup streams; empty() gives a
 * lookup that never finds one.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Optional;

public interface InstantDataStubInputSupport {
    Optional<InstantDataStubInfo> getStubInfo(FileAttributeSet attributeSet, BackupOperatorParser parser) throws IOException;

    static InstantDataStubInputSupport empty() {
        return (attributeSet, parser) -> Optional.empty();
    }
}
