/*
 * Identifies which manipulator handle a pick hit: the origin, a whole translate or scale handle, a
 * single axis, or an axis plane. The three category tests cover every value except ORIGIN, which
 * none of them matches.
 */
package ixledex.tool.plugin.ui.component.transform;

/**
 * Indicator for picking axes of manipulators.
 */
public enum ManipulatorPickID {
    ORIGIN(false),

    TRANSLATE(false),
    TRANSLATE_X(false),
    TRANSLATE_Y(false),
    TRANSLATE_Z(false),
    TRANSLATE_XY(false),
    TRANSLATE_YZ(false),
    TRANSLATE_XZ(false),

    ROTATE_X(true),
    ROTATE_Y(true),
    ROTATE_Z(true),

    SCALE(false),
    SCALE_X(false),
    SCALE_Y(false),
    SCALE_Z(false),
    SCALE_XY(false),
    SCALE_XZ(false),
    SCALE_YZ(false)
    ;

    /**
     * True only for the three rotation axes; every other handle is built with false.
     */
    private final boolean showWithIndicator;

    ManipulatorPickID(boolean showWithIndicator) {
        this.showWithIndicator = showWithIndicator;
    }

    public boolean isShowWithIndicator() {
        return showWithIndicator;
    }

    public boolean isTranslation() {
        return this == TRANSLATE || this == TRANSLATE_X || this == TRANSLATE_Y || this == TRANSLATE_Z
            || this == TRANSLATE_XY || this == TRANSLATE_YZ || this == TRANSLATE_XZ;
    }

    public boolean isRotation() {
        return this == ROTATE_X || this == ROTATE_Y || this == ROTATE_Z;
    }

    public boolean isScale() {
        return this == SCALE || this == SCALE_X || this == SCALE_Y || this == SCALE_Z
            || this == SCALE_XY || this == SCALE_XZ || this == SCALE_YZ;
    }
}
