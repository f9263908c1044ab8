package com.jalvelio.backup;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Locations of online backups: their indexes are kept in the backup history, their payloads go
 * to the storage platform, so there are no payload folders.
 */
public class OnlineBackupLocationFactory extends AbstractBackupLocationFactory {
    public OnlineBackupLocationFactory(Path backupHistoryPath) {
        super(backupHistoryPath, AbortionToken.DISABLED, AbortionToken.DISABLED);
    }

    /** A failure of the main backup is reported to the failure token. */
    public OnlineBackupLocationFactory(Path backupHistoryPath, FailureToken mainFailureToken) {
        super(backupHistoryPath, new FailureAbortionToken(mainFailureToken), AbortionToken.DISABLED);
    }

    /** Taken as the account's own history folder where it ends with the account id (BackupInfoServiceImpl hands that one). */
    @Override
    public Path getIndexDirectoryPath(UUID accountId, BackupDate backupDate) {
        Path historyPath = getBackupHistoryPath();
        return historyPath.endsWith(accountId.toString()) ? historyPath.resolve(backupDate.asString())
                : super.getIndexDirectoryPath(accountId, backupDate);
    }

    @Override
    public List<Channel> getPayloadDirectoryPaths(UUID accountId, BackupDate backupDate) {
        return Collections.emptyList();
    }

    public static final class FailureAbortionToken implements AbortionToken {
        private final FailureToken failureToken;
        private volatile Exception reason;

        public FailureAbortionToken(FailureToken failureToken) {
            this.failureToken = failureToken;
        }

        @Override
        public boolean isAborted() {
            return failureToken.isFailed();
        }

        @Override
        public void abort() {
            abort(new IllegalStateException("backup aborted"));
        }

        @Override
        public void abort(Exception abortReason) {
            reason = abortReason;
            failureToken.fail(abortReason);
        }

        @Override
        public Exception getReason(long timeoutInMillis) {
            return reason;
        }

        @Override
        public void setReason(Exception newReason) {
            reason = newReason;
        }
    }
}
