/*
 * Calls a method of an object by name through reflection, resolving it on first use and again
 * whenever the argument count differs from the cached method's parameter count. Unchecked errors
 * thrown inside the called method reach the caller unwrapped, and checked ones arrive wrapped in a
 * RuntimeException.
 */
package com.ixledex.gamekit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One receiver of a {@link Message}: a method, found by name, of an object (usually a component).
 */
public final class MessageReceiver {

    private final Object receiver;

    private final String functionName;

    /**
     * Resolved on the first call, so a receiver can be built before its class is fully in use.
     */
    private Method method;

    public MessageReceiver(Object receiver, String functionName) {
        if (receiver == null || functionName == null) {
            throw new IllegalArgumentException();
        }
        this.receiver = receiver;
        this.functionName = functionName;
    }

    /**
     * Calls the named method with the given arguments. Among methods of that name, the first one
     * whose parameter count matches is used.
     */
    public Object receive(Object... args) {
        Method m = method;
        // Only the parameter count is compared, so calls that alternate between one and two
        // arguments repeat the lookup every time; argument types are not checked here, and a
        // mismatch fails inside invoke with IllegalArgumentException.
        if (m == null || m.getParameterCount() != args.length) {
            m = findMethod(args.length);
            method = m;
        }
        try {
            return m.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Declared methods, private ones included, are searched from the receiver's class up through
     * its superclasses, so a subclass method wins over a parent's method of the same name and
     * count; the public search afterwards also reaches interface default methods.
     */
    private Method findMethod(int numArgs) {
        // any method the class or its superclasses declare, as the world editor accepts it
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(functionName) && m.getParameterCount() == numArgs) {
                    // setAccessible lets private and package-private methods be invoked; without
                    // it, invoke would throw IllegalAccessException.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Method m : receiver.getClass().getMethods()) {
            if (m.getName().equals(functionName) && m.getParameterCount() == numArgs) {
                return m;
            }
        }
        throw new IllegalStateException("No method " + functionName + " with " + numArgs + " parameters in " + receiver.getClass().getName());
    }
}
