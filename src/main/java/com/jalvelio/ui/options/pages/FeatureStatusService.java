/*
 * Fetches the set of snapshot provider names from the service and wraps it in a FeatureStatus,
 * which answers whether LVM or JFS2 snapshots are available by matching those names. The request
 * checks that it runs on a background thread first.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Locale;
import java.util.Set;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the service which volume snapshot providers are available here (GET /volsnap/providers).
 */
@Component
public class FeatureStatusService {
    private final UiPreconditions uiPreconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    public FeatureStatusService(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.uiPreconditions = uiPreconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    /**
     * A blocking request: call it off the event dispatch thread.
     */
    public FeatureStatus getFeatureStatus() {
        uiPreconditions.checkBackgroundThread();
        Set<String> providers = restTemplate.exchange(restEndPoint.getBaseUri() + "/volsnap/providers", HttpMethod.GET,
                null, new ParameterizedTypeReference<Set<String>>() { }).getBody();
        // A missing response body becomes an empty set, so both checks then report no support
        // instead of failing.
        return new FeatureStatus(providers == null ? Set.of() : providers);
    }

    public static class FeatureStatus {
        private final Set<String> providers;

        public FeatureStatus(Set<String> providers) {
            this.providers = providers;
        }

        /**
         * Matching ignores case and looks for a substring: a provider named "LVM2" lowers to
         * "lvm2", which contains "lvm", so LVM counts as supported. The names passed in are
         * already lower case.
         */
        private boolean hasProvider(String name) {
            return providers.stream().anyMatch(p -> p.toLowerCase(Locale.ROOT).contains(name));
        }

        public boolean isLvmSnapshotsSupported() {
            return hasProvider("lvm");
        }

        public boolean isJfs2SnapshotsSupported() {
            return hasProvider("jfs2");
        }
    }
}
