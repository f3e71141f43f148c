/*
 * Holds path constants for editor images and loads two asset-browser placeholder sprites through
 * the tool's plugin UI resources once the tool is passed to postConstruct.
 */
package ixledex.editor.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginUiResources;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.ui.Sprite;

public class EditorUiResources {
    public static final String MENU_INACTIVE                = "/ixledex/editor/ui/screen/editor/menu-inactive.png";
    public static final String MENU_ACTIVE                  = "/ixledex/editor/ui/screen/editor/menu-active.png";
    public static final String KEYBOARD                     = "/ixledex/editor/ui/screen/editor/keyboard.tga";
    public static final String RELOAD                       = "/ixledex/editor/gl/level/component/reload.png";
    public static final String RELOAD_OVER                  = "/ixledex/editor/gl/level/component/reload-over.png";

    /**
     * These two paths are used only inside this class, to build the sprites below.
     */
    private static final String ANIMGRAPH_PLACEHOLDER      = "/ixledex/editor/ui/screen/asset/browser/animgraph-placeholder.png";
    private static final String MATERIALGRAPH_PLACEHOLDER  = "/ixledex/editor/ui/screen/asset/browser/materialgraph-placeholder.png";

    private Sprite animGraphPlaceholder;
    private Sprite materialGraphPlaceholder;

    /**
     * Both getters return null until postConstruct has run.
     */
    public Sprite getMaterialGraphPlaceholder() {
	return materialGraphPlaceholder;
    }

    public Sprite getAnimGraphPlaceholder() {
	return animGraphPlaceholder;
    }

    @PostConstruct
    private void postConstruct(PluginTool tool) {
	PluginUiResources resources = tool.getPluginUiResources();
	animGraphPlaceholder = resources.createSprite(ANIMGRAPH_PLACEHOLDER);
	materialGraphPlaceholder = resources.createSprite(MATERIALGRAPH_PLACEHOLDER);
    }
}
