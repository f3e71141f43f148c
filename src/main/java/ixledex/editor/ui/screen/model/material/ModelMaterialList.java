/*
 * Shows one row per geometry of a single level of detail and lets the user connect each geometry
 * to a repository material. init binds a GeometryToMaterialEdit, asks it for the current
 * connectivity and builds the rows from it; each row sends combo box changes to edit.connect. A
 * row shows read-only text when unfocused and editing widgets when focused, and it reports focus
 * changes to the edit as geometry selection. One shared list of material choices is rebuilt by
 * syncMaterials and pushed to the combo box of every existing row.
 */
package ixledex.editor.ui.screen.model.material;

import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.model.ModelOptions.GeometryId;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.material.MaterialStandard;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

import java.util.Collection;
import java.util.TreeMap;

/** Panel listing the geometries of a model and their connected materials. */
@Injectable
public class ModelMaterialList extends Panel {
    @Inject private PluginTool tool;
    @Inject private WorldEditorModule worldEditorModule;
    @Inject private ScreenController screenController;

    /**
     * Choices shared by all rows: the first entry is an empty string standing for no material,
     * followed by the repository materials. syncMaterials refills it in place.
     */
    private final Array<Object> materials = new Array<>();
    private GeometryToMaterialEdit edit;

    /** Constructs an empty geometry-to-material list. */
    public ModelMaterialList() {
        this.setLayout(new LinearLayout(Orientation.verticalDown));
    }

    /**
     * Rebuilds every row; with a null edit the panel stays empty. Only geometries whose lod equals
     * the given lod get a row, and a geometry missing from the connectivity map gets a null
     * material, so its row starts unconnected.
     */
    public final void init(GeometryToMaterialEdit edit, int lod) {
        this.edit = edit;
        removeAll();
        // Runs after removeAll, so here it only refreshes the shared choices; the new rows pick
        // them up through setElements in their constructors.
        syncMaterials();
        if (this.edit == null)
            return;
        // Build geometry/material list widget.
        TreeMap<GeometryId, MaterialInRepo> geometry2MatId = new TreeMap<>();
        edit.getGeometryToMaterial(geometry2MatId);
        for (GeometryId id : edit.geometryIds) {
            if (id.lod != lod)
                continue;
            MaterialInRepo matIdR = geometry2MatId.get(id);
            add(new GeometryToMaterial(id, matIdR));
        }
    }

    /** Select this geometry. */
    public final void select(GeometryId geometryId) {
        // Rows are matched by identity (==), so the given id must be the same instance held in
        // edit.geometryIds. Focusing the row triggers syncFocus, which in turn selects the
        // geometry in the edit.
        for (int i = 0; i < getNumWidgets(); ++i) {
            GeometryToMaterial gTM = (GeometryToMaterial)getWidget(i);
            if (gTM != null && gTM.geometryId == geometryId) {
                tool.getUI().setFocus(gTM);
            }
        }
    }

    private void syncMaterials() {
        materials.clear();
        materials.add("");
        // The raw Collection cast lets the material collection be added to this Array of Object.
        materials.addAll((Collection)worldEditorModule.getMaterialsInRepo());
        // Refreshes the combo box of each existing row, for example after a new material has been
        // created.
        for (int i = 0; i < getNumWidgets(); ++i) {
            GeometryToMaterial confWidget = (GeometryToMaterial)getWidget(i);
            if (confWidget != null)
                confWidget.materialList.setElements(materials);
        }
    }

    class GeometryToMaterial extends Panel {
        private final GeometryId geometryId;
        private final com.ixledex.ui.widget.TextField materialTF;
        private final Label materialB;
        private final Label materialCreate;
        private final ComboBox<Object> materialList;

        /**
         * If the combo box does not accept the value as its selection, the row is shown
         * unconnected, with its selection and text cleared.
         */
        private boolean connect(MaterialInRepo newValue) {
            boolean valid = materialList.setSelectedElement(newValue);
            if (valid) {
                materialTF.setText(newValue.toString());
            } else {
                materialList.setSelectedElement(null);
                materialTF.setText(null);
            }
            return valid;
        }

        GeometryToMaterial(final GeometryId geometryId, MaterialInRepo initialValue) {
            this.geometryId = geometryId;

            com.ixledex.ui.widget.TextField geometryTF = new com.ixledex.ui.widget.TextField();
            geometryTF.setEditable(false);
            geometryTF.setText(geometryId.toString());
            geometryTF.setAutoPack(true);
            Constraint geometryTFC = geometryTF.getConstraint();
            geometryTFC.gridX = 0;
            geometryTFC.fillHeight = true;

            Label tcl = new Label();
                tcl.setText(":");
                Constraint tcc = tcl.getConstraint();
                tcc.gridX = 1;
                tcc.anchor = Anchor.Center;

            materialTF = new com.ixledex.ui.widget.TextField();
            materialTF.setEditable(false);
            materialTF.setAutoPack(true);
            Constraint materialTFC = materialTF.getConstraint();
            materialTFC.gridX = 2;
            materialTFC.gridWidth = 1;
            materialTFC.fillWidth = true;
            materialTFC.fillHeight = true;
            materialTFC.weightX = 1f;

            materialB = new Label();
            materialB.setStyle("labelWithButton-default");
            materialB.setText("...");	
            materialB.setVisible(false);
            Constraint materialBC = materialB.getConstraint();
            materialBC.gridX = 3;
            materialBC.fillHeight = true;
            materialBC.fillWidth = true;
            // The picker button asks the screen controller for a material and sets the answer only
            // as the combo box selection.
            materialB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    screenController.requestSelectMaterial(new IAnswer<MaterialInRepo>() {
                        @Override
                        public void onValid(MaterialInRepo value) {
                            materialList.setSelectedElement(value);
                        }
                    });
                }
            });

            materialCreate = new Label();
            materialCreate.setStyle("labelWithButton-default");
            materialCreate.setText("+");
            materialCreate.setVisible(false);
            Constraint materialCreateC = materialCreate.getConstraint();
            materialCreateC.gridX = 4;
            materialCreateC.fillHeight = true;
            materialCreateC.fillWidth = true;
            materialCreate.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // When the default key is a String, it names an original material, and the new
                    // material id is the model id, a slash and that name; for model "m1" and
                    // material "Wood" this gives "m1/Wood". Any other key leaves the id null.
                    Object materialMeshDefKey = edit.defaultKeys.get(geometryId);
                    String materialOID = null;
                    MaterialStandard materialOrig;
                    if (materialMeshDefKey instanceof String partMatName) {
                        materialOrig = edit.getMaterialStandardOrig(partMatName);
                        materialOID = edit.modelInRepo.getID() + "/" + materialOrig.getName();
                    } else {
                        materialOrig = null;
                    }

                    worldEditorModule.getActions().addMaterial(materialOID, new IAnswer<Void>() {
                        @Override
                        public void onValid(Void value) {
                            // Marks the edit as modified before the material is added, which saves
                            // the model if auto-save on the first change is still pending.
                            edit.beforeChange();
                        }
                    }, new IAnswer<MaterialInRepo>() {
                        @Override
                        public void onValid(MaterialInRepo value) {
                            if (materialOrig != null) {
                                // Copies the original material's default-surface maps into the
                                // build options of each platform, skipping platforms whose
                                // copyOfPlatform is set.
                                for (MaterialBuildOptions options : value.getOptions().platformOptions.values()) {
                                    if (options.copyOfPlatform != null)
                                        continue;
                                    options.maps.set(materialOrig.getSurfaceDefault().getMapList());
                                }
                            }
                            // Resyncs first so the new material is among the choices of every row
                            // before it is selected here.
                            syncMaterials();
                            materialList.setSelectedElement(value);
                        }
                    }
                    );
                }
            });

            materialList = new ComboBox<>();
            materialList.setElements(materials);
            materialList.setMinSize(80, 0);
            materialList.setVisible(false);
            Constraint materialListC = materialList.getConstraint();
            materialListC.gridX = 2;
            materialListC.fillWidth = true;
            materialListC.weightX = 1f;
            materialListC.anchor = Anchor.Left;

            // The initial value is shown before the change listener is attached, so building a row
            // never calls edit.connect.
            connect(initialValue);

            materialList.addChangeListener((ChangeEvent event) -> {
                Object newValue = materialList.getSelectedElement();
                materialTF.setText(newValue.toString());
                // Choosing the empty-string entry gives null here, so edit.connect removes the
                // geometry's connection.
                MaterialInRepo newMatIdO = newValue instanceof MaterialInRepo
                        ? (MaterialInRepo) newValue : null;
                edit.connect(geometryId, newMatIdO);
            });

            // Grid columns: 0 geometry name, 1 colon, 2 either the material text or the combo box
            // (both at gridX 2, only one visible at a time), 3 picker button, 4 create button.
            this.setInsets(0,0,0,0);
            this.setLayout(new GridLayout());
            this.setAccurateMouseOver(false);

            this.add(geometryTF);
            this.add(materialTF);
            this.add(materialB);
            this.add(materialCreate);
            this.add(tcl);
            this.add(materialList);

            Constraint thisC = this.getConstraint();
            thisC.fillWidth = true;
            thisC.weightX = 1f;
            setFocusable(true);
            // Each child hands focus to the row, so clicking any part of it focuses the whole row
            // and triggers syncFocus.
            geometryTF.setFocusOwner(this);
            materialTF.setFocusOwner(this);
            materialB.setFocusOwner(this);
            materialCreate.setFocusOwner(this);
            tcl.setFocusOwner(this);
            materialList.setFocusOwner(this);
        }

        @Override
        protected void onFocusChanged(UI ui, FocusEvent event) {
            super.onFocusChanged(ui, event);
            syncFocus(event.isFocusGained());
        }

        /**
         * Gaining focus shows the combo box and both buttons in place of the text and selects the
         * geometry. Losing focus reverses this; unselectGeometry only clears the selection when
         * this row's geometry is the selected one.
         */
        private void syncFocus(boolean focused) {
            materialTF.setVisible(!focused);
            materialList.setVisible(focused);
            materialB.setVisible(focused);
            materialCreate.setVisible(focused);
            if (focused)
                edit.selectGeometry(geometryId);
            else
                edit.unselectGeometry(geometryId);
        }
    }
}
