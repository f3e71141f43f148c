/*
 * Assembles the editor's root panel and turns key presses into menu actions. Each LoadUiEvent
 * reads the menu from XML and lays it out in a grid panel on top of the screen manager's contents.
 * The panel forwards key events here, and each shortcut triggers the matching EditorMenu item
 * through the UI, so shortcuts and clicks run the same handler.
 */
package ixledex.editor.ui;

import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.ScreenManager;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;

/**
 * Responsible for WEM's ui.<br>
 */
public class WorldEditorUi implements KeyListener {
    private final PluginTool tool;
    private final WorldEditorModule module;
    private final ScreenController screenController;
    private final ScreenManager screenManager;

    private EditorMenu menu;
    private Panel uiContents;


    public WorldEditorUi(
	    PluginTool tool,
	    WorldEditorModule module,
	    ScreenController screenController,
	    ScreenManager screenManager
    ) {
	this.tool = tool;
	this.module = module;
	this.screenController = screenController;
	this.screenManager = screenManager;
    }


    public PluginTool getTool() {
	return tool;
    }

    public WorldEditorModule getModule() {
	return module;
    }

    public ScreenController getScreenController() {
	return screenController;
    }

    public ScreenManager getScreenManager() {
	return screenManager;
    }

    public Panel getUiContents() {
	return uiContents;
    }

    public EditorMenu getMenu() {
	return menu;
    }

    @EventListener(LoadUiEvent.class)
    public void reload() {
	// Every load event builds a new menu and panel and replaces the old ones, so callers should
	// fetch them again through the getters after a reload.
	menu = UiReader.uiRead(module, EditorMenu.class, true);
	menu.setLocationAnchor(Anchor.TopLeft);
	menu.setLocationRefAnchor(Anchor.TopLeft);

	// Weight 1 with fill in both directions makes the screen contents take all the space the grid
	// gives it.
	screenManager.getContents().getConstraint()
	    .setWeight(1.0F, 1.0F)
	    .setFill(true, true);


	uiContents = new Panel();
	uiContents.setInsets(0,0,0,0);
	uiContents.setLayout(new GridLayout());
	// Shortcuts work only for key events that reach this panel.
	uiContents.addKeyListener(this);
	uiContents.add(screenManager.getContents());
	uiContents.add(menu);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
	UI ui = tool.getUI();
	boolean ctrlAndShift = event.isControlDown() && event.isShiftDown();
	// ctrl means Control without Shift, so Ctrl+Shift+O, Ctrl+Shift+S and Ctrl+Shift+W are not
	// handled.
	boolean ctrl = event.isControlDown() && !event.isShiftDown();

	int code = event.getKeyCode();
	switch(code) {
	    case 70: // F
		// Dev builds only: toggles frustum updating in the module settings.
		if(ctrl && PluginTool.DEV) {
		    Settings settings = module.getSettings();
		    settings.setFrustumUpdate(!settings.isFrustumUpdate());
		    return true;
		}
		return false;
	    case 79: // O
		if(ctrl) {
		    // Going through performAction on the menu item keeps the keyboard path the same as a
		    // click.
		    ui.performAction(menu.getOpen(), event, null);
		    return true;
		}
		return false;
	    case 83: // S
		if(ctrl) {
		    ui.performAction(menu.getSave(), event, null);
		    return true;
		}
		return false;
	    case 87: // W
		if(ctrl) {
		    ui.performAction(menu.getClose(), event, null);
		    return true;
		}
		return false;
	    case 90: // Z
		// While the editor screen is current, any Z press is reported as handled, even without
		// modifiers; Ctrl+Z undoes and Ctrl+Shift+Z redoes.
		if(screenController.isEditorCurrent()) {
		    if (ctrl) {
			ui.performAction(menu.getUndo(), event, null);
		    }
		    else if(ctrlAndShift) {
			ui.performAction(menu.getRedo(), event, null);
		    }
		    return true;
		}
		return false;
	}

	return false;
    }
}
