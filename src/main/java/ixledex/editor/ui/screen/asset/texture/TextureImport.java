/*
 * Owns the texture import dialog. reloadUi rebuilds the panel from its UI definition whenever a
 * LoadUiEvent fires, and show fills that panel and opens it in the HUD message box. show needs
 * reloadUi to have run at least once, because panel is null until then.
 */
package ixledex.editor.ui.screen.asset.texture;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;

import com.ixledex.io.Stream;

public class TextureImport {

    private TextureImportPanel panel;
    private final PluginTool tool;
    private final WorldEditorModule module;

    public TextureImport(PluginTool tool, WorldEditorModule module) {
        this.tool = tool;
        this.module = module;
    }

    @EventListener(value = LoadUiEvent.class)
    public void reloadUi() {
        panel = UiReader.uiRead(module, TextureImportPanel.class, true);
    }

    public final void show(IAnswer<TextureSettings> answer, Stream existingTexture) {
        panel.init(answer, existingTexture);
        tool.getHud().showMessageBoxContent(panel);
    }
}
