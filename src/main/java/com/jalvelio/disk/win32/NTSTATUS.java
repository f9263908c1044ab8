package com.jalvelio.disk.win32;

/**
 * An NTSTATUS code as returned by the Nt* calls. The top two bits give the severity: 0 success,
 * 1 informational, 2 warning, 3 error.
 */
public final class NTSTATUS {
    /**
     * STATUS_BUFFER_OVERFLOW, a warning: the buffer got a partial answer.
     */
    static final int STATUS_BUFFER_OVERFLOW = 0x80000005;

    private final int value;

    NTSTATUS(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * True for success and informational codes (NT_SUCCESS).
     */
    boolean isSuccess() {
        return value >= 0;
    }

    boolean isBufferOverflow() {
        return value == STATUS_BUFFER_OVERFLOW;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NTSTATUS && ((NTSTATUS) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("NTSTATUS 0x%08X", value);
    }
}
