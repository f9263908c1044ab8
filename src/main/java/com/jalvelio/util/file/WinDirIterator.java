package com.jalvelio.util.file;

import com.jalvelio.util.file.nativefs.FileInfoImp;
import com.jalvelio.util.file.nativefs.NativeWin32File;
import com.jalvelio.util.file.nativefs.Win32FileNatives;

import java.io.FileNotFoundException;
import java.util.NoSuchElementException;

/**
 * Reads one entry ahead. It skips ".", "..", links, and junction points unless they are allowed.
 */
public class WinDirIterator implements DirIterator {
    private       boolean        morefiles;
    private       boolean        closed;
    private       long           nativehandle;
    private       NativeWin32File nextfile;
    private       NativeWin32File prevfile;
    private       NativeWin32File currentfile;
    private       String         dd;
    private final boolean        allowJunctionPoints;

    /**
     * Constructs a new public <code>DirIterator</code> object that may be used to
     * obtain <code>FileInfo</code> objects representing files and
     * directories in a directory.
     * @param directory The directory to iterate against
     * @param filter The filter to apply
     * @param allowJunctionPoints allow for Juntion Points to be included in the listing
     * @throws FileNotFoundException No suchfile or directory exists 
     */

    public WinDirIterator(String directory, String filter, boolean allowJunctionPoints)
      throws FileNotFoundException {

        dd = directory;
        this.allowJunctionPoints = allowJunctionPoints;
        NativeWin32File lastfile = new NativeWin32File(dd);
        morefiles = false;
        // The filter is appended as is, e.g. "C:\data\" with "*" gives "C:\data\*". No separator
        // is inserted.
        nativehandle = Win32FileNatives.nativeFindFirstFile(dd + filter, lastfile);
        // A zero handle means nothing was found and nothing is left open.
        if (nativehandle == 0) throw(new FileNotFoundException(dd + filter + " not found"));

        // Skips leading entries up to the first kept one. Null ends the listing.
        while (lastfile != null && skippedFile(lastfile)) {
            lastfile = Win32FileNatives.nativeFindNextFile(nativehandle, lastfile);
        }
        if (lastfile != null) {
            nextfile = lastfile;
            morefiles = true;
        }
    }

    private boolean skippedFile(FileInfoImp file) {
        //noinspection MagicCharacter
        String filename = file.getFileName();
        if (file == null || filename == null) return true;

        if (filename.equals(".") || filename.equals("..")) return true;
        //trap any hidden links here.
        //automatically skip the app data as well

        //noinspection MagicNumber
        if(filename.equals("Application Data") && dd.endsWith("Application Data")) return true;

        // && binds tighter than ||, so links are always skipped and junction points only when they
        // are not allowed.
        return file.isLink() || !allowJunctionPoints && file.isJunctionPoint();
    }

    /**
     * Returns the next file in the iterated collection.
     * @return The next file in the iterated collection
     */
    @Override
	public FileInfo nextFile() {
        prevfile = nextfile;
        // Keeps reading past skipped entries so that the read-ahead entry is always one that is
        // kept.
        while (morefiles) {
            currentfile = new NativeWin32File(dd);
            currentfile = Win32FileNatives.nativeFindNextFile(nativehandle, currentfile);
    	// Null marks the end of the listing.
    	morefiles = (currentfile != null);
            nextfile = currentfile;

            if (currentfile == null || !skippedFile(currentfile)) {
                return(prevfile);
            }
	}
        throw(new NoSuchElementException());
    }

	/**
     * Close the iterator.
     */

	@Override
    protected void finalize() throws Throwable {
        try {
            if(!closed) {
                // The closed flag keeps a handle released by close from being closed again here.
                Win32FileNatives.nativeFindClose(nativehandle);
            }
            closed = true; // this is false if an exception occurs
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns <code>true</code> if there are more elements in collection that was
     * passed as a parameter to the constructor, <code>false</code> otherwise.
     * @return <code>true</code> if there are more elements in collection that was
     * passed as a parameter to the constructor, <code>false</code> otherwise.
     */
    @Override
	public boolean hasMoreFiles() {
        return morefiles;
    }

    /**
     * Close the iterator.
     */

    @Override
    public void close() {
        Win32FileNatives.nativeFindClose(nativehandle);
        closed = true;
    }
}
