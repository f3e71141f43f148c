/*
 * Edits a repository texture's shared texture parameters and its per-platform build options. init
 * rebuilds one TextureBuildPanel tab per platform listed by the project's asset repository. Each
 * tab is bound to its platform's options, marks the change tracker before saving and tells the
 * texture that only its own platform changed. The shared parameter panel is wired once in
 * widgetAutoInit and reports through the module's actions. Each init creates a new change tracker,
 * and the callbacks read the field, so they reach the newest one.
 */
package ixledex.editor.ui.screen.asset.texture;

import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.texture.TextureOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

/**
 * Texture options
 *
 */
@Injectable
@WidgetXml(value = "/ixledex/editor/ui/screen/asset/texture/texture-options.ui.xml")
public class TextureOptionsPanel extends Panel {

    private ChangeTracker changeTracker;
    @BindToName("textureoptions-id")
    private TextField id;
    @BindToName("textureoptions-idlabel")
    private Label idlabel;
    @Inject
    private WorldEditorModule module;
    @BindToName("textureoptions-params")
    private TextureParamPanel params;
    @BindToName("textureoptions-paramslabel")
    private Label paramslabel;
    @BindToName("textureoptions-paramstoall")
    private Label paramstoall;
    @BindToName("textureoptions-paramstoalllabel")
    private Label paramstoalllabel;
    @BindToName("textureoptions-platforms")
    private TabPanel platforms;
    @BindToName("textureoptions-platformslabel")
    private Label platformslabel;
    private TextureInRepo textureInRepo;
    @Inject
    private PluginTool tool;
    /**
     * Maps a platform name to its build panel; init clears it and fills it again.
     */
    private final HashMap<String, TextureBuildPanel> platformOptions = new HashMap<>();

    public final void init(TextureInRepo textureInRepo) {
        changeTracker = module.newChangeTracker();
        this.textureInRepo = textureInRepo;

        // clear panels
        platformOptions.clear();
        // The selected index is captured before the tabs are removed and restored afterwards, so
        // switching textures keeps the same tab position.
        int sel = platforms.getTabSelectedIndex();
        while (platforms.getNumTabs() > 0) {
            platforms.removeTab(0);
        }

        syncName();

        if (this.textureInRepo != null) {
            TextureOptions options = this.textureInRepo.getOptions();
            params.init(tool, module.getAssets(), this.textureInRepo.getTextureAsync(), options.textureParam);

            String[] platformz = module.getProject().getAssetRepository().getPlatforms();
            // i counts only the panels actually added, so titles stay aligned with tab indices
            // when uiRead returns null.
            int i = 0;
            for (String platform : platformz) {
                TextureBuildPanel form = UiReader.uiRead(module, TextureBuildPanel.class, false);
                if (form != null) {
                    form.init(module, this.textureInRepo.getTextureAsync(), options.getPlatformOptions(platform));
                    form.setCallback(new TextureParamPanel.TextureParamCallback() {
                        @Override
                        public void beforeChange() {
                            changeTracker.onChange();
                        }

                        @Override
                        public boolean onTextureParamChange() {
                            // The captured platform name limits the options update to this tab's
                            // platform.
                            Array<String> platformList = new Array<>();
                            platformList.add(platform);
                            TextureOptionsPanel.this.textureInRepo.onOptionsChanged(false, platformList);
                            return true;
                        }
                    });

                    platforms.addTab(form, null);
                    platforms.setTabTitle(i, platform);
                    this.platformOptions.put(platform, form);
                    i++;
                }
            }

            platforms.setTabSelected(sel);
        } else {
            // With no texture the parameter panel is given no data and no platform tabs are
            // created.
            params.init(tool, null, null, null);
        }

    }

    final void syncName() {
        if (this.textureInRepo != null) {
            this.id.setText(this.textureInRepo.getID());
        } else {
            this.id.setText(null);
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        idlabel.setTextObject(TTxt.name);
        platformslabel.setTextObject(WorldEditorTxt.optionsPerPlatform);
        paramslabel.setTextObject(WorldEditorTxt.textureParams);
        paramstoall.setTextObject(WorldEditorTxt.textureParamsApplyToAll);
        paramstoalllabel.setTextObject(WorldEditorTxt.textureParamsApplyToAllNote);

        params.setOpenGLParamsOnly();
        params.setCallback(new TextureParamPanel.TextureParamCallback() {
            @Override
            public void beforeChange() {
                changeTracker.onChange();
            }

            @Override
            public boolean onTextureParamChange() {
                module.getActions().onTextureParamChanged(textureInRepo, false);
                return true;
            }
        });

        // Copies this texture's current parameters to every texture in the repository.
        // textureInRepo must be non-null when the button is pressed, because it is dereferenced
        // directly.
        paramstoall.addActionListener((ActionEvent event) -> {
            TextureParam param = textureInRepo.getOptions().textureParam;
            module.getActions().applyTextureParamTo(module.getTexturesInRepo(), param);
        });
    }
}
