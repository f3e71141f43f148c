package ixledex.tool.plugin.ui.component.transform;

/**
 * User-facing tool choice, without the world or local distinction.
 */
public enum ManipulatorMode {
    /// Translation enabled.
    TRANSLATE,
    /// Rotation enabled.
    ROTATE,
    /// Scaling enabled.
    SCALE,
    /// Mode disabled.
    NONE
}
