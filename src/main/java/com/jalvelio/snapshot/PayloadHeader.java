/*
 * Models and serializes the fixed header at the start of each payload file. The three factory
 * methods build headers with version 0, and persisted returns a copy carrying a given format
 * version. parse reads the 4-byte tag, a version byte and a payload type ordinal, then a UUID
 * index id for A5PD and A5PI or a 16-bit container id for A5PC. write emits the same fields in the
 * same order. Instances are immutable.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.payload.PayloadType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/**
 * The start of a payload file: its container type tag, format version and payload type, then
 * the index id (A5PD, A5PI) or the container id (A5PC).
 */
public final class PayloadHeader {
    /**
     * Version 0 marks a header that persisted has not yet given a format version.
     */
    private static final byte UNPERSISTED = 0;

    private final ContainerType type;
    private final byte version;
    private final PayloadType payloadType;
    private final UUID indexId;
    private final short containerId;

    private PayloadHeader(ContainerType type, byte version, PayloadType payloadType, UUID indexId, short containerId) {
        this.type = type;
        this.version = version;
        this.payloadType = payloadType;
        this.indexId = indexId;
        this.containerId = containerId;
    }

    public static PayloadHeader newPayloadData(UUID indexId, PayloadType payloadType) {
        // -1 means no container; only A5PC headers carry a real container id.
        return new PayloadHeader(ContainerType.A5PD, UNPERSISTED, payloadType, Preconditions.checkNotNull(indexId), (short) -1);
    }

    public static PayloadHeader newPayloadIndex(UUID indexId) {
        return new PayloadHeader(ContainerType.A5PI, UNPERSISTED, PayloadType.FULL, Preconditions.checkNotNull(indexId), (short) -1);
    }

    public static PayloadHeader newPayloadContainer(short containerId, PayloadType payloadType) {
        // A negative id such as -1 is rejected with IllegalArgumentException, which keeps -1 free
        // to mean no container.
        Preconditions.checkArgument(containerId >= 0, "container id %s", containerId);
        return new PayloadHeader(ContainerType.A5PC, UNPERSISTED, payloadType, null, containerId);
    }

    /** This header as written in the given format version. */
    public PayloadHeader persisted(int newVersion) {
        // The cast keeps only the low 8 bits, so a version of 256 would be stored as 0.
        return new PayloadHeader(type, (byte) newVersion, payloadType, indexId, containerId);
    }

    public static PayloadHeader parse(SnapshotDataInput input) throws IOException {
        // An unknown tag throws GeneralPayloadFormatException from fromMagic before any further
        // bytes are read.
        ContainerType type = ContainerType.fromMagic(input.readInt32());
        byte version = input.readInt8();
        byte payloadType = input.readInt8();
        // Rejects ordinals outside PayloadType before the values() lookup below could throw
        // ArrayIndexOutOfBoundsException: with N types, a byte of N or any negative byte fails.
        if (payloadType < 0 || payloadType >= PayloadType.values().length) {
            throw new GeneralPayloadFormatException("unknown payload type " + payloadType);
        }
        // Matches the branch in write: after the two bytes comes either a UUID or a short, never
        // both.
        UUID indexId = type == ContainerType.A5PC ? null : input.readUuid();
        short containerId = type == ContainerType.A5PC ? input.readInt16() : (short) -1;
        return new PayloadHeader(type, version, PayloadType.values()[payloadType], indexId, containerId);
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt32(type.getMagic());
        output.writeInt8(version);
        // The ordinal is stored as one byte, so reordering the PayloadType constants would change
        // how existing files parse.
        output.writeInt8((byte) payloadType.ordinal());
        if (type == ContainerType.A5PC) {
            output.writeInt16(containerId);
        } else {
            output.writeUuid(indexId);
        }
    }

    public ContainerType getType() {
        return type;
    }

    public byte getVersion() {
        return version;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    /** The index the payload belongs to; null for a container. */
    public UUID getIndexId() {
        return indexId;
    }

    /** The container's id; -1 for other types. */
    public short getContainerId() {
        return containerId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PayloadHeader)) {
            return false;
        }
        PayloadHeader other = (PayloadHeader) o;
        // Every field is compared, version included, so an unpersisted header equals its persisted
        // copy only when that copy's version is 0.
        return type == other.type && version == other.version && payloadType == other.payloadType
                && Objects.equals(indexId, other.indexId) && containerId == other.containerId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, version, payloadType, indexId, containerId);
    }

    @Override
    public String toString() {
        return "PayloadHeader{" + type + ", v" + version + ", " + payloadType + ", " + (indexId != null ? indexId : containerId) + '}';
    }
}
