/*
 * Builds a context menu for a motion in the repository, which may be an imported motion asset or a
 * motion retarget. Edit and options branch on the concrete subtype and show a not-supported dialog
 * for any other kind. The remaining entries forward the motion unchanged to the world editor's
 * actions or the screen controller. init injects the services and sets the motion, and showPopup
 * then picks which entries apply based on whether the motion was imported.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MotionPopup extends MenuPopup
{
    private MotionInRepo motionInRepo;

    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private PluginTool tool;
    /**
     * Fields for the entries whose visibility is set later, either in showPopup or in
     * setShowPreview.
     */
    private final Menu reimport;
    private final Menu edit;
    private final Menu preview;
    private final Menu showInFs;

    public MotionPopup()
    {
        reimport = new Menu();
        edit = new Menu();
        Menu optionsMenu = new Menu();
        Menu rebuildMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu deleteMenu = new Menu();
        preview = new Menu();
        showInFs = new Menu();
        reimport.setTextObject(WorldEditorTxt.reimport);
        edit.setTextObject(WorldEditorTxt.edit);
        optionsMenu.setTextObject(WorldEditorTxt.options);
        rebuildMenu.setTextObject(WorldEditorTxt.rebuild);
        exportMenu.setTextObject(TTxt.export);
        deleteMenu.setTextObject(TTxt.delete);
        preview.setTextObject(TTxt.preview);
        showInFs.setTextObject(WorldEditorTxt.showSrcInFs);
        add(edit);
        add(optionsMenu);
        add(preview);
        add(showInFs);
        addSeparator();
        add(reimport);
        add(rebuildMenu);
        add(exportMenu);
        addSeparator();
        add(deleteMenu);

        edit.addActionListener(event -> {
            // Only a retarget can be edited; any other subtype gets the not-supported dialog
            // instead.
            if(motionInRepo instanceof MotionRetargetInRepo)
                worldEditorModule.getActions().editMotionRetarget((MotionRetargetInRepo) motionInRepo);
            else
                tool.getHud().showDialog(Dialog.notSupported);
        });
        optionsMenu.addActionListener(event -> {
            // For a retarget, options opens the retarget's own settings. For a motion asset, it
            // opens the settings of the model it belongs to, since selectModel is given
            // getModelInRepo(). Other subtypes get the dialog.
            if(motionInRepo instanceof MotionRetargetInRepo)
                worldEditorModule.getActions().selectMotion((MotionRetargetInRepo) motionInRepo);
            else if(motionInRepo instanceof MotionAssetInRepo)
                worldEditorModule.getActions().selectModel(((MotionAssetInRepo)motionInRepo).getModelInRepo());
            else
                tool.getHud().showDialog(Dialog.notSupported);
        });
        reimport.addActionListener(event -> worldEditorModule.getActions().reimportMotionInAsset(motionInRepo));
        rebuildMenu.addActionListener(event -> worldEditorModule.getActions().rebuild(motionInRepo));
        exportMenu.addActionListener(event -> worldEditorModule.getActions().exportMotion(motionInRepo));
        deleteMenu.addActionListener(event -> worldEditorModule.getActions().removeMotion(motionInRepo));
        preview.addActionListener(event -> screenController.requestPreviewAsset(motionInRepo));
        showInFs.addActionListener(event -> worldEditorModule.getActions().showSourceInFilesystem(motionInRepo));
    }

    public final void init(WorldEditorModule editor, MotionInRepo motionInRepo)
    {
        editor.getTool().inject(this);
        this.motionInRepo = motionInRepo;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        if(motionInRepo == null) return false;
        // Imported and non-imported motions get disjoint entries. An imported motion shows
        // reimport and show-in-filesystem and hides edit; a non-imported one hides both and shows
        // edit only for a retarget. For example, a non-imported MotionAssetInRepo shows none of
        // the three.
        boolean showImported = motionInRepo.isImported();
        reimport.setVisible(showImported);
        edit.setVisible(!showImported && motionInRepo instanceof MotionRetargetInRepo);
        showInFs.setVisible(showImported);
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {
        // showPopup does not reset preview visibility, so this value persists across openings.
        preview.setVisible(show);
    }
}
