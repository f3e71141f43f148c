/*
 * A check button that, only when PluginTool.ANDROID is true, takes menu sprites and sets the
 * platform's emulated touch button to 3 while checked and 1 otherwise. Each update, while checked,
 * it unchecks itself when button 2 is released or clicked, so the right-click mode lasts for one
 * right tap. The injected tool must be set before postConstruct and update use it.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckButton;

/**
 * The editor panel's soft menu toggle for the studio screens, which hide the editor panel: on
 * Android a tap with it selected is a right click, and it goes off after the right tap.
 */
@Injectable
public class SoftMenuButton extends CheckButton {
    @Inject
    private PluginTool tool;

    /**
     * Runs after injection, so tool is set here; off Android the button keeps the plain
     * CheckButton look and never touches the platform's mouse button.
     */
    @PostConstruct
    private void postConstruct() {
        // only for android
        if (PluginTool.ANDROID) {
            setCheck(tool.getPluginUiResources().createSprite("/ixledex/editor/ui/screen/editor/menu-active.png", 30, 30));
            setUncheck(tool.getPluginUiResources().createSprite("/ixledex/editor/ui/screen/editor/menu-inactive.png", 30, 30));
            // Checked means touches report button 3, unchecked means button 1.
            addChangeListener((ChangeEvent event) -> tool.getPlatform().setSoftMouseButton(isSelected() ? 3 : 1));
        }
    }

    @Override
    public void update(UI host, long dt) {
        super.update(host, dt);
        // Any release or click of button 2 closes the soft menu, as WorldEditorRenderer does for the
        // editor panel's toggle.
        if (isSelected()) {
            IInput input = tool.getInput();
            // isButtonClicked returns a count, so any positive value counts as a click.
            if (input.isButtonReleased(2) || input.isButtonClicked(2) > 0) {
                setSelected(false);
            }
        }
    }
}
