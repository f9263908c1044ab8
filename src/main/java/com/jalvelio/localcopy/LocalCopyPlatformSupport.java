package com.jalvelio.localcopy;

import java.nio.file.Path;

/**
 * Whether the host can keep local copies in the given folder.
 */
public interface LocalCopyPlatformSupport {
    boolean isSupported(Path localCopyPath);
}
