/*
 * Holds the per-platform build settings of one retargeted motion: a compression checkbox, an apply
 * button and a revert button. Widgets are bound and listeners attached in widgetAutoInit before
 * the owner calls init with the options to show. The checkbox enables apply and revert only while
 * its state disagrees with the stored flag. Apply copies the state into the options, wrapped in
 * the callback's beforeChange and afterChange, and revert reloads the stored flag by calling init
 * again.
 */
package ixledex.editor.ui.screen.asset.motion;

import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.motion.MotionRetargetBuildOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/motion/motion-build-options.ui.xml")
public class MotionBuildPanel extends Panel {

    @BindToName("motionbuild-apply")
    private     Label           apply;

    /**
     * Options instance shared with the caller and changed in place on apply. When it is null the
     * checkbox stays unchecked and apply does nothing.
     */
    private     MotionRetargetBuildOptions buildOptions;
    private     ChangeEventListener callback;

    @BindToName("motionbuild-lzma")
    private     CheckBox        lzma;

    private     MotionRetargetInRepo motionInRepo;

    @BindToName("motionbuild-revert")
    private     Label           revert;

    /**
     * Stored, like motionInRepo, to be passed back to init by revert.
     */
    private     WorldEditorModule
                                tool;


    /**
     * Reads and writes the bound widgets, so the panel must already be bound. The buttons start
     * disabled whatever the options hold.
     */
    public final void init(WorldEditorModule tool, MotionRetargetInRepo motionInRepo, MotionRetargetBuildOptions buildOptions){
        this.tool            = tool;
        this.motionInRepo    = motionInRepo;
        this.buildOptions    = buildOptions;

        if(buildOptions != null){
            this.lzma.setSelected(buildOptions.lzma);
        }else{
            this.lzma.setSelected(false);
        }

        this.apply.setEnabled(false);
        this.revert.setEnabled(false);
    }

    public void setCallback(ChangeEventListener callback) {
        this.callback = callback;
    }

    /**
     * Example: the stored flag is true and the user unticks the box, so both buttons become
     * enabled; ticking it again disables them.
     */
    private void trackChanges() {
        boolean enabled = false;

        MotionRetargetBuildOptions buildOptions = this.buildOptions;
        if(buildOptions != null) {
            final boolean lzma = this.lzma.isSelected();
            if (buildOptions.lzma != lzma) {
                enabled = true;
            }
        }

        apply.setEnabled(enabled);
        revert.setEnabled(enabled);
    }

    private void saveBuildOptions(){
        if(buildOptions == null){
            return;
        }
        if(callback != null){
            callback.beforeChange();
        }

        final boolean lzma = this.lzma.isSelected();
        buildOptions.lzma = lzma;

        if(callback != null){
            callback.afterChange();
        }

        // After a save the checkbox matches the stored flag, so there is nothing left to apply or
        // revert.
        apply.setEnabled(false);
        revert.setEnabled(false);
    }


    @BindAutoInit
    public final void widgetAutoInit(){
        bindTo(this);

        lzma.setTextObject(TTxt.lzmaCompression);
        apply.setTextObject(TTxt.apply);
        revert.setTextObject(TTxt.revert);

        lzma.addChangeListener(changeEvent -> {
            if(lzma.isValueAdjusting()) {
                trackChanges();
            }
        });

        apply.addActionListener(actionEvent -> {
            saveBuildOptions();
        });

        revert.addActionListener(actionEvent -> {
            init(tool, motionInRepo, buildOptions);
        });
    }
}
