/*
 * Contract for objects that advance their own state to a given time.
 */
package com.peltatec.engine.definitions;

public interface IAnimatable {
    public abstract boolean animate(float time);
}
