package com.jalvelio.wib;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileServices;
import com.google.common.base.Joiner;

import java.io.File;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cleanup handler for Windows Image Backups that deletes the file tree
 * under the computer dump path.
 */
class WindowsImageBackupCleanup implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsImageBackupCleanup.class);

    /**
     * A Runnable that writes a debug message for a disabled WindowsImageBackupCleanup.
     */
    public static final Runnable DISABLED = new Runnable(){
        public void run() {
            LOGGER.debug("Windows Image Backup dump cleanup disabled");
        }
    };

    private final FileServices fileServices;
    private final StringResource strRes;
    private final TreePath computerDumpPath;
    private final CancellationToken cancellationToken;

    /**
     * Constructor
     *
     * @param fileServices services to use for deleting files
     * @param strRes language aware string resources
     * @param computerDumpPath path of the dump of the computer containing all dated backups
     * @param cancellationToken indicator that cancelling is requested
     */
    public WindowsImageBackupCleanup(
            final FileServices fileServices,
            final StringResource strRes,
            final TreePath computerDumpPath,
            final CancellationToken cancellationToken) {

        this.fileServices = fileServices;
        this.strRes = strRes;
        this.computerDumpPath = computerDumpPath;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public void run() {
        LOGGER.debug("Windows Image Backup dump cleanup started");
        // Deletes the whole tree under the computer dump path, including every dated backup, not
        // only the old ones. The path is joined with the platform separator, and the cancellation
        // token is passed on to the delete.
        fileServices.deleteFileTree(
                Paths.get(computerDumpPath.getFullPath(Joiner.on(File.separatorChar))),
                strRes,
                cancellationToken);
    }
}
