/*
 * Wraps the macOS application object, reached only through reflection, so code can still load and
 * run on JVMs that lack that class. `init` looks up the class and its two methods and stores them
 * in static fields. `getApplication` runs `init` on first use, calls the static lookup and wraps
 * the result. `setDockIconImage` forwards to the wrapped object through the stored method. Any
 * reflection failure is logged as a warning and never thrown.
 */
package com.jalvelio.ui.macos;

import java.awt.Image;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple reflective proxy to an instance of com.apple.eawt.Application.
 * <p/>
 * This allows optional integration with a mac using interfaces that are
 * not present using other JVM runtimes.
 */
public class ApplicationProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProxy.class);
    private static Method getApplicationMethod;
    private static Method setDockIconImageMethod;
    private Object delegateObject;

    /**
     * Throws if the Apple class or either method is absent; `getApplication` turns that into a
     * null result.
     */
    static void init() throws Exception {
        Class application = Class.forName("com.apple.eawt.Application");
        ApplicationProxy.getApplicationMethod = application.getMethod("getApplication", (Class[]) null);
        ApplicationProxy.setDockIconImageMethod = application.getMethod("setDockIconImage", Image.class);
    }

    private ApplicationProxy(Object delegateObject) {
        this.delegateObject = delegateObject;
    }

    public static ApplicationProxy getApplication() {
        try {
            // A null lookup method means `init` has not yet succeeded, so the lookup is retried on
            // each call until it works.
            if (ApplicationProxy.getApplicationMethod == null) {
                init();
            }

            Object delegateObject = getApplicationMethod.invoke(null, (Object[]) null);
            return new ApplicationProxy(delegateObject);

        } catch (Exception e) {
            LOGGER.warn("Error getting MacOS API class com.apple.eawt.Application", e);
            return null;
        }
    }

    /**
     * The stored method is always set by this point, because the constructor is private and only
     * `getApplication` creates instances, after `init` has run.
     */
    void setDockIconImage(Image image) {
        try {
            setDockIconImageMethod.invoke(this.delegateObject, image);
        } catch (Exception e) {
            LOGGER.warn("Error invoking setDockIconImage on com.apple.eawt.Application instance", e);
        }
    }
}
