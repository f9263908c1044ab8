/*
 * Adapts a PayloadWriter to the mount point payload writer contract used by online backups.
 * createEntryWriter returns a patch or full entry writer, which calls back into
 * startFullPayloadEntry or startPatchPayloadEntry here. Those calls open an entry on the
 * underlying writer and wrap it in a PatchPayloadEntryWriter. Every such wrapper shares this
 * object's capturer and heartbeat timer. Heartbeat, end-of-entries and close calls go straight
 * through to the underlying writer.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.Capturer;
import com.jalvelio.backup.payload.AbstractMountPointPayloadWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadWriter;

import java.io.IOException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnlineMountPointPayloadWriter extends AbstractMountPointPayloadWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineMountPointPayloadWriter.class);
    private final PayloadWriter writer;
    private final Capturer capturer;
    private final TimeoutTimer heartbeatTimer;
    private final MountPointPayloadEntryWriter.Type type;

    OnlineMountPointPayloadWriter(PayloadWriter writer, Capturer capturer, TimeoutTimer heartbeatTimer, MountPointPayloadEntryWriter.Type type) {
        this.writer = writer;
        this.capturer = capturer;
        this.heartbeatTimer = heartbeatTimer;
        this.type = type;
    }

    /**
     * The choice depends only on whether a base item id is present: OptionalInt.of(5) yields a
     * patch entry writer, while OptionalInt.empty() yields a full one.
     */
    public MountPointPayloadEntryWriter createEntryWriter(long size, OptionalInt baseItemId) {
        // The entry writers get a disabled abortion token and a disabled missing entry tracker, so
        // they are never aborted or made to track missing entries through this writer.
        AbortionToken abortionToken = AbortionToken.DISABLED;
        return baseItemId.isPresent() ? new PatchMountPointPayloadEntryWriter(this, MissingEntryTracker.DISABLED, abortionToken, this.type) : new FullMountPointPayloadEntryWriter(this, MissingEntryTracker.DISABLED, abortionToken, this.type);
    }

    protected PatchPayloadEntryWriter startFullPayloadEntry(int itemId) {
        // The underlying entry is opened before the wrapper is built, and the wrapper gets the
        // same capturer and heartbeat timer as every other entry from this writer.
        return new PatchPayloadEntryWriter(this.writer, this.writer.startFullPayloadEntry(itemId), this.capturer, this.heartbeatTimer);
    }

    protected PatchPayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint thumbprint) throws IOException {
        // Unlike the full entry, opening a patch entry against a thumbprint can throw IOException
        // from the underlying writer.
        return new PatchPayloadEntryWriter(this.writer, this.writer.startPatchPayloadEntry(itemId, thumbprint), this.capturer, this.heartbeatTimer);
    }

    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
        this.writer.writeThumbprintEntry(thumbprint);
    }

    public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> references) throws IOException {
    }

    public void serviceHeartbeat() throws IOException {
        // A heartbeat entry is written only once the timer reports that it has expired; calls made
        // before then return without writing anything.
        if (!this.heartbeatTimer.expired()) {
            return;
        } else {
            LOGGER.debug("Sending payload heartbeat entry.");
            this.writer.writeHeartbeatEntry();
        }
    }

    public void entrySkipped(int baseItemId, int currentId) throws IOException {
    }

    public void writeEndOfEntries() throws IOException {
        this.writer.writeEndOfEntries();
    }

    public void close() throws IOException {
        LOGGER.debug("Closing mount point payload writer.");
        this.writer.close();
    }
}
