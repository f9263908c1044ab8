/*
 * Reconfigures a Jetty HTTP client's proxy from a proxy model: existing proxies are dropped, then,
 * if the model is enabled, one proxy carrying the model's bypass list is installed. When the proxy
 * needs credentials, basic authentication is registered both as a challenge handler and as a
 * stored result, so the Proxy-Authorization header can be sent up front.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.proxy.ProxyModel;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.Authentication;
import org.eclipse.jetty.client.BasicAuthentication;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Utility class responsible for applying HTTP proxy settings to Jetty HTTP client.
 */
public class HttpClientProxyService {
	
	/**
	 * Wires in proxy settings into the HTTP client.
	 * @param httpClient HTTP client to wire proxy into
	 * @param proxyModel the proxy settings
	 * @param stringResource string resource
	 */
	static void apply(HttpClient httpClient, ProxyModel proxyModel, StringResource stringResource) {
		ProxyConfiguration proxyConfiguration = httpClient.getProxyConfiguration();
		// Clearing first makes repeated calls replace rather than stack proxies; a disabled model
		// leaves the client with no proxy at all.
		proxyConfiguration.getProxies().clear();
		if (proxyModel.isEnabled()) {
			HttpProxy httpProxy = new ExtendedHttpProxy(stringResource, proxyModel.getHostname().orElse(null), proxyModel.getPort());
			httpProxy.getExcludedAddresses().addAll(proxyModel.getBypassList());
			proxyConfiguration.getProxies().add(httpProxy);
			if (proxyModel.isAuthenticated()) {
				Authentication authentication = new BasicAuthentication(
					proxyModel.getUri(), "*", proxyModel.getUsername(), proxyModel.getPassword());
				httpClient.getAuthenticationStore().addAuthentication(authentication);
				// Pre-encodes user:password as ISO-8859-1 Base64; for example, user "a" with
				// password "b" gives "Basic YTpi".
				String auth = "Basic " + Base64.getEncoder().encodeToString(
					(proxyModel.getUsername() + ":" + proxyModel.getPassword()).getBytes(StandardCharsets.ISO_8859_1));
				// A stored result for the proxy URI lets matching requests carry the header
				// without waiting for a challenge first.
				httpClient.getAuthenticationStore().addAuthenticationResult(new Authentication.Result() {
					@Override
					public URI getURI() {
						return proxyModel.getUri();
					}
					
					@Override
					public void apply(Request request) {
						request.headers(h -> h.put(HttpHeader.PROXY_AUTHORIZATION, auth));
					}
				});
			}
		}
	}
}
