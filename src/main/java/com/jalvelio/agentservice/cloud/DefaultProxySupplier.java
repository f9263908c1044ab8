/*
 * Decides, per destination host and port, whether traffic should go through the configured HTTP
 * proxy. getProxy reads the current proxy model on every call. It returns empty when the proxy is
 * disabled, when the destination matches a bypass rule, or when no proxy hostname is set.
 * Otherwise it resolves the proxy hostname to all of its addresses and attaches credentials when
 * the model has them.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.backuppayload.oio.HostAddress;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.service.proxy.ProxyModelFeatureService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultProxySupplier implements ProxySupplier
{
	private static final Logger log = LoggerFactory.getLogger(DefaultProxySupplier.class);

	private final StringResource strRes;
	private final ProxyModelFeatureService proxyModelFeatureService;

	@Autowired
	public DefaultProxySupplier(
		StringResource strRes,
		ProxyModelFeatureService proxyModelFeatureService)
	{
		this.strRes = strRes;
		this.proxyModelFeatureService = proxyModelFeatureService;
	}

	@Override
	public Optional<Proxy> getProxy(HostAddress host, int port) throws UnknownHostException
	{
		ProxyModel model = proxyModelFeatureService.getProxyModel();

		if (!model.isEnabled())
			return Optional.empty();

		// Bypass rules are checked before the hostname, so a matched exclusion returns empty
		// without the missing-hostname warning.
		if (isProxyBypassed(model.getBypassList(), host, port))
			return Optional.empty();

		// With the proxy enabled but no hostname set, the warning is logged on every call and the
		// connection goes direct.
		String hostname = model.getHostname().orElse(null);
		if (hostname == null)
		{
			log.warn(strRes.getString("proxy.enabled.but.no.hostname.specified"));
			return Optional.empty();
		}

		// asSupplierCredentials always returns a present value, so credentials end up null only
		// when the model has none.
		Credentials credentials = model.getCredentials().flatMap(this::asSupplierCredentials).orElse(null);
		// Resolution happens on each call, and an UnknownHostException from getAllByName
		// propagates to the caller.
		return Optional.of(new Proxy(ProxySupplier.Protocol.HTTP, InetAddress.getAllByName(hostname), model.getPort(), credentials));
	}

	private Optional<Credentials> asSupplierCredentials(CredentialsModel credentialsModel)
	{
		return Optional.of(new Credentials(credentialsModel.getUsername(), credentialsModel.getPassword().toCharArray()));
	}

	/**
	 * Stops at the first matching rule; an empty list means no bypass. A fresh AddressMatcher for
	 * the host and port is built for each rule tested.
	 */
	private boolean isProxyBypassed(Collection<String> exclusions, HostAddress host, int port)
	{
		for (String exclusion : exclusions)
		{
			if (new AddressMatcher(host, port).test(exclusion))
			{
				log.debug("Proxy exclusion rule '{}' matched {}:{}, proxy bypassed", exclusion, host, port);
				return true;
			}

			log.trace("Proxy exclusion rule '{}' did not match {}:{}", exclusion, host, port);
		}

		return false;
	}

}
