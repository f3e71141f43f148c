/*
 * Holds the viewer's collaborators (renderer, UI, two controllers, clipboard manager and
 * settings), all supplied through the constructor and exposed through getters. The tool shell gets
 * its contents and menu from viewerUi, and escape presses are passed on to viewerController.
 * Annotated listeners turn plugin events into action objects that run against this module: exit
 * runs SaveSettingsAction, and the texture and model selection callbacks run the matching select
 * actions. The module also carries the current model and an exporting flag as mutable state.
 */
package ixledex.viewer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnDestroyEvent;
import ixledex.tool.plugin.event.OnExit;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.module.AboutConfiguration;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.module.ModuleConfiguration;
import ixledex.viewer.action.SaveSettingsAction;
import ixledex.viewer.action.ui.SelectModelAction;
import ixledex.viewer.action.ui.SelectTextureAction;
import ixledex.viewer.controller.ViewerController;
import ixledex.viewer.renderer.ViewerRenderer;
import ixledex.viewer.renderer.ViewerRendererController;
import ixledex.viewer.ui.ViewerUi;

import com.ixledex.font.IFont;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

/**
 * Viewer module.
 *
 */
@ModuleConfiguration(about = @AboutConfiguration(
        email = "contact@engine.example",
        url = "http://engine.example/?viewer",
        header = "Bonzai Engine Viewer - engine.example - John Doe\n\n" +
                "Powered by Bonzai Engine: engine.example\n" + "and third parties:\n" +
                " LWJGL lwjgl.org\n" + " nifty-gui nifty-gui.lessvoid.com"),
        langs = {ViewerTxt.class},
        resources = {"ixledex.viewer.ModelViewer"})
public class ViewerModule implements IModule {

  // Display strings; viewerTitle holds one %s placeholder to be filled by a format call, while
  // viewerTitleEmpty has none.
  public static final String viewerName = "Bonzai Engine Viewer";
  public static final String viewerNameShort = "Viewer";
  public static final String viewerTitle = "%s - Bonzai Engine Viewer";
  public static final String viewerTitleEmpty = "Bonzai Engine Viewer - engine.example - John Doe";

  // volatile, so a value set by one thread is seen by another thread calling isExporting without
  // extra locking; model has no such guarantee.
  private volatile boolean exporting;
  private Model model;

  private final PluginTool tool;
  private final ViewerRenderer renderer;
  private final ViewerUi viewerUi;
  private final ViewerController viewerController;
  private final ViewerRendererController rendererController;
  private final ClipboardManager clipboardManager;
  private final Settings settings;

  // Every collaborator is final and assigned once here, so each getter returns the same instance
  // for the module's whole lifetime.
  public ViewerModule(final PluginTool tool,
                      final ViewerRenderer renderer,
                      final ViewerUi viewerUi,
                      final ViewerController viewerController,
                      final ViewerRendererController rendererController,
                      final ClipboardManager clipboardManager,
                      final Settings settings) {
    this.tool = tool;
    this.renderer = renderer;
    this.viewerUi = viewerUi;
    this.viewerController = viewerController;
    this.rendererController = rendererController;
    this.clipboardManager = clipboardManager;
    this.settings = settings;
  }

  @Override
  public PluginTool getTool() {
    return tool;
  }

  @Override
  public String getName() {
    return viewerNameShort;
  }

  public ViewerRenderer getRenderer() {
    return renderer;
  }

  public ViewerUi getViewerUi() {
    return viewerUi;
  }

  public ViewerController getViewerController() {
    return viewerController;
  }

  public ViewerRendererController getRendererController() {
    return rendererController;
  }

  public ClipboardManager getClipboardManager() {
    return clipboardManager;
  }

  public Settings getSettings() {
    return settings;
  }

  public Model getModel() {
    return model;
  }

  public void setModel(final Model model) {
    this.model = model;
  }

  public boolean isExporting() {
    return exporting;
  }

  public void setExporting(final boolean exporting) {
    this.exporting = exporting;
  }

  @Override
  public Widget getContents() {
    return viewerUi.getContents();
  }

  @Override
  public Menu getMenu() {
    return viewerUi.getMenu();
  }

  // On OnDestroyEvent the GL api is passed on to viewerUi.destroy; the module itself holds no GL
  // state to clean up.
  @EventListener(OnDestroyEvent.class)
  public void destroy(IGLApi api) {
    viewerUi.destroy(api);
  }

  // Left empty, so the module draws nothing through this callback.
  @Override
  public void render(IGLApi api, SceneView sceneView) {
  }

  @Override
  public boolean onEscape() {
    // Whether the escape press counts as handled is decided entirely by viewerController.
    return viewerController.onEscape();
  }

  public IFont getFont() {
    // Looks up the font named "default" from the theme of the tool's UI.
    return getTool().getUI().getTheme().getFontIfLoaded("default");
  }

  // Each of these listeners creates a new action for every event and runs it with this module, so
  // no action state carries over from one event to the next.
  @EventListener(OnExit.class)
  public void onExit() {
    new SaveSettingsAction().run(this);
  }

  @EventListener(SelectTextureCallbackEvent.class)
  public void selectTexture(SelectTextureCallbackEvent event) {
    new SelectTextureAction(event).run(this);
  }

  @EventListener(SelectModelCallbackEvent.class)
  public void selectModel(SelectModelCallbackEvent event) {
    new SelectModelAction(event).run(this);
  }

}
