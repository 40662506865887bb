/*
 * Base type that makes subclasses return a copy of their own type from clone.
 */
package com.peltatec.engine.definitions;

public abstract class IClonable implements Cloneable{
    @Override
    protected abstract IClonable clone();
}
