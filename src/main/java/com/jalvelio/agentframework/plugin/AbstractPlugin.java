package com.jalvelio.agentframework.plugin;

import com.google.common.base.Preconditions;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Base of plug-ins: keeps the id and the manifest of the plug-in's jar.
 */
public abstract class AbstractPlugin implements Plugin {
    private final Manifest manifest;
    private final String uid;

    protected AbstractPlugin(Manifest manifest, String uid) {
        this.manifest = manifest != null ? manifest : new Manifest();
        this.uid = Preconditions.checkNotNull(uid, "uid");
    }

    @Override
    public String getUid() {
        return uid;
    }

    /** The main attributes of the plug-in's manifest (name, version, ...). */
    public Attributes getMetaInfo() {
        return manifest.getMainAttributes();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uid + "]";
    }
}
