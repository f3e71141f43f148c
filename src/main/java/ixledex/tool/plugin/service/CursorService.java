/*
 * Tracks the current cursor shape and forwards changes to the platform for the application's scene
 * target. update also asks the platform to refresh the cursor after pointer movement, but only on
 * LWJGL3 targets.
 */
package ixledex.tool.plugin.service;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.math.Point;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.ISceneTarget;

public class CursorService {
    private CursorId cursor = CursorId.DEFAULT_CURSOR;
    private final PluginTool tool;

    public CursorService(final PluginTool tool) {
        this.tool = tool;
    }

    public final void setCursor(final CursorId cursor) {
        // Requests for the cursor already set are skipped, so repeated calls every frame make no
        // platform call.
        if (this.cursor != cursor) {
            this.cursor = cursor;
            final ISceneTarget sceneTarget = tool.getApplication().getSceneTarget();
            tool.getPlatform().setCursor(sceneTarget, this.cursor);
        }
    }

    public final void unsetCursor() {
        setCursor(CursorId.DEFAULT_CURSOR);
    }

    @Deprecated
    public final void update() {
        final ISceneTarget sceneTarget = tool.getApplication().getSceneTarget();

        // Only LWJGL3 targets are refreshed; other targets return at once.
        if (sceneTarget.getGLApiName() != GLApiName.LWJGL3) {
            return;
        }

        final Point move = tool.getInput().getPointerMove();
        // A move of (0,0) means the pointer stayed put, so no refresh is requested.
        if (move.x != 0 || move.y != 0) {
            tool.getPlatform().updateCursor(sceneTarget);
        }
    }

    public enum CursorId {
        DEFAULT_CURSOR, CROSSHAIR_CURSOR, TEXT_CURSOR, WAIT_CURSOR, SW_RESIZE_CURSOR, SE_RESIZE_CURSOR, NW_RESIZE_CURSOR, NE_RESIZE_CURSOR, N_RESIZE_CURSOR, S_RESIZE_CURSOR, W_RESIZE_CURSOR, E_RESIZE_CURSOR, HAND_CURSOR, MOVE_CURSOR
    }

}
