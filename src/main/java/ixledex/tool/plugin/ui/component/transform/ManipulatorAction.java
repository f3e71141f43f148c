/*
 * Turns key presses and left-button drags into interactive translate, rotate and scale edits of
 * the manipulator's transform. A pick starts in onPick, which snapshots the current transform into
 * pickStartTransform, asks the renderer for a reference point and locks the renderer's events.
 * Each drag stores screen points, projects them into 3D through the view and dispatches on pickId
 * to one operation. Every operation first restores the snapshot and then applies the whole delta
 * from it, so repeated drag events never compound. Release commits a TransformHistoryEvent when
 * the transform changed, cancel restores the snapshot, and both end with onPick(null).
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.ui.component.transform.event.TransformHistoryEvent;
import ixledex.tool.util.ProjectionUtil;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Check;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

public class ManipulatorAction implements MouseListener, MouseMotionListener, KeyListener {

    /**
     * Source of the service, view and component, and the receiver of the pick points the
     * operations report for on-screen feedback.
     */
    private final ManipulatorRenderer manipulatorRenderer;

    /**
     * Handle under the cursor or being dragged; set alone it only means hover, and together with
     * pickStartTransform it means a pick is running.
     */
    private ManipulatorPickID pickId;
    /**
     * Screen point of the first drag event of the current pick; it is set once and stays the
     * anchor until resetStates clears it.
     */
    private Point pickStart;
    private Point pickCurrent;
    /**
     * Set from Ctrl (pickAccurate) and Shift (pickAccurateFine) on each drag; when both are held,
     * the fine snapping wins in every operation.
     */
    private boolean pickAccurate;
    private boolean pickAccurateFine;
    private Vec3 pickStartPos;
    private Vec3 pickCurrentPos;
    /**
     * Transform captured when the pick began; it supplies local axes and the scale centre, is
     * restored before each delta, and is the cancel target.
     */
    private Transform pickStartTransform;
    /**
     * 3D point from the renderer for the current handle; it sets the depth for mouse projection
     * and is the origin of the constraint line or plane.
     */
    private Vec3 pickRef;

    public ManipulatorAction(ManipulatorRenderer manipulatorRenderer) {
        this.manipulatorRenderer = manipulatorRenderer;
    }

    public ManipulatorPickID getPickId() {
        return pickId;
    }

    // #############################################
    // EVENTS
    // #############################################

    @Override
    public boolean keyPressed(KeyEvent e) {
        ManipulatorComponent component = manipulatorRenderer.getManipulatorComponent();
        if (!component.isRenderingAndEnabled())
            return false;

        // Modified keys are left unconsumed (false), so other listeners can handle combinations
        // such as Ctrl+S.
        if (e.isControlDown() || e.isShiftDown()) {
            return false;
        }

        // T, R and S switch the mode and cancel any pick on the first press, and start a pick in
        // that mode on the second; R has no free-rotation id, so it starts on the X axis.
        switch (e.getKeyCode()) {
            case 84: { // T
                if (component.getManipulatorMode() != ManipulatorMode.TRANSLATE) {
                    cancelPicking();
                    component.setManipulatorMode(ManipulatorMode.TRANSLATE);
                    return true;
                } else {
                    return onPickChangedTo(ManipulatorPickID.TRANSLATE);
                }
            }
            case 82: { // R
                if (component.getManipulatorMode() != ManipulatorMode.ROTATE) {
                    cancelPicking();
                    component.setManipulatorMode(ManipulatorMode.ROTATE);
                    return true;
                } else {
                    return onPickChangedTo(ManipulatorPickID.ROTATE_X);
                }
            }
            case 83: { // S
                if (component.getManipulatorMode() != ManipulatorMode.SCALE) {
                    cancelPicking();
                    component.setManipulatorMode(ManipulatorMode.SCALE);
                    return true;
                } else {
                    return onPickChangedTo(ManipulatorPickID.SCALE);
                }
            }
            // While picking, X keeps the kind of operation and only changes its axis; otherwise it
            // starts an axis pick in the current mode. An id of no known kind falls through to
            // false.
            case 88: { // X
                if (isPicking()) {
                    if (pickId.isTranslation()) {
                        return onPickChangedTo(ManipulatorPickID.TRANSLATE_X);
                    } else if (pickId.isRotation()) {
                        return onPickChangedTo(ManipulatorPickID.ROTATE_X);
                    } else if (pickId.isScale()) {
                        return onPickChangedTo(ManipulatorPickID.SCALE_X);
                    }
                } else {
                    switch (component.getManipulatorMode()) {
                        case TRANSLATE:
                            return onPickChangedTo(ManipulatorPickID.TRANSLATE_X);
                        case ROTATE:
                            return onPickChangedTo(ManipulatorPickID.ROTATE_X);
                        case SCALE:
                            return onPickChangedTo(ManipulatorPickID.SCALE_X);
                    }
                }
                break;
            }
            case 89: { // Y
                if (isPicking()) {
                    if (pickId.isTranslation()) {
                        return onPickChangedTo(ManipulatorPickID.TRANSLATE_Y);
                    } else if (pickId.isRotation()) {
                        return onPickChangedTo(ManipulatorPickID.ROTATE_Y);
                    } else if (pickId.isScale()) {
                        return onPickChangedTo(ManipulatorPickID.SCALE_Y);
                    }
                } else {
                    switch (component.getManipulatorMode()) {
                        case TRANSLATE:
                            return onPickChangedTo(ManipulatorPickID.TRANSLATE_Y);
                        case ROTATE:
                            return onPickChangedTo(ManipulatorPickID.ROTATE_Y);
                        case SCALE:
                            return onPickChangedTo(ManipulatorPickID.SCALE_Y);
                    }
                }
                break;
            }
            case 90: { // Z
                if (isPicking()) {
                    if (pickId.isTranslation()) {
                        return onPickChangedTo(ManipulatorPickID.TRANSLATE_Z);
                    } else if (pickId.isRotation()) {
                        return onPickChangedTo(ManipulatorPickID.ROTATE_Z);
                    } else if (pickId.isScale()) {
                        return onPickChangedTo(ManipulatorPickID.SCALE_Z);
                    }
                } else {
                    switch (component.getManipulatorMode()) {
                        case TRANSLATE:
                            return onPickChangedTo(ManipulatorPickID.TRANSLATE_Z);
                        case ROTATE:
                            return onPickChangedTo(ManipulatorPickID.ROTATE_Z);
                        case SCALE:
                            return onPickChangedTo(ManipulatorPickID.SCALE_Z);
                    }
                }
                break;
            }
        }
        return false;
    }

    // #############################################
    // MOUSE EVENTS
    // #############################################

    @Override
    public boolean mouseDragged(MouseEvent e) {
        // Only the left button drives a pick, and only after onPick has taken the start snapshot.
        if (isPicking() && e.getButton() == 1) {
            onMouseAt(new Point(e.getX(), e.getY()), e.isControlDown(), e.isShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent e) {
        // The release position is applied first, so the last motion is in the committed result.
        if (isPicking() && e.getButton() == 1) {
            onMouseAt(new Point(e.getX(), e.getY()), e.isControlDown(), e.isShiftDown());
            applyPicking();
            return true;
        }
        return false;
    }

    // #############################################
    // PICKING LOGIC
    // #############################################

    public boolean isPicking() {
        // Hovering sets only pickId, so the start snapshot is what tells a real pick apart from a
        // hover.
        return pickId != null && pickStartTransform != null;
    }

    public boolean isPicking(ManipulatorPickID pickId) {
        return isPicking() && this.pickId == pickId;
    }

    /**
     * Unlike isPicking(id), this is also true while the handle is merely hovered.
     */
    public boolean isOverOrPicking(ManipulatorPickID pickId) {
        return this.pickId == pickId;
    }

    public void onOver(ManipulatorPickID pickId) {
        this.pickId = pickId;
    }

    /**
     * For a non-null id, the snapshot is taken only when no pick is running. Switching axes
     * mid-pick therefore keeps the original start transform and pickStart, and only pickRef is
     * fetched again for the new handle. A null id clears all state and unlocks the renderer's
     * events.
     */
    public void onPick(ManipulatorPickID pickId) {
        this.pickId = pickId;

        if (this.pickId != null) {
            if (pickStartTransform == null) {
                resetStates();
                pickStartTransform = manipulatorRenderer.getManipulatorService().getTransform();
            }
            pickRef = manipulatorRenderer.getPoint(this.pickId, true);
            manipulatorRenderer.lockEvents();
        } else {
            resetStates();
            manipulatorRenderer.unlockEvents();
        }
    }

    public void applyPicking() {
        if (isPicking()) {
            ManipulatorService service = manipulatorRenderer.getManipulatorService();
            Transform newValue = service.getTransform();
            // A history event is sent only for a real change, so a click without movement leaves
            // no undo entry.
            if (!pickStartTransform.equals(newValue)) {
                manipulatorRenderer.getManipulatorComponent().getTool().dispatchEvent(new TransformHistoryEvent(service.getTransformable(), pickStartTransform, newValue));
            }
            onPick(null);
        }
    }

    public void cancelPicking() {
        if (isPicking()) {
            ManipulatorService service = manipulatorRenderer.getManipulatorService();
            if (service != null)
                service.setTransform(pickStartTransform);
        }
        // This runs even when no pick is active, which also clears a hover id and unlocks events.
        onPick(null);
    }

    private void resetStates() {
        pickStartTransform = null;
        pickRef = null;

        pickStart = null;
        pickCurrent = null;
        pickStartPos = null;
        pickCurrentPos = null;

        // Passing null clears the value text shown while editing.
        manipulatorRenderer.getManipulatorComponent().getEditingValueConsumer().accept(null);
    }

    /**
     * Restores the snapshot first, so the effect of the previous operation is dropped. It then
     * recomputes right away from the stored mouse points, so the new constraint applies to the
     * drag already made. It returns false when the id is unchanged, leaving the key unconsumed.
     */
    boolean onPickChangedTo(ManipulatorPickID targetPickId) {
        if (pickId != targetPickId) {
            if (pickStartTransform != null) {
                manipulatorRenderer.getManipulatorService().setTransform(pickStartTransform);
            }
            onPick(targetPickId);
            onPickingChanged();
            return true;
        }
        return false;
    }

    private void onMouseAt(Point pos, boolean accurate, boolean accurateFine) {
        // Fails fast if a drag reaches here without a started pick.
        Check.checkState(isPicking());

        // The first drag event becomes the anchor, so displacement is measured from it rather than
        // from the press.
        if (pickStart == null)
            pickStart = pos;
        pickCurrent = pos;
        pickAccurate = accurate;
        pickAccurateFine = accurateFine;

        onPickingChanged();
    }

    private void onPickingChanged() {
        // A pick started by key has no mouse points yet, so nothing is applied until the first
        // drag.
        if (pickStart != null && pickCurrent != null) {
            // Both points are projected again each time because pickRef can change when the axis
            // switches.
            pickStartPos = ProjectionUtil.mouseTo3DPoint(pickStart, pickRef, manipulatorRenderer.getView());
            pickCurrentPos = ProjectionUtil.mouseTo3DPoint(pickCurrent, pickRef, manipulatorRenderer.getView());

            boolean local = manipulatorRenderer.getManipulatorType().isLocal();
            switch (pickId) {
                case TRANSLATE: {
                    translate();
                    break;
                }
                case TRANSLATE_X: {
                    translateAxis(Vec3.AXIS_X, local);
                    break;
                }
                case TRANSLATE_Y: {
                    translateAxis(Vec3.AXIS_Y, local);
                    break;
                }
                case TRANSLATE_Z: {
                    translateAxis(Vec3.AXIS_Z, local);
                    break;
                }
                // Plane ids pass the plane's normal: XY uses Z, XZ uses Y and YZ uses X.
                case TRANSLATE_XY: {
                    translatePlane(Vec3.AXIS_Z, local);
                    break;
                }
                case TRANSLATE_XZ: {
                    translatePlane(Vec3.AXIS_Y, local);
                    break;
                }
                case TRANSLATE_YZ: {
                    translatePlane(Vec3.AXIS_X, local);
                    break;
                }
                case ROTATE_X: {
                    rotate(Vec3.AXIS_X, local);
                    break;
                }
                case ROTATE_Y: {
                    rotate(Vec3.AXIS_Y, local);
                    break;
                }
                case ROTATE_Z: {
                    rotate(Vec3.AXIS_Z, local);
                    break;
                }
                case SCALE: {
                    scale(local);
                    break;
                }
                case SCALE_X: {
                    scale(Vec3.AXIS_X, local);
                    break;
                }
                case SCALE_Y: {
                    scale(Vec3.AXIS_Y, local);
                    break;
                }
                case SCALE_Z: {
                    scale(Vec3.AXIS_Z, local);
                    break;
                }
                case SCALE_XY: {
                    scale(Vec3.PLANE_XY, local);
                    break;
                }
                case SCALE_XZ: {
                    scale(Vec3.PLANE_XZ, local);
                    break;
                }
                case SCALE_YZ: {
                    scale(Vec3.PLANE_YZ, local);
                    break;
                }
            }
        }
    }

    /**
     * The free move is the raw difference of the two mouse points, both projected at pickRef's
     * depth.
     */
    private void translate() {
        Vec3 diff = new Vec3();
        diff.subtract(pickCurrentPos, pickStartPos);
        doTranslate(diff);

        manipulatorRenderer.setPickPosOrigin(pickRef);
        manipulatorRenderer.setPickPosStart(pickStartPos);
        manipulatorRenderer.setPickPosEnd(pickCurrentPos);
    }

    private void translateAxis(Vec3 axis, boolean local) {
        // In local mode the world axis is turned by the start rotation, so the constraint follows
        // the object's orientation from when the pick began.
        if (local) {
            Vec3 tmp = new Vec3();
            pickStartTransform.getRotation(new Quat()).rotate(tmp, axis);
            axis = tmp;
        }
        // Both points are projected onto the line through pickRef along the axis, so the
        // difference lies along that axis only.
        Line line = new Line();
        line.setDirection(pickRef, axis);
        Vec3 start = ProjectionUtil.projToLine(line, pickStartPos, manipulatorRenderer);
        Vec3 end = ProjectionUtil.projToLine(line, pickCurrentPos, manipulatorRenderer);
        Vec3 diff = new Vec3();
        diff.subtract(end, start);
        doTranslate(diff);

        manipulatorRenderer.setPickPosOrigin(pickRef);
        manipulatorRenderer.setPickPosStart(start);
        manipulatorRenderer.setPickPosEnd(end);
    }

    private void translatePlane(Vec3 axis, boolean local) {
        if (local) {
            Vec3 tmp = new Vec3();
            pickStartTransform.getRotation(new Quat()).rotate(tmp, axis);
            axis = tmp;
        }
        Plane plane = new Plane();
        plane.setFromNormal(axis, pickRef);
        Vec3 start = ProjectionUtil.projToPlane(plane, pickStartPos, manipulatorRenderer);
        Vec3 end = ProjectionUtil.projToPlane(plane, pickCurrentPos, manipulatorRenderer);
        Vec3 diff = new Vec3();
        diff.subtract(end, start);
        doTranslate(diff);

        manipulatorRenderer.setPickPosOrigin(pickRef);
        manipulatorRenderer.setPickPosStart(start);
        manipulatorRenderer.setPickPosEnd(end);
    }

    /**
     * Snapping keeps the direction and truncates the length. For example, 3.47 becomes 3.4 with
     * Shift (34 / 10) and 3 with Ctrl; the shown value is the snapped length.
     */
    private void doTranslate(Vec3 diff) {
        float length = diff.magnitude();
        if (pickAccurateFine) {
            length = (int) (10 * length);
            length = length / 10;
            diff.magnitude(length);
        } else if (pickAccurate) {
            length = (int) length;
            diff.magnitude(length);
        }
        displayValue(length + " unit");

        ManipulatorService manipulatorService = manipulatorRenderer.getManipulatorService();
        manipulatorService.setTransform(pickStartTransform);
        // A length snapped down to 0 leaves the restored start transform unchanged.
        if (length != 0) {
            manipulatorService.translate(diff);
        }
        manipulatorRenderer.getManipulatorComponent().syncPosition();
    }

    private void rotate(Vec3 axis, boolean local) {
        Vec3 orientedAxis;
        if (local) {
            orientedAxis = new Vec3();
            pickStartTransform.getRotation(new Quat()).rotate(orientedAxis, axis);
        } else {
            orientedAxis = axis;
        }

        // Both points go onto the plane through pickRef normal to the axis, and the vectors from
        // pickRef give the swept angle around that axis.
        Plane plane = new Plane();
        plane.setFromNormal(orientedAxis, pickRef);
        Vec3 start = ProjectionUtil.projToPlane(plane, pickStartPos, manipulatorRenderer);
        Vec3 end = ProjectionUtil.projToPlane(plane, pickCurrentPos, manipulatorRenderer);

        start.subtract(pickRef);
        end.subtract(pickRef);

        Vec3 startVector = plane.projectVector(new Vec3(), start);
        Vec3 endVector = plane.projectVector(new Vec3(), end);

        startVector.normalize();
        endVector.normalize();

        float angle = startVector.angleOriented(endVector, orientedAxis);
        float angleDegrees = MathFunc.toDegrees(angle);
        // Negative angles wrap into 0 to 360. For example, -30 becomes 330 and is shown as "330.0
        // ° [-30.0 °]", the bracket giving the negative equivalent.
        if (angleDegrees < 0.0f) {
            angleDegrees += 360;
        }
        // With Shift the degrees are truncated to whole values (47.8 to 47). With Ctrl they drop
        // to a multiple of five (47.8 / 5 = 9.56, so 9, then 45).
        if (pickAccurateFine) {
            angleDegrees = (int) angleDegrees;
            angle = MathFunc.toRadians(angleDegrees);
        } else if (pickAccurate) {
            int fiveDegree = (int) (angleDegrees / 5);
            angleDegrees = fiveDegree * 5;
            angle = MathFunc.toRadians(angleDegrees);
        }
        displayValue(angleDegrees + " ° [" + (angleDegrees - 360) + " °]");

        ManipulatorService manipulatorService = manipulatorRenderer.getManipulatorService();
        manipulatorService.setTransform(pickStartTransform);
        if (angle != 0) {
            // The quaternion is built from the unrotated axis, and the frame is chosen only by the
            // !local argument passed to the service.
            manipulatorService.rotate(new Quat().setAxisAngle(axis, angle), !local);
        }
        manipulatorRenderer.getManipulatorComponent().syncRotation();
        // The offsets are normalized only after use, to give the renderer start and end directions
        // for the rotation feedback.
        start.normalize();
        end.normalize();
        manipulatorRenderer.setPickRotOrigin(pickRef);
        manipulatorRenderer.setPickRotDirStart(start);
        manipulatorRenderer.setPickRotDirEnd(end);
    }

    /**
     * Uniform scale projects the drag onto the line through the object's start position along Z,
     * or along local Z.
     */
    private void scale(boolean local) {
        Vec3 axis = Vec3.AXIS_Z;
        if (local) {
            axis = new Vec3();
            pickStartTransform.getRotation(new Quat()).rotate(axis, Vec3.AXIS_Z);
        }

        Vec3 transformationPos = pickStartTransform.getPosition(new Vec3());
        Line line = new Line();
        line.setDirection(transformationPos, axis);
        Vec3 start = ProjectionUtil.projToLine(line, pickStartPos, manipulatorRenderer);
        Vec3 end = ProjectionUtil.projToLine(line, pickCurrentPos, manipulatorRenderer);
        manipulatorRenderer.setPickSclEnd(end);

        Vec3 diff = new Vec3().subtract(end, start);
        float ctrl = 0.05f;
        // Signed drag distance times 0.05 gives the factor. For example, 4 units along the axis
        // gives 0.2 and a scale of (1.2, 1.2, 1.2) with 120 %, while dragging against the axis
        // gives a negative factor.
        float signAddon = MathFunc.sign(axis.dot(diff)) * diff.magnitude() * ctrl;

        applyScaleRelative(Vec3.ONE, signAddon, true);
    }

    /**
     * The scale factor is the ratio of the end point's distance to the start point's distance from
     * the object's start position, both measured along the axis.
     */
    private void scale(Vec3 axis, boolean local) {
        Vec3 orientedAxis;
        if (local) {
            orientedAxis = new Vec3();
            pickStartTransform.getRotation(new Quat()).rotate(orientedAxis, axis);
        } else {
            orientedAxis = axis;
        }

        Vec3 transformationPos = pickStartTransform.getPosition(new Vec3());
        Line line = new Line();
        line.setDirection(transformationPos, orientedAxis);

        Vec3 scaleFactorStart = ProjectionUtil.projToLine(line, pickStartPos, manipulatorRenderer);
        Vec3 scaleFactorEnd = ProjectionUtil.projToLine(line, pickCurrentPos, manipulatorRenderer);

        manipulatorRenderer.setPickSclStart(scaleFactorStart);
        manipulatorRenderer.setPickSclEnd(scaleFactorEnd);

        Vec3 distStart = new Vec3().subtract(scaleFactorStart, transformationPos);
        Vec3 distEnd = new Vec3().subtract(scaleFactorEnd, transformationPos);

        float distStartLength = distStart.magnitude();
        float distEndLength = distEnd.magnitude();
        // For example, a start 2 from the centre and an end 3 from it gives a quotient of 1.5 and
        // a factor of 0.5. If the end crosses to the other side, the dot product makes the
        // quotient negative.
        float quotient = MathFunc.sign(distStart.dot(distEnd)) * distEndLength / distStartLength;
        float scaleFactor = quotient - 1.0f;

        // The unrotated axis is passed on, and local picks scaleLocal or scaleWorld below.
        applyScaleRelative(axis, scaleFactor, local);
    }

    private void applyScaleRelative(Vec3 axis, float scaleFactor, boolean local) {
        // With Shift the factor steps by 0.01 (0.4678 to 0.46). With Ctrl it steps by 0.05 (0.4678
        // * 100 / 5 = 9.356, so 9, then 0.45, shown as 145.0 %).
        if (pickAccurateFine) {
            scaleFactor = (int) (scaleFactor * 100);
            scaleFactor = scaleFactor / 100;
        } else if (pickAccurate) {
            scaleFactor = (int) (scaleFactor * 100 / 5);
            scaleFactor = (scaleFactor * 5f) / 100;
        }
        float displayScalePercentage = (scaleFactor + 1) * 100;
        displayValue(displayScalePercentage + " %");

        ManipulatorService manipulatorService = manipulatorRenderer.getManipulatorService();
        manipulatorService.setTransform(pickStartTransform);
        if (scaleFactor != 0) {
            // The scale vector is ONE plus the factor times each component of axis. For example,
            // axis X with 0.5 gives (1.5, 1, 1).
            Vec3 scaleVec = new Vec3().addScale(Vec3.ONE, axis, scaleFactor);
            if (local) {
                manipulatorService.scaleLocal(scaleVec);
            } else {
                manipulatorService.scaleWorld(scaleVec);
            }
        }
        manipulatorRenderer.getManipulatorComponent().syncScale();
        // After world-space scaling, position and rotation are resynced as well as scale; after
        // local scaling, only scale is resynced.
        if (!local) {
            manipulatorRenderer.getManipulatorComponent().syncPosition();
            manipulatorRenderer.getManipulatorComponent().syncRotation();
        }
    }

    // #############################################
    // UTIL
    // #############################################

    private void displayValue(String value) {
        // Sends the text to the component's editing-value consumer, and resetStates sends null to
        // clear it.
        manipulatorRenderer.getManipulatorComponent().getEditingValueConsumer().accept(value);
    }
}
