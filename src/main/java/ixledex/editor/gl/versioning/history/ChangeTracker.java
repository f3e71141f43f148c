/*
 * Groups edits into one modification by handing the module the same token until reset or
 * discardChange clears it. discardChange also reports the discarded snapshot to the repository.
 */
package ixledex.editor.gl.versioning.history;

import ixledex.editor.WorldEditorModule;

public class ChangeTracker {

    private final WorldEditorModule tool;
    private Object token;

    public ChangeTracker(WorldEditorModule tool) {
        this.tool = tool;
    }

    public final void onChange() {
        if (token == null) {
            token = new Object();
        }
        tool.onModify(token);
    }

    public final void discardChange() {
        tool.getProject().getRepository().snapshotDiscarded();
        reset();
    }

    public final void reset() {
        token = null;
    }

}
