/*
 * Builds a context menu for a model in the repository, grouping instantiate and select, then the
 * inspection entries, then reimport, rebuild and export, then retarget and delete. Every handler
 * forwards the current model to the injected actions or screen controller. init injects those
 * services and sets the model. Each time the menu opens, showPopup adapts two entries to the
 * model's state, while the preview entry is controlled from outside through setShowPreview.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.ModelInRepo;
import ixledex.editor.Actions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.math.Point;
import com.ixledex.model.Model;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

public final class ModelPopup extends MenuPopup
{
    private ModelInRepo modelInRepo;

    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;
    /**
     * Handlers call this directly instead of going through worldEditorModule.getActions().
     */
    @Inject
    private Actions actions;

    /**
     * The three menus kept as fields are the ones whose visibility changes after construction.
     */
    private final Menu preview;
    private final Menu retarget;
    private final Menu browseTextures;

    public ModelPopup()
    {
        Menu instanciateMenu = new Menu();
        Menu reimportMenu = new Menu();
        Menu rebuildMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu selectMenu = new Menu();
        preview = new Menu();
        retarget = new Menu();
        Menu optionsMenu = new Menu();
        Menu showSrcMenu = new Menu();
        browseTextures = new Menu();
        instanciateMenu.setTextObject(WorldEditorTxt.instanciate);
        reimportMenu.setTextObject(WorldEditorTxt.reimport);
        rebuildMenu.setTextObject(WorldEditorTxt.rebuild);
        exportMenu.setTextObject(TTxt.export);
        deleteMenu.setTextObject(TTxt.delete);
        selectMenu.setTextObject(WorldEditorTxt.select);
        preview.setTextObject(TTxt.preview);
        retarget.setTextObject(WorldEditorTxt.retarget);
        optionsMenu.setTextObject(WorldEditorTxt.options);
        showSrcMenu.setTextObject(WorldEditorTxt.showSrcInFs);
        browseTextures.setTextObject(WorldEditorTxt.browseTextures);

        add(instanciateMenu);
        add(selectMenu);
        addSeparator();
        add(optionsMenu);
        add(preview);
        add(showSrcMenu);
        add(browseTextures);
        addSeparator();
        add(reimportMenu);
        add(rebuildMenu);
        add(exportMenu);
        addSeparator();
        add(retarget);
        addSeparator();
        add(deleteMenu);

        instanciateMenu.addActionListener(event -> actions.addGameObjectWithModel(modelInRepo));
        reimportMenu.addActionListener(event -> actions.reimportModelInAsset(modelInRepo));
        rebuildMenu.addActionListener(event -> actions.rebuild(modelInRepo));
        exportMenu.addActionListener(event -> actions.exportModel(modelInRepo));
        deleteMenu.addActionListener(event -> actions.removeModel(modelInRepo));
        selectMenu.addActionListener(event -> {
            // The selection call takes an array, so the single model is wrapped in a one-element
            // Array first.
            actions.selectGameObjectFromModel(Array.of(new ModelInRepo[]{modelInRepo}));
            // Switches back to the editor screen only after the selection has been made.
            screenController.exitToEditor();
        });
        preview.addActionListener(event -> screenController.requestPreviewAsset(modelInRepo));
        retarget.addActionListener(event -> actions.addMotionRetarget(modelInRepo));
        optionsMenu.addActionListener(event -> actions.selectModel(modelInRepo));
        showSrcMenu.addActionListener(event -> actions.showSourceInFilesystem(modelInRepo));
        browseTextures.addActionListener(event -> actions.browseTextures(modelInRepo));
    }

    public final void init(WorldEditorModule editor, ModelInRepo modelInRepo)
    {
        editor.getTool().inject(this);
        this.modelInRepo = modelInRepo;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        if(modelInRepo == null) return false;
        // The model may be null here, and that case is treated as retargetable below.
        Model model = modelInRepo.getAsyncModel().getIfLoaded();
        // Retarget stays visible unless a loaded model lacks a skeleton. A null model gives true,
        // a model with a skeleton gives true, and a model whose skeleton is null gives false.
        boolean isRetargetable = model == null || model.skeleton != null;
        retarget.setVisible(isRetargetable);
        // Browse textures appears only when getTextureAssets(false) returns a non-empty
        // collection.
        browseTextures.setVisible(!modelInRepo.getTextureAssets(false).isEmpty());
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {
        // showPopup never touches preview, so this setting holds across openings.
        preview.setVisible(show);
    }
}
