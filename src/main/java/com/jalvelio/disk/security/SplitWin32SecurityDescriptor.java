/*
 * Parses a self-relative Windows security descriptor from little-endian bytes into its revision,
 * control flags, owner and group SIDs, and optional SACL and DACL, and can write it back. A zero
 * offset marks a part as absent: a missing owner or group is null, a missing ACL is empty. getData
 * rebuilds a packed layout with the parts placed one after another behind the 20-byte header, so
 * the offsets it writes can differ from the ones that were parsed.
 */
package com.jalvelio.disk.security;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

class SplitWin32SecurityDescriptor implements Win32SecurityDescriptor {
    private final byte revision;
    private final byte reserved;
    private final short controlFlags;
    private final Win32SecurityIdentifier owner;
    private final Win32SecurityIdentifier group;
    private final Optional<Win32AccessControlList> sacl;
    private final Optional<Win32AccessControlList> dacl;

    public SplitWin32SecurityDescriptor(byte[] data) {
        // Offsets in the header are taken from the start of this array, which is the buffer's
        // position zero.
        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        byte revision = input.get();
        // Only revision 1 is accepted. Anything else throws IllegalStateException before more
        // fields are read.
        checkRevision(revision);
        this.revision = revision;

        reserved = input.get();
        controlFlags = input.getShort();

        int ownerOffset = input.getInt();
        int groupOffset = input.getInt();
        int saclOffset = input.getInt();
        int daclOffset = input.getInt();

        // Each part is read by jumping to its absolute offset, so the read order does not depend
        // on the order of the parts in the data.
        owner = getSid(input, ownerOffset);
        group = getSid(input, groupOffset);
        sacl = getAcl(input, saclOffset);
        dacl = getAcl(input, daclOffset);
    }

    private void checkRevision(byte revision) {
        Preconditions.checkState(revision == 1, "invalid security descriptor revision");
    }

    private Win32SecurityIdentifier getSid(ByteBuffer input, int offset) {
        if (offset == 0) {
            return null;
        }
        input.position(offset);
        return new Win32SecurityIdentifier(input);
    }

    private Optional<Win32AccessControlList> getAcl(ByteBuffer input, int offset) {
        if (offset == 0) {
            return Optional.empty();
        }
        input.position(offset);
        return Optional.of(new Win32AccessControlList(input));
    }

    @Override
    public byte getRevision() {
        return revision;
    }

    @Override
    public byte getReserved() {
        return reserved;
    }

    @Override
    public short getControlFlags() {
        return controlFlags;
    }

    @Override
    public Win32SecurityIdentifier getOwner() {
        return owner;
    }

    @Override
    public Win32SecurityIdentifier getGroup() {
        return group;
    }

    @Override
    public Optional<Win32AccessControlList> getSacl() {
        return sacl;
    }

    @Override
    public Optional<Win32AccessControlList> getDacl() {
        return dacl;
    }

    @Override
    public ExtraMap applyTo(ExtraMap map) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Example: owner and group SIDs of 12 bytes each, no SACL, and a 28-byte DACL. The offsets
     * written are 20, 32, 0 and 44, and the total length is 72.
     */
    @Override
    public byte[] getData() {
        int ownerLength = owner != null ? owner.getData().length : 0;
        int groupLength = group != null ? group.getData().length : 0;
        int saclLength = getAclLength(sacl);
        int daclLength = getAclLength(dacl);

        // 20-byte self-relative header, followed by owner, group, sacl and dacl
        int ownerOffset = owner != null ? 20 : 0;
        int groupOffset = group != null ? 20 + ownerLength : 0;
        int saclOffset = sacl.isPresent() ? 20 + ownerLength + groupLength : 0;
        int daclOffset = dacl.isPresent() ? 20 + ownerLength + groupLength + saclLength : 0;

        int length = 20 + ownerLength + groupLength + saclLength + daclLength;
        byte[] data = new byte[length];

        ByteBuffer output = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // The constructor only accepts revision 1, so it is written as a constant.
        output.put((byte) 1);
        output.put(reserved);
        output.putShort(controlFlags);
        output.putInt(ownerOffset);
        output.putInt(groupOffset);
        output.putInt(saclOffset);
        output.putInt(daclOffset);
        if (owner != null) {
            output.put(owner.getData());
        }
        if (group != null) {
            output.put(group.getData());
        }
        sacl.ifPresent(acl -> output.put(acl.getData()));
        dacl.ifPresent(acl -> output.put(acl.getData()));

        return data;
    }

    private int getAclLength(Optional<Win32AccessControlList> acl) {
        if (acl.isPresent()) {
            return acl.get().getData().length;
        }
        return 0;
    }
}
