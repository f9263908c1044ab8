/*
 * Maps the native statfs record field by field for JNA, in the annotated order. The fixed array
 * sizes set the record's layout, so changing a size or the order shifts every later field.
 */
package com.jalvelio.disk.osx;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * struct statfs of macOS (64-bit inode layout), as filled by getmntinfo.
 */
@Structure.FieldOrder({"f_bsize", "f_iosize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_fsid",
        "f_owner", "f_type", "f_flags", "f_fssubtype", "f_fstypename", "f_mntonname", "f_mntfromname", "f_reserved"})
public class StatFS extends Structure {
    public int f_bsize;
    public int f_iosize;
    public long f_blocks;
    public long f_bfree;
    public long f_bavail;
    public long f_files;
    public long f_ffree;
    public int[] f_fsid = new int[2];
    public int f_owner;
    public int f_type;
    public int f_flags;
    public int f_fssubtype;
    public byte[] f_fstypename = new byte[16];
    public byte[] f_mntonname = new byte[1024];
    public byte[] f_mntfromname = new byte[1024];
    public int[] f_reserved = new int[8];

    public StatFS() {
    }

    // Wraps native memory at the pointer, such as one entry of the getmntinfo array, and copies it
    // into the fields at once.
    public StatFS(Pointer pointer) {
        super(pointer);
        read();
    }
}
