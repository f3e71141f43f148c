package ixledex.tool.plugin.ui.component.transform;

/**
 * Renderer-level manipulator kind, including the axis system.
 */
public enum ManipulatorType {
    /// Translation in world axis system.
    TRANSLATE_WORLD,
    /// Rotation in world axis system.
    ROTATE_WORLD,
    /// Rotation in object axis system.
    ROTATE_LOCAL,
    /// SCALE manipulator in world axis system.
    SCALE_WORLD,
    /// SCALE manipulator in local axis system.
    SCALE_LOCAL,
    /// None manipulator.
    NONE
    ;

    public boolean isWorld() {
        return this == TRANSLATE_WORLD || this == ROTATE_WORLD || this == SCALE_WORLD;
    }

    /**
     * Translation is never local, and NONE is neither local nor world.
     */
    public boolean isLocal() {
        return this == ROTATE_LOCAL || this == SCALE_LOCAL;
    }
}
