/*
 * Builds the move-locations task around one cancellation token per task. The same token goes to
 * the task builder, to the chunked file copier and to the directory preparation step. The tasklet
 * factory creates a MoveLocationsTasklet for each start time and hands it a
 * DirectoryCopier.Worker. That worker copies file bytes in chunks of at most 65536 bytes,
 * reporting progress after each chunk, and creates target directories with the source's
 * attributes.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentservice.tasks.AbstractLegacyTask;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.common.progress.ByteProgressCallback;
import com.jalvelio.service.locations.MoveLocationsModel;
import com.jalvelio.service.locations.MoveLocationsTasklet;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MoveLocationsTaskFactoryImpl implements MoveLocationsTaskFactory {
    private final StringResource stringResource;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    MoveLocationsTaskFactoryImpl(TelemetrySessionProvider telemetrySessionProvider,
                                 StringResource stringResource,
                                 SimpleTaskBuilderFactory simpleTaskBuilderFactory
    ) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.stringResource = stringResource;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
    }

    /**
     * Holds only the cancellation token, so a single instance can serve every file copy of the
     * task.
     */
    private static class ByteProgressingFileCopier {
        private final CancellationToken cancellationToken;
        /**
         * Upper bound on the bytes moved per transfer, which also bounds the work done between two
         * cancellation checks.
         */
        private static final long TRANSFER_SIZE = 65536;

        ByteProgressingFileCopier(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
        }

        /**
         * Opening the FileOutputStream creates the target or truncates it, so the target always
         * starts empty at offset 0.
         */
        void copyFile(Path source, Path target, ByteProgressCallback progressIncrementer) throws IOException {
            File sourceFile = source.toFile();
            try (FileChannel sourceChannel = (new FileInputStream(sourceFile)).getChannel()) {
                File targetFile = target.toFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                    // The source position doubles as the write offset in the target. This holds
                    // because each transfer advances the source position by exactly the bytes it
                    // writes, starting from 0 in both files. For example, a 150000-byte file is
                    // copied as 65536, 65536 and 18928 bytes, with three progress calls that add
                    // up to 150000.
                    while (sourceChannel.position() < sourceChannel.size()) {
                        // Checking before every chunk lets a cancellation take effect in the
                        // middle of a large file.
                        cancellationToken.check();
                        // The bytes actually transferred, not TRANSFER_SIZE, are reported, so the
                        // final short chunk adds only its real size.
                        progressIncrementer.progressByBytes(
                                fileOutputStream.getChannel().transferFrom(sourceChannel, sourceChannel.position(), TRANSFER_SIZE)
                        );
                    }
                }
            }
        }
    }

    @Override
    public AbstractLegacyTask createTask(MoveLocationsModel moveLocationsModel) {
        // A new token for each task, so cancelling one move does not touch any other.
        CancellationToken moveLocationCancellationToken = new CancellationToken();
        Tasklet.Factory taskletFactory = new Tasklet.Factory() {
            // Created once per tasklet factory, so every tasklet from this factory shares it and
            // the token.
            private final ByteProgressingFileCopier byteProgressingFileCopier =
                    new ByteProgressingFileCopier(moveLocationCancellationToken);

            @Override
            public String getTaskName() {
                return "Move locations";
            }

            @Override
            public Tasklet create(Instant startTime) {
                return new MoveLocationsTasklet(
                        stringResource,
                        moveLocationsModel,
                        new DirectoryCopier.Worker() {
                            @Override
                            public void copyFile(Path source, Path target, ByteProgressCallback progressIncrementer) throws IOException {
                                byteProgressingFileCopier.copyFile(source, target, progressIncrementer);
                                // The timestamp is set after the bytes are written, because
                                // writing updates the target's modification time and would
                                // overwrite an earlier setting.
                                Files.setLastModifiedTime(target, Files.getLastModifiedTime(source));
                            }

                            @Override
                            public void prepareTargetDirectory(Path source, Path target) throws IOException {
                                // Lets a cancellation stop the move between directories as well as
                                // between file chunks.
                                moveLocationCancellationToken.check();
                                try {
                                    // For a directory, Files.copy creates an empty directory at
                                    // the target with the source's attributes and does not copy
                                    // its entries. An existing target raises
                                    // FileAlreadyExistsException, which is ignored so copying
                                    // continues into it, and that directory keeps its own
                                    // attributes.
                                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                                } catch (FileAlreadyExistsException e) {
                                    // Already exists, ignore
                                }
                            }
                        }
                );
            }
        };
        // The telemetry session is taken once, when the task is created, and the builder is given
        // the same token that the worker checks.
        return new MoveLocationsTask(telemetrySessionProvider.get(),
                simpleTaskBuilderFactory.builder(taskletFactory)
                        .withCancellationToken(moveLocationCancellationToken)
        );
    }
}
