package com.jalvelio.disk.win32;

/**
 * FILE_SET_SPARSE_BUFFER for FSCTL_SET_SPARSE: one BOOLEAN, padded to the 4 bytes the call passes.
 */
final class FileSetSparseBuffer {
    private boolean setSparse;

    private FileSetSparseBuffer() {
    }

    static FileSetSparseBuffer builder() {
        return new FileSetSparseBuffer();
    }

    FileSetSparseBuffer setSparse(boolean setSparse) {
        this.setSparse = setSparse;
        return this;
    }

    byte[] toBytes() {
        return new byte[] {(byte) (setSparse ? 1 : 0), 0, 0, 0};
    }
}
