/*
 * Edits one model's build options for a single platform with a compression checkbox plus apply and
 * revert buttons. widgetAutoInit binds the named widgets and attaches listeners, and then the
 * owner calls init with the options object. Toggling the checkbox enables the buttons only while
 * it differs from the stored value. Apply writes the checkbox into the options between the
 * callback's beforeChange and afterChange, and revert re-runs init to reload the stored value.
 */
package ixledex.editor.ui.screen.asset.model;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.model.ModelBuildOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/model/model-build-options.ui.xml")
public class ModelBuildPanel extends Panel {

    @BindToName("modelbuild-apply")
    private     Label           apply;

    /**
     * Options object shared with the caller and changed in place by apply; it may be null, in
     * which case nothing can be applied.
     */
    private     ModelBuildOptions buildOptions;
    private     ChangeEventListener callback;


    @BindToName("modelbuild-lzma")
    private     CheckBox        lzma;

    private     ModelInRepo     modelInRepo;

    @BindToName("modelbuild-revert")
    private     Label           revert;

    /**
     * Kept, like modelInRepo, so that revert can hand the same arguments back to init.
     */
    private     WorldEditorModule
                                tool;

    /**
     * Uses the bound widget fields, so it runs after binding. With null options the checkbox shows
     * unchecked, and both buttons always start disabled.
     */
    public final void init(WorldEditorModule tool, ModelInRepo modelInRepo, ModelBuildOptions buildOptions){
        this.tool            = tool;
        this.modelInRepo     = modelInRepo;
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
     * Example: the stored lzma is false and the box gets ticked, so both buttons turn on;
     * unticking it again turns them off.
     */
    private void trackChanges() {
        boolean enabled = false;

        ModelBuildOptions buildOptions = this.buildOptions;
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

        // After a save the checkbox matches the stored value, so there is nothing left to apply or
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
            init(tool, modelInRepo, buildOptions);
        });
    }
}
