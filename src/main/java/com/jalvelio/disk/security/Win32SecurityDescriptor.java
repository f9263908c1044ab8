package com.jalvelio.disk.security;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.ExtraDataKeys;

import java.util.Optional;

/**
 * A Win32 security descriptor: owner, group, SACL and DACL.
 */
public interface Win32SecurityDescriptor {
    /**
     * The descriptor stored in the item's extra data, if any.
     */
    static Optional<Win32SecurityDescriptor> from(ExtraMap extraMap) {
        ExtraData data = extraMap.get(ExtraDataKeys.WIN32_SECURITY_DESCRIPTOR);
        return data == null ? Optional.empty() : Optional.of(new SplitWin32SecurityDescriptor(data.getData()));
    }

    byte getRevision();

    byte getReserved();

    short getControlFlags();

    Win32SecurityIdentifier getOwner();

    Win32SecurityIdentifier getGroup();

    Optional<Win32AccessControlList> getSacl();

    Optional<Win32AccessControlList> getDacl();

    ExtraMap applyTo(ExtraMap map);

    /**
     * The descriptor in self-relative form.
     */
    byte[] getData();
}
