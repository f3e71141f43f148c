package collada;

import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

/** Base interaction gestures class. */
public abstract class BaseGesture implements VolumeManipulator.Gesture {

    /**
     * A factor of 0 means zoom-out steps are not scaled.
     */
    public float getZoomOutFactor() {
        return this.zoomOutFactor;
    }

    /**
     * Moves the model by the specified number of pixels.
     *
     * @param dx the number of pixels to move the model on the x-axis of the screen.
     * @param dy the number of pixels to move the model on the y-axis of the screen.
     */
    public void move(int dx, int dy) {
        // A zero drag does nothing, which avoids building a translation for no movement.
        if (dx == 0 && dy == 0) return;
        View clientView = this.volumeManipulator.getView();
        PerspectiveProjection perspectiveProjection = clientView.projection.getPerspective();
        OrthographicProjection orthogonalProjection = clientView.projection.getOrthographic();
        float viewportWidth = clientView.viewport.width;
        float viewportHeight = clientView.viewport.height;
        float pixelWidth = 0, pixelHeight = 0;
        if (clientView.projection.isPerspective()) {// Perspective mode, we need to translate using the screen size.
            Vec3 center = new Vec3();
            Box sceneBounds = VolumeManipulator.getBoundingBox(this.volumeManipulator.getVolume());
            // With no bounds the center stays at the origin, so only the manipulator position sets
            // the depth.
            if (sceneBounds != null) sceneBounds.getCenter(center);
            float zNear = perspectiveProjection.getZNear();
            float offset = MathFunc.abs(center.add(volumeManipulator.getPosition()).z);
            // This can be negative when the offset is larger than zNear; the plane size is then
            // taken at that signed distance.
            float distanceToControlPoint = zNear - offset;
            // Measure the world size of a pixel at the controlPoint distance from the camera.
            pixelWidth = perspectiveProjection.getPlaneSize(distanceToControlPoint).x / viewportWidth;
            pixelHeight = perspectiveProjection.getPlaneSize(distanceToControlPoint).y / viewportHeight;
        } else {//Orthographic mode, we need to translate using the viewing frustum
            float zoom = orthogonalProjection.getZoom();
            float mx = orthogonalProjection.getRight();
            float lx = orthogonalProjection.getLeft();
            // Negated so that dragging moves the model with the cursor; wider or more zoomed
            // frustums move further per pixel.
            pixelWidth = -(mx - lx) * zoom / viewportWidth;
            float mt = orthogonalProjection.getTop();
            float bt = orthogonalProjection.getBottom();
            pixelHeight = -(mt - bt) * zoom / viewportHeight;
        }
        this.volumeManipulator.translate(new Vec3(dx * pixelWidth, dy * pixelHeight, 0));
    }

    public void rotate(Vec3 delta, float scale) {
        // A zero scale gives no rotation.
        if (scale == 0) return;

        // Convert the value to radian
        float radian = MathFunc.toRadians(scale);

        // Build the rotation from the delta angles
        Quat r = new Quat();
        r.setAnglesXYZ(radian * delta.x, radian * delta.y, radian * delta.z);
        // The new rotation is applied before the current one, so the deltas act in the model's
        // frame; rotateWorld uses the opposite order.
        r.multiply(r, volumeManipulator.getRotation());
        volumeManipulator.setRotation(r);
    }

    public void rotateWorld(Vec3 axis, float angle) {
        if (angle == 0) return;

        // Convert the value to radian
        float radian = MathFunc.toRadians(angle);

        // Build the rotation around the given axis
        Quat r = new Quat();
        r.setAxisAngle(axis, radian);
        // The current rotation is applied first, so the axis is taken in world space.
        r.multiply(volumeManipulator.getRotation(), r);
        volumeManipulator.setRotation(r);
    }

    @Override
    public void setVolumeManipulator(VolumeManipulator volumeManipulator) {
        this.volumeManipulator = volumeManipulator;
    }

    public void setZoomOutFactor(float zoomOutFactor) {
        this.zoomOutFactor = zoomOutFactor;
    }

    public void zoom(int dy) {
        if (dy == 0) return;
        View clientView = volumeManipulator.getView();
        OrthographicProjection orthogonalProjection = clientView.projection.getOrthographic();
        Box sceneBounds = VolumeManipulator.getBoundingBox(volumeManipulator.getVolume());
        // Without bounds the diagonal is 1, so zoom speed still scales with the distance to the
        // pivot.
        float diagonalLength = sceneBounds != null ? sceneBounds.getSize(new Vec3()).magnitude() : 1;

        // Calculate the change in units.
        float unitsOfChange = (float) dy / clientView.viewport.height;
        Vec3 scaledLookUp = new Vec3();
        scaledLookUp.add(volumeManipulator.getPosition(), volumeManipulator.getPivot());
        // Scales by the larger of the pivot distance and the scene diagonal, so small scenes seen
        // from far away still zoom at a usable speed.
        unitsOfChange *= MathFunc.max(scaledLookUp.magnitude(), diagonalLength);
        // Only positive (outward) motion is scaled by the zoom-out factor.
        if (unitsOfChange > 0 && zoomOutFactor != 0) unitsOfChange *= zoomOutFactor;
        // Move along the Z axis in perspective mode.
        if (clientView.projection.isPerspective()) {
            volumeManipulator.translate(new Vec3(0, 0, unitsOfChange));
        } else {
            // Zoom in orthographic mode.
            float mx = orthogonalProjection.getRight(), lx = orthogonalProjection.getLeft();
            float frustumWidth = mx - lx;
            float currentZoom = orthogonalProjection.getZoom();
            // The change is negated so that positive dy lowers the orthographic zoom, in step with
            // the perspective case.
            float unitsOnPlaneSize = unitsOfChange * -1.5f;
            float newZoom = currentZoom + unitsOnPlaneSize / frustumWidth;
            orthogonalProjection.setZoom(newZoom);
        }
    }

    // Protected Members
    protected VolumeManipulator volumeManipulator;

    // Private Members
    private float zoomOutFactor;
}
