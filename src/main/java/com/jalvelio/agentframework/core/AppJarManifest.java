/*
 * Reads the manifest of a given jar into a Manifest subclass and names the attribute keys read
 * from it. The constructor is private, so load is the only way to get an instance.
 * ClientEditionService uses it to read ClientType from the Version section of the service jar.
 */
package com.jalvelio.agentframework.core;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Wrapper class of calling application's jar manifest.  
 */
class AppJarManifest extends Manifest {

    static final String CLIENT_TYPE_ATTR = "ClientType";
    /**
     * Names a manifest section rather than a main attribute; CLIENT_TYPE_ATTR is looked up inside
     * this section.
     */
    static final String VERSION_ENTRIES = "Version";

    public static final String CLIENT_VERSION_ATTR = "ClientVersion";
    public static final String CLIENT_BUILD_ATTR = "ClientBuild";
    public static final String CLIENT_BRANCH_ATTR = "ClientBranch";
    public static final String DISPLAY_BRANCH_ATTR = "DisplayBranch";

    public static final String PROTOCOL_VERSION_ATTR = "Protocol";

    private AppJarManifest(Manifest m) throws IOException {
        super(m);
    }

    /**
     * Load manifest from given jar filename.
     *
     * @param jar jar filename
     * @return a AppJarManifest object
     */
    public static AppJarManifest load(String jar) throws IOException {
        Manifest manifest;
        // Try-with-resources closes the JarFile before the manifest is wrapped.
        try (JarFile j = new JarFile(jar)) {
            manifest = j.getManifest();
        } catch (Exception e) {
            IOException exception = new IOException("Manifest residing jar not found");
            exception.initCause(e);
            throw exception;
        }
        // getManifest returns null for a jar without a manifest, which is reported apart from an
        // unreadable jar.
        if (manifest == null) {
            throw new IOException("No manifest found");
        }
        return new AppJarManifest(manifest);
    }
}
