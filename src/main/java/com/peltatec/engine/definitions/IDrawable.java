/*
 * Contract for objects that render through a DrawingTool and report success.
 */
package com.peltatec.engine.definitions;

import com.peltatec.engine.base.DrawingTool;

public interface IDrawable {
    public abstract boolean draw(DrawingTool drawParams);
}
