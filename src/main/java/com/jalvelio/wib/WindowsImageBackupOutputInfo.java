package com.jalvelio.wib;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds information on output of a Wbadmin dump.
 * Instances of this class can be stored as meta data in the {@link com.jalvelio.indexio.IndexHeader}
 * for later recovery.
 * <p>
 * The current backup is the directory where the latest backup ends up.
 */
class WindowsImageBackupOutputInfo {
    private final String computerName;
    private final String currentBackupDirectoryName;
    private final Iterable<String> oldBackupDirectoryNames;

    /**
     * Constructor
     *
     * @param computerName name of the computer
     * @param backupDirectoryNames names of the backup directories, the current backup directory should be first,
     *                             then old backup directories
     */
    public WindowsImageBackupOutputInfo(final String computerName, final List<String> backupDirectoryNames) {
        // The computer name must be non-empty, and the list must be non-null with at least one
        // name; otherwise an exception is thrown.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(computerName), "computerName empty");
        Preconditions.checkNotNull(backupDirectoryNames, "backupDirectoryNames");
        Preconditions.checkArgument(backupDirectoryNames.size() > 0, "backupDirectoryNames needs at least 1 element");

        this.computerName = computerName;

        // No sorting is done here: the caller must pass the newest name first, for example from
        // getOrderedDatedDirectoryNames().
        this.currentBackupDirectoryName = backupDirectoryNames.get(0);
        // Iterables.skip returns a view, not a copy, so later changes to the caller's list show
        // through. With one name it is empty.
        this.oldBackupDirectoryNames = Iterables.skip(backupDirectoryNames, 1);
    }

    /**
     * Gets the name of the computer that the backup was created on.
     *
     * @return the name of the computer that the backup was created on
     */
    public String getComputerName() {
        return computerName;
    }

    /**
     * Fully qualify a {@link TreePath} with the computer name.
     *
     * @param imagePath base path of the image backup
     * @return absolute path to the computer name
     */
    public TreePath getComputerPath(final TreePath imagePath) {
        // For example, image path X and computer "PC1" give X/PC1.
        return imagePath.append(computerName);
    }

    /**
     * Gets the name of the current backup directory.
     *
     * @return the name of the current backup directory.
     */
    public String getCurrentBackupDirectoryName() {
        return currentBackupDirectoryName;
    }

    /**
     * Creates an absolute path to the current backup directory.
     *
     * @param imagePath base path of the image backup
     * @return an absolute path to the current backup directory
     */
    public TreePath getCurrentBackupDirectoryPath(final TreePath imagePath) {
        // For example, X/PC1/Backup 2014-02-01.
        return getComputerPath(imagePath).append(currentBackupDirectoryName);
    }

    /**
     * Gets the paths of the old backup directories.
     *
     * @param imagePath base path of the image backup
     * @return the paths of the old backup directories
     */
    public Iterable<TreePath> getOldBackupDirectoryPaths(final TreePath imagePath) {
        final TreePath computerPath = getComputerPath(imagePath);
        // This is a lazy view, and paths are built on each iteration. A null name throws
        // NullPointerException only when it is reached.
        return Iterables.transform(oldBackupDirectoryNames, new Function<String, TreePath>() {
            @Nullable
            @Override
            public TreePath apply(final String input) {
                Preconditions.checkNotNull(input, "input");
                return computerPath.append(input);
            }
        });
    }
}
