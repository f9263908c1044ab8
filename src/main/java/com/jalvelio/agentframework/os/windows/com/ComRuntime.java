/*
 * Creates COM objects through Ole32 via JNA and exposes them as Java interfaces. A ProgID is first
 * resolved to a CLSID, and CoCreateInstance then returns an interface pointer whose first field
 * points to its vtable. The untyped createInstance reads the first three vtable slots into a fixed
 * IUnknown wrapper. cast builds a dynamic proxy that maps each interface method, through its
 * VmtIdx annotation, to the native function in that slot. The typed createInstance requests the
 * IId declared on the Java interface and passes the resulting pointer to cast.
 */
package com.jalvelio.agentframework.os.windows.com;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.os.windows.api.Ole32;
import com.jalvelio.util.os.windows.api.WindowsJna;
import com.jalvelio.util.os.windows.api.types.Guid;
import com.jalvelio.util.os.windows.api.types.HResult;
import com.sun.jna.Function;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ComRuntime {

    /**
     * Shared Ole32 binding used by the ProgID and untyped paths; the typed createInstance fetches
     * its own.
     */
    static Ole32 ole32 = WindowsJna.OLE32.get();

    public static IUnknown createInstance(String progId) {
        Guid clsId = new Guid();
        // The HResult is checked with verify() before clsId is used to create the object.
        ole32.CLSIDFromProgID(progId, clsId).verify();
        return createInstance(clsId);
    }

    public static <T extends IUnknown> T createInstance(String progId, Class<T> javaInterface) {
        Guid clsId = new Guid();
        ole32.CLSIDFromProgID(progId, clsId).verify();
        return createInstance(clsId, javaInterface);
    }

    public static IUnknown createInstance(Guid clsId) {

        // The IId is read from IUnknown itself, so this path always requests the base IUnknown
        // interface, whatever the class supports.
        IId iidAnnotation = IUnknown.class.getAnnotation(IId.class);

        if (iidAnnotation == null)
            throw new IllegalArgumentException("Interface needs to be annotated with an IId");

        final Guid iId = new Guid(iidAnnotation.value());

        final PointerByReference pointerRef = new PointerByReference();
        ole32.CoCreateInstance(clsId, null, 3, iId, pointerRef).verify();
        final Pointer interfacePointer = pointerRef.getValue();

        // A COM interface pointer addresses an object whose first pointer-sized field is the
        // vtable address; slots 0 to 2 hold QueryInterface, AddRef and Release, in that order.
        Pointer vTablePointer = interfacePointer.getPointer(0);
        final Pointer[] vTable = new Pointer[3];
        vTablePointer.read(0, vTable, 0, 3);

        return new IUnknown() {

            @Override
            public HResult queryInterface(Guid riid, PointerByReference ppvObject) {
                // Each call passes the interface pointer as the implicit first argument, followed
                // by the method's own arguments, and wraps the int result in an HResult.
                Function f = Function.getFunction(vTable[0], 1);
                return new HResult(f.invokeInt(new Object[] {interfacePointer, riid, ppvObject}));
            }

            @Override
            public HResult addRef() {
                Function f = Function.getFunction(vTable[1], 1);
                return new HResult(f.invokeInt(new Object[] {interfacePointer}));
            }

            @Override
            public HResult release() {
                Function f = Function.getFunction(vTable[2], 1);
                return new HResult(f.invokeInt(new Object[] {interfacePointer}));
            }
        };
    }

    /**
     * The vtable length is the highest VmtIdx among the interface's public methods plus one, so
     * indexes 0 to 5 read 6 slots; with no annotations, methodCount is 0 and nothing is read. The
     * slots are copied once here, and later calls use this snapshot.
     */
    public static <T extends IUnknown> T cast(
            final Pointer comInterfacePointer, Class<T> javaInterface) {

        if (javaInterface == null) throw new ArgumentNullException("intf");

        final Method[] methods = javaInterface.getMethods();
        int maxIdx = -1;
        for (Method m : methods) {
            VmtIdx a = m.getAnnotation(VmtIdx.class);
            if (a != null) maxIdx = Math.max(maxIdx, a.value());
        }
        final int methodCount = maxIdx + 1;

        Pointer vTablePointer = comInterfacePointer.getPointer(0);
        final Pointer[] vTable = new Pointer[methodCount];
        vTablePointer.read(0, vTable, 0, methodCount);

        InvocationHandler handler = new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                // Object methods are answered locally by identity, without calling native code;
                // toString returns the interface name and the identity hash in hex.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return javaInterface.getName() + "@"
                                    + Integer.toHexString(System.identityHashCode(proxy));
                    }
                }

                VmtIdx vmtIdxAnnotation = method.getAnnotation(VmtIdx.class);

                if (vmtIdxAnnotation == null)
                    throw new IllegalStateException(
                            String.format(
                                    "COM interface method %s.%s needs @"
                                            + VmtIdx.class.getSimpleName()
                                            + " annotation",
                                    method.getDeclaringClass().getSimpleName(),
                                    method.getName()));

                int idx = vmtIdxAnnotation.value();

                if ((idx < 0) || (idx >= methodCount))
                    throw new IndexOutOfBoundsException(
                            String.format(
                                    "Vmt index %d out of bounds for method %s.%s",
                                    idx, method.getDeclaringClass().getSimpleName(), method.getName()));

                // The COM interface pointer is passed as the implicit first argument
                final Object[] nativeFuncArgs = new Object[args == null ? 1 : args.length + 1];
                // The interface pointer goes first because every COM method takes it as its this
                // argument.
                nativeFuncArgs[0] = comInterfacePointer;
                if (args != null)
                    System.arraycopy(args, 0, nativeFuncArgs, 1, args.length);

                Function f = Function.getFunction(vTable[idx], 1);

                // Every method is invoked as returning int and wrapped in an HResult, so interface
                // methods must declare HResult or a supertype as their return type; otherwise the
                // proxy throws ClassCastException.
                return new HResult(f.invokeInt(nativeFuncArgs));
            }
        };

        return javaInterface.cast(
                Proxy.newProxyInstance(javaInterface.getClassLoader(), new Class[] {javaInterface}, handler));
    }

    /**
     * The IId annotation on javaInterface selects which interface CoCreateInstance returns, so the
     * pointer passed to cast matches the vtable layout that the VmtIdx values describe.
     */
    public static <T extends IUnknown> T createInstance(Guid clsId, Class<T> javaInterface) {

        if (javaInterface == null) throw new ArgumentNullException("intf");

        IId iidAnnotation = javaInterface.getAnnotation(IId.class);

        if (iidAnnotation == null)
            throw new IllegalArgumentException("Interface needs to be annotated with an IId");

        final Guid iId = new Guid(iidAnnotation.value());

        Ole32 ole32 = WindowsJna.OLE32.get();

        final PointerByReference ppv = new PointerByReference();
        ole32.CoCreateInstance(clsId, null, 3, iId, ppv).verify();

        return cast(ppv.getValue(), javaInterface);
    }
}
