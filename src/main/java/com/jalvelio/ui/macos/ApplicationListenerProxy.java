/*
 * Reflective handler for dynamic proxies of the macOS application listener interface. Each
 * interface call is routed to the public method of this class with the same name, and the boolean
 * that method returns is passed to setHandled on the event argument. The handle methods here all
 * return false, so subclasses override only the events they want to claim. If the Apple event
 * class or its setHandled method cannot be found, every call does nothing.
 */
package com.jalvelio.ui.macos;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ApplicationListenerProxy implements InvocationHandler {

    public static final String EVENT_CLASS = "com.apple.eawt.ApplicationEvent";

    /**
     * Null when the Apple ApplicationEvent class or its setHandled(boolean) method could not be
     * found; invoke checks this before touching the event.
     */
    private final Method setHandledMethod;
    private final Map<String, Method> handlerMethods;

    public ApplicationListenerProxy() {
        Method _setHandledMethod = null;
        try {
            Class<?> eventClass = Class.forName(EVENT_CLASS);
            _setHandledMethod = eventClass.getMethod("setHandled", Boolean.TYPE);
        } catch (Exception e) {
            Logger.getLogger(ApplicationListenerProxy.class).warn(
                "Error obtaining Apple API ApplicationEvent",
                e
            );
        }
        setHandledMethod = _setHandledMethod;
        
        // The handles come from the base class, but Method.invoke dispatches virtually, so for an
        // anonymous subclass the overriding handleQuit or handleAbout is what runs. Entries are
        // keyed by method name alone.
        handlerMethods = Arrays.stream(ApplicationListenerProxy.class.getMethods())
            .filter((method) -> method.getName().startsWith("handle"))
            .collect(Collectors.toMap((method) -> method.getName(), Function.identity()));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (setHandledMethod == null) {
            return null; // no access to necessary Apple API
        }
        // The first argument is taken as the Apple event that setHandled is applied to.
        Object evt = args[0];
        // for example: "handleAbout"
        String methodName = method.getName();
        // for example: our handleAbout
        Method delegateMethod = handlerMethods.get(methodName);
        // The delegate's boolean result is handed to setHandled on the event; for example, an
        // override of handleQuit returning true marks the quit event handled.
        setHandledMethod.invoke(evt, delegateMethod.invoke(this));
        return null;
    }

    /**
     * Every default handler returns false; a true result only comes from a subclass override.
     */
    public boolean handleAbout() {
        return false;
    }

    public boolean handleOpenApplication() {
        return false;
    }

    public boolean handleOpenFile() {
        return false;
    }

    public boolean handlePreferences() {
        return false;
    }

    public boolean handlePrintFile() {
        return false;
    }

    public boolean handleQuit() {
        return false;
    }

    public boolean handleReOpenApplication() {
        return false;
    }
}
