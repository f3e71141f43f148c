/*
 * Shows a source motion and the same motion retargeted onto a repository model, in two preview
 * panels side by side. init stores the retarget entry, fills the two titles and queues a task that
 * builds both previews once the model and motion assets are built. The retargeted animation is
 * installed on the preview model only when that model has loaded. Each update copies the motion
 * model's progress into the slider and its timeline time into the preview model, so the preview
 * follows the motion panel. Dragging the slider seeks the motion model, and space pauses it.
 */
package ixledex.editor.ui.screen.motion.retargetpreview;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.ui.modeleditor.ICameraInputController;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/motion/retargetpreview-panel.ui.xml")
public class MotionRetargetPreviewPanel extends Panel
	implements ICameraInputController, IDestroyable {
	@BindToName("retargetpreview-hints")
	private Label hints;

	@BindToName("retargetpreview-modeltitle")
	private Label modeltitle;

	@BindToName("retargetpreview-motion")
	private ModelPreviewPanel motion;

	/**
	 * Set by init and may be null; the studio reads it back on a UI reload to re-run init on the
	 * new panel.
	 */
	private MotionRetargetInRepo motionRetarget;

	@BindToName("retargetpreview-motiontitle")
	private Label motiontitle;

	@BindToName("retargetpreview-preview")
	private ModelPreviewPanel preview;

	@BindToName("retargetpreview-slider")
	private Slider slider;

	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorModule worldEditorModule;

	/** @return the motionRetarget. Can be null, if no retargeting is active. */
	public MotionRetargetInRepo getMotionRetarget() {
		return motionRetarget;
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		preview.setShowLoading(true);
		motion.setShowLoading(true);
		preview.setCameraInputController(this);
		motion.setCameraInputController(this);

		// Seeks only while the user drags the slider; the slider percent is turned into an
		// animation time by the motion model's animation.
		slider.addChangeListener(event -> {
			if (slider.isValueAdjusting()) {
				AnimationContext animCx = getMotionModel().getAnimationContext();
				animCx.setAnimationTime(animCx.getAnimation().getTime(slider.getPercent()));
			}
		});
	}

	@Override
	public void update(final UI ui, final long time) {
		Model motionModel = getMotionModel();
		if (motionModel != null) {
			AnimationContext animCx = motionModel.getAnimationContext();
			Timeline timeline = animCx.getAnimationTimeline();
			Animation animation = animCx.getAnimation();
			// The slider position is the animation's progression at the current context time, so
			// it moves while the motion plays.
			float time2 = (float) animCx.getAnimationContextTime();
			slider.setPercent(animation.getProgression(time2));

			// The preview timeline is given the motion timeline's time, so pausing or seeking the
			// motion panel also moves the retargeted model.
			Model previewModel = getPreviewModel();
			if (previewModel != null) {
				previewModel.getAnimationContext()
					.getAnimationTimeline()
					.setTime(timeline.getTime());
			}
		}

		// The hint text is rebuilt on every update.
		StringBuilder hints = new StringBuilder();
		hints.append(WorldEditorTxt.hintEscToRetarget).append("\n");
		hints.append(WorldEditorTxt.hintSpaceToPauseAnimation).append("\n");
		this.hints.setText(hints.toString());

		super.update(ui, time);
	}

	@Override
	protected boolean onKeyReleased(final UI ui, final KeyEvent keyEvent) {
		boolean consumed = super.onKeyReleased(ui, keyEvent);

		// space toggles the animation pause
		if (keyEvent.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) {
			// The pause state lives only on the motion panel; the preview follows it through the
			// timeline copy in update.
			setPaused(!motion.isPaused());
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Camera input is active while the mouse is over one of the previews and no popup or dialog
	 * covers this panel.
	 */
	@Override
	public boolean isCameraInputActive(final UI ui) {
		return !ui.isUnderPopupOrDialog(this) && (preview.isMouseOver() || motion.isMouseOver());
	}

	public final void init(final MotionRetargetInRepo motionRetarget) {
		// Both panels are cleared first, so earlier models are dropped even when the new entry is
		// null or incomplete; the slider stays disabled until initAsync enables it.
		preview.init(tool, null);
		motion.init(tool, null);
		slider.setEnabled(false);

		this.motionRetarget = motionRetarget;
		if (motionRetarget == null) {
			this.modeltitle.setText(null);
			this.motiontitle.setText(null);
			return;
		}
		this.modeltitle.setText(motionRetarget.getID());

		ModelInRepo modelInRepo = motionRetarget.getModelInRepo();
		MotionInRepo motionInRepo = motionRetarget.getMotionInRepo();
		RetargetInfo retargetInfo = motionRetarget.getRetargetInfo();
		final boolean ignoreFirstFrame = motionRetarget.getOptions().isIgnoreFirstFrame();
		// Without all three parts nothing is queued, so both previews stay empty and the slider
		// stays disabled.
		if (modelInRepo == null || motionInRepo == null || retargetInfo == null) {
			this.motiontitle.setText(null);
		} else {
			this.motiontitle.setText(motionInRepo.getID());

			// init the live preview once the assets are available
			Task initAsyncTask = new Task<>(mainThreadCx -> {
				initAsync(modelInRepo, motionInRepo, retargetInfo, ignoreFirstFrame);
				return true;
			});

			// run init after model & motion are built
			modelInRepo.dependsOnBuild(initAsyncTask);
			motionInRepo.dependsOnBuild(initAsyncTask);
			// The same task is registered with both entries and queued once.
			tool.getActions().queueAction(initAsyncTask);
		}
	}

	private void initAsync(final ModelInRepo modelInRepo, final MotionInRepo motionInRepo,
		final RetargetInfo retargetInfo, final boolean ignoreFirstFrame)
		throws IOException {
		// getSync hands over the built motion as a Motion; it feeds both the skeleton preview and
		// the retargeting below.
		Motion origMotion = motionInRepo.getAsyncMotion().getSync();
		Lights<Light> lights = worldEditorModule.getSettings()
			.getLights();

		// Keyframe animation of the loaded motion.
		RenderOptions renderOptions = new RenderOptions();
		renderOptions.setLights(lights);
		// The source motion is drawn as bones with transparency.
		renderOptions.setRenderMode(RenderOptions.Bone | RenderOptions.Transparent);
		ModelInstance motionModel = new ModelInstance();
		// Biped.motionToModel wraps the motion in a model, so the motion panel can show it like
		// any other model.
		motionModel.instanciate(new AsyncModel(Biped.motionToModel(origMotion)));
		motionModel.renderOptions = renderOptions;
		motion.init(tool, motionModel);
		this.motion.resetView();
		slider.setEnabled(true);

		// The preview model gets its own RenderOptions with the same lights but no bone or
		// transparent mode.
		renderOptions = new RenderOptions();
		renderOptions.setLights(lights);
		ModelInstance previewModel = new ModelInstance();
		previewModel.instanciate(modelInRepo.getAsyncModel());
		previewModel.renderOptions = renderOptions;
		// Runs once the preview model has loaded, since retargeting needs its internal model and
		// skeleton.
		previewModel.onLoad(loadedInstance -> {
			Model model = loadedInstance.getInternalModelIfLoaded();
			// The skeleton is duplicated, so removing motions and retargeting change a copy and
			// not the skeleton the loaded model came with.
			model.skeleton = model.skeleton.duplicate();
			// All existing motions are removed, which leaves the retargeted motion as the only one
			// on the skeleton.
			while (model.skeleton.getNumMotions() > 0) {
				model.skeleton.removeMotion(model.skeleton.getMotion(0));
			}
			TreeMap<String, String> mapModelToMotion = retargetInfo.getModelToMotion();
			TreeSet<String> keepBind = retargetInfo.getKeepBindPose();
			final boolean loopLastToFirst = true;
			// Joints are matched by the model-to-motion name map; joints named in keepBind keep
			// their bind pose; ignoreFirstFrame comes from the retarget options, and the motion
			// loops from the last frame back to the first.
			Motion motion = model.skeleton.retarget(model, origMotion, origMotion.jointMotion,
				mapModelToMotion, keepBind, ignoreFirstFrame, retargetInfo.isReorientLastJoint(),
				loopLastToFirst, null);
			// The retargeted animation becomes the one played; update then drives its timeline
			// from the motion panel.
			model.getAnimationContext().setAnimation(motion.animation);
		});
		this.preview.init(tool, previewModel);
		this.preview.resetView();
	}

	private void setPaused(final boolean paused) {
		this.motion.setPaused(paused);
	}

	/**
	 * Both panels are cleared before the module destroys this panel.
	 */
	public void onExitScreen() {
		preview.init(tool, null);
		motion.init(tool, null);
		worldEditorModule.destroy(this);
	}

	public final boolean onEscape() {
		// escape is not consumed by this panel
		return false;
	}

	/**
	 * Returns null when there is no instance yet or its model has not finished loading;
	 * getMotionModel below follows the same rule.
	 */
	private Model getPreviewModel() {
		ModelInstance modelInstance = preview.getModelInstance();
		if (modelInstance != null) {
			return modelInstance.getInternalModelIfLoaded();
		}
		return null;
	}

	private Model getMotionModel() {
		ModelInstance modelInstance = motion.getModelInstance();
		if (modelInstance != null) {
			return modelInstance.getInternalModelIfLoaded();
		}
		return null;
	}

	@Override
	public void destroy(IGLApi gl) {
		// Releases the GL resources of both preview panels.
		preview.destroy(gl);
		motion.destroy(gl);
	}
}
