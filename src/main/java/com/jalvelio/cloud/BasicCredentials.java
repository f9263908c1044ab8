/*
 * Credentials that authorise a request with an HTTP Basic Authorization header built from a
 * username and password.
 */
package com.jalvelio.cloud;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

class BasicCredentials extends Credentials {
    private final String username;
    private final String password;

    BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @param request the request to add header to
     * @see Credentials#apply(Request)
     */
    @Override
    Request apply(Request request) {
        // The pair is joined with a colon, encoded as UTF-8 bytes and then Base64, and put in
        // place of any existing Authorization header.
        String auth = username + ':' + password;
        String auth64 = BaseEncoding.base64().encode(auth.getBytes(Charsets.UTF_8));
        request.headers(h -> h.put(HttpHeader.AUTHORIZATION, "Basic " + auth64));
        return request;
    }
}
