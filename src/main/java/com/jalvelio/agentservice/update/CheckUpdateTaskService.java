/*
 * Lists available updates without downloading anything. createTask wraps a cancellation token in a
 * Tasklet.Factory. Each call to its create builds a new backup account resolver on that token and
 * a Task around it. When executed, the Task resolves the account, asks the storage server for the
 * update list, and maps each entry to an Updates.Update. Each result carries the entry's type and,
 * when the URI contains a ClientUpdate version, that version.
 */
package com.jalvelio.agentservice.update;

import com.jalvelio.cloud.StorageServer;
import com.jalvelio.cloud.UpdateList;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.UpdateCheckProgress;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.Tasklet;

import java.time.Instant;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckUpdateTaskService {

    private final BackupAccountResolverFactory backupAccountResolverFactory;

    @Autowired
    public CheckUpdateTaskService(BackupAccountResolverFactory backupAccountResolverFactory) {
        this.backupAccountResolverFactory = backupAccountResolverFactory;
    }

    /**
     * The token is kept by the returned factory and passed to every resolver it builds.
     */
    public Tasklet.Factory createTask(CancellationToken cancellationToken) {
        return new Factory(cancellationToken);
    }

    /**
     * Non-static inner class, so it uses the enclosing service's resolver factory.
     */
    private class Factory implements Tasklet.Factory {

        private final CancellationToken cancellationToken;

        public Factory(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
        }

        @Override
        public String getTaskName() {
            return "Check update";
        }

        @Override
        public Tasklet create(Instant startTime) {
            BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                    .cancellationToken(cancellationToken)
                    .build();

            return new Task(backupAccountResolver);
        }
    }

    private class Task implements Tasklet {
        /**
         * The greedy part before "v" makes the last qualifying "v" win, and the digits must be
         * followed by a dot. For example, "updates/ClientUpdate-v2.3.1.jar" captures "2.3.1": the
         * group first takes "2.3.1.", then gives back the final dot so that the literal dot and
         * "jar" can match.
         */
        private final Pattern CLIENT_UPDATE_VERSION_REGEX = Pattern.compile(".*ClientUpdate.*v([.\\d]+)\\..*");
        private final BackupAccountResolver backupAccountResolver;

        Task(BackupAccountResolver backupAccountResolver) {
            this.backupAccountResolver = backupAccountResolver;
        }

        private Optional<String> extractVersionFromUpdateUri(String uri) {
            Matcher m = CLIENT_UPDATE_VERSION_REGEX.matcher(uri);
            // A URI without "ClientUpdate", or without a v-number followed by a dot, yields empty.
            if (m.find()) {
                return Optional.of(m.group(1));
            }
            return Optional.empty();
        }

        @Override
        public Result execute() throws Exception {
            // Any exception from resolving the account or from the server call propagates out of
            // execute; nothing here catches it.
            BackupAccountResolver.Result result = backupAccountResolver.resolve();

            StorageServer storageServer = result.getStorageServer();
            UpdateList updateList = storageServer.getUpdates(result.getCredentials());
            Updates updates = new Updates();
            // Keeps the server's order; one Updates.Update is produced per listed entry.
            updates.getUpdates().addAll(
                updateList.getUpdates().stream()
                .map(u -> {
                    Updates.Update update = new Updates.Update();
                    update.setType(u.getType());
                    // The version is left unset when the URI does not match.
                    extractVersionFromUpdateUri(u.getUri()).ifPresent(update::setVersion);
                    return update;
                }).collect(Collectors.toList()));
            UpdateCheckSuccess updateCheckSuccessResult = new UpdateCheckSuccess(updates);

            // Returns the success payload with both flags false and an empty list.
            return new Result(false, false, updateCheckSuccessResult, Collections.emptyList());
        }

        @Override
        public TaskStatusValue getStatus() {
            // A new, empty progress object each call; this task keeps no progress state.
            return new UpdateCheckProgress();
        }
    }
}
