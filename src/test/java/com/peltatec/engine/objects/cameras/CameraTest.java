package com.peltatec.engine.objects.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.peltatec.math.Matrix44F;
import com.peltatec.math.geom.Vec3F;

import org.junit.Test;

/**
 * The page renderer's camera: placed as PTERendererDA places it for a 720x1280 view (standing
 * at twice the near distance, frustum bounds a quarter of the view), the page plane z = 0 must
 * fill the view exactly.
 */
public class CameraTest {

    private static void assertMaps(Matrix44F viewProjection, float x, float y, float z,
            float ndcX, float ndcY) {
        Vec3F ndc = Matrix44F.getProduct(new Vec3F(x, y, z), viewProjection);
        assertEquals(ndcX, ndc.vx(), 1e-4f);
        assertEquals(ndcY, ndc.vy(), 1e-4f);
    }

    @Test
    public void perspectiveFrustumMapsThePagePlaneOntoTheView() {
        Camera cam = new Camera();
        cam.setCamPosition(360, 640, 1440);
        cam.setFrustum(-180, 180, -320, 320, 720, 7200);
        cam.animate(0f);
        Matrix44F viewProjection = Matrix44F.getProduct(cam.getViewMatrix(), cam.projectionMatrix());

        assertMaps(viewProjection, 0, 0, 0, -1, -1);
        assertMaps(viewProjection, 720, 1280, 0, 1, 1);
        assertMaps(viewProjection, 360, 640, 0, 0, 0);
        // near and far planes go to depth -1 and 1
        assertEquals(-1f, Matrix44F.getProduct(new Vec3F(360, 640, 720), viewProjection).vz(), 1e-4f);
        assertEquals(1f, Matrix44F.getProduct(new Vec3F(360, 640, -5760), viewProjection).vz(), 1e-3f);
    }

    @Test
    public void fieldOfViewAndOrthographicFrustums() {
        Camera cam = new Camera();
        // 90 degrees at near 1 reaches y = 1, and twice that in x for aspect 2
        cam.setFrustum(90f, 2f, 1f, 10f);
        assertMaps(cam.projectionMatrix(), 2, 1, -1, 1, 1);
        assertFalse(cam.setFrustum(-1, 1, -1, 1, 0, 10));

        Camera ortho = new Camera(com.peltatec.util.camera.Frustum.FrustumType.ORTHOGRAPHIC);
        ortho.setFrustum(0, 720, 0, 1280, -1, 1);
        assertMaps(ortho.projectionMatrix(), 720, 0, 0, 1, -1);
    }
}
