package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Optional;

/**
 * Reads the recall information from a file's reparse data; empty for reparse points that are not
 * stubs.
 */
interface RsRecallStubInfoParser {
    Optional<RsRecallStubInfo> getRecallStubInfoFromReparseData(byte[] data, int length) throws IOException;
}
