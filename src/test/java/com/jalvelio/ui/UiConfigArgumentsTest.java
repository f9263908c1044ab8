/*
 * Checks that `UiConfig` reads the command line from a single String[] property named
 * "commandLineArguments". The property source is added first in the environment, and each array
 * element is parsed as its own argument.
 */
package com.jalvelio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.ui.app.UiAppArguments;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class UiConfigArgumentsTest {

    /** The arguments as UiMain.createContext hands them to the context: one array property. */
    @Test
    void argumentsGivenWithTheServiceUrlCountOneByOne() {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addFirst(new MapPropertySource("cli", ImmutableMap.of("commandLineArguments",
                new String[] {"--service-url=http://127.0.0.1:1/api/v1", "-beta", "-showBackups"})));

        // The other two constructor arguments are not needed to build the arguments and are passed
        // as null.
        UiAppArguments arguments = new UiConfig(env, null, null).arguments();

        // The value after "--service-url=" becomes the service URL, "-beta" turns on developer
        // mode, and "-showBackups" sets the start page to "backups".
        assertEquals(Optional.of("http://127.0.0.1:1/api/v1"), arguments.getServiceUrl());
        assertTrue(arguments.isDeveloperMode());
        assertEquals(Optional.of("backups"), arguments.getStartPage());
    }
}
