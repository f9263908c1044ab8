package com.jalvelio.backup5.updater.util;

import java.io.File;

public class ShredderImpl implements Shredder {

    private final Operation<String> printOperation;
    private final FileCleanupListAdder fileCleanupListAdder;

    /**
     * Instance field that only ever doubles and is never reset, so a later call on the same
     * shredder starts from the wait the previous one reached. The waits are 1000, 2000, 4000 and
     * 8000 ms (15 s in all); once the value reaches 16000 no further waits happen.
     */
    private int waitTimeMs = 1000; // for the first try when the file is locked.

    public ShredderImpl(final Operation<String> printOperation,
                        final FileCleanupListAdder fileCleanupListAdder) {
        this.printOperation = printOperation;
        this.fileCleanupListAdder = fileCleanupListAdder;
    }

    private void printMsg(final String msg) {
        this.printOperation.perform(msg);
    }

    /**
     * First deletion retry: check whether the file is a likely locked file, then wait a
     * relatively short time and attempt to delete again, doubling the wait each time.
     *
     * @param f - the file to delete
     * @return true if the locked file could get freed/deleted. false if not, for
     * example if it's not a jar/dll file.
     */
    private boolean waitFirstLockedFile(final File f) {
        // Speculatively check if we can delete the file after waiting a bit, with growing wait times.
        if (waitTimeMs > 8000)
            return false;
        // Only these names are treated as possibly locked and worth waiting for. Any other file
        // that fails to delete goes straight to renaming.
        if (!(f.getName().endsWith(".jar") || f.getName().endsWith(".dll") || f.getName().equals("a5backup.exe")))
            return false;
        // This is hopefully a locked file.
        printMsg(String.format("File %s locked. Waiting %d milliseconds", f, waitTimeMs));
        try {
            Thread.sleep(waitTimeMs);
        } catch (final Exception e) {
            // ignored
        }
        if (f.delete()) {
            printMsg(String.format("%s deleted", f));
            return true;
        } // Else try with a higher timeout.
        waitTimeMs *= 2;
        // Recurses with the doubled wait until the file is deleted or the 8000 ms limit above is
        // passed.
        return waitFirstLockedFile(f);
    }

    /**
     * The agent executable might be file-locked, and the only way to unlock it
     * may be to reboot the box. We therefore rename the file if it can't be
     * deleted. The renamed file is then added to the cleanup list.
     */
    @Override
    public boolean deleteOrRenameIfLocked(final File installDir,
                                          final File origFile) {
        // First check if we can delete it.
        boolean alternateFound;
        if (origFile.delete()) {
            return true;
        } else {
            if (waitFirstLockedFile(origFile)) {
                return true;
            }
        }

        alternateFound = false;
        printMsg("Unable to delete " + origFile.getAbsolutePath() + " - renaming");
        File bakFile = new File(installDir, origFile.getName() + ".bak");
        // File.delete also returns false when no .bak exists, so in that case the loop below
        // chooses a name.
        if (!bakFile.delete()) {
            printMsg("Unable to delete " + bakFile.getAbsolutePath() + " - finding alternate");
            // Tries .bak1 to .bak99 and takes the first that is absent or can be deleted. If all
            // 99 are held, the locked file stays in place.
            for (int i = 1; i < 100; i++) {
                bakFile = new File(installDir, origFile.getName() + ".bak" + i);
                if (!bakFile.exists() || bakFile.delete()) {
                    alternateFound = true;
                    break;
                } else {
                    printMsg("Unable to delete " + bakFile.getAbsolutePath() + " - trying another alternate");
                }
            }
            if (!alternateFound) {
                printMsg("ERROR: Unable to find suitable rename target for locked file "
                        + origFile.getName());
                return false;
            }
        }
        if (!origFile.renameTo(bakFile)) {
            printMsg("ERROR: Could not rename to target " + bakFile.getAbsolutePath()
                    + " for executable file " + origFile.getAbsolutePath());
            return false;
        } else {
            // Only a renamed file is queued for later cleanup. A failed rename leaves nothing to
            // clean.
            fileCleanupListAdder.add(bakFile);
            printMsg("Successfully renamed " + origFile.getAbsolutePath() + " to "
                    + bakFile.getAbsolutePath());
            return true;
        }
    }
}
