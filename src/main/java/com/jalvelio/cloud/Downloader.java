/*
 * Copies a source's input stream into an output stream one buffer at a time. It reports the total
 * size when the source knows it, reports each copied chunk, and checks for cancellation between
 * chunks. The Builder requires a source and an output stream, and defaults to an 8 KiB buffer, a
 * no-op Progress and a disabled cancellation token. download closes only the input stream; the
 * output stream is left open for the caller.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public class Downloader {

    private final DownloadStreamSource source;
    private final OutputStream outputStream;
    /**
     * Kept as the same array that was passed to the builder and reused on every read.
     */
    private final byte[] buffer;
    private final Progress progress;
    private final CancellationToken cancellationToken;

    public static class Builder {
        private DownloadStreamSource source;
        private OutputStream outputStream;
        private byte[] buffer;
        private Progress progress;
        private CancellationToken cancellationToken;

        public Builder source( final DownloadStreamSource source ) {
            this.source = source;
            return this;
        }

        public Builder outputStream( final OutputStream outputStream ) {
            this.outputStream = outputStream;
            return this;
        }

        @SuppressFBWarnings( "EI_EXPOSE_REP2" )
        public Builder buffer( final byte[] buffer ) {
            this.buffer = buffer;
            return this;
        }

        public Builder progress( final Progress progress ) {
            this.progress = progress;
            return this;
        }

        public Builder cancellationToken( final CancellationToken cancellationToken ) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        /**
         * A missing source or output stream makes checkNotNull throw NullPointerException; the
         * other three fall back to defaults.
         */
        public Downloader build() {
            return new Downloader(
                    Preconditions.checkNotNull( source ),
                    Preconditions.checkNotNull( outputStream ),
                    Optional.ofNullable( buffer ).orElse( new byte[ 8 * 1024 ] ),
                    Optional.ofNullable( progress ).orElse( Progress.EMPTY ),
                    Optional.ofNullable( cancellationToken ).orElse( CancellationToken.DISABLED )
            );
        }
    }

    private Downloader( final DownloadStreamSource source,
                        final OutputStream outputStream,
                        final byte[] buffer,
                        final Progress progress,
                        final CancellationToken cancellationToken ) {
        this.source = source;
        this.outputStream = outputStream;
        this.buffer = buffer;
        this.progress = progress;
        this.cancellationToken = cancellationToken;
    }

    public void download() throws IOException {
        try ( InputStream inputStream = source.getInputStream() ) {
            // The total is reported once, before copying, and only when the source knows its size.
            source.size().ifPresent( progress::total );

            int read;

            while ( ( read = inputStream.read( buffer ) ) > -1 )
            {
                // The check runs after each read and before the matching write.
                cancellationToken.check();

                outputStream.write( buffer, 0, read );
                // Reports the size of each written chunk, so the reported chunks add up to the
                // bytes copied.
                progress.copied( read );
            }
        }
    }

    public interface Progress {

        /**
         * Ignores both callbacks; used when no progress listener is set.
         */
        Progress EMPTY = new Progress() {
            @Override
            public void total( final long bytes ) {
            }

            @Override
            public void copied( final int bytes ) {
            }
        };

        void total( long bytes );

        void copied( int bytes );
    }
}
