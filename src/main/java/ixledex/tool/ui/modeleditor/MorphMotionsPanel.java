/*
 * Lets the user add, rename and remove a model's morph motions and edit each motion's percent
 * keyframes per morph target name, with a preview of the selected target. init stores the model
 * and rebuilds both combo boxes. A change of selection cascades updateMotion, then updateKeys,
 * then updateTarget, refreshing the name field, the key panel callback and the preview model in
 * that order. Keys live in each motion's targetKeys map under the target name and are created only
 * when the key panel asks for them. destroy releases the preview and the generated target model.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.animeditor.PercentKeysPanel;
import ixledex.tool.ui.mesheditor.MorphTargetsPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Percent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

@WidgetXml("/ixledex/tool/ui/modeleditor/morph-motions.ui.xml")
public class MorphMotionsPanel extends Panel implements IDestroyable {

	@BindToName("morphmotions-motionsadd")
	private Menu add;
	
	@BindToName("morphmotions-motionsremove")
	private Menu delete;
	
	@BindToName("morphmotions-keyspanel")
	private PercentKeysPanel keyspanel;
	
	private Model model;
	
	@BindToName("morphmotions-motionname")
	private TextField motionname;
	
	@BindToName("morphmotions-motionnameLabel")
	private Label motionnameLabel;
	
	@BindToName("morphmotions-motions")
	private ComboBox<MorphMotion> motions;
	
	@BindToName("morphmotions-motionsLabel")
	private Label motionsLabel;
	
	@BindToName("morphmotions-preview")
	private ModelPreviewPanel preview;
	
	/**
	 * Render options given to each preview instance built in updateTarget.
	 */
	private RenderOptions renderOptions;
	
	/**
	 * Preview model built for the selected target; replaced on every updateTarget and released in
	 * destroy.
	 */
	private Model targetModel;
	
	@BindToName("morphmotions-targets")
	private ComboBox<MeshTarget> targets;
	
	@BindToName("morphmotions-targetsLabel")
	private Label targetsLabel;

	private ModelEditor modelEditor;
	
	public void init(ModelEditor modelEditor, Model model, RenderOptions renderOptions) {
		this.modelEditor = modelEditor;
		this.model = model;
		this.renderOptions = renderOptions;
		
		updateTargets();
		updateMotions();
	}

	/**
	 * Collects every morph target name defined by any geometry of the model's meshes, merging
	 * geometries that share a name into one MeshTarget. Example: two geometries that both define
	 * "smile" give a single "smile" entry holding both.
	 */
	private void updateTargets() {
		Array<MeshTarget> list = new Array<MeshTarget>();
		if(model != null) {
			HashMap<String, MeshTarget> map = new HashMap<String, MeshTarget>();
			for(Mesh mesh : Utils.listMeshes(model, -1, false)) {
				for(GeometryData geometry : mesh.getGeometries()) {
					VertexData vertices = geometry.getVertices();
					if(!vertices.hasMorphTargets()) {
						continue;
					}
					for(String target : vertices.morphTargets.getTargetNames()) {
						MeshTarget meshTarget = map.get(target);
						if(meshTarget == null) {
							meshTarget = new MeshTarget(target);
							map.put(target, meshTarget);
							// The map finds an existing entry by name, and the list keeps one
							// entry per name for the combo box.
							list.add(meshTarget);
						}
						meshTarget.geometries.add(geometry);
					}
				}
			}
			// MeshTarget orders by name, so targets are listed alphabetically.
			Collections.sort(list);
		}
		targets.setElements(list);
	}
	
	private void updateMotions() {
		Array<MorphMotion> list = new Array<MorphMotion>();
		if(model != null) {
			// Motions are copied in model order, so a combo index equals the model index that
			// delete passes to removeMorphMotion.
			for(int i = 0, n = model.getNumMorphMotions(); i < n; ++i) {
				list.add(model.getMorphMotion(i));
			}
		}
		motions.setElements(list);
		// After the list is replaced, the name field, keys, preview and delete menu are refreshed
		// from the new selection.
		updateMotion();
		updateRemove();
	}
	
	private void updateMotion() {
		MorphMotion motion = getMotion();
		boolean enabled = motion != null;
		if(enabled) {
			motionname.setText(motion.getName());
		} else {
			motionname.setText("");
		}
		motionname.setEnabled(enabled);
		updateKeys();
	}
	
	private void updateKeys() {
		MorphMotion morphMotion = getMotion();
		String target = getTarget();
		boolean enabled = morphMotion != null && target != null;
		// With no motion or no target the key panel gets a null callback. The callback looks up
		// the target's keys in the motion's map on every call, so it always reflects the map's
		// current content.
		keyspanel.init(modelEditor.getTool(), !enabled ? null : new KeyFramePanel.KeyFrameCallback<Percent>() {

			@Override
			public KeyFrame<Percent> get() {
				return morphMotion.targetKeys.get(target);
			}

			@Override
			public KeyFrame<Percent> getOrCreate() {
				KeyFrame<Percent> keyframe = get();
				if(keyframe == null) {
					// An empty keyframe is stored only on demand, then returned through get.
					morphMotion.targetKeys.put(target, new KeyFrame<Percent>());
				}
				return get();
			}

			@Override
			public KeyFrame<Percent> onCleared() {
				// Clearing removes the target's entry entirely, so get then returns null.
				morphMotion.targetKeys.remove(target);
				return get();
			}
		});
		// The preview follows the target selection and is rebuilt here even when only the motion
		// changed.
		updateTarget();
	}

	private void updateTarget() {
		MeshTarget target = getMeshTarget();
		if(target != null) {
			// Builds a model from the geometries that define this target, wrapped in a new
			// instance for the preview.
			this.targetModel = MorphTargetsPanel.createTargetModel(model, target.geometries, target.target);
			ModelInstance instance = new ModelInstance("targetPreview");
			instance.instanciate(new AsyncModel(targetModel));
			instance.renderOptions = renderOptions;
			preview.init(modelEditor.getTool(), instance);
		} else {
			preview.init(modelEditor.getTool(), null);
		}
	}

	private void updateRemove() {
		delete.setEnabled(motions.getNumElements() > 0);
	}
	
	private MorphMotion getMotion() {
		return motions.getSelectedElement();
	}
	
	private MeshTarget getMeshTarget() {
		return targets.getSelectedElement();
	}
	
	private String getTarget() {
		MeshTarget target = getMeshTarget();
		return target != null ? target.target : null;
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {

		bindTo(this);

		targetsLabel.setTextObject(TTxt.targets);
		motionsLabel.setTextObject(TTxt.motions);
		motionnameLabel.setTextObject(TTxt.name);
		add.setTextObject(TTxt.add);
		delete.setTextObject(TTxt.delete);
		
		// Choosing a motion refreshes the name field, keys and preview; choosing a target
		// refreshes only the keys and preview.
		motions.addChangeListener((ChangeEvent event)->updateMotion());
		motionname.addChangeListener((ChangeEvent event)->{
			MorphMotion morphMotion = getMotion();
			if(morphMotion == null) {
				return;
			}
			// Renames the selected motion on every text change.
			morphMotion.setName(motionname.getText());
		});
		
		targets.addChangeListener((ChangeEvent event)->updateKeys());
		
		add.addActionListener((ActionEvent event) -> {
			if(model == null) {
				return;
			}
			// New motions start named "tmp"; the name field can rename them.
			MorphMotion motion = new MorphMotion("tmp");
			model.addMorphMotion(motion);
			updateMotions();
			// The editor is told after the list is rebuilt, so the new motion already appears in
			// the combo box.
			modelEditor.onMorphMotionAdd();
		});
		
		delete.addActionListener((ActionEvent event) -> {
			int index = motions.getSelectedIndex();
			if(model != null && index >= 0) {
				model.removeMorphMotion(index);
				updateMotions();
			}
		});
	}

	@Override
	public void destroy(IGLApi api) {
		preview.destroy(api);
		// The generated target model is released and the field cleared so it is not released
		// again.
		MorphTargetsPanel.destroyTargetModel(null, api, targetModel);
		targetModel = null;
	}
	
	/**
	 * One morph target name with the set of geometries that define it; toString gives the combo
	 * label and compareTo the sort order.
	 */
	static class MeshTarget implements Comparable<MeshTarget> {
		final String target;
		final HashSet<GeometryData> geometries;
		
		MeshTarget(String target) {
			this.target = target;
			this.geometries = new HashSet<GeometryData>();
		}
		

		@Override
		public final String toString() {
			return target;
		}


		@Override
		public final int compareTo(MeshTarget o) {
			return target.compareTo(o.target);
		}
	}
}
