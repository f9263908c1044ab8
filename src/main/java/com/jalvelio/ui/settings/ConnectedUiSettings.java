/*
 * Implements UiSettings against the backend's /settings REST resource. Each read is a GET that
 * falls back to UiSettingsDefaults when the body is null, and each write is a PUT or, for a null
 * value, a DELETE. beginTransaction takes the current settings and the profile in two GETs and
 * passes them to UiSettingsTransactionInternal, so changes made on the transaction reach the
 * server only as one PUT on commit.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ConnectedUiSettings implements UiSettings {
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final UiSettingsDefaults defaults;

    public ConnectedUiSettings(RestTemplate restTemplate, RestEndPoint restEndPoint, UiSettingsDefaults defaults) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.defaults = defaults;
    }

    /**
     * The name is filled into {name} as a URI template variable. The supplier runs only when the
     * body is null, so the defaults are consulted only then.
     */
    private <T> T lookup(String name, Class<T> responseType, Supplier<T> defaultValue) {
        T result = restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/{name}", responseType, name);
        return result == null ? defaultValue.get() : result;
    }

    @Override
    public boolean getBoolean(String name) {
        return lookup(name, Boolean.class, () -> defaults.getBoolean(name));
    }

    @Override
    public int getInteger(String name) {
        return lookup(name, Integer.class, () -> defaults.getInteger(name));
    }

    @Override
    public String getString(String name) {
        return lookup(name, String.class, () -> defaults.getString(name));
    }

    @Override
    public boolean isProfiled(String name) {
        // Only RestClientException is mapped to false. Any key present in the profile map counts
        // as profiled, whatever its value.
        try {
            return new UiSettingsInternalImpl().getProfile().containsKey(name);
        } catch (RestClientException ex) {
            return false;
        }
    }

    @Override
    public Map<String, String> getAll() {
        return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings", Map.class);
    }

    /**
     * A null value removes the setting on the server instead of storing null. For example,
     * setInteger("x", null) sends DELETE /settings/x.
     */
    private <T> void update(String name, T value) {
        if (value == null) {
            restTemplate.delete(restEndPoint.getBaseUri() + "/settings/{name}", name);
        } else {
            restTemplate.put(restEndPoint.getBaseUri() + "/settings/{name}", value, name);
        }
    }

    @Override
    public void setBoolean(String name, Boolean value) {
        update(name, value);
    }

    @Override
    public void setInteger(String name, Integer value) {
        update(name, value);
    }

    @Override
    public void setString(String name, String value) {
        update(name, value);
    }

    /**
     * Both maps are read once here. Afterwards the transaction refreshes only the profile, through
     * reload.
     */
    public UiSettingsTransaction beginTransaction() {
        UiSettingsInternalImpl uiSettingsInternal = new UiSettingsInternalImpl();
        Map<String, String> current = getAll();
        Map<String, String> profile = uiSettingsInternal.getProfile();
        UiSettingsTransactionInternal transactionInternal =
                new UiSettingsTransactionInternal(current, profile, uiSettingsInternal, defaults);
        return new UiSettingsTransaction(transactionInternal);
    }

    /**
     * Being an inner class, it reuses the enclosing instance's RestTemplate and endpoint. patch
     * sends the whole change map as one PUT to /settings.
     */
    private class UiSettingsInternalImpl implements UiSettingsInternal {
        @Override
        public Map<String, String> getProfile() {
            return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/profile", Map.class);
        }

        @Override
        public void patch(Map<String, String> changes) {
            restTemplate.put(restEndPoint.getBaseUri() + "/settings", changes);
        }
    }
}
