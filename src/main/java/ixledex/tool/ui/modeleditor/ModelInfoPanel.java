/*
 * Shows summary data for one model: its editable name, volume, child models and the meshes of its
 * current LOD level. init fills the widgets from the model, or blanks and disables them when the
 * model is null, and may be called again to refresh, as ModelEditor does on LOD changes.
 * Activating a child or mesh asks the owning editor's callback to open a dialog for it.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

@WidgetXml("/ixledex/tool/ui/modeleditor/model-info.ui.xml")
public class ModelInfoPanel extends Panel
{

    @BindToName("modelinfo-nameLabel")
    private Label nameLabel;
    @BindToName("modelinfo-name")
    private TextField name;
    @BindToName("modelinfo-volumeLabel")
    private Label volumeLabel;
    @BindToName("modelinfo-volume")
    private TextField volume;
    @BindToName("modelinfo-childsLabel")
    private Label childsLabel;
    @BindToName("modelinfo-childsSP")
    private ScrollPane childsSP;
    @BindToName("modelinfo-childs")
    private List<Model> childs;
    @BindToName("modelinfo-meshesLabel")
    private Label meshesLabel;
    @BindToName("modelinfo-meshesSP")
    private ScrollPane meshesSP;
    @BindToName("modelinfo-meshes")
    private List<Mesh> meshes;

    private ModelEditor modelEditor;
    private Model model;

    /**
     * Set the model editor and model.
     * 
     * @param modelEditor the model editor
     * @param model the model
     */
    public void init(final ModelEditor modelEditor, final Model model)
    {
        this.modelEditor = modelEditor;
        this.model = model;
        final boolean enabled = model != null;
        IVolume volume;
        if (enabled)
        {
            this.name.setText(model.name);
            // The volume is asked for with oriented options of the default volume type.
            volume = model.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT));
        }
        else
        {
            this.name.setText("");
            volume = null;
        }
        this.name.setEnabled(enabled);
        if (volume != null)
        {
            this.volume.setText(Float.toString(volume.getVolume()));
        }
        else
        {
            // A missing volume, including the no-model case, shows "0" rather than an empty field.
            this.volume.setText("0");
        }
        final Array<Model> childs = new Array<>();
        if (enabled)
        {
            childs.addAll(model.getChilds());
        }
        this.childs.setElements(childs);
        this.childs.setEnabled(enabled);
        // Each scroll pane's vertical weight equals its entry count, so with 3 children and 1 mesh
        // the child list is weighted 3 against 1; with both empty, both weights are 0.
        this.childsSP.getConstraint().weightY = childs.size();
        final Array<Mesh> meshes = new Array<>();
        if (enabled)
        {
            // Only the meshes of the model's current LOD level are listed.
            meshes.addAll(model.getMeshes(model.getLodLevel()));
        }
        this.meshes.setElements(meshes);
        this.meshes.setEnabled(enabled);
        this.meshesSP.getConstraint().weightY = meshes.size();
    }

    @BindAutoInit
    public final void widgetAutoInit()
    {
        this.bindTo(this);
        this.nameLabel.setTextObject(TTxt.name);
        this.volumeLabel.setTextObject(TTxt.volume);
        this.childsLabel.setTextObject(TTxt.linkToModelChilds);
        this.meshesLabel.setTextObject(TTxt.rootMeshes);

        this.name.addChangeListener(event -> {
            if (!this.name.isValueAdjusting())
            {
                return;
            }
            // Writes the name directly into the model, with no change events, and only while
            // isValueAdjusting() is true.
            this.model.name = this.name.getText();
        } );
        this.childs.addActionListener(event -> {
            final Model child = this.childs.getSelectedElement();
            if (child != null)
            {
                // Opening the dialog goes through the editor's callback field, which must be set
                // by then.
                this.modelEditor.callback.showModelDialog(child);
            }
        } );
        this.meshes.addActionListener(event -> {
            final Mesh child = this.meshes.getSelectedElement();
            if (child != null)
            {
                this.modelEditor.callback.showMeshDialog(child);
            }
        } );
    }

}
