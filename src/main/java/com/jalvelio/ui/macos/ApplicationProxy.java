/*
 * Reflective wrapper around the macOS com.apple.eawt.Application singleton, so the Apple API is
 * needed only at run time. On the first getApplication call, init looks up the Method handles once
 * and stores them in static fields. Instances then hold the Apple application object and forward
 * menu enabling and listener registration to it. A failed lookup makes getApplication return null,
 * and failures in the forwarding calls are logged as warnings and swallowed.
 */
package com.jalvelio.ui.macos;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProxy.class);

    /**
     * Static handles shared by all instances; they stay null until init assigns them.
     */
    private static Method getApplicationMethod;
    private static Method setEnabledPreferencesMenuMethod;
    private static Method setEnabledAboutMenuMethod;
    private static Method addApplicationListenerMethod;
    private static Class<?> listener;
    private Object delegateObject;

    /**
     * Each lookup throws if the class or method is missing. getApplicationMethod is assigned
     * first, so if a later lookup fails it stays non-null and init is not retried on the next
     * getApplication.
     */
    static void init() throws Exception {
        Class<?> application = Class.forName("com.apple.eawt.Application");
        // Null parameter types select the no-argument getApplication.
        getApplicationMethod = application.getMethod("getApplication", (Class[]) null);
        setEnabledPreferencesMenuMethod = application.getMethod("setEnabledPreferencesMenu", Boolean.TYPE);
        setEnabledAboutMenuMethod = application.getMethod("setEnabledAboutMenu", Boolean.TYPE);
        listener = Class.forName("com.apple.eawt.ApplicationListener");
        addApplicationListenerMethod = application.getMethod("addApplicationListener", listener);
    }

    private ApplicationProxy(Object delegateObject) {
        this.delegateObject = delegateObject;
    }

    public static ApplicationProxy getApplication() {
        try {
            if (getApplicationMethod == null) {
                init();
            }
            // The method is static, so the receiver is null; the returned Apple object becomes the
            // delegate for all later calls.
            Object delegateObject = getApplicationMethod.invoke(null, (Object[]) null);
            return new ApplicationProxy(delegateObject);
        } catch (Exception e) {
            LOGGER.warn("Error getting MacOS API class com.apple.eawt.Application", e);
            return null;
        }
    }

    public void setEnabledPreferencesMenu(boolean state) {
        try {
            setEnabledPreferencesMenuMethod.invoke(this.delegateObject, state);
        } catch (Exception e) {
            LOGGER.warn("Error invoking setEnabledPreferencesMenu on com.apple.eawt.Application instance", e);
        }
    }

    public void setEnabledAboutMenu(boolean state) {
        try {
            setEnabledAboutMenuMethod.invoke(this.delegateObject, state);
        } catch (Exception e) {
            LOGGER.warn("Error invoking setEnabledAboutMenu on com.apple.eawt.Application instance", e);
        }
    }

    public void addApplicationListener(ApplicationListenerProxy listenerProxy) {
        try {
            // Builds a proxy that implements the Apple listener interface, using that interface's
            // class loader, and sends every call to listenerProxy.invoke.
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(),
                new Class[]{listener}, listenerProxy);
            addApplicationListenerMethod.invoke(this.delegateObject, proxy);
        } catch (Exception e) {
            LOGGER.warn("Error invoking addApplicationListener on com.apple.eawt.Application instance", e);
        }
    }
}
