/*
 * Checks that the cleanup removes an older JRE folder whose name is a prefix of the running JRE's
 * folder, here jre17 beside jre17.0.2, and keeps the running one.
 */
package com.jalvelio.agentservice.cleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.shared.startup.AppLocations;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JreCleanupTaskTest {

    @TempDir
    Path installDir;

    @Test
    void removesOldJreWhoseNameStartsTheCurrentJresName() throws Exception {
        Path oldJre = Files.createDirectories(installDir.resolve(JreCleanupTask.JRE_FOLDER_NAME).resolve("jre17"));
        Path currentJre = Files.createDirectories(installDir.resolve(JreCleanupTask.JRE_FOLDER_NAME).resolve("jre17.0.2"));
        // The task asks its locations only for the install folder.
        AppLocations locations = (AppLocations) Proxy.newProxyInstance(AppLocations.class.getClassLoader(),
                new Class<?>[] {AppLocations.class}, (proxy, method, args) -> installDir.toFile());

        String javaHome = System.getProperty("java.home");
        // The task takes the running JRE from java.home, a JVM-wide property, so the old value is
        // restored in finally even if run throws.
        System.setProperty("java.home", currentJre.toString());
        try {
            new JreCleanupTask(new FileServices(), locations).run();
        } finally {
            System.setProperty("java.home", javaHome);
        }

        assertFalse(Files.exists(oldJre));
        assertTrue(Files.exists(currentJre));
    }
}
