/*
 * Fetches the list of missing files from a storage server as a RangeList over Jetty HTTP, retrying
 * when the server answers 423 and on transport failures. getMissingFiles loops once per attempt.
 * Each pass builds a GET request, adds the Accept and tracing headers, waits for the response head
 * and dispatches on the status code. shouldRetry uses the shared RetryManager to decide whether
 * another attempt is allowed, and logs and sleeps when it is. Every attempt is reported to the
 * telemetry session as a separate remote dependency with its own duration and result code.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.OptionalInt;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for fetching the list of missing files from StorageServer.
 */
class MissingFilesManager
{

    public static final Logger LOGGER = LoggerFactory.getLogger( MissingFilesManager.class );
    private final StoragePlatformClient client;
    private final ErrorManager errorManager;
    private final StringResource strRes;

    MissingFilesManager( final StoragePlatformClient client,
                         final ErrorManager errorManager,
                         @Nonnull final StringResource strRes )
    {
        Preconditions.checkNotNull( strRes, "strRes" );

        this.client = client;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * @return {@code true} if the client should retry, or {@code false} otherwise.
     * @throws StoragePlatformRequestInterruptedException
     *             if the thread is interrupted.
     */
    private static boolean shouldRetry( final Request request,
                                        final RetryManager retryManager,
                                        final String retryMsg,
                                        @Nonnull final StringResource strRes )
            throws StoragePlatformRequestInterruptedException
    {
        // acquire returns false once the retry budget is spent; in that case nothing is logged and
        // there is no delay.
        final RetryTracker tracker = retryManager.getTracker( );
        final boolean retry = tracker.acquire( );
        if ( retry )
        {
            try
            {
                // The delay is logged in whole seconds, truncated, so 2500 ms shows as 2, followed
                // by the retry count and total.
                LOGGER.warn( retryMsg + " - " + strRes.format(
                        "connection.will.be.retried.in.0.seconds",
                        TimeUnit.MILLISECONDS.toSeconds( retryManager.getRetryDelayInMillis( ) ),
                        tracker.getRetryCount( ),
                        tracker.getRetryTotal( ) ) );

                retryManager.delay( );
            }
            catch ( final InterruptedIOException ex )
            {
                // An interrupted sleep becomes the platform's interrupted exception, so callers
                // stop instead of counting it as a failed attempt.
                throw new StoragePlatformRequestInterruptedException( request, ex );
            }
        }
        return retry;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks and closes it through the reader; an
     * empty stream yields an empty string.
     */
    static String stringFromStream( final InputStream inputStream ) throws IOException
    {
        try ( final Reader reader = new InputStreamReader( inputStream, Charset.forName( "UTF-8" ) ) )
        {
            final StringBuilder sb = new StringBuilder( );
            final char[] buf = new char[ 1024 ];
            int len;
            while ( (len = reader.read( buf )) != -1 )
            {
                sb.append( buf, 0, len );
            }
            return sb.toString( );
        }
    }

    /**
     * @param uri
     *            URI of the missing files API.
     * @param retryManager
     *            Manages retries of the request.
     * @param credentials
     *            if present they will be added to the headers of the request.
     * @param telemetry
     *            used for getting the parent and operation ids to add to the request headers.
     * @throws StoragePlatformRequestInterruptedException
     *             if the request is interrupted by another thread.
     * @throws StoragePlatformRequestFailedException
     *             if the file cannot successfully be fetched.
     * @throws StoragePlatformException
     *             if StorageServer provides an unknown error code in response to the request.
     */
    RangeList getMissingFiles( final String uri,
                               final RetryManager retryManager,
                               final Credentials credentials,
                               final TelemetrySession telemetry )
            throws IOException, StoragePlatformException
    {
        Preconditions.checkNotNull( uri, "uri" );
        Preconditions.checkNotNull( retryManager, "retryManager" );

        // Resetting here stops retries used by earlier calls that share this manager from reducing
        // this call's budget.
        retryManager.getTracker( ).reset( );
        final String retryReasonMsg = strRes.getString( "could.not.get.missing.files.from.storageserver" );

        final String operationName = HttpMethod.GET + " " + uri;

        // The loop ends only by returning a list or by throwing; a granted retry simply falls
        // through to the next pass.
        while ( true )
        {
            // A fresh telemetry item per attempt, so each retry is reported separately.
            final RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry( operationName );

            final Request request;
            // Without credentials a bare request is sent, carrying none of the credential headers.
            if ( credentials != null )
            {
                request = client.GET( uri, credentials ).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));
            }
            else
            {
                request = client.bareRequest( HttpMethod.GET, uri ).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));
            }

            // request id headers.
            telemetry.getParentId( ).ifPresent( parentId -> request.headers(h -> h.put("x-ms-request-root-id", parentId)) );
            // Each tracing header is added only when the telemetry session supplies that id.
            telemetry.getOperationId( ).ifPresent( operationId -> request.headers(h -> h.put("x-ms-request-id", operationId)) );

            final Instant start = Instant.now( );
            try
            {
                final InputStreamResponseListener listener = new InputStreamResponseListener( );

                request.send( listener );
                // Waits at most the client's connection timeout for the response head; the body is
                // read afterwards from the listener's stream. A timeout surfaces as
                // TimeoutException below.
                final Response response = listener.get( client.getConnectionTimeout( ), TimeUnit.MILLISECONDS );
                final int status = response.getStatus( );
                // Only 200 and 204 count as success, so a 404 is recorded as a failed dependency
                // even though it returns an empty list.
                dependencyTelemetry.setSuccess( status == 200 || status == 204 );
                dependencyTelemetry.setResultCode( Integer.toString( status ) );

                switch ( status )
                {
                    // A locked resource is retried while the budget allows. Closing the body
                    // stream before looping discards it, and once retries run out the body text is
                    // passed to the error manager.
                    case 423:
                        if ( !shouldRetry( request, retryManager, retryReasonMsg, strRes ) )
                        {
                            throw errorManager.resolve( status, response.getReason( ), stringFromStream( listener.getInputStream( ) ) );
                        }
                        listener.getInputStream( ).close( );
                        break;
                    case 200:
                        // The body is parsed as the range list, with the callback returning
                        // OptionalInt.empty() for every binary input.
                        final RangeList rangeList = RangeList.fromStream( listener.getInputStream( ), binaryInput -> OptionalInt.empty( ) );

                        LOGGER.debug( String.format( "Storage Platform list of missing files: '%s'", rangeList.asString( ) ) );
                        return rangeList;
                    // No content and not found both mean there are no missing files, so an empty
                    // list is returned.
                    case 204:
                    case 404:
                        LOGGER.debug( "Storage Platform has no missing files" );
                        listener.getInputStream( ).close( );
                        return new RangeList( );
                    default:
                        // Any other status is mapped by the error manager. It is thrown inside the
                        // try, so which catch handles it depends on its type.
                        throw errorManager.resolve( status, response.getReason( ), stringFromStream( listener.getInputStream( ) ) );
                }
            }
            catch ( final InterruptedException ex )
            {
                // Interruption while waiting for the response is wrapped together with the
                // request.
                throw new StoragePlatformRequestInterruptedException( request, ex );
            }
            catch ( final StoragePlatformRequestInterruptedException ex )
            {
                // Listed before the general catch so an interruption raised by shouldRetry leaves
                // the loop unchanged.
                throw ex;
            }
            catch ( ExecutionException | TimeoutException | IOException ex )
            {
                // The request is aborted before deciding on a retry, so the failed exchange is
                // ended either way.
                request.abort( ex );
                if ( !shouldRetry( request, retryManager, retryReasonMsg, strRes ) )
                {
                    // Retries are exhausted, so the last transport error is wrapped with its
                    // request.
                    throw new StoragePlatformRequestFailedException( request, ex );
                }
            }
            finally
            {
                // Runs on every outcome, including return and throw, so each attempt's elapsed
                // milliseconds are always tracked.
                dependencyTelemetry.setDuration( new Duration( java.time.Duration.between( start, Instant.now( ) ).toMillis( ) ) );
                telemetry.trackDependency( dependencyTelemetry );
            }
        }
    }
}
