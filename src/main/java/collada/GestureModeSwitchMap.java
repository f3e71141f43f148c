/*
 * Maps the ROTATE, MOVE and ZOOM gesture modes, by ordinal, to the case numbers 1, 2 and 3. Any
 * other mode, or one whose lookup throws NoSuchFieldError, keeps 0.
 */
package collada;

import com.ixledex.camera.VolumeManipulator;

public final class GestureModeSwitchMap {
    public static final int[] GESTURE_MODE_CASES = new int[VolumeManipulator.SimpleGesture.Mode.values().length];

    static {
        try {
            GESTURE_MODE_CASES[VolumeManipulator.SimpleGesture.Mode.ROTATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GESTURE_MODE_CASES[VolumeManipulator.SimpleGesture.Mode.MOVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            GESTURE_MODE_CASES[VolumeManipulator.SimpleGesture.Mode.ZOOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
