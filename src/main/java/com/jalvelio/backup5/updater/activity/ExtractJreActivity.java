/*
 * Unpacks the JRE archive named in info.properties, found in the unpacked update directory, into
 * that directory's a5jre subdirectory. On Windows the archive is executed with the target
 * directory as its argument. On Linux and Mac it is an LZMA stream that is decoded to a tar file,
 * which tar then unpacks. After a successful extraction the archive and the info file are deleted,
 * and failures there are only logged. Failures raise unchecked exceptions, most of them wrapped in
 * CouldNotExtractJreException.
 */
package com.jalvelio.backup5.updater.activity;

import SevenZip.Compression.LZMA.Decoder;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Extracts the JRE archive found in the unpacked update directory.
 */
public class ExtractJreActivity extends AbstractUpdaterActivity {
    /**
     * Selects the extraction branch in perform; any value other than WINDOWS, MAC or LINUX makes
     * perform fail.
     */
    private Os osId;
    /**
     * Required and checked in the constructor; both the info file and the archive are looked up
     * inside it.
     */
    private final File unpackedDir;

    private static final String JRE_META_FILE = "info.properties";
    private static final String JRE_CONTAINER = "a5jre";

    public ExtractJreActivity(Logger logger, File unpackedDir, Os osId) {
        super(logger);

        if (unpackedDir == null) {
            throw new IllegalArgumentException("unpackedDir may not be null");
        }

        this.osId = osId;
        this.unpackedDir = unpackedDir;
    }

    /**
     * Decodes an LZMA-alone stream: 5 property bytes, then an 8-byte little-endian uncompressed
     * size, then the compressed data. A malformed header or a decode failure is logged and returns
     * false rather than throwing; only I/O errors from the streams escape.
     */
    private boolean lzmaDecode(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] properties = new byte[5];

        // A single read call must deliver all 5 bytes; a short read counts as a bad header.
        if (inputStream.read(properties) != 5) {
            this.logger.error("Can't read LZMA properties");
            return false;
        }

        Decoder decoder = new Decoder();

        if (!decoder.SetDecoderProperties(properties)) {
            this.logger.error("Invalid LZMA stream properties");
            return false;
        }

        long outSize = 0;
        // Builds the size least significant byte first: the bytes 00 10 00 00 00 00 00 00 give
        // 0x1000, which is 4096.
        for (int i = 0; i < 8; i++) {
            int v = inputStream.read();
            // read returns -1 at end of stream, so a header shorter than 13 bytes stops here.
            if (v < 0) {
                this.logger.error("Can't read LZMA stream size");
                return false;
            }
            outSize |= ((long) v) << (8 * i);
        }

        if (!decoder.Code(inputStream, outputStream, outSize)) {
            this.logger.error("Error decoding LZMA stream");
            return false;
        }

        return true;
    }

    @Override
    public void perform() {
        File jreInfoFile = new File(unpackedDir, JRE_META_FILE);

        // Thrown before the try below, so it is not wrapped in CouldNotExtractJreException.
        if (!jreInfoFile.exists()) {
            throw new JreNotFoundException();
        }

        Properties jreInfo = Util.readProps(jreInfoFile, logger);
        // If the JreArchiveName key is absent, get returns null and toString throws
        // NullPointerException outside the try.
        String jreArcName = jreInfo.get("JreArchiveName").toString();

        try {
            File jreArcFile = new File(unpackedDir, jreArcName);

            if (!jreArcFile.exists()) {
                throw new JreArchiveNotFoundException(jreArcFile);
            }

            File jreDir = new File(unpackedDir, JRE_CONTAINER);
            String jrePath = jreDir.getAbsolutePath();

            // An existing directory is reused; mkdirs is attempted only when it is missing.
            if (!jreDir.exists() && !jreDir.mkdirs()) {
                throw new CouldNotCreateJreOutputDirectoryException(jrePath);
            }

            // A null osId throws NullPointerException here, which the outer catch wraps.
            switch (this.osId) {
            	case WINDOWS:
                    ExecResult result = Util.exec(logger, jreArcFile.getAbsolutePath(), jrePath);
                    logger.info(result.toString());
                    int returnCode = result.getReturnCode();
                    if (returnCode != 0) {
                        throw new CouldNotExtractJreArchiveException(returnCode);
                    }
                    break;
                case MAC:
                case LINUX:
                    // The intermediate tar is written inside the output directory and removed
                    // after tar succeeds.
                    String tarFilename = "jre_update.tar";
                    InputStream szipInputStream = null;
                    OutputStream tarOutputStream = null;
                    try {
                        szipInputStream = new BufferedInputStream(new FileInputStream(jreArcFile));
                        tarOutputStream = new BufferedOutputStream(new FileOutputStream(jreDir + "/" + tarFilename));
                        logger.info("Extracting " + JRE_CONTAINER + "/" + tarFilename + " from " + jreArcFile);

                        if (!lzmaDecode(szipInputStream, tarOutputStream)) {
                            throw new CouldNotExtractJreArchiveException();
                        }

                        // Closed here so the tar file is fully written before tar reads it; the
                        // finally block still closes both streams when an earlier step throws.
                        tarOutputStream.close();
                        szipInputStream.close();

                        // tar gets only the bare file name, with jreDir passed ahead of the
                        // command to Util.exec.
                        ExecResult tarResult = Util.exec(logger, jreDir, "tar", "-xf", tarFilename);
                        logger.info(tarResult.toString());
                        int tarReturnCode = tarResult.getReturnCode();

                        if (tarReturnCode != 0) {
                            throw new CouldNotExtractJreArchiveException(tarReturnCode);
                        }

                        if (!new File(jreDir, tarFilename).delete()) {
                            logger.warn("Could not delete " + tarFilename);
                        }

                    } catch (IOException e) {
                        // The outer catch wraps this again, so the cause chain holds two
                        // CouldNotExtractJreException layers.
                        throw new CouldNotExtractJreException(e);
                    } finally {
                        try {
                            if (szipInputStream != null) {
                                szipInputStream.close();
                            }
                        } catch (IOException e) {
                            this.logger.debug("Could not close zip stream", e);
                        }

                        try {
                            if (tarOutputStream != null) {
                                tarOutputStream.close();
                            }
                        } catch (IOException e) {
                            this.logger.debug("Could not close tar stream", e);
                        }
                    }

                    break;
                default:
                    // As an Error this is not caught by the catch of Exception below, so it leaves
                    // perform unwrapped.
                    throw new AssertionError("JRE extraction not implemented for OS " + this.osId);
            }

            // Cleanup runs only after a successful extraction; a failed delete only logs a
            // warning.
            if (!jreArcFile.delete()) {
                logger.warn("Could not delete jre archive " + jreArcFile.getAbsolutePath());
            }

            if (!jreInfoFile.delete()) {
                logger.warn("Could not delete jre info " + jreInfoFile.getAbsolutePath());
            }
        } catch (Exception e) {
            throw new CouldNotExtractJreException(e);
        }
    }

    private static class JreNotFoundException extends RuntimeException {
        JreNotFoundException() {
            super("No JRE to update found");
        }
    }

    private static class CouldNotExtractJreException extends RuntimeException {
        CouldNotExtractJreException(Throwable cause) {
            super("Could not extract JRE", cause);
        }
    }

    private static class JreArchiveNotFoundException extends RuntimeException {
        JreArchiveNotFoundException(File jreArcFile) {
            super(jreArcFile.getName() + " not found");
        }
    }

    private static class CouldNotCreateJreOutputDirectoryException extends RuntimeException {
        CouldNotCreateJreOutputDirectoryException(String jrePath) {
            super("Could not create dir " + jrePath);
        }
    }

    private static class CouldNotExtractJreArchiveException extends RuntimeException {
        CouldNotExtractJreArchiveException() {
            super("Could not extract JRE");
        }
        CouldNotExtractJreArchiveException(int returnCode) {
            super("Could not extract JRE, error code was: " + returnCode);
        }
    }
}
