/*
 * Tab panel for editing one mesh of a model, built from an XML layout whose named widgets are
 * bound to the sub-panel fields. init hands the tool, model and mesh to the six sub-panels; it
 * dereferences those fields, so binding must already have filled them. The transform panel gets a
 * callback that creates the mesh's transform key frames on demand and drops them when cleared.
 * Transform edits notify the mesh that its animation changed, and destroy passes the GL API to the
 * morph targets panel.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.material.IMaterial;
import com.ixledex.math.Transform;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-editor.ui.xml")
public class MeshEditor extends TabPanel implements IDestroyable {

	public static interface MeshEditorCallback {
		void openMaterial(IMaterial material);

		void updateMeshTree();

		void refreshShader();
	}

	PluginTool tool;
	MeshEditorCallback callback;
	private Mesh mesh;

	@BindToName("mesheditor-geometry")
	private MeshGeometryPanel geometry;
	@BindToName("mesheditor-materials")
	private MeshMaterialsPanel materials;
	@BindToName("mesheditor-properties")
	private MeshPropertiesPanel properties;
	@BindToName("mesheditor-transform")
	private TransformKeysPanel transform;
	@BindToName("mesheditor-targets")
	private MorphTargetsPanel targets;
	@BindToName("mesheditor-uv")
	private MeshUvPanel uv;

	public void init(PluginTool tool, Model model, Mesh mesh) {
		this.tool = tool;
		this.mesh = mesh;

		this.geometry.init(this, mesh);
		this.materials.init(this, model, this.mesh);
		this.properties.init(this.mesh);
		this.uv.init(tool, this.mesh);
		// A null mesh gives the transform panel no callback at all, rather than one that would
		// dereference a null mesh.
		this.transform.init(tool, mesh == null ? null : new KeyFramePanel.KeyFrameCallback<Transform>() {

			@Override
			public KeyFrame<Transform> get() {
				return MeshEditor.this.mesh.getTransforms();
			}

			@Override
			public KeyFrame<Transform> getOrCreate() {
				// Key frames are created only when first needed, so an untouched mesh keeps null
				// transforms.
				if (MeshEditor.this.mesh.getTransforms() == null) {
					MeshEditor.this.mesh.setTransforms(new KeyFrame<Transform>());
				}
				return get();
			}

			@Override
			public KeyFrame<Transform> onCleared() {
				// Clearing sets transforms back to null instead of an empty KeyFrame, so get then
				// returns null.
				MeshEditor.this.mesh.setTransforms(null);
				return get();
			}

		});
		this.targets.init(tool, model, this.mesh);
	}

	public final void setCallback(MeshEditorCallback callback) {
		this.callback = callback;
	}

	public void clearGeometryTable() {
		geometry.clearGeometryTable();
	}

	@Override
	public void destroy(IGLApi api) {
		this.targets.destroy(api);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Titles are set by tab index, so indices 0–5 must follow the tab order in the layout.
		setTabTitle(0, TTxt.geometry);
		setTabTitle(1, TTxt.material);
		setTabTitle(2, TTxt.properties);
		setTabTitle(3, TTxt.uv);
		setTabTitle(4, TTxt.transform);
		setTabTitle(5, TTxt.targets);

		// The listener reads the mesh field at event time, so it acts on whichever mesh the latest
		// init set.
		transform.addChangeListener( e -> mesh.onAnimationChanged() );
	}
}
