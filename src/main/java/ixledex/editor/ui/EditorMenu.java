/*
 * Builds the editor's menu bar from an XML layout and keeps its items in step with the open
 * project. Widget fields are filled by name binding in widgetAutoInit, which also sets their text
 * and wires their clicks to the module's actions or the screen manager. After injection the menu
 * listens to the module's notifier: open or close events re-evaluate the project-wide items, and
 * history events re-evaluate undo and redo. The keyboard shortcuts in WorldEditorUi fire these
 * same menu items, so the two classes share one action path.
 */
package ixledex.editor.ui;

import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.version.Repository;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.screen.ScreenManager;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@Injectable
@WidgetXml("/ixledex/editor/ui/editor-menu.ui.xml")
public class EditorMenu extends Menu implements Notifier.IProjectListener {
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule module;
    @Inject
    private ScreenManager screenManager;

    @BindToName("editormenu-filemenu")
    private Menu filemenu;
    @BindToName("editormenu-open")
    private Menu open;
    @BindToName("editormenu-save")
    private Menu save;
    @BindToName("editormenu-close")
    private Menu close;
    @BindToName("editormenu-historymenu")
    private Menu historymenu;
    @BindToName("editormenu-undo")
    private Menu undo;
    @BindToName("editormenu-redo")
    private Menu redo;
    @BindToName("editormenu-plugins")
    private Menu plugins;
    @BindToName("editormenu-returnToPrevScreen")
    private Menu returnToPrevScreen;

    public PluginTool getTool() {
	return tool;
    }

    public WorldEditorModule getModule() {
	return module;
    }

    public ScreenManager getScreenManager() {
	return screenManager;
    }

    /**
     * Registers for project events once injection is done, since module is null until then. The
     * menu is built after the module has sent its first state, so it takes the current one here.
     */
    @PostConstruct
    private void postConstruct() {
	module.getNotifier().addProjectListener(this);
	// updateForProject reads bound widgets such as historymenu, so it depends on the XML binding
	// having filled them first.
	updateForProject();
    }

    public Menu getFilemenu() {
	return filemenu;
    }

    public Menu getOpen() {
	return open;
    }

    public Menu getSave() {
	return save;
    }

    public Menu getClose() {
	return close;
    }

    public Menu getHistorymenu() {
	return historymenu;
    }

    public Menu getUndo() {
	return undo;
    }

    public Menu getRedo() {
	return redo;
    }

    public Menu getPlugins() {
	return plugins;
    }

    public Menu getReturnToPrevScreen() {
	return returnToPrevScreen;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
	// Fills every @BindToName field from the loaded XML; until this runs they are all null and the
	// calls below would fail.
	bindTo(this);

	filemenu.setTextObject(TTxt.file);
	open.setTextObject(WorldEditorTxt.newProject);
	save.setTextObject(WorldEditorTxt.saveProject);
	close.setTextObject(WorldEditorTxt.closeProject);
	historymenu.setTextObject(WorldEditorTxt.history);
	undo.setTextObject(WorldEditorTxt.undo);
	redo.setTextObject(WorldEditorTxt.redo);
	plugins.setTextObject(WorldEditorTxt.plugins);
	returnToPrevScreen.setTextObject(WorldEditorTxt.returnToPrevScreen);

	// Handlers look up module.getActions() on each click instead of caching it, so they use
	// whatever the module holds at click time.
	open.addActionListener(event -> module.getActions().openProject());
	save.addActionListener(event -> module.getActions().saveProject());
	close.addActionListener(event -> module.getActions().closeProject());

	undo.addActionListener((event) -> module.getActions().restorePrevious());
	redo.addActionListener((event) -> module.getActions().restoreNext());
	returnToPrevScreen.addActionListener(event -> screenManager.onEscape());

	// Dev-only entries go at the top of the plugins menu, followed by a separator; their labels
	// are plain strings rather than translated text objects.
	if(PluginTool.DEV) {
	    Menu menuLoadPlugins = new Menu("Load plugins");
	    Menu menuUnloadPlugins = new Menu("Unload plugins");
	    menuLoadPlugins.addActionListener(event -> module.getProject().getPlugins().load());
	    menuUnloadPlugins.addActionListener(event -> module.getProject().getPlugins().destroy());
	    plugins.add(menuLoadPlugins);
	    plugins.add(menuUnloadPlugins);
	    plugins.addSeparator();
	}
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
	// Open and close change which project-wide items apply, while history events only move the
	// current version, so only undo and redo need a refresh; any other state is ignored.
	switch(state) {
	    case Closed: case Opened: updateForProject(); break;

	    case HistoryGraph: case HistoryCurrentVersion: updateUndoRedo(); break;
	}
    }

    private void updateForProject() {
	// Availability follows module settings rather than the project object; the open item is never
	// disabled here, so a new project can always be started.
	boolean enabled = module.getSettings() != null;

	historymenu.setEnabled(enabled);
	save.setEnabled(enabled);
	close.setEnabled(enabled);
	plugins.setEnabled(enabled);
    }

    private void updateUndoRedo() {
	// Undo is enabled only if the repository has an earlier version and redo only if it has a
	// later one; for example, on the newest of three versions undo is on and redo is off. With no
	// project, both are turned off.
	Project project = module.getProject();
	if(project != null) {
	    Repository repository = project.getRepository();
	    undo.setEnabled(repository.getProjectPreviousVersion() != null);
	    redo.setEnabled(repository.getProjectNextVersion() != null);
	}
	else {
	    undo.setEnabled(false);
	    redo.setEnabled(false);
	}
    }
}
