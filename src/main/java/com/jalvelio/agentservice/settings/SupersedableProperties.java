/*
 * Keeps settings in a HashMap with an optional override map layered over it: while enabled, get
 * returns a non-null override in place of the stored value and put leaves overridden keys
 * unchanged. Keys in the ignored set bypass the overrides in get, containsKey, put and the
 * override copy. store writes only the map's own entries to a PropertyStore as strings from
 * Cast.format, and load copies a store's entries into a map.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.util.setting.PropertyStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SupersedableProperties extends HashMap<String, Object> {

	/**
	 * Enabled starts true exactly when an override map is given; a null ignored set becomes an
	 * empty one.
	 */
	public SupersedableProperties(Map<String, Object> overrulingProperties, Set<String> ignoredOverrulingProperties) {
        this.overrulingProperties = overrulingProperties;
        this.ignoredOverrulingProperties = ignoredOverrulingProperties != null ? ignoredOverrulingProperties : new HashSet<>(1);
        enabled = overrulingProperties != null;
	}

	private static final long serialVersionUID = 8194349191937887960L;

    @Override
    public synchronized Object get(Object key) {
        if (ignoredOverrulingProperties.contains(key)) {
            return super.get(key);
        }
        // Non-String keys never read the override map, and a null override falls back to the
        // stored value, so an override cannot hide a key by mapping it to null.
        Object val = enabled 
            ? (key instanceof String ? overrulingProperties.get(key) : null)
            : null; 
        return val != null ? val : super.get(key);
    }
    @Override
    public synchronized boolean containsKey(Object key) {
        if (ignoredOverrulingProperties.contains(key)) {
            return super.containsKey(key);
        }
        if (overrulingProperties != null && overrulingProperties.containsKey(key)) {
            return true;
        }
        return super.containsKey(key);
    }
    
	public boolean isEnabled() {
		return enabled;
	}
	private boolean enabled;

	private Map<String, Object> overrulingProperties;

    private final Set<String> ignoredOverrulingProperties;
    
    /**
     * True only while enabled and when the override value for the key is non-null.
     */
    public boolean isOverrided(String key) {
        if (ignoredOverrulingProperties.contains(key)) {
            return false;
        }
        if (enabled) {
            return overrulingProperties.get(key) != null;
        }
        return false;
    }
    
    @Override
    public synchronized Object put(String key, Object value) {
        // The stored value stays unchanged and the override is returned: with override port=9090,
        // put("port", 8080) returns 9090.
        if (isOverrided(key)) {
            return get(key);
        }
        return super.put(key, value);
    }
    
	/**
	 * Enabling has no effect without an override map.
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled && overrulingProperties != null;
	}

    /**
     * Set Properties that supersede super.properties while enabled
     * @param overrulingProperties the overrulingProperties to set
     */
    public synchronized void setOverrulingProperties(Map<String, Object> overrulingProperties) {
        // The enabled flag is only cleared here, when the overrides are removed.
        this.overrulingProperties = overrulingProperties;
        if (overrulingProperties == null) {
            enabled = false;
        }
    }

    /**
     * Returns a new map on each call, without ignored or null keys and regardless of the enabled
     * flag.
     */
    public Map<String, Object> getOverrulingProperties() {
        if (overrulingProperties == null) {
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>(overrulingProperties.size());
        for (Map.Entry<String, Object> e: overrulingProperties.entrySet()) {
            if (e.getKey() != null && !ignoredOverrulingProperties.contains(e.getKey())) {
                result.put(e.getKey().toString(), e.getValue());
            }
        }
        return result;
    }
    /**
     * Stored values are read through super.get, so overrides never reach the store; the enabled
     * flag is restored afterwards.
     */
    public synchronized void store(PropertyStore store) {
        boolean e = enabled;
        enabled = false;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String key: keySet()) {
            copy.put(key, super.get(key));
        }
        store(copy, store);
        enabled = e;
    }
    
    /**
     * Save properties in the PropertyStore
     * @param properties the properties to save
     * @param store the target PropertyStore
     */
    public static void store(Map<String, Object> properties, PropertyStore store) {
        // Null keys are skipped and null values are written as ""; a Date is written in yyyy-MM-dd
        // HH:mm:ss z form.
        Properties tmp = new Properties();
        for (Map.Entry<?, ?> e: properties.entrySet()) {
            if (e.getKey()!=null) {
                tmp.put(e.getKey().toString(), Cast.format(e.getValue()));
            }
        }
        store.setProperties(tmp);
    }

    public static void load(Map<String, Object> properties, PropertyStore propertyStore) {
        properties.putAll(propertyStore.getPropertiesAsMap());
    }
}
//SupersedableProperties
