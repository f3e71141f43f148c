/*
 * Shows and edits one model from the asset repository: an editable name, a material-editing
 * button, one build-options tab per repository platform and a live preview. init tears down the
 * previous model's tabs and preview panel and rebuilds them for the new one; passing null shows an
 * empty inspector. Each platform tab is a ModelBuildPanel whose callback records a change before
 * an edit and afterwards tells the model which platform's options changed. Asset notifications
 * about the shown model refresh the name on a move or clear the inspector on removal.
 */
package ixledex.editor.ui.screen.asset.model;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.widget.NameWidget;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/model/model-options.ui.xml")
public class ModelOptionsPanel extends Panel implements Notifier.IAssetListener, IDestroyable {

    /**
     * Replaced with a fresh tracker by every init; the tab callbacks report edits to it before any
     * option is written.
     */
    private     ChangeTracker   changeTracker;

    @BindToName("modeloptions-editmat")
    private     Label           editmat;

    @BindToName("modeloptions-id")
    private     NameWidget      id;

    private     ModelInRepo     modelInRepo;

    @Inject
    private     WorldEditorModule
                                module;

    @BindToName("modeloptions-platforms")
    private     TabPanel        platforms;

    /**
     * Maps a platform name to its build tab; init clears and refills it in step with the tabs.
     */
    private final HashMap<String, ModelBuildPanel> platformOptions = new HashMap<>();

    @BindToName("modeloptions-platformslabel")
    private     Label           platformslabel;

    @BindToName("modeloptions-preview")
    private     Panel           preview;

    /**
     * Preview widget owned by this panel: it is released through the module when init runs again,
     * and its GL resources are freed in destroy.
     */
    private     PreviewItemPanel<?> previewItemPanel;

    @BindToName("modeloptions-previewlabel")
    private     Label           previewlabel;

    @Inject
    private     ScreenController
                                screenController;

    @Inject
    private     PluginTool      tool;

    /**
     * Each call starts a new change tracker and clears the old tabs and preview. It builds new
     * ones only when a model is given.
     */
    public final void init(ModelInRepo modelInRepo){

        changeTracker                = module.newChangeTracker();
        this.modelInRepo             = modelInRepo;

        editmat.setEnabled(modelInRepo != null);

        // Per Platform Tab:
        platformOptions.clear();
        // Captured before the tabs are removed, so the same tab position can be reselected after
        // the rebuild.
        int selIndex = platforms.getTabSelectedIndex();
        while(platforms.getNumTabs() > 0) {
            platforms.removeTab(0);
        }

        // Preview:
        preview.removeAll();
        if (previewItemPanel != null) {
            module.destroy(previewItemPanel);
            previewItemPanel = null;
        }


        // Refreshes the name widget through the renamer installed in widgetAutoInit, which yields
        // null for a null model.
        syncName();

        if(this.modelInRepo != null) {

            final AssetRepository repository = module.getProject().getAssetRepository();

            // Per Platform Tab:
            {
                final ModelOptions options = this.modelInRepo.getOptions();
                final String[] platforms = repository.getPlatforms();
                int platformNum = 0;
                for (String platform : platforms) {
                    // A panel that fails to load is skipped and platformNum is not advanced, so
                    // the titles stay on the right indices. For example, with platforms a and b
                    // where a fails, b becomes tab 0 and gets title b.
                    ModelBuildPanel optionsPanel = UiReader.uiRead(module, ModelBuildPanel.class, false);
                    if (optionsPanel != null) {
                        optionsPanel.init(module, this.modelInRepo, options.getPlatformOptions(platform));
                        optionsPanel.setCallback(new ChangeEventListener(){

                            @Override
                            public void beforeChange() {
                                // Records the pending change before the build panel writes the new
                                // value into the options object.
                                changeTracker.onChange();
                            }

                            @Override
                            public void afterChange() {
                                // Only the platform this tab belongs to is reported, as a
                                // one-element array; the anonymous class keeps the platform name
                                // from its loop iteration.
                                final Array<String> platformArr = new Array<String>();
                                platformArr.add(platform);
                                ModelOptionsPanel.this.modelInRepo.onOptionsChanged(platformArr, false);
                            }

                        });

                        this.platforms.addTab(optionsPanel, null);
                        this.platforms.setTabTitle(platformNum, platform);
                        platformOptions.put(platform, optionsPanel);
                        platformNum++;
                    }
                }
                // Restores the position remembered before the tabs were removed.
                this.platforms.setTabSelected(selIndex);
            }

            // Preview:
            try {
                // Any failure while building the preview is logged and leaves the preview area
                // empty, so the rest of the inspector still works.
                previewItemPanel = PreviewItemPanel.create(module, this.modelInRepo, true, this.modelInRepo.getRelDir());
                previewItemPanel.setInsets(0, 0, 0, 0);
                previewItemPanel.setSelected(true);
                previewItemPanel.hideTitle(true);

                Constraint constr = previewItemPanel.getConstraint();
                constr.fillWidth = true;
                constr.fillHeight= true;
                constr.weightX = 1;
                constr.weightY = 1;

                preview.add(previewItemPanel);
            }catch (Throwable t){
                Log.printStack(t);
            }

            // Titles the preview with the platform the repository is currently set to.
            previewlabel.setTextObject(WorldEditorTxt.previewPlatformx.get(repository.getCurrentPlatform()));
        }else{
            previewlabel.setTextObject(TTxt.preview);
        }

        // Registers for asset notifications so that onModelUpdate sees moves and removals of the
        // shown model.
        module.getNotifier().addAssetListener(this);
    }

    private void syncName(){
        id.initName();
    }

    @Override
    public void destroy(IGLApi gl) {
        if (previewItemPanel != null) {
            previewItemPanel.destroy(gl);
        }
    }

    @Override
    public void onModelUpdate(ModelInRepo previous, ModelInRepo modified, IAssetListener.SyncEvent event) {

        // Identity check against the instance passed to init; events about any other model are
        // ignored.
        if(previous == this.modelInRepo){

            switch (event){
                case move:
                    // Re-reads the name through the renamer, from the instance still held here.
                    syncName();
                    break;
                case remove:
                    // Asks the screen controller to inspect no model, since the shown one is gone.
                    screenController.inspectModel(null, false);
                    break;
                default:
                    break;
            }
        }
    }

    @BindAutoInit
    public final void widgetAutoInit(){
        bindTo(this);

        platformslabel.setTextObject(WorldEditorTxt.optionsPerPlatform);
        previewlabel.setTextObject(TTxt.preview);
        editmat.setTextObject(WorldEditorTxt.editMaterial);

        editmat.addActionListener(event -> {
            screenController.requestModelMaterialStudio(modelInRepo);
        });

        id.setRenamer(new NameWidget.IRenamer() {
            @Override
            public String getName() {
                return modelInRepo != null ? modelInRepo.getIdName() : null;
            }

            @Override
            public String getNamePrepender() {
                return modelInRepo != null ? modelInRepo.getRelDir() : null;
            }

            @Override
            public boolean isValid(String newName) {
                // Assumes a model is shown. The name must start with the model's directory, and
                // only the remainder is checked: with directory chars/ and input chars/hero, hero
                // is checked.
                final String relDir = modelInRepo.getRelDir();

                if (!newName.startsWith(relDir)) {
                    return false;
                }
                newName = newName.substring(relDir.length());
                return NewAssetPanel.isModelNameValid(module, relDir, newName);
            }

            @Override
            public void rename(String newName) {
                // On success the inspector is reopened on the renamed model that the action
                // returns.
                module.getActions().renameModel(modelInRepo, newName, new IAnswer<ModelInRepo>() {
                    @Override
                    public void onValid(ModelInRepo modelInRepo) {
                        screenController.inspectModel(modelInRepo, false);
                    }
                });
            }
        });
    }
}
