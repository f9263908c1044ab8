package com.jalvelio.util.invoke.constructs;

/**
 * A holder through which an inner class or callee hands a value back.
 */
public class OutParam<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
