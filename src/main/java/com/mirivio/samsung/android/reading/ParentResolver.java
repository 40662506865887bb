/*
 * Generic single-method contract mapping a value of type T to another T.
 */
package com.mirivio.samsung.android.reading;

public interface ParentResolver<T> {

    public T resolveParent(T t);
}
