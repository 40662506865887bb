/*
 * Turns an unordered set of 2D points into a triangle fan around their average point. Each point's
 * angle about that centre is measured and sorted, and each consecutive pair plus the centre
 * becomes one triangle, with the last point wrapping back to the first. Every vector it creates,
 * including the returned triangle corners, comes from Vector2Pool, so results last only until that
 * pool is released.
 */
package com.samsung.graphics.pageflipgl;

import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.vectorpool.Vector2Pool;

import java.util.ArrayList;
import java.util.Collections;

public class PageFaceGenerator {
    /**
     * Pairs a point with its angle about the centre so the points can be sorted. The constructor
     * copies the point into a pooled vector instead of keeping the caller's object.
     */
    public class PointInfo implements Comparable<PointInfo>{
        public float angle;
        public Vector2 point;

        public PointInfo(float angle,Vector2 pt){
            this.angle = angle;
            this.point = Vector2Pool.get(pt);
        }

        @Override
        public int compareTo(PointInfo comp) {
            // Sorts by descending angle, because the larger angle compares as smaller and so comes
            // first. Angles that are equal after truncation to whole degrees compare as equal.
            return this.angle == comp.angle ? 0 : this.angle < comp.angle ? 1: -1;
        }
    }

    /**
     * Averages the vertices by adding onto midpoint's current x and y, so the caller must pass a
     * zeroed vector. For example, (0,0), (2,0) and (2,2) give (4/3, 2/3). Null or fewer than three
     * vertices returns false and leaves midpoint untouched.
     */
    public boolean getMidPoint(Vector2[] vertices, Vector2 midpoint)
    {
        if((vertices == null) || vertices.length < 3)
            return false;

        int count = vertices.length;
        for(int n=0; n<count; n++)
        {
            midpoint.x += vertices[n].x;
            midpoint.y += vertices[n].y;
        }
        midpoint.x /= count;
        midpoint.y /= count;
        return true;
    }

    /**
     * Averages only the first vertexCount entries, so the array may be longer than the polygon.
     */
    public boolean getMidPoint(Vector2[] vertices, int vertexCount, Vector2 midpoint)
    {
        if((vertices == null) || vertexCount < 3)
            return false;

        for(int n=0; n<vertexCount; n++)
        {
            midpoint.x += vertices[n].x;
            midpoint.y += vertices[n].y;
        }
        midpoint.x /= vertexCount;
        midpoint.y /= vertexCount;
        return true;
    }

    public boolean getMidPoint(ArrayList<Vector2> vertices, int vertexCount, Vector2 midpoint)
    {
        if((vertices == null) || vertexCount < 3)
            return false;

        for(int n=0; n<vertexCount; n++)
        {
            midpoint.x += vertices.get(n).x;
            midpoint.y += vertices.get(n).y;
        }
        midpoint.x /= vertexCount;
        midpoint.y /= vertexCount;
        return true;
    }

    public Vector2[] computeVertices(Vector2[] vertices)
    {
        if((vertices == null) || vertices.length < 3)
            return null;

        int count = vertices.length;
        Vector2 midpoint = Vector2Pool.get();

        getMidPoint(vertices, midpoint);
        Vector2 Ybasis = Vector2Pool.get(0.0f, 1.0f);

        ArrayList<PointInfo> infors = new ArrayList<>();

        Vector2 v = Vector2Pool.get();
        for(int n=0; n<count; n++)
        {
            v.x = vertices[n].x - midpoint.x;
            v.y = vertices[n].y - midpoint.y;
            v.normalize();
            // v has unit length, so its dot with (0,1) is v.y, and acos gives the angle from +Y in
            // 0..180 degrees. Points with positive x are mirrored to 360 minus that angle, so
            // (-1,0) gets 90, (0,-1) gets 180 and (1,0) gets 270.
            int idegree = (int)Math.toDegrees((float)Math.acos(v.getDot(Ybasis)));
            if(v.x > 0)
                idegree = 360 - idegree;

            infors.add(new PointInfo((float)idegree, vertices[n]));
        }

        // Order points by angle around the midpoint, then build a triangle fan
        Collections.sort(infors);
        // Holds three entries per point. For the square (0,1), (-1,0), (0,-1), (1,0) around (0,0),
        // the angles 0, 90, 180 and 270 sort to (1,0), (0,-1), (-1,0), (0,1). That gives four
        // triangles and 12 entries, the last joining (0,1) back to (1,0).
        Vector2[] result = new Vector2[count * 3];
        int idx = 0;
        for(int n=0; n<count; n++){
            int subk;
            if(n >= count - 1)
                subk = 0;
            else
                subk = n + 1;
            result[idx++] = Vector2Pool.get(infors.get(n).point);
            result[idx++] = Vector2Pool.get(infors.get(subk).point);
            result[idx++] = Vector2Pool.get(midpoint);
        }
        return result;
    }

    /**
     * Writes into a caller-supplied array and returns the entry count, 3 × vertexCount, or 0 when
     * the input is rejected. result must have at least that many slots.
     */
    public int computeOptVertices(ArrayList<Vector2> vertices, int vertexCount, Vector2[] result)
    {
        if((vertices == null) || vertexCount < 3)
            return 0;

        Vector2 midpoint = Vector2Pool.get();

        getMidPoint(vertices, vertexCount, midpoint);

        Vector2 Ybasis = Vector2Pool.get(0.0f, 1.0f);
        ArrayList<PointInfo> infors = new ArrayList<>();

        Vector2 v = Vector2Pool.get();
        Vector2 p;
        for(int n=0; n<vertexCount; n++)
        {
            p = vertices.get(n);
            v.x = p.x - midpoint.x;
            v.y = p.y - midpoint.y;
            v.normalize();

            int idegree = (int)Math.toDegrees((float)Math.acos(v.getDot(Ybasis)));
            if(v.x > 0)
                idegree = 360 - idegree;

            infors.add(new PointInfo((float)idegree, p));
        }

        Collections.sort(infors);
        int idx = 0;
        for(int n=0; n<vertexCount; n++){
            int subk;
            if(n >= vertexCount - 1)
                subk = 0;
            else
                subk = n + 1;
            result[idx++] = Vector2Pool.get(infors.get(n).point);
            result[idx++] = Vector2Pool.get(infors.get(subk).point);
            result[idx++] = Vector2Pool.get(midpoint);
        }
        return idx;
    }

    /**
     * Same as the list version, reading vertices from an array. Its midpoint is requested already
     * zeroed, as getMidPoint requires.
     */
    public int computeOptVertices(Vector2[] vertices, int vertexCount, Vector2[] result)
    {
        if((vertices == null) || vertexCount < 3)
            return 0;

        Vector2 midpoint = Vector2Pool.get(0.0f, 0.0f);
        getMidPoint(vertices, vertexCount, midpoint);

        Vector2 Ybasis = Vector2Pool.get(0.0f, 1.0f);
        ArrayList<PointInfo> infors = new ArrayList<>();

        Vector2 v = Vector2Pool.get();
        Vector2 p;
        for(int n=0; n<vertexCount; n++)
        {
            p = vertices[n];
            v.x = p.x - midpoint.x;
            v.y = p.y - midpoint.y;
            v.normalize();
            int idegree = (int)Math.toDegrees((float)Math.acos(v.getDot(Ybasis)));
            if(v.x > 0)
                idegree = 360 - idegree;
            infors.add(new PointInfo((float)idegree, p));
        }

        Collections.sort(infors);
        int idx = 0;
        for(int n=0; n<vertexCount; n++){
            int subk;
            if(n >= vertexCount - 1)
                subk = 0;
            else
                subk = n + 1;
            result[idx++] = Vector2Pool.get(infors.get(n).point);
            result[idx++] = Vector2Pool.get(infors.get(subk).point);
            result[idx++] = Vector2Pool.get(midpoint);
        }
        return idx;
    }
}
