package com.jalvelio.disk;

import com.jalvelio.common.AbortionTokenService;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;

/**
 * Output of a local copy backup: the index directory and the one local copy location. A failure
 * to write the location is recorded in the failure token; it does not stop the backup.
 */
public class LocalBackupOutput extends DiskBackupOutput {
    public LocalBackupOutput(final Path indexOutputPath, final Channel channel, final FailureToken failureToken,
                             final String backupDateText, final StorageSystem storageSystem) {
        super(indexOutputPath, ImmutableList.of(channel), backupDateText, FileService.INSTANCE,
                new ObjectMapperFactory().createMapper(), new AbortionTokenService(), new FailureReportingAbortionToken(failureToken));
    }

    /**
     * Reports the abort of the local copy as a failure.
     */
    private static class FailureReportingAbortionToken extends AbortionTokenService {
        private final FailureToken failureToken;

        FailureReportingAbortionToken(FailureToken failureToken) {
            this.failureToken = failureToken;
        }

        @Override
        public void abort(Exception reason) {
            super.abort(reason);
            failureToken.fail(reason);
        }
    }
}
