package collada;

import com.ixledex.camera.VolumeManipulator;

/**
 * Maps each gesture mode ordinal to a case number, where 1 to 3 stand for ROTATE, MOVE and ZOOM.
 */
public final class GestureModeSwitchMap {
    public static final int[] $SwitchMap$com$ixledex$camera$VolumeManipulator$SimpleGesture$Mode = new int[VolumeManipulator.SimpleGesture.Mode.values().length];

    static {
        // Each entry is wrapped on its own, so a missing enum constant leaves its slot at 0
        // instead of stopping class initialization.
        try {
            $SwitchMap$com$ixledex$camera$VolumeManipulator$SimpleGesture$Mode[VolumeManipulator.SimpleGesture.Mode.ROTATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$camera$VolumeManipulator$SimpleGesture$Mode[VolumeManipulator.SimpleGesture.Mode.MOVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$camera$VolumeManipulator$SimpleGesture$Mode[VolumeManipulator.SimpleGesture.Mode.ZOOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
