/*
 * Maps the DEFAULT, BOX, SPHERE, CYLINDER and CAPSULE volume types, by ordinal, to the case
 * numbers 1 to 5.
 */
package collada;

import com.ixledex.visibility.VolumeType;

public final class VolumeTypeSwitchMap {
    /**
     * Every ordinal has a slot. A type not listed, or one whose lookup throws the caught
     * NoSuchFieldError, stays 0.
     */
    public static final int[] VOLUME_TYPE_CASES = new int[VolumeType.values().length];

    static {
        try {
            VOLUME_TYPE_CASES[VolumeType.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            VOLUME_TYPE_CASES[VolumeType.BOX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            VOLUME_TYPE_CASES[VolumeType.SPHERE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            VOLUME_TYPE_CASES[VolumeType.CYLINDER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            VOLUME_TYPE_CASES[VolumeType.CAPSULE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
