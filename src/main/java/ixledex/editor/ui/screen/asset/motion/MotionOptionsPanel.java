/*
 * Shows one motion's id, a preview, and either per-platform build tabs or a button that leads to
 * the motion's model. Only retarget motions get platform tabs, each a MotionBuildPanel whose
 * callback logs a change before an edit and reports the edited platform afterwards. Other motions
 * have the tabs hidden and the model button shown instead. init discards the previous tabs and
 * preview and rebuilds them, and asset notifications rebuild the panel after a move or clear it
 * after a removal.
 */
package ixledex.editor.ui.screen.asset.motion;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.motion.MotionRetargetOptions;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/motion/motion-options.ui.xml")
public class MotionOptionsPanel extends Panel implements Notifier.IAssetListener, IDestroyable {

    /**
     * A new tracker is created on each init; the tab callbacks call onChange on it before options
     * are written.
     */
    private     ChangeTracker   changeTracker;

    @BindToName("motionoptions-gotomodel")
    private Label gotomodel;

    @BindToName("motionoptions-id")
    private     TextField
                                id;

    @BindToName("motionoptions-idlabel")
    private     Label           idlabel;

    @Inject
    private     WorldEditorModule
                                module;

    private MotionInRepo motionInRepo;

    @BindToName("motionoptions-platforms")
    private     TabPanel        platforms;

    /**
     * Maps each platform name to its build tab; init clears and refills it alongside the tabs.
     */
    private final HashMap<String, MotionBuildPanel> platformOptions = new HashMap<>();

    @BindToName("motionoptions-platformslabel")
    private     Label           platformslabel;

    @BindToName("motionoptions-preview")
    private     Panel           preview;

    private     PreviewItemPanel<?> previewItemPanel;

    @BindToName("motionoptions-previewlabel")
    private     Label           previewlabel;

    @Inject
    private     ScreenController
                                screenController;

    @Inject
    private     PluginTool      tool;

    /**
     * Accepts null to show an empty inspector. The visibility of the tabs and the model button is
     * updated only when a motion is given.
     */
    public final void init(MotionInRepo motionInRepo){

        changeTracker   = module.newChangeTracker();
        this.motionInRepo             = motionInRepo;

        // Per Platform Tab:
        platformOptions.clear();
        // Remembered before removal, so the rebuilt tabs reopen at the same position.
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

        syncName();

        if(motionInRepo != null) {

            // Retarget motions carry build options; any other motion shows the model button
            // instead of platform tabs.
            boolean showOptions = motionInRepo instanceof MotionRetargetInRepo;

            // Per Platform Tab:
            if(motionInRepo instanceof MotionRetargetInRepo) {
                final MotionRetargetInRepo motionRetargetInRepo = (MotionRetargetInRepo)motionInRepo;
                final MotionRetargetOptions options = motionRetargetInRepo.getOptions();
                final String[] platforms = module.getProject().getAssetRepository().getPlatforms();
                int platformNum = 0;
                for (String platform : platforms) {
                    // A tab that fails to load is skipped without advancing platformNum, which
                    // keeps each title on the tab it names.
                    MotionBuildPanel optionsPanel = UiReader.uiRead(module, MotionBuildPanel.class, false);
                    if (optionsPanel != null) {
                        optionsPanel.init(module, motionRetargetInRepo, options.getPlatformOptions(platform));
                        optionsPanel.setCallback(new ChangeEventListener(){

                            @Override
                            public void beforeChange() {
                                // Logs the change before the build panel overwrites the stored
                                // flag.
                                changeTracker.onChange();
                            }

                            @Override
                            public void afterChange() {
                                final Array<String> platformArr = new Array<String>();
                                platformArr.add(platform);
                                // Reports only this tab's platform, as a one-element array; the
                                // anonymous class keeps the platform name from its loop iteration.
                                motionRetargetInRepo.onOptionsChanged(platformArr);
                            }

                        });

                        this.platforms.addTab(optionsPanel, null);
                        this.platforms.setTabTitle(platformNum, platform);
                        platformOptions.put(platform, optionsPanel);
                        platformNum++;
                    }
                }
                this.platforms.setTabSelected(selIndex);
            }

            platformslabel.setVisible(showOptions);
            this.platforms.setVisible(showOptions);

            gotomodel.setVisible(!showOptions);

            // Preview:
            try {
                // A failure while building the preview is logged and leaves the preview area empty
                // instead of aborting init.
                previewItemPanel = PreviewItemPanel.create(module, this.motionInRepo, true, this.motionInRepo.getRelDir());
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
        }

        // Subscribes to asset notifications so that onMotionUpdate can follow this motion.
        module.getNotifier().addAssetListener(this);
    }

    private void syncName(){
        if(this.motionInRepo != null) {
            // Shows the motion's id as plain text; with no motion the field is set to null.
            id.setText(this.motionInRepo.getID());
        }else{
            id.setText(null);
        }
    }

    @Override
    public void destroy(IGLApi gl) {
        if (previewItemPanel != null) {
            previewItemPanel.destroy(gl);
        }
    }

    @Override
    public void onMotionUpdate(MotionInRepo motion, MotionInRepo previous, IAssetListener.SyncEvent event) {

        // Identity comparison: only events for the exact instance shown here are handled. A move
        // names the motion under its new id first and the removed one second.
        if((event == IAssetListener.SyncEvent.move ? previous : motion) == this.motionInRepo){

            switch (event){
                case move:
                    // Rebuilds everything around the instance the repository now reports under the
                    // new id, so later events match it by identity.
                    init(motion);
                    break;
                case remove:
                    // Asks the screen controller to inspect no motion, since the shown one is
                    // gone.
                    screenController.inspectMotion(null, false);
                    break;
                default:
                    break;
            }
        }
    }

    @BindAutoInit
    public final void widgetAutoInit(){
        bindTo(this);

        idlabel.setTextObject(TTxt.name);
        platformslabel.setTextObject(WorldEditorTxt.optionsPerPlatform);
        previewlabel.setTextObject(TTxt.preview);
        gotomodel.setTextObject(WorldEditorTxt.editModelOptions);

        gotomodel.addActionListener(event -> {
            // The button is visible for every non-retarget motion, but it acts only when the
            // motion is a MotionAssetInRepo, which can supply its model.
            if(!(motionInRepo instanceof MotionAssetInRepo)){
                return;
            }
            final ModelInRepo modelInRepo = ((MotionAssetInRepo) motionInRepo).getModelInRepo();
            screenController.inspectModel(modelInRepo, true);
        });
    }
}
