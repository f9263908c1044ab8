package com.jalvelio.util.file;

import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.NativeUnixFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one entry ahead of the caller. The native handle stays open until close.
 */
public class LinuxDirIterator implements DirIterator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxDirIterator.class);
    private boolean morefiles;
    private long       handle;
    private NativeUnixFile nextfile;
    private NativeUnixFile prevfile;
    private NativeUnixFile currentfile;
    private String       filter;
    private String       dir;

    /**
     * Constructs a new <code>DirIterator</code> object that may be used to
     * obtain <code>FileInfo</code> objects representing files and
     * directories in a directory.
     * @param filename A valid FileIterator path
     * @param filter A file/directory filter (e.g. *.txt)
     * @throws FileNotFoundException Thrown if path cannot be found
     * @throws IOException if any occurs druing execution
     */
    public LinuxDirIterator(String filename, String filter) throws FileNotFoundException, IOException {

        this.filter = filter;
        this.dir = filename;
        // Zero means there is no handle to close.
        handle = 0;
        NativeUnixFile filedata = new NativeUnixFile(dir);

        handle = LinuxFileNatives.nativeFindFirstFile(filename, filedata, filter);

        // Only the first entry returned is checked against "." and "..".
        if (filedata.getFileName().equals(".") || filedata.getFileName().equals("..")) {
            //skip the . or .. entry found first
            try {
                filedata = LinuxFileNatives.nativeFindNextFile(handle, dir, filedata, filter);
            } catch (IOException io) {
                // Release the handle before rethrowing, since the caller never receives an object
                // to close.
                close();
                throw io;
            }
        }
        // Null means no further entries, so morefiles stays false.
        if (filedata != null) {
            nextfile = filedata;
            morefiles = true;
        }

    }


///////////////////////////////////////////////////////////////////////////////
//
// PUBLIC METHODS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the next file in the iterated collection.
     * @return A <tt>FileInfo</tt> of the next file in the collection
     */
    @Override
	public FileInfo nextFile() {

        // Hands out the entry read ahead and then fetches the one after it.
        prevfile = nextfile;
        if (morefiles) {
            currentfile = new NativeUnixFile(dir);
            try {
                // A read error is logged and ends the listing. The entry already read is still returned.
                currentfile = LinuxFileNatives.nativeFindNextFile(handle, dir, currentfile, filter);
            } catch (IOException io) {
                // has to be caught as per contract though.
                //really, there;s nothing we can do at this point
                //except log the error
                LOGGER.warn("IOException", io);
                currentfile = null;
            }
            // Null marks the end of the listing.
            if (currentfile == null) morefiles = false;
            nextfile = currentfile;
            return(prevfile);
        } else {
            throw(new NoSuchElementException());
        }

    }

    /**
     * Returns <code>true</code> if there are more elements in collection that was
     * passed as a parameter to the constructor, <code>false</code> otherwise.
     * @return {@code true} if there are more elements in collection that was
     * passed as a parameter to the constructor, {@code false} otherwise
     */
    @Override
	public boolean hasMoreFiles() {
        return(morefiles);
    }

    /**
     * Close the iterator.
     */
    @Override
	public void close() {
        if (handle != 0) LinuxFileNatives.nativeFindClose(handle);
        // Zeroing makes a second close, or finalize after close, do nothing.
        handle = 0;
    }

    /**
     * Close the iterator.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
