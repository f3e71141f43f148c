package ixledex.tool.plugin.module;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginToolAccessor;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

/**
 * All tool modules must implement this interface.
 */
public interface IModule extends PluginToolAccessor {
	/**
	 * @return Name of module.
	 */
	public String getName();
	
	/**
	 * Narrows the accessor contract so modules expose the owning tool.
	 */
	@Override
	public PluginTool getTool();
	
	/**
	 * Notifies current module that the escape key has been pressed,
	 * allowing to close or back out of current module. 
	 * 
	 * @return True, if escape key is handled by this module, false otherwise.
	 */
	public boolean onEscape();
	
	/**
	 * Called every frame while the module is current, before the tool UI is drawn.
	 */
	public void render(IGLApi gl, SceneView sceneView);
	
	/**
	 * @return Menu model of module.
	 */
	public Menu getMenu();
	
	/**
	 * @return Root widget of UI of the module.
	 */
	public Widget getContents();
}
