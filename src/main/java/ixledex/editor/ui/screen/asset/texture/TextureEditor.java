/*
 * Shows one repository texture in two tabs, options and preview, and keeps them in step with
 * repository events. init hands the texture to both child panels and registers the editor with the
 * module's notifier. onTextureUpdate acts only on events about the edited texture: it refreshes
 * the name after a move and clears the inspector after a removal.
 */
package ixledex.editor.ui.screen.asset.texture;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.TextureInRepo;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.ui.texeditor.TexturePreview;

import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Texture asset editor panel
 *
 */
@Injectable
@WidgetXml(value = "/ixledex/editor/ui/screen/asset/texture/texture-editor.ui.xml")
public class TextureEditor extends TabPanel implements Notifier.IAssetListener {

    @BindToName("textureeditor-options")
    private TextureOptionsPanel options;
    @BindToName("textureeditor-preview")
    private TexturePreview preview;
    @Inject
    private ScreenController screenController;

    private TextureInRepo textureInRepo;
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;

    /**
     * Each call passes this editor to addAssetListener. A null texture gives the preview a null
     * source.
     */
    public final void init(TextureInRepo textureInRepo) {
        this.textureInRepo = textureInRepo;

        options.init(textureInRepo);
        preview.init(tool, textureInRepo != null ? textureInRepo.getTextureAsync() : null);

        worldEditorModule.getNotifier().addAssetListener(this);
    }

    public TextureInRepo getTextureInRepo() {
        return textureInRepo;
    }

    @Override
    public void onTextureUpdate(TextureInRepo textureInRepo, TextureInRepo changed, IAssetListener.SyncEvent reason) {
        // Compared by reference, so only events about the exact repository object being edited are
        // handled.
        if (textureInRepo == this.textureInRepo) {
            switch (reason) {
                case move:
                    options.syncName();
                    break;

                case remove:
                    // Once the shown texture is removed, asks the screen controller to inspect no
                    // texture.
                    screenController.inspectTexture(null, false);
                    break;

                default:
                    break;
            }
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        setTabTitle(0, TTxt.options);
        setTabTitle(1, TTxt.preview);

        preview.setShowID(false);
        preview.setShowLoading(true);
    }
}
