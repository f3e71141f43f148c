/*
 * Lets the object manipulator's gizmo move and turn a spline control point. getTransform turns the
 * point into a gizmo transform. In tangent mode, the rotation looks along the tangent and the z
 * scale holds the tangent's length; otherwise the point's own rotation and scale are copied.
 * setTransform maps back the other way, using the mode recorded by the last getTransform call, and
 * then notifies the spline editor. getVolume gives the picking volume, sized from the camera's
 * reference size.
 */
package ixledex.editor.ui.screen.asset.spline;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.ObjectManipulator;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.spline.ControlPoint;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class ControlPointManipulator implements ObjectManipulator.IObjectWrapper {

    @Inject
    private ScreenController screenController;

    @Inject
    private Editor editor;

    private final SplineEditor splineEditor;
    private final ControlPoint controlPoint;

    /**
     * While the editor reports selection editing, this keeps the size computed earlier instead of
     * recomputing it.
     */
    private float toolSize = 10f;
    private final Vec3 _vec = new Vec3();
    private final Quat _q = new Quat();


    /**
     * inject must run first because screenController is read on the next line. The spline editor
     * is captured once, here.
     */
    public ControlPointManipulator(WorldEditorModule tool, ControlPoint controlPoint) {
        tool.getTool().inject(this);
        this.splineEditor = screenController.getSplineEditor();
        this.controlPoint = controlPoint;
    }

    public final boolean isEditOrientation() {
        return splineEditor.editMode == 1;
    }

    public final boolean isEditTangent() {
        return splineEditor.editMode == 0;
    }


    @Override
    public final IVolume getVolume(int options) {
        // BOX is used unless options already name a volume type.
        options = VolumeOptions.withDefaultType(options, VolumeType.BOX);
        if (!editor.isSelectionEditing()) {
            // The size is ten times the camera's reference size at the point; for example, a
            // reference size of 0.5 gives a 5-unit volume.
            toolSize = editor.getCurrentCameraManager().getRefSize(controlPoint.getTransform().getPosition(new Vec3())) * 10;
        }
        IVolume volume = Volumes.createVolume(VolumeOptions.getType(options), toolSize);
        // With the oriented flag, the volume is returned as is; otherwise it is placed with the
        // control point's transform.
        if (VolumeOptions.hasOrientedFlag(options)) {
            return volume;
        } else {
            return OrientedVolume.of(volume, controlPoint.getTransform());
        }
    }

    // Edit mode used by the last getTransform call, so setTransform applies changes the same way
    private boolean lastEditTangent;

    @Override
    public void start() {

    }

    @Override
    public final Transform getTransform(Transform storeIn) {
        Transform transform = controlPoint.getTransform();
        storeIn.setPosition(transform.getPosition(new Vec3()));
        lastEditTangent = isEditTangent();
        if (lastEditTangent) {
            Mat4x4 mat4x4 = new Mat4x4();
            // This looks from the point toward the point plus its tangent, with Y as up, so the
            // resulting rotation faces along the tangent.
            mat4x4.lookAt(transform.getPosition(new Vec3()), transform.getPosition(new Vec3()).add(controlPoint.getTangent()), Vec3.AXIS_Y);
            mat4x4.getLookAtRotation(_q);
            storeIn.setRotation(_q);
            // The z scale carries the tangent length, so a tangent of (0,0,3) gives a scale of
            // (1,1,3). At a magnitude of exactly 1, the scale of storeIn is left as it was.
            float mag = controlPoint.getTangent().magnitude();
            if (mag != 1) {
                storeIn.setScale(_vec.set(1, 1, mag));
            }
        } else {
            storeIn.setRotation(transform.getRotation(_q));
            storeIn.setScale(transform.getScale(_vec));
        }
        return storeIn;
    }

    @Override
    public void transform(Transform transform) {
        // Calling getTransform here also refreshes lastEditTangent before setTransform uses it.
        // The delta is then added onto the current transform.
        Transform current = getTransform(new Transform());
        boolean changed = current != null;
        if (changed) {
            current.add(current, transform);
            transform = current;
        }
        setTransform(transform);
    }

    @Override
    public void setTransform(Transform transform) {
        Transform realTransform = controlPoint.getTransform();
        realTransform.setPosition(transform.getPosition(_vec));
        if (lastEditTangent) {
            // The tangent direction comes from the rotation's Z axis, and its length from the z
            // scale when there is one; a z scale of 3 gives a tangent of length 3. In this mode
            // the point's own rotation and scale stay unchanged.
            Vec3 axis = transform.getRotation(_q).getAxisZ(new Vec3());
            if (transform.hasScale()) {
                axis.multiply(transform.getScale(_vec).z);
            }
            controlPoint.setTangent(axis);
        } else {
            realTransform.setRotation(transform.getRotation(_q));
            realTransform.setScale(transform.getScale(_vec));
        }
        splineEditor.onExternalControlPointChange();
    }

    @Override
    public void end() {

    }
}
