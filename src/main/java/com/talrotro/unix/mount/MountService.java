package com.talrotro.unix.mount;

/**
 * Mounts and unmounts file systems on a Unix host.
 */
public interface MountService {

    /**
     * Mounts the source (device or snapshot) on the target directory; the flags follow both.
     */
    void mount(String source, String target, String... flags) throws MountException;

    void unmount(String mount) throws MountException;

    boolean checkDeviceMounted(String devicePath) throws MountException;
}
