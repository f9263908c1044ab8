/*
 * Java mirror of the C mntent record, filled in by JNA when getmntent returns a mount-table entry.
 */
package com.jalvelio.disk.linux;

import com.sun.jna.Structure;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;

@SuppressFBWarnings(value = { "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" }, justification = "Unused fields required by API call")
public class MntEnt extends Structure {

    public String mnt_fsname;
    public String mnt_dir;
    public String mnt_type;
    public String mnt_opts;
    public int mnt_freq;
    public int mnt_passno;

    // JNA lays out the fields in this order, so it must follow the member order of the C struct.
    protected List getFieldOrder() {
        return Arrays.asList("mnt_fsname", "mnt_dir", "mnt_type", "mnt_opts", "mnt_freq", "mnt_passno");
    }
}
