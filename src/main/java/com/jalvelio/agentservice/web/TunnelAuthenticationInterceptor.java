/*
 * Marks each incoming request as local or remote before it reaches a handler, based on whether its
 * client port belongs to a registered tunnel connection. It installs an anonymous authentication
 * carrying a single LOCAL or REMOTE authority in the security context. Security rules can then
 * tell tunnelled requests apart from local ones. The interceptor never blocks a request.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.tunnel.TunnelConnectionRegistry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class TunnelAuthenticationInterceptor implements HandlerInterceptor
{
	private static final Logger log = LoggerFactory.getLogger(TunnelAuthenticationInterceptor.class);
	private static final String LOCAL = "LOCAL";
	private static final String REMOTE = "REMOTE";
	/**
	 * Both authority lists are shared across requests and filled once in the static block; each
	 * holds exactly one authority.
	 */
	private static final List<GrantedAuthority> LOCAL_AUTHORITIES = new ArrayList<>();
	private static final List<GrantedAuthority> REMOTE_AUTHORITIES = new ArrayList<>();

	static
	{
		LOCAL_AUTHORITIES.add(new SimpleGrantedAuthority(LOCAL));
		REMOTE_AUTHORITIES.add(new SimpleGrantedAuthority(REMOTE));
	}

	private final TunnelConnectionRegistry tunnelConnectionRegistry;

	@Autowired
	public TunnelAuthenticationInterceptor(final TunnelConnectionRegistry tunnelConnectionRegistry)
	{
		this.tunnelConnectionRegistry = tunnelConnectionRegistry;
	}

	@Override
	public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
	{
		// Classification rests only on the client port as known to the registry; the remote
		// address is used just for logging.
		final boolean remote = tunnelConnectionRegistry.isTunnel(request.getRemotePort());

		final String source = remote ? REMOTE : LOCAL;

		log.trace("Request from {}:{} for {} {} is {}", request.getRemoteAddr(), request.getRemotePort(), request.getMethod(), request.getPathInfo(), source);

		final Authentication auth = new AnonymousAuthenticationToken(
				source,
				"anonymous",
				remote ? REMOTE_AUTHORITIES : LOCAL_AUTHORITIES);

		// Setting the authentication on the current context replaces whatever this thread held
		// before, and returning true always lets the request continue to its handler.
		SecurityContextHolder.getContext().setAuthentication(auth);

		return true;
	}
}
