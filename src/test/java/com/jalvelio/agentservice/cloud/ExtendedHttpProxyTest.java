/*
 * Checks the proxy's bypass list: matches returning true means the host goes through the proxy,
 * and false means it is bypassed.
 */
package com.jalvelio.agentservice.cloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.StringResource;

import org.eclipse.jetty.client.Origin;
import org.junit.jupiter.api.Test;

/** Which hosts the platform client sends through the configured proxy, by the proxy's bypass list. */
class ExtendedHttpProxyTest {
    /**
     * JUnit creates the test class anew for each method, so each test gets a new instance and
     * exclusions added in one test do not reach the other.
     */
    private final ExtendedHttpProxy proxy = new ExtendedHttpProxy(StringResource.UNUSED, "proxy.example.com", 3128);

    @Test
    void aLeadingWildcardBypassesTheDomain() {
        proxy.getExcludedAddresses().add("*.example.org");

        assertFalse(proxy.matches(new Origin("https", "backup.example.org", 443)));
        assertTrue(proxy.matches(new Origin("https", "backup.example.net", 443)));
    }

    @Test
    void anAddressWithAPortBypassesOnlyThatPort() {
        proxy.getExcludedAddresses().add("192.0.2.10:8443");

        assertFalse(proxy.matches(new Origin("https", "192.0.2.10", 8443)));
        assertTrue(proxy.matches(new Origin("https", "192.0.2.10", 443)));
    }
}
