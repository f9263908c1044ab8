package com.jalvelio.cloud;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Downloads agents from the storage server of the given account. The storage server is looked up
 * through the platform when a download starts, and the request carries the account's credentials.
 */
public class StoragePlatformAgentsManager implements AgentsManager {
    static final String INSTANT_DATA_AGENT_PATH = "/client/agents/instantdata";

    private final StoragePlatform storagePlatform;
    private final AccountCredentials credentials;
    private final ErrorManager errorManager;

    public StoragePlatformAgentsManager(StoragePlatform storagePlatform, AccountCredentials credentials, ErrorManager errorManager) {
        this.storagePlatform = Preconditions.checkNotNull(storagePlatform, "storagePlatform");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.errorManager = errorManager;
    }

    @Override
    public DownloadStreamSource downloadInstantDataAgent() throws IOException, StoragePlatformException {
        return download(storagePlatform.get(credentials).getStorageServerClient(), INSTANT_DATA_AGENT_PATH);
    }

    /**
     * Waits up to the connection timeout for the response headers only; the body is handed back
     * unread. Any status other than 200 is resolved into the platform's error.
     */
    private DownloadStreamSource download(StoragePlatformClient client, String path) throws IOException, StoragePlatformException {
        Request request = client.GET(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));
        InputStreamResponseListener listener = new InputStreamResponseListener();
        request.send(listener);
        Response response;
        try {
            response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e) {
            throw errorManager.handleRequestInterrupted(request, e);
        }
        catch(TimeoutException e) {
            throw errorManager.handleRequestTimeout(request, e);
        }
        catch(ExecutionException e) {
            throw errorManager.handleRequestException(request, e);
        }
        int status = response.getStatus();
        if(status == 200) {
            long contentLength = response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH);
            String disposition = response.getHeaders().get(HttpHeader.CONTENT_DISPOSITION);
            int i = disposition == null ? -1 : disposition.indexOf("filename=");
            String fileName = i >= 0 ? CharMatcher.anyOf("\"").trimFrom(disposition.substring(i + "filename=".length())) : null;
            return new DownloadStreamSource(fileName, contentLength >= 0 ? contentLength : null, listener.getInputStream());
        }
        throw errorManager.resolve(status, response.getReason(), MissingFilesManager.stringFromStream(listener.getInputStream()));
    }
}
