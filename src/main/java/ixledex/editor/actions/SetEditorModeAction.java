/*
 * Switches the edit level to one Level.Mode chosen at construction. The switch happens in runGL,
 * which passes the supplied GL API to Level.setMode along with that mode.
 */
package ixledex.editor.actions;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.tool.plugin.action.AsyncGLAction;

import com.ixledex.opengl.IGLApi;

public class SetEditorModeAction extends AsyncGLAction<WorldEditorModule> {

    /**
     * This field is final, so each instance always applies the same mode.
     */
    private final Level.Mode mode;

    public SetEditorModeAction(Level.Mode mode) {
        this.mode = mode;
    }

    @Override
    protected void runGL(IGLApi api, WorldEditorModule module) {
        module.getEditLevel().setMode(api, mode);
    }
}
