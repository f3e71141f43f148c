/*
 * Shows or hides the editor's left and right side panels together and shifts the hint area's inset
 * to match, all from a single flag fixed at construction.
 */
package ixledex.editor.actions;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.tool.plugin.action.IToolAction;

public class SetEditorSidePanelVisibilityAction implements IToolAction<WorldEditorModule> {

    private final boolean visible;

    public SetEditorSidePanelVisibilityAction(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void run(WorldEditorModule module) {
        EditorPanel contents = module.getEditor().getContents();
        contents.showLeftPanels(visible);
        contents.showRightPanels(visible);
        // The inset is 2 when the panels are shown and 32 when they are hidden. For example,
        // visible=false gives setInsets(0, 32, 0, 0).
        contents.getHintabout().setInsets(0, visible ? 2 : 32, 0, 0);
    }
}
