/*
 * Finds the instant-data stub of an offline file that is not a directory. It walks the file's
 * backup streams until InstantDataStubInfo.isStub accepts one, then wraps that stream's bytes as
 * stub info.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Optional;

class InstantDataStubInputSupportImpl implements InstantDataStubInputSupport {
    private final StringResource strRes;

    InstantDataStubInputSupportImpl(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public Optional<InstantDataStubInfo> getStubInfo(FileAttributeSet attributeSet, BackupOperatorParser parser) throws IOException {
        // Directories and files that are not offline cannot be stubs, so their streams are never
        // opened.
        if (attributeSet.isDirectory() || !attributeSet.isOffline()) {
            return Optional.empty();
        }

        try (BackupReadContext context = parser.newReadContext()) {
            BackupOperatorStream stream;
            while ((stream = context.nextStream()) != null) {
                if (InstantDataStubInfo.isStub(stream)) {
                    // The whole stream is read in one call, and a short read throws instead of
                    // giving a partial stub.
                    byte[] data = new byte[(int) stream.getSize()];
                    int read = stream.read(data);
                    if (read != data.length) {
                        throw new EOFException(strRes.getString("instantdata.stub.file.eof"));
                    }
                    return Optional.of(new InstantDataStubInfo(data));
                } else {
                    stream.skip();
                }
            }
            return Optional.empty();
        }
    }
}
