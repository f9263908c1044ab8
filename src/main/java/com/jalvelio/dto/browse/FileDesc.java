/*
 * Mutable bean of six strings and thirteen flags, set one by one through setters and read back
 * through getters; no method checks or links the values, so setting directory does not change
 * traversable, for instance. It has only the implicit no-argument constructor, so a new instance
 * starts empty and is filled by setter calls.
 */
package com.jalvelio.dto.browse;

/**
 * A file as the service sees it, for the desktop file chooser.
 */
public class FileDesc {
    /**
     * Strings start as null until they are set.
     */
    private String id;
    private String path;
    /**
     * parentFile and canonicalFile hold strings rather than File objects, so nothing resolves them
     * or checks them against the file system.
     */
    private String parentFile;
    private String canonicalFile;
    private String systemDisplayName;
    private String systemTypeDescription;
    /**
     * Flags start as false, so an unfilled instance reports itself as not existing, not a
     * directory and not writable.
     */
    private boolean exists;
    private boolean fileSystem;
    private boolean absolute;
    private boolean canWrite;
    private boolean directory;
    private boolean drive;
    private boolean root;
    private boolean traversable;
    private boolean computerNode;
    private boolean fileSystemRoot;
    private boolean floppyDrive;
    private boolean hiddenFile;
    private boolean windows;

    public String getId() {
        return id;
    }

    /**
     * Accepts any value, null included; nothing here ties the id to the path.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentFile() {
        return parentFile;
    }

    public void setParentFile(String parentFile) {
        this.parentFile = parentFile;
    }

    public String getCanonicalFile() {
        return canonicalFile;
    }

    public void setCanonicalFile(String canonicalFile) {
        this.canonicalFile = canonicalFile;
    }

    public String getSystemDisplayName() {
        return systemDisplayName;
    }

    public void setSystemDisplayName(String systemDisplayName) {
        this.systemDisplayName = systemDisplayName;
    }

    public String getSystemTypeDescription() {
        return systemTypeDescription;
    }

    public void setSystemTypeDescription(String systemTypeDescription) {
        this.systemTypeDescription = systemTypeDescription;
    }

    /**
     * Under JavaBeans naming, which Jackson follows by default, isExists maps to the property
     * exists and isCanWrite maps to canWrite, so renaming a getter changes that property name.
     */
    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(boolean fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isDrive() {
        return drive;
    }

    public void setDrive(boolean drive) {
        this.drive = drive;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isTraversable() {
        return traversable;
    }

    public void setTraversable(boolean traversable) {
        this.traversable = traversable;
    }

    public boolean isComputerNode() {
        return computerNode;
    }

    public void setComputerNode(boolean computerNode) {
        this.computerNode = computerNode;
    }

    public boolean isFileSystemRoot() {
        return fileSystemRoot;
    }

    public void setFileSystemRoot(boolean fileSystemRoot) {
        this.fileSystemRoot = fileSystemRoot;
    }

    public boolean isFloppyDrive() {
        return floppyDrive;
    }

    public void setFloppyDrive(boolean floppyDrive) {
        this.floppyDrive = floppyDrive;
    }

    public boolean isHiddenFile() {
        return hiddenFile;
    }

    public void setHiddenFile(boolean hiddenFile) {
        this.hiddenFile = hiddenFile;
    }

    /**
     * No equals or hashCode is defined, so two descriptions of the same file compare equal only if
     * they are the same object.
     */
    public boolean isWindows() {
        return windows;
    }

    public void setWindows(boolean windows) {
        this.windows = windows;
    }
}
