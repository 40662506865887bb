/*
 * Holds one 2D vertex as pooled position, texture-coordinate and RGBA color vectors, with color
 * defaulting to opaque white (1,1,1,1).
 */
package com.samsung.graphics.globject;

import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.Vector4;
import com.samsung.graphics.math.vectorpool.Vector2Pool;
import com.samsung.graphics.math.vectorpool.Vector4Pool;

public class  Vertex2dGL {
    public Vector2 mPos = Vector2Pool.get();
    public Vector2 mUv = Vector2Pool.get();
    public Vector4 mColor = Vector4Pool.get(1.0f,1.0f,1.0f,1.0f);
    public Vertex2dGL (){}
    public Vertex2dGL (float x, float y, float u, float v, float r, float g, float b, float a){
        mPos.x=x;mPos.y=y;
        mUv.x=u;mUv.y=v;
        mColor.x=r;mColor.y=g;mColor.z=b;mColor.w=a;

    }
    /**
     * Fills this vertex's own pooled vectors through copy instead of keeping the passed
     * references.
     */
    public Vertex2dGL (Vector2 vtx, Vector2 uv, Vector4 color){
        mPos.copy(vtx);
        mUv.copy(uv);
        mColor.copy(color);
    }
}
