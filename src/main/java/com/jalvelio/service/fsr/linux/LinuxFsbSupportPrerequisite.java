package com.jalvelio.service.fsr.linux;

/**
 * One condition the host must meet for a Linux full system backup.
 */
public interface LinuxFsbSupportPrerequisite {

    /** Throws, with the reason, when the host does not meet the condition. */
    void check() throws Exception;

    String description();
}
