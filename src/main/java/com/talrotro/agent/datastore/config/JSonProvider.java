package com.talrotro.agent.datastore.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Holds the one Gson instance the agent reads and writes its JSON with.
 */
public final class JSonProvider {
    private static final JSonProvider INSTANCE = new JSonProvider();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private JSonProvider() {
    }

    public static JSonProvider getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
