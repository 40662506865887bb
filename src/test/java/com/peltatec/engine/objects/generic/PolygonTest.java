/*
 * Checks that face-colour setters on Rectangle and RectGridMesh keep their own copies. One Color
 * is set on both faces, then the front is changed by components, and the back and the caller's
 * Color must stay red.
 */
package com.peltatec.engine.objects.generic;

import static org.junit.Assert.assertArrayEquals;

import com.peltatec.engine.objects.primitive.Rectangle;
import com.peltatec.ext.util.RectGridMesh;
import com.peltatec.util.Color;

import org.junit.Test;

public class PolygonTest {

    private static final float[] RED = {1f, 0f, 0f, 1f};
    private static final float[] GREEN = {0f, 1f, 0f, 1f};

    @Test
    public void faceColorSetterKeepsItsOwnCopyOfTheCallersColor() {
        Color red = new Color(1f, 0f, 0f);
        Rectangle rect = new Rectangle(10f, 10f);
        rect.setFaceColor(Polygon.Face.FRONT, red);
        rect.setFaceColor(Polygon.Face.BACK, red);
        // If the setter had stored the caller's object, this write would also turn the back face
        // and red itself green.
        rect.setFaceColor(Polygon.Face.FRONT, 0f, 1f, 0f);

        // A tolerance of 0 works because every channel is exactly 0 or 1.
        assertArrayEquals(GREEN, rect.getFaceColor(Polygon.Face.FRONT).toRgbaFloats(), 0f);
        assertArrayEquals(RED, rect.getFaceColor(Polygon.Face.BACK).toRgbaFloats(), 0f);
        assertArrayEquals(RED, red.toRgbaFloats(), 0f);

        RectGridMesh mesh = new RectGridMesh(2, 2);
        mesh.setFaceColor(RectGridMesh.Face.FRONT, red);
        mesh.setFaceColor(RectGridMesh.Face.BACK, red);
        mesh.setFaceColor(RectGridMesh.Face.FRONT, 0f, 1f, 0f);

        assertArrayEquals(RED, mesh.getFaceColor(RectGridMesh.Face.BACK).toRgbaFloats(), 0f);
        assertArrayEquals(RED, red.toRgbaFloats(), 0f);
    }
}
