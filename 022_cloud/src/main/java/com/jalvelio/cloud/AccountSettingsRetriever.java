/*
 * Looks up the caller's account on a storage server and returns it together with the client that
 * produced it. retrieve first tries the initial server once with retries disabled. If that fails,
 * it asks the account server for a client and tries again with the caller's retry manager, either
 * on the new host or, if the host is unchanged, only when the tracker grants a retry. Failed
 * lookups are not thrown at once: getAccount pushes them onto exceptionStack, and retrieve later
 * throws one of them with the rest attached as suppressed exceptions.
 */
package com.jalvelio.cloud;

import java.io.IOException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BiConsumer;

class AccountSettingsRetriever
{

    private final BiConsumer<String, Optional<Exception>> messageConsumer;
    /**
     * Failures recorded by getAccount, most recent on top; entries are only added and popped, so
     * they persist for the life of this instance.
     */
    private final Stack<Exception> exceptionStack = new Stack<>();

    /**
     * @param messageConsumer
     *            Reports messages associated with the retry.
     */
    AccountSettingsRetriever( final BiConsumer<String, Optional<Exception>> messageConsumer )
    {
        this.messageConsumer = messageConsumer;
    }

    /**
     * @param retryManager
     *            Manages how often we attempt to get the settings from the initial location or
     *            storage server.
     */
    Result retrieve( final StorageServerServices services,
                     final RetryManager retryManager )
            throws IOException, StoragePlatformException
    {
        final StorageServerClient initialStorageServerClient = services.getInitialStorageServerClient();
        StorageServerClient storageServerClient = initialStorageServerClient;

        Optional<Account> account;

        try {
            // A single quick probe of the initial server; a failure here only records the
            // exception and leaves account empty.
            account = getAccount( storageServerClient, RetryManager.disabled(), services );

            if ( !account.isPresent() ) {
                // Exceptions thrown while resolving the server through the account server are not
                // recorded by getAccount; they go straight to the catch below.
                storageServerClient = services.getStorageServerClientFromAccountServer(retryManager );

                // If the storage server has moved, try the new location.
                if ( hasAccountMoved( initialStorageServerClient, storageServerClient ) ) {
                    account = getAccount( storageServerClient, retryManager, services );
                } else { // Try again on the same server with full retries.
                    // If this already fails don't try again.
                    final RetryTracker tracker = retryManager.getTracker();
                    // acquire consumes one retry from the tracker; if it is refused, account stays
                    // empty and the exception from the first probe is thrown below.
                    if ( tracker.acquire() ) {
                        account = getAccount( storageServerClient, retryManager, services );
                    }
                }
            }
        } catch( IOException | StoragePlatformException ex ) {
            // The exception that stopped the flow carries every recorded lookup failure as
            // suppressed, iterated from the oldest.
            exceptionStack.forEach( ex::addSuppressed );
            throw throwType( ex );
        }

        if ( !account.isPresent( ) )
        {
            // The stack cannot be empty here, because getAccount returns empty only after pushing
            // an exception. If failure A is followed by failure B, then B is thrown with A
            // suppressed.
            final Exception ex = exceptionStack.pop();
            exceptionStack.forEach( ex::addSuppressed );
            throw throwType( ex );
        }

        return new Result( storageServerClient, account.get() );
    }

    private boolean hasAccountMoved( final StorageServerClient initialStorageServerClient,
                                     final StorageServerClient storageServerClient )
    {
        // Hosts are compared case-insensitively, so "Host1" and "host1" count as the same server
        // and take the same-server retry path.
        return !initialStorageServerClient.getHost().equalsIgnoreCase( storageServerClient.getHost() );
    }

    private Optional<Account> getAccount( final StorageServerClient client,
                                                 final RetryManager retryManager,
                                                 final StorageServerServices services )
            throws StoragePlatformRequestInterruptedException
    {
        Optional<Account> account = Optional.empty( );
        try
        {
            // Optional.of means an account is present only when the service call returned without
            // throwing.
            account = Optional.of( services.getAccount( client, retryManager, messageConsumer ) );
        }
        catch ( final StoragePlatformRequestInterruptedException ex )
        {
            // Interruption propagates at once instead of being recorded, so a cancelled call stops
            // the whole retrieval.
            throw ex;
        }
        catch ( final IOException | StoragePlatformException ex )
        {
            exceptionStack.push( ex );
        }

        return account;
    }

    /**
     * Rethrows the exception as its checked type. The IllegalStateException return only lets
     * callers write "throw throwType(ex)" so the compiler sees the path end; it is produced only
     * for other exception types.
     */
    private IllegalStateException throwType( final Exception ex )
            throws IOException, StoragePlatformException
    {
        if ( ex instanceof IOException ) {
            throw (IOException) ex;
        }
        else if ( ex instanceof StoragePlatformException )
        {
            throw (StoragePlatformException) ex;
        }

        return new IllegalStateException( ex );
    }

    /**
     * Holds the client that actually supplied the account, which is the relocated one when the
     * account moved.
     */
    static class Result
    {

        private final StorageServerClient storageServerClient;
        private final Account account;

        Result( final StorageServerClient storageServerClient,
                final Account account )
        {
            this.storageServerClient = storageServerClient;
            this.account = account;
        }

        StorageServerClient getStorageServerClient()
        {
            return storageServerClient;
        }

        Account getAccount()
        {
            return account;
        }
    }

    /**
     * The three calls retrieve depends on, passed in so the lookup steps can be supplied
     * separately.
     */
    interface StorageServerServices
    {
        StorageServerClient getInitialStorageServerClient()
                throws IOException, StoragePlatformException;

        Account getAccount( final StorageServerClient client,
                            final RetryManager retryManager,
                            final BiConsumer<String, Optional<Exception>> messageConsumer )
                throws IOException, StoragePlatformException;

        StorageServerClient getStorageServerClientFromAccountServer( final RetryManager retryManager )
                throws IOException, StoragePlatformException;
    }
}
