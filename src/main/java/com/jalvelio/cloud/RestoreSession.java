/*
 * Starts the download of one restore payload. It sends a GET whose body is the range list, written
 * from a given id as a JSON string, and waits for the response headers. On status 200 it hands
 * back the body as a stream. Closing that stream aborts the request. Any other status aborts the
 * request at once and throws the error that ErrorManager resolves for the status.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ByteBufferRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class RestoreSession extends SessionClosable {
    /**
     * Put into the URL path unchanged, between the session location and the mount id.
     */
    private final String backupDateText;

    RestoreSession(StoragePlatformClient client, ErrorManager errorManager, RetryManager retryManager, AccountCredentials credentials, Session session, String backupDateText, @Nonnull StringResource strRes) {
        super(client, errorManager, retryManager, credentials, session, strRes);
        Preconditions.checkNotNull(backupDateText, "backupDateText");
        this.backupDateText = backupDateText;
    }

    public InputStream getPayload(int payloadIndex, int payloadCount, UUID mountId, long totalSize, RangeList rangeList, int fromId) throws IOException, StoragePlatformException {
        InputStreamResponseListener listener = new InputStreamResponseListener();
        // The server is sent a one-based index: for payloadIndex 0 and payloadCount 3, the query
        // ends with "&payloadIndex=1&payloadCount=3".
        String url = getSessionLocation() + this.backupDateText + '/' + mountId.toString() + "/files?session=" + this.session.getId() + "&totalsize=" + totalSize + "&payloadIndex=" + (payloadIndex + 1) + "&payloadCount=" + payloadCount;
        // Lists.newArrayList drains the provider's iterator straight away, so the whole quoted
        // range list is built in memory before the request is sent.
        Request request = this.client.bareRequest(HttpMethod.GET, url).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream")).body(new ByteBufferRequestContent("application/json", Lists.newArrayList(new RestoreSession.RangeListContentProvider(rangeList, fromId))));
        request.send(listener);

        Response response;
        try {
            // InputStreamResponseListener.get returns once the response headers arrive, so the
            // timeout covers only the wait for headers, not the body.
            response = listener.get(this.client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw this.errorManager.handleRequestInterrupted(request, e);
        } catch (TimeoutException e) {
            // Aborted before the timeout is reported, so the exchange does not keep running after
            // the caller has given up on it.
            request.abort(e);
            throw this.errorManager.handleRequestTimeout(request, e);
        } catch (ExecutionException e) {
            throw this.errorManager.handleRequestException(request, e);
        }

        if (response.getStatus() == 200) {
            // RestoreSession.this is needed because strRes is referred to inside an anonymous
            // class.
            return new FilterInputStream(listener.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // Runs after super.close even if that throws, so closing the stream always
                        // ends the exchange, even when the body was not fully read.
                        request.abort(new RestorePayloadAbortedException(RestoreSession.this.strRes));
                    }
                }
            };
        } else {
            // The body of a non-200 response is never read; the request is aborted before the
            // error is built.
            request.abort(new RestorePayloadAbortedException(this.strRes));
            throw this.errorManager.resolve(response.getStatus(), response.getReason(), null);
        }
    }

    /**
     * Yields the range list as a JSON string: an opening quote, the bytes of the list from fromId,
     * then a closing quote.
     */
    private static class RangeListContentProvider implements Iterable<ByteBuffer> {
        private final RangeList rangeList;
        private final int fromId;

        RangeListContentProvider(RangeList rangeList, int fromId) {
            this.rangeList = rangeList;
            this.fromId = fromId;
        }

        public long getLength() {
            // The two extra bytes are the quotes, so a list that is 40 bytes long from fromId
            // gives 42.
            return this.rangeList.getLengthInBytes(this.fromId) + 2L;
        }

        public Iterator<ByteBuffer> iterator() {
            byte[] quote = "\"".getBytes(Charsets.UTF_8);
            Iterator<byte[]> content = Iterators.concat(Iterators.singletonIterator(quote), this.rangeList.toBytes(this.fromId).iterator(), Iterators.singletonIterator(quote));
            return Iterators.transform(content, ByteBuffer::wrap);
        }
    }
}
