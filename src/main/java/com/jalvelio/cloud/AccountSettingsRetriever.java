/*
 * Fetches account settings with retries. Each failed fetch records its exception, and
 * service.getStorageServerFromAS is called between attempts. If no attempt succeeds, the latest
 * failure is thrown with the earlier ones attached as suppressed exceptions. An interruption ends
 * the loop at once.
 */
package com.jalvelio.cloud;

import java.io.IOException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BiConsumer;

public class AccountSettingsRetriever
{

    private final BiConsumer<String, Optional<Exception>> messageConsumer;
    private final Stack<Exception> exceptionStack = new Stack<>();
    private final int processRetryCount;

    public AccountSettingsRetriever(BiConsumer<String, Optional<Exception>> messageConsumer, int processRetryCount)
    {
        this.messageConsumer = messageConsumer;
        this.processRetryCount = processRetryCount;
    }

    public Account getAccountSettings(StoragePlatformServices service) throws IOException, StoragePlatformException
    {
        Optional<Account> accountOpt = Optional.empty();
        try
        {
            int retryCount = this.processRetryCount;
            // Runs at most processRetryCount + 1 attempts: with a count of 2, the fetch runs up to
            // three times with two lookups between them, and with a count of 0 it runs once with
            // no lookup.
            while (!(accountOpt = getAccount(service)).isPresent() && --retryCount >= 0)
            {
                service.getStorageServerFromAS();
            }
        }
        catch (IOException | StoragePlatformException e)
        {
            // Reached when getStorageServerFromAS fails or a fetch is interrupted; the fetch
            // failures recorded so far are attached to that exception.
            exceptionStack.forEach(e::addSuppressed);
            throwType(e);
        }

        if (!accountOpt.isPresent())
        {
            // every failed attempt has pushed its exception, so the stack is not empty here
            Exception e = exceptionStack.pop();
            // Stack iteration runs from bottom to top, so the suppressed exceptions keep attempt
            // order.
            exceptionStack.forEach(e::addSuppressed);
            throwType(e);
        }

        return accountOpt.get();
    }

    private Optional<Account> getAccount(StoragePlatformServices service) throws StoragePlatformRequestInterruptedException
    {
        Optional<Account> accountOpt = Optional.empty();
        try
        {
            accountOpt = Optional.of(service.getAccountSettings(this.messageConsumer));
        }
        catch (StoragePlatformRequestInterruptedException e)
        { // an interruption stops the retries
            throw e;
        }
        catch (IOException | StoragePlatformException e)
        { // kept to be rethrown if no attempt succeeds
            exceptionStack.push(e);
        }
        return accountOpt;
    }

    private void throwType(Exception te) throws IOException, StoragePlatformException
    {
        if (te instanceof IOException)
            throw (IOException)te;
        else if (te instanceof StoragePlatformException)
            throw (StoragePlatformException)te;
        else
            throw new IllegalStateException(te);
    }

    interface StoragePlatformServices
    {
        Account getAccountSettings(BiConsumer<String, Optional<Exception>> messageConsumer) throws IOException, StoragePlatformException;
        void getStorageServerFromAS() throws IOException, StoragePlatformException;
    }
}
