/*
 * Lets the user pick a material for each geometry of a mesh, with one row per geometry. Each row
 * holds a combo box listing a shared placeholder for no material, then the model's own materials,
 * then any material assets. init stores the editor before building rows, since each row reads the
 * editor's callback while it is constructed. It then fills every combo through updateMaterials,
 * sets the language text and registers for language changes. Picking an entry writes the
 * material's name as the geometry's material key, or null for the placeholder, and asks the editor
 * callback, when present, to refresh the shader.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-materials.ui.xml")
public class MeshMaterialsPanel extends Panel implements LangListener {

	private MeshEditor meshEditor;
	
	private Model model;
	
	/**
	 * Shared placeholder shown first in every combo. Its identity, not its name, marks "no
	 * material", and its name is reset to the translated text on each language change.
	 */
	private final IMaterial noMaterial = new MaterialStandard();
	
	/**
	 * Rows currently in the panel, in the same order as the mesh's geometries, so later updates
	 * can reach each one.
	 */
	private final Array<MaterialEntry> materialEntries = new Array<MaterialEntry>();

	public MeshMaterialsPanel() {
	}

	
	public void init(final MeshEditor meshEditor, final Model model, final Mesh mesh) {

		this.meshEditor = meshEditor;
		this.model = model;
		
		// Clearing both the widgets and the row list keeps them in step when init is called again
		// for another mesh.
		removeAll();
		
		materialEntries.clear();
		
		if (mesh != null) {
			for (final GeometryData geometry : mesh.getGeometries()) {
				final MaterialEntry mEntry = new MaterialEntry(geometry);
				materialEntries.add(mEntry);
				add(mEntry);
			}
		}
		
		updateMaterials();
		
		onLangChanged();
		
		meshEditor.tool.getLang().addLangListener(this);
	}
	
	
	/**
	 * Builds one list in this order: the placeholder, the model's materials by index, then the
	 * material assets. The same list goes to every row, and a null model leaves only the
	 * placeholder. For a model with 2 materials and 3 material assets, each combo gets 6 entries.
	 */
	private void updateMaterials() {
		
		final Array<IMaterial> materials = new Array<IMaterial>();
		materials.add(noMaterial);
		
		if (model != null) {
			for (int i = 0; i < model.getNumMaterials(); i++) {
				materials.add(model.getMaterial(i));
			}
			
			if (model.assets.materials != null) {
				for (final Material mtl : model.assets.materials.assets()) {
					materials.add(mtl);
				}
			}
		}
		
		for (final MaterialEntry entry : materialEntries) {
			entry.init(materials);
		}
	}
	
	
	@Override
	public void onLangChanged() {

		noMaterial.setName(TTxt.noMat.get());
		
		for (final MaterialEntry entry : materialEntries) {
			entry.updateLang();
		}
	}
	
	
	/**
	 * One row per geometry. The combo and, when the editor has a callback, an "open" label sit on
	 * the first grid row, with the face-count label spanning both columns below.
	 */
	class MaterialEntry extends Panel {
		
		private final GeometryData geometry;
		private final ComboBox<IMaterial> materials;
		private final Label faces;

		
		MaterialEntry(final GeometryData geometry) {
			
			this.geometry = geometry;
			
			faces = new Label();
			faces.getConstraint().anchor = Anchor.Left;
			// The faces above the material and "open", so that the row keeps to the panel's width.
			faces.getConstraint().gridY = 1;
			faces.getConstraint().gridWidth = 2;
			
			materials = new ComboBox<IMaterial>();
			final Constraint materialsConstraint = materials.getConstraint();
			materialsConstraint.weightX = 1;
			materialsConstraint.fillWidth = true;
			materialsConstraint.fillHeight = true;
			
			final Label open = new Label();
			open.setTextObject(TTxt.open);
			open.setStyle("labelWithButton-default");
			open.getConstraint().fillHeight = true;
			open.getConstraint().gridX = 1;
			
			add(faces);
			add(materials);
			
			if (meshEditor.callback != null) {
				add(open);
			}
			
			setLayout(new GridLayout());
			final Constraint constraint = getConstraint();
			constraint.weightX = 1;
			constraint.fillWidth = true;

			materials.addChangeListener((ChangeEvent e) -> {
				
				// Only changes reported while the value is adjusting are applied; other change
				// events return without touching the geometry.
				if (!materials.isValueAdjusting()) {
					return;
				}
				
				IMaterial material = materials.getSelectedElement();

				// Maps the placeholder back to null so the geometry loses its material key; any
				// other choice stores the material's name as the key.
				if (material == noMaterial) {
					material = null;
				}

				final String materialKey = material != null? material.getName() : null;
				
				geometry.setMaterialKey(materialKey);

				// the editor callback is optional
				if (meshEditor.callback != null) {
					meshEditor.callback.refreshShader();
				}
			});
			
			open.addActionListener((ActionEvent e) -> {
				// Passes null to the callback for the placeholder, otherwise the selected
				// material.
				IMaterial material = materials.getSelectedElement();
				
				if (material == noMaterial) {
					material = null;
				}
				
				meshEditor.callback.openMaterial(material);
			});
		}
		
		
		final void init(Array<IMaterial> materialList) {
			
			IMaterial material = geometry.getMaterial();
			
			// A geometry without a material selects the placeholder instead of nothing.
			if (material == null) {
				material = noMaterial;
			}
			
			materials.setElements(materialList);
			materials.setSelectedElement(material);
		}
		
		
		void updateLang() {
			
			final FaceData faceData = geometry.getFaceData();
			
			final int numFaces = faceData.getNumFaces();
			// A negative tangent orientation shows as "-", and zero or positive as "+". For
			// example, 120 faces with orientation -1 pass 120 and "-" to the translated text.
			final String orient = (faceData.tangentOrientation < 0) ? "-" : "+";
			
			faces.setText(TTxt.facesUsingWithOrient.get(numFaces, orient));
		}
		
	}
	
	
	// binds and inits

    @BindAutoInit
    public final void widgetAutoInit() {
    	
    	
    }


}
