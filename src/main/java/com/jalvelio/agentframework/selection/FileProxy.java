package com.jalvelio.agentframework.selection;

import java.io.File;

/**
 * A node that stands for a file or folder.
 */
public interface FileProxy {
    File getFile();
}
