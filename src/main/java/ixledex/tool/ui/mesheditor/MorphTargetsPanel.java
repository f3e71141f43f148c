/*
 * Previews a single morph target of a mesh. The first combo lists the indices of geometries whose
 * vertices carry morph targets, and the second lists that geometry's target names in sorted order.
 * Choosing a target builds a separate model holding only that geometry, plus an animation that
 * applies the target at full weight, and shows it in the preview. The model built before it is
 * destroyed. tool, model and mesh come from init and must be set before either combo changes, and
 * destroy releases the preview and the last target model on the given GL interface.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Percent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;

@WidgetXml("/ixledex/tool/ui/mesheditor/morph-targets.ui.xml")
public class MorphTargetsPanel extends Panel implements IDestroyable {

	@BindToName("morphtargets-material")
	private ComboBox<Integer> material;

	@BindToName("morphtargets-materialLabel")
	private Label materialLabel;

	private Mesh mesh;

	private Model model;

	@BindToName("morphtargets-preview")
	private ModelPreviewPanel preview;

	/**
	 * Model currently shown in the preview; it is replaced and destroyed on each new target, and
	 * by destroy.
	 */
	private Model targetModel;

	@BindToName("morphtargets-targets")
	private ComboBox<String> targets;

	@BindToName("morphtargets-targetsLabel")
	private Label targetsLabel;

	private PluginTool tool;

	public MorphTargetsPanel() {
	}

	public void init(final PluginTool tool, final Model model, final Mesh mesh) {

		this.tool = tool;
		this.model = model;
		this.mesh = mesh;

		updateMaterials();
		preview.resetView();
	}

	private void updateMaterials() {

		final Array<Integer> list = new Array<Integer>();

		if (mesh != null) {
			final Array<GeometryData> geometries = mesh.getGeometries();

			// Stores indices rather than geometries, so getGeometry and getMorphTargets can look
			// them up in mesh order. For example, with morph targets only on geometries 0 and 2,
			// the combo holds 0 and 2.
			for (int i = 0; i < geometries.size(); i++) {
				final GeometryData geometry = geometries.get(i);

				if (geometry.getVertices().hasMorphTargets()) {
					list.add(i);
				}
			}
		}

		material.setElements(list);

		updateTargets();
	}

	private void updateTargets() {

		final Array<String> list = new Array<String>();

		final MorphTargets morphTargets = getMorphTargets();

		if (morphTargets != null) {
			list.addAll(morphTargets.getTargetNames());
			Collections.sort(list);
		}

		targets.setElements(list);
	}

	private void updateTarget() {

		final GeometryData geometry = getGeometry();
		final String target = getTarget();

		if (target != null) {
			final Array<GeometryData> geometries = new Array<GeometryData>();
			geometries.add(geometry);

			// No GL interface is at hand here, so the previous model is destroyed on the GL thread
			// through the tool.
			destroyTargetModel(tool, null, targetModel);

			targetModel = createTargetModel(model, geometries, target);

			final ModelInstance modelHandle = new ModelInstance("targetPreview");
			modelHandle.instanciate(new AsyncModel(targetModel));
			modelHandle.renderOptions = new RenderOptions();

			preview.init(tool, modelHandle);

		} else {
			preview.init(tool, null);
		}
	}

	/**
	 * Builds a model from the given geometries, each rebuilt with its own vertices through with,
	 * sharing the source model's assets and materials. A key at time 0 with value 1 drives the
	 * named target. The animation refers to the morph motion by name, and both are added to the
	 * model before the animation is made current.
	 */
	public static Model createTargetModel(final Model srcModel, final Iterable<GeometryData> geometries,
			final String target) {

		// clone mesh from geometries
		final Mesh mesh = new Mesh();
		for (final GeometryData geometry : geometries) {
			mesh.addGeometry(geometry.with(geometry.getVertices()));
		}

		// setup animation for target
		final KeyFrame<Percent> keyFrame = new KeyFrame<Percent>();
		keyFrame.insert(0, new Percent(1));

		final MorphMotion morphMotion = new MorphMotion("preview");
		morphMotion.targetKeys.put(target, keyFrame);

		final Animation animation = new Animation();
		animation.morphMotions.add(morphMotion.getName());

		final Model model = new Model(srcModel.assets);
		for (int i = 0; i < srcModel.getNumMaterials(); i++) {
			model.addMaterial(srcModel.getMaterial(i));
		}

		model.getMeshes().add(mesh);

		model.addMorphMotion(morphMotion);
		model.addAnimation(animation);
		model.getAnimationContext().setAnimation(animation);

		return model;
	}

	/**
	 * With no GL interface, the destroy call is queued on the tool's GL thread, so tool must then
	 * be non-null. With one, the model is destroyed at once and tool may be null. A null model
	 * does nothing.
	 */
	public static void destroyTargetModel(final PluginTool tool, final IGLApi glApi, final Model model) {
		if (model != null) {
			if (glApi == null) {
				tool.runInGLThread(model::destroy);
			} else {
				model.destroy(glApi);
			}
		}
	}

	private MorphTargets getMorphTargets() {
		final Integer idx = material.getSelectedElement();

		if (idx != null) {
			final GeometryData geometry = mesh.getGeometries().get(idx);
			return geometry.getVertices().morphTargets;
		}

		return null;
	}

	private String getTarget() {
		return targets.getSelectedElement();
	}

	private GeometryData getGeometry() {
		// the combo box elements are geometry indices
		final Integer idx = material.getSelectedElement();
		return idx != null ? mesh.getGeometries().get(idx) : null;
	}

	@Override
	public void destroy(final IGLApi glApi) {
		preview.destroy(glApi);
		destroyTargetModel(null, glApi, targetModel);
	}

	// binds and inits

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		materialLabel.setTextObject(TTxt.material);
		targetsLabel.setTextObject(TTxt.targets);

		material.addChangeListener((final ChangeEvent e) -> updateTargets());

		targets.addChangeListener((final ChangeEvent e) -> updateTarget());
	}
}
