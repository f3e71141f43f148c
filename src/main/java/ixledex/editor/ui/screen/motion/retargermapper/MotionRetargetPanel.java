/*
 * Edits which mesh joint maps to which motion joint for one retarget asset, showing the mesh model
 * and a model built from the motion side by side, with a list of joint pairs. init builds a
 * ModelToMotionEdit whose listener pushes selection and connection changes back into the two
 * previews and the list, then starts loading both models. The load callbacks install
 * SelectJointListeners that route picks in either preview into that same edit. update retries list
 * initialisation every frame and tracks whether a pair can be connected, which the plain C key
 * then does. On screen exit, edited retarget info is saved through Actions before the panel resets
 * and is destroyed.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.editor.Actions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.dialog.Dialogs;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.ui.modeleditor.ModelPreviewWithJointPanel;
import ixledex.tool.ui.modeleditor.SelectJointListener;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.HashMap;

/**
 * Panel for editing the joint mapping of a {@link MotionRetargetInRepo}. Consists of a {@link JointToJointList} for the
 * mapping itself and two {@link ModelPreviewWithJointPanel}s: one for the mesh model of the {@link MotionRetargetInRepo}
 * and one for the model built from its motion.
 */
@Injectable
@WidgetXml("/ixledex/editor/ui/screen/motion/retargetmapper-panel.ui.xml")
public class MotionRetargetPanel extends Panel implements IDestroyable {

	@Inject
	private Actions actions;
	@BindToName("mapper-mesh")
	private ModelPreviewWithJointPanel mesh;
	@BindToName("mapper-name")
	private Label name;
	@BindToName("mapper-motion")
	private ModelPreviewWithJointPanel motion;
	@BindToName("mapper-list")
	private JointToJointList list;
	@BindToName("mapper-hints")
	private Label hints;
	@BindToName("mapper-title")
	private Label title;
	@BindToName("mapper-idlabel")
	private Label idlabel;
	@BindToName("mapper-id")
	private TextField id;
	@BindToName("mapper-preview")
	private Label preview;
	@BindToName("mapper-scroll")
	private ScrollPane scroll;
	@BindToName("mapper-autodetect")
	private Label autodetect;
	@BindToName("mapper-ignorefirstframe")
	private CheckBox ignorefirstframe;
	@BindToName("mapper-reorientlastjoint")
	private CheckBox reorientlastjoint;

	@Inject
	private ScreenController screenController;

	/**
	 * Null when no asset is open; it is also cleared when the mesh turns out to have no skeleton,
	 * which stops the per-frame work in update.
	 */
	private MotionRetargetInRepo motionRetarget;
	/**
	 * Replaced on every init call and assigned in both branches, so it is non-null once init has
	 * run.
	 */
	ModelToMotionEdit edit;

	@Inject
	private PluginTool tool;
	@Inject
	private WorldEditorModule worldEditorModule;
	@Inject
	private MotionRetargetStudio motionRetargetStudio;

	/**
	 * Recomputed each visible frame in update; it gates the C-key connection in onKeyReleased.
	 */
	private boolean connectOk;

	/**
	 * With a null asset, the fields are cleared and the edit gets no asset and no listener. The
	 * init flag is passed straight to ModelToMotionEdit.
	 */
	public final void init(MotionRetargetInRepo motionRetarget, boolean init) {
		this.motionRetarget = motionRetarget;

		if (motionRetarget != null) {
			edit = new ModelToMotionEdit(motionRetargetStudio, motionRetarget, new ModelToMotionEdit.ModelToMotionEditListener() {

				@Override
				public void onSelectedMeshChange(String meshJoint) {

					// A null selection is ignored, so the previews keep showing their previous
					// selection.
					if (meshJoint == null) return;
					JointToJointList.JointToJoint jj = list.getJointToJoint(meshJoint);
					if (jj != null) {
						tool.getUI().setFocus(jj);
						scroll.ensureVisible(jj);
					}
					// The mesh preview's joint list is matched by taking the bind-pose joint that
					// has the same name.
					Joint joint = getMeshModel().skeleton.getBindPose().getJoint(meshJoint);

					mesh.getJoints().setSelectedElement(joint);
					mesh.getJoints().ensureVisible(joint);

				}

				@Override
				public void onSelectedMotionChange(String motionJoint) {
					if (motionJoint == null) return;
					Joint joint = getMotionModel().skeleton.getBindPose().getJoint(motionJoint);
					motion.getJoints().setSelectedElement(joint);
					motion.getJoints().ensureVisible(joint);

				}

				@Override
				public void onConnectChange(String meshJoint, String motionJoint) {
					list.syncConnection(meshJoint, motionJoint);

					// Both selections are cleared after a connection, so connectOk drops to false
					// on the next update and the next pair starts fresh.
					edit.selectMesh(null);
					edit.selectMotion(null);
				}

				@Override
				public void onKeepBindPoseChange(String meshJoint, boolean keepBindPose) {
					list.syncKeepBindPose(meshJoint, keepBindPose);
				}

			}, init);

			name.setText(motionRetarget.getID());
			id.setText(motionRetarget.getRetargetInfoID());
			ignorefirstframe.setSelected(motionRetarget.getOptions().isIgnoreFirstFrame());
			reorientlastjoint.setSelected(motionRetarget.getRetargetInfo().isReorientLastJoint());

		} else {
			edit = new ModelToMotionEdit(motionRetargetStudio, null, null, false);
			name.setText(null);
			id.setText(null);

		}

		// The previews and the list start empty here; the sync calls below attach the models once
		// they load.
		mesh.init(tool, null);
		motion.init(tool, null);
		list.init(edit, null, null);

		mesh.setPaused(true);
		motion.setPaused(true);

		// Loading starts only when an asset was given.
		if (edit != null && motionRetarget != null) {
			syncMeshModel();
			syncMotionModel();
		}
	}

	public final MotionRetargetInRepo getMotionRetarget() {
		return motionRetarget;
	}

	private void syncMeshModel() {
		// Returns early if a loaded model is already shown, so no second instance is created.
		if (getMeshModel() != null) return;

		AsyncModel aModel = motionRetarget.getModelInRepo().getAsyncModel();

		RenderOptions options = new RenderOptions();
		options.setLights(worldEditorModule.getSettings().getLights());
		// The Bone and Transparent flags are OR-ed so that the joints show through the mesh.
		options.setRenderMode(RenderOptions.Bone | RenderOptions.Transparent);

		final ModelInstance mi = new ModelInstance();
		mi.instanciate(aModel);
		mi.renderOptions = options;
		mesh.init(tool, mi);

		// Runs once the async model has loaded; joint picking is wired up only when the loaded
		// model has a skeleton.
		mi.onLoad(mm -> {
			if (mi.getInternalModelIfLoaded().skeleton != null) {
				mesh.setListener(new SelectJointListener() {

					@Override
					public boolean select(String meshJoint) {
						return edit.selectMesh(meshJoint);
					}

					@Override
					public boolean preSelect(String meshJoint) {
						return edit.preSelectMesh(meshJoint);
					}

					@Override
					public String getSelected() {
						return edit.getSelectedMesh();
					}

					@Override
					public String getPreSelected() {
						return edit.getPreSelectedMesh();
					}

					@Override
					public boolean isAssigned(String id) {
						// The mapping goes from mesh joint to motion joint, so mesh-side
						// assignment checks the keys. The map is rebuilt into a fresh HashMap on
						// every call.
						HashMap<String, String> rr = new HashMap<>();
						edit.getModelToMotion(rr);
						return rr.containsKey(id);
					}
				});
				mesh.resetView();

			} else {
				// retargeting needs a skeleton on the mesh model
				mesh.init(tool, null);
				tool.getHud().showDialog(Dialogs.notifySkeletonRequiredForRetarget);

				// Clearing the asset stops update's work and makes getMotionRetarget return null,
				// so a UI reload does not reopen this asset.
				motionRetarget = null;
			}
		});


	}

	private void syncMotionModel() {
		if(getMotionModel() != null) return;

		// The motion preview shows a model built from the loaded motion by Biped.motionToModel,
		// not a stored model asset.
		motionRetarget.getMotionInRepo().getAsyncMotion().onLoad( motion -> {
			RenderOptions options = new RenderOptions();
			options.setLights(worldEditorModule.getSettings().getLights());
			options.setRenderMode(RenderOptions.Bone | RenderOptions.Transparent);

			ModelInstance mi = new ModelInstance();
			mi.instanciate(new AsyncModel(Biped.motionToModel(motion)));
			mi.renderOptions = options;
			this.motion.init(tool, mi);

			this.motion.setListener(new SelectJointListener() {

				@Override
				public boolean select(String motionJoint) {
					return edit.selectMotion(motionJoint);
				}

				@Override
				public boolean preSelect(String motionJoint) {
					return edit.preSelectMotion(motionJoint);
				}

				@Override
				public String getSelected() {
					return edit.getSelectedMotion();
				}

				@Override
				public String getPreSelected() {
					return edit.getPreSelectedMotion();
				}

				@Override
				public boolean isAssigned(String id) {
					HashMap<String, String> rr = new HashMap<>();
					edit.getModelToMotion(rr);
					// Motion joints are the mapping's values, so this side checks containsValue.
					return rr.containsValue(id);
				}
			});
			this.motion.resetView();
		});
	}

	@Override
	public void update(UI ui, long deltaTime) {
		// A hidden panel skips all per-frame work, including the list initialisation below.
		if (!isVisibleHerited()) return;

		if (motionRetarget != null) {
			// result unused, called only for its effect on the async motion
			motionRetarget.getMotionInRepo().getAsyncMotion().get();

			// Retried every frame, because either model can still be null while it loads.
			if (!list.isInit()) list.init(edit, getMeshModel(), getMotionModel());
			// Auto-detect is offered once the list holds both models' joints.
			autodetect.setEnabled(list.isInit());
			
			String meshJoint = edit.getSelectedMesh(), motionJoint = edit.getSelectedMotion();
			// Example: mesh joint "Hips" selected and motion joint null gives false and clears the
			// hint. Once both are set, the hint names the pair and C connects them.
			connectOk = meshJoint != null && motionJoint != null;
			hints.setText(connectOk ? WorldEditorTxt.cConnectXToX.get(meshJoint, motionJoint) : null);
		}

		super.update(ui, deltaTime);

	}

	public void onExitScreen() {
		if (motionRetarget != null && edit != null) {
			// Saves only when the edit reports changes, keyed by the retarget info ID.
			if (edit.isHasBeenEdited()) actions.updateRetargetInfo(motionRetarget.getRetargetInfoID(), motionRetarget.getRetargetInfo());
		}
		// Must come after the save, because init replaces edit and clears motionRetarget.
		init(null, false);
		worldEditorModule.destroy(this);
	}

	/**
	 * Checks the selections again instead of relying on connectOk alone.
	 */
	private void doConnection() {
		String meshJoint = edit.getSelectedMesh(), motionJoint = edit.getSelectedMotion();
		if (meshJoint != null && motionJoint != null) edit.connect(meshJoint, motionJoint);
	}

	/**
	 * Null when the preview has no instance or its model has not finished loading.
	 */
	private Model getMeshModel() {
		ModelInstance mi = mesh.getModelInstance();
		if (mi != null) return mi.getInternalModelIfLoaded();
		return null;
	}

	private Model getMotionModel() {
		ModelInstance mi = motion.getModelInstance();
		if (mi != null) return mi.getInternalModelIfLoaded();
		return null;
	}

	/**
	 * Releases the GL resources of the two previews only.
	 */
	@Override
	public final void destroy(IGLApi gli) {
		mesh.destroy(gli);
		motion.destroy(gli);
	}

	/**
	 * Sets the label texts and wires the widget listeners. The checkbox listeners forward a change
	 * only while isValueAdjusting reports true.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		title.setTextObject(WorldEditorTxt.jointMapping);
		idlabel.setTextObject(TTxt.id);
		preview.setTextObject(TTxt.preview);
		autodetect.setTextObject(WorldEditorTxt.autoDetectMapping);
		ignorefirstframe.setTextObject(WorldEditorTxt.ignoreFirstFrame);

		reorientlastjoint.setTextObject(WorldEditorTxt.reorientLastJoint);

		mesh.setShowLoading(true);
		motion.setShowLoading(true);

		// Stays disabled until update sees that the list is initialised.
		autodetect.setEnabled(false);

		ignorefirstframe.addChangeListener( e -> {
			if (ignorefirstframe.isValueAdjusting()) edit.setIgnoreFirstFrame(ignorefirstframe.isSelected());
		});

		reorientlastjoint.addChangeListener( e -> {
			if (reorientlastjoint.isValueAdjusting()) edit.setReorientLastJoint(reorientlastjoint.isSelected());
		});

		// A change in a preview's joint list selects that joint by name in the edit.
		mesh.getJoints().addChangeListener(c -> {
			Joint selected = mesh.getSelectedJoint();
			edit.selectMesh(selected.getName());
		});

		motion.getJoints().addChangeListener(c -> {
			Joint selected = motion.getSelectedJoint();
			edit.selectMotion(selected.getName());
		});

		autodetect.addActionListener(e -> {
			// Ignored until the list holds both models.
			if (list.isInit()) list.autoDetect(getMeshModel(), getMotionModel());
		});

		// Opens the preview studio with the current asset, which may be null.
		preview.addActionListener(e -> screenController.requestMotionRetargetPreviewStudio(motionRetarget));
	}

	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent event) {

		// The superclass runs first and its result is returned unchanged, so handling C does not
		// change what the caller sees.
		boolean ret = super.onKeyReleased(ui, event);

		// plain 'C' connects the selected mesh and motion joints
		if (event.getKeyCode() == java.awt.event.KeyEvent.VK_C && !event.isControlDown() && !event.isShiftDown() && !event.isAltDown() && connectOk) {
			doConnection();
		}

		return ret;
	}

	/**
	 * Escape is never handled by this panel.
	 */
	public final boolean onEscape() {
		return false;
	}

}
