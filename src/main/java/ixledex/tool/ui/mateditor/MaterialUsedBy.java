/*
 * Lists the meshes of the editor's model tree that have at least one geometry using the editor's
 * current material, and opens a mesh dialog on a double click. init reads the model and material
 * from the editor and walks the tree with two browse overloads: the model one visits the meshes of
 * each LOD level, then recurses into child models; the mesh one tests each mesh, then recurses
 * into its child meshes. The list is disabled when the model or material is missing or no mesh
 * matches.
 */
package ixledex.tool.ui.mateditor;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.material.IMaterial;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 *
 * The used by panel for the material editor.
 *
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-usedby.ui.xml")
public class MaterialUsedBy extends Panel {

	@BindToName("matusedby-label")
	private Label label;

	@BindToName("matusedby-list")
	private List<Mesh> list;

	/**
	 * the material editor.
	 */
	private MaterialEditor editor;

	public MaterialUsedBy() {
		// nothing
	}

	public final void init(final MaterialEditor editor) {
		this.editor = editor;

		final Model model = editor.model;
		final IMaterial material = editor.material;

		final boolean newEnabled;
		final Array<Mesh> newElements = new Array<>();
		final boolean modelAndMaterialOk = model != null && material != null;
		if (modelAndMaterialOk) {
			newEnabled = true;
			browse(model, material, newElements);
		} else {
			newEnabled = false;
		}

		// An empty result disables the list even when model and material are both present.
		list.setEnabled(newEnabled && !newElements.isEmpty());

		list.setElements(newElements);
	}

	/**
	 * Results come out depth-first: a model's own meshes by LOD level before any child model's
	 * meshes.
	 */
	private void browse(final Model rootModel, IMaterial material, Array<Mesh> newElements) {
		// first the meshes of every LOD level
		for (int level = 0; level < rootModel.getNumLodLevels(); level++) {
			browse(newElements, rootModel.getMeshes(level), material);
		}
		// then all children model
		for (final Model model : rootModel.getChilds()) {
			browse(model, material, newElements);
		}
	}

	private void browse(final Array<Mesh> newElements, final Array<Mesh> meshes, IMaterial material) {
		for (final Mesh mesh : meshes) {
			// add the mesh once if any of its geometries uses the material
			for (final GeometryData geometry : mesh.getGeometries()) {
				final IMaterial materialMesh = geometry.getMaterial();
				// Identity comparison, so a distinct but equal material instance does not count as
				// a use.
				if (materialMesh == material) {
					newElements.add(mesh);
					// Stops at the first matching geometry so the mesh is added once per visit.
					break;
				}
			}
			// then the child meshes
			browse(newElements, mesh.getChilds(), material);
		}
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		label.setTextObject(TTxt.meshUsing);

		list.addMouseListener(new MouseListener() {

			@Override
			public boolean mouseReleased(final MouseEvent event) {
				return false;
			}

			@Override
			public boolean mousePressed(final MouseEvent event) {
				return false;
			}

			@Override
			public void mouseExited(final MouseEvent event) {
			}

			@Override
			public void mouseEntered(final MouseEvent event) {
			}

			@Override
			public boolean mouseClicked(final MouseEvent event) {
				// double click with the first button opens the mesh dialog
				if (event.getClickCount() == 2) {
					// Only button 1 with a click count of 2 and a selected mesh opens the dialog
					// and returns true; every other case returns false.
					if (event.getButton() == 1) {
						final Mesh mesh = list.getSelectedElement();
						if (mesh != null) {
							editor.showMeshDialog(mesh);
							return true;
						}
					}
				}
				return false;
			}
		});

	}

}
