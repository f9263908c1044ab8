/*
 * Rejects requests whose Host header does not name a loopback address or localhost, answering 403
 * with a plain-text message; requests that pass are handed on by returning false. Checking stays
 * off until setEnabled(true) is called. The AddressFilter is given the remote port and decides
 * which connections are checked at all, and a request must carry exactly one Host header to pass.
 */
package com.jalvelio.agentservice;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class HostHeaderValidationHandler extends Handler.Abstract.NonBlocking {
    public interface AddressFilter {
        /**
         * A filter that subjects every connection to the Host check.
         */
        AddressFilter ACCEPT_ALL = port -> true;

        boolean accept(int port);
    }

    private static final Pattern LOCALHOST_IPV4 = Pattern.compile("\\A127(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}(:\\d{0,5})?\\z");
    private static final Pattern LOCALHOST_IPV6 = Pattern.compile("\\A((::1)|\\[::1]:\\d{0,5})|((0:){7}1)|(\\[(0:){7}1]:\\d{0,5})\\z");
    /**
     * The match ignores case, so LOCALHOST:80 matches as well as localhost.
     */
    private static final Pattern LOCALHOST_NAME = Pattern.compile("\\A(localhost:\\d{0,5})|(localhost)\\z", Pattern.CASE_INSENSITIVE);
    private final AddressFilter filter;
    /**
     * Starts false, so a newly built handler passes every request through.
     */
    private boolean enabled;

    public HostHeaderValidationHandler(AddressFilter filter) {
        this.filter = filter;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if (!this.isEnabled()) {
            return false;
        }
        SocketAddress remote = request.getConnectionMetaData().getRemoteSocketAddress();
        // A connection whose remote port the filter rejects skips validation and is passed on, not
        // refused.
        if (remote instanceof InetSocketAddress inetRemote && !filter.accept(inetRemote.getPort())) {
            return false;
        }
        List<HttpField> host = request.getHeaders().getFields(HttpHeader.HOST);
        if (!check(host)) {
            response.setStatus(HttpStatus.FORBIDDEN_403);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.TEXT_PLAIN.asString());
            Content.Sink.write(response, true, "Invalid host header", callback);
            return true;
        }
        return false;
    }

    private boolean check(List<HttpField> hostHeaderValues) {
        // Requests with no Host header, or with more than one, are refused.
        if (hostHeaderValues.isEmpty()) {
            return false;
        }
        if (hostHeaderValues.size() > 1) {
            return false;
        }

        String host = hostHeaderValues.get(0).getValue();
        return isIPv4Loopback(host) || isIPv6Loopback(host) || isLocalhost(host);
    }

    private boolean isIPv4Loopback(String host) {
        return LOCALHOST_IPV4.matcher(host).matches();

    }

    private boolean isIPv6Loopback(String host) {
        return LOCALHOST_IPV6.matcher(host).matches();
    }

    private boolean isLocalhost(String host) {
        return LOCALHOST_NAME.matcher(host).matches();
    }
}
