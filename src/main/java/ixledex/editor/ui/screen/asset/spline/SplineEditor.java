/*
 * Edits one spline asset in a bound widget panel, writes each edit back to the asset repository,
 * and draws splines and a camera preview along the edited spline. init injects services and
 * registers for project, settings and asset notifications, then setSpline starts a new change
 * tracker and loads the spline into the widgets through syncSpline. Each widget listener calls
 * changeTracker.onChange before it changes the spline, then notifySplineChanged to commit the
 * result. render and renderPicking run each frame over the shared fields spline, controlPoint,
 * cameraSplineFollower and modelForEdit. A repository refresh re-syncs the widgets and keeps the
 * selected control point.
 */
package ixledex.editor.ui.screen.asset.spline;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.editor.CameraManager;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.editor.ui.screen.editor.Selection;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.NameWidget;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.camera.ICamera;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SplineRenderer;
import com.ixledex.spline.CameraSplineFollower;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.Map;
import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/ui/screen/asset/spline/spline-panel.ui.xml")
public class SplineEditor extends Panel implements IDestroyable, Notifier.IAssetListener, Notifier.ISettingsListener,
		Notifier.IProjectListener {
	/**
	 * Built only when the preview button is first pressed, and set back to null by syncSpline and
	 * widgetAutoInit, so each spline gets its own follower; the pause getter and setter
	 * dereference it without a check.
	 */
	private CameraSplineFollower cameraSplineFollower;
	/**
	 * Replaced on every switch to a different spline in setSpline; every listener that changes the
	 * spline calls onChange on it first.
	 */
	private ChangeTracker changeTracker;

    /**
     * These values also serve as indexes into editModeList, so the order of its two elements set
     * in widgetAutoInit must match them (tangent 0, orientation 1).
     */
    public static final int EDIT_MODE_TANGENT = 0;
    public static final int EDIT_MODE_ORIENTATION = EDIT_MODE_TANGENT + 1;

    /**Name der Spline.*/
	@BindToName("spline-name")
	private NameWidget name;
	
	/**Typ der Spline.*/
	@BindToName("spline-type")
	private ComboBox<Spline.SplineType> type;
	/**Label um der ComboBox einen Titel zu geben.*/
	@BindToName("spline-typeLabel")
	private Label typeLabel;
	
	/**Gewicht der Spline.*/
	@BindToName("spline-weight")
	private TextField weight;
	/**Label um der TextBox einen Titel zu geben.*/
	@BindToName("spline-weightLabel")
	private Label weightLabel;
	
	/**
	 * Created once by getInstanceForEdit and reused when the edit model changes; destroy releases
	 * its GL resources.
	 */
	private ModelInstance instanceForEdit;
	
	@BindToName("spline-preview")
	private Label preview;
	/**
	 * Versatz der Vorschaukamera
	 */
	@BindToName("spline-previewOffset")
	private Slider previewOffset;
	@BindToName("spline-previewOffsetLabel")
	private Label previewOffsetL;
	
	/**Zuteilung der KeyFrame der einzelnen Kontrollpunkte.*/
	@BindToName("spline-key")
	private KeyFramePanel<ControlPoint> keyFrame;
	
	/**ControlPoint der aktuell bearbeitet wird.*/
	private ControlPoint controlPoint;
	
	/**Position oder Orientierung*/
	@BindToName("controlpoint-editModeLabel")
	private Label editModeLabel;
	@BindToName("controlpoint-editMode") 
	private ComboBox<LangString> editModeList;
	/**
	 * Written only by updateEditMode from the combo box selection.
	 */
	int editMode = EDIT_MODE_TANGENT;
	
	@BindToName("controlpoint-editWithLabel")
	private Label editWithLabel;
	/**Dient zum Bearbeiten des ControlPoint mit einem Model.*/
	@BindToName("controlpoint-editWith") 
	private ComboBox<Object> editWith;
	/**
	 * Null while the placeholder entry is selected in editWith; render then draws the default
	 * camera at the spline position instead of a model.
	 */
	private ModelInRepo modelForEdit;
	
	@BindToName("controlpoint-t") 
	private TransformField t;
	
	/**Tangente des Kontrollpunkts.*/
	@BindToName("controlpoint-tan") 
	private Vec3Field tan;
	@BindToName("controlpoint-tanLabel") 
	private Label tanLabel;

	@Inject
	private PluginTool tool;
	
	@Inject
	private ScreenController screenController;

	@Inject
	private WorldEditorModule worldEditorModule;

	@Inject
	private Editor editor;
	
	/**Spline die bearbeitet wird.*/
	private Spline spline;
	/**
	 * Scratch transform filled by spline.getTransform on each render, so no new object is made per
	 * frame.
	 */
	private final Transform splineTransform = new Transform();
	/**
	 * Draws every spline that is not the edited one, with positions only.
	 */
	private final SplineRenderer splineRenderer = new SplineRenderer();
	private final SplineRenderer splinePreviewRenderer;
	/**
	 * The edited spline is drawn selected with positions, tangents and orientations, so it stands
	 * out from the others.
	 */
	private final SplineRenderer splineSelectedRenderer;
	/**
	 * Positions only, passed a Picker so picking sees the control point positions.
	 */
	private final SplineRenderer splinePickingRenderer;

	
	/**
	 * Sets the draw flags of each renderer and scales all four by UI.SCALE, so spline markers
	 * match the UI scale.
	 */
	public SplineEditor() {
		splineRenderer.setRenderPosition(true);
		
		splinePreviewRenderer = new SplineRenderer();
		splinePreviewRenderer.setSelected(true);
		
		splineSelectedRenderer = new SplineRenderer();
		splineSelectedRenderer.setRenderPosition(true);
		splineSelectedRenderer.setRenderTangent(true);
		splineSelectedRenderer.setRenderOrientation(true);
		splineSelectedRenderer.setSelected(true);
		
		splinePickingRenderer = new SplineRenderer();
		splinePickingRenderer.setRenderPosition(true);

		splineRenderer.setScale(UI.SCALE);
		splinePreviewRenderer.setScale(UI.SCALE);
		splineSelectedRenderer.setScale(UI.SCALE);
		splinePickingRenderer.setScale(UI.SCALE);
	}
	
	/**
	 * Injection has to come first: keyFrame.init needs the injected tool, and updateEditWithModels
	 * adds repository models only when worldEditorModule is set.
	 */
	public final void init(Editor editor) {
		editor.getModule().getTool().inject(this);
		keyFrame.init(tool, ControlPoint.class, null);
		updateEditWithModels();
		worldEditorModule.getNotifier().addProjectListener(this);
		worldEditorModule.getNotifier().addSettingsListener(this);
		worldEditorModule.getNotifier().addAssetListener(this);
	}
	public final Spline getSpline() {
		return spline;
	}
	/**
	 * The identity check keeps the current tracker and widget state when the same spline is set
	 * again; only a new spline gets a fresh change tracker and a sync.
	 */
	public final void setSpline(Spline spline) {
		if (this.spline != spline) {
			this.spline = spline;
			
			changeTracker = worldEditorModule.newChangeTracker();
			syncSpline();
		}
	}
	
	/**
	 * Called when a control point was changed outside this panel's fields; commits the spline and
	 * reloads the transform and tangent fields from it.
	 */
	public final void onExternalControlPointChange() {
		notifySplineChanged();
		updateControlPoint();
	}
	
	/**
	 * Selects the given point first (index -1 when there is no spline) so the key frame action
	 * applies to it rather than to the previous selection.
	 */
	public final void doAction(ControlPoint controlPoint, KeyFramePanel.KeyFrameAction action) {
		if (this.controlPoint != controlPoint) {
			selectControlPoint(spline != null ? spline.indexOf(controlPoint) : -1);
		}
		keyFrame.doAction(action);
	}
	
	@Override
	public void onSettingsStateChanged(Notifier.SettingsState state) {
		// Only the rotation mode setting matters here; it is passed to the transform field so
		// rotations show in the chosen mode.
		if (state == Notifier.SettingsState.RotationMode) {
			final Settings settings = worldEditorModule.getSettings();
			if (settings != null) {
				t.setMode(settings.getRotationMode());
			}
		}
	}
	
	@Override
	public void onProjectStateChanged(Notifier.ProjectState state) {
		// Assets rebuilds the edit-with model list; LevelMode enables the preview button only when
		// a level is open and in edit mode.
		switch (state) {
		case Assets:
			updateEditWithModels();
			break;
		case LevelMode:
			final Level level = worldEditorModule.getEditLevel();
			final boolean enabled = level != null && level.getMode() == Level.Mode.edit;
			preview.setEnabled(enabled);
			break;
		}
	}

	@Override
	public void onModelUpdate(ModelInRepo prevModel, ModelInRepo newModel, IAssetListener.SyncEvent event) {
		updateEditWithModels();
	}

	@Override
	public void onSplineUpdate(AssetNode<Spline> prevSpline, AssetNode<Spline> newSpline, IAssetListener.SyncEvent event) {
		// Events for other splines are ignored. On refresh the selected point is saved before
		// syncSpline, because the sync reloads the key frame values, and is then selected again.
		if(prevSpline.value == spline){
			switch (event) {
			case remove:
				screenController.inspectSpline(null, false, false);
				break;
			case refresh:
				final ControlPoint controlPoint = this.controlPoint;
				syncSpline();
				selectControlPoint(controlPoint);
				break;
			}
		}
	}
	
	/**
	 * Clears the model list and the edit model so no repository model stays referenced, then frees
	 * the preview instance.
	 */
	@Override
	public void destroy(IGLApi glApi) {
		modelForEdit = null;
		editWith.setElements((Object[]) null);
		if (instanceForEdit != null) {
			instanceForEdit.destroy(glApi);
		}
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		typeLabel.setTextObject(TTxt.type);
		weightLabel.setTextObject(TTxt.weight);
		
		preview.setTextObject(WorldEditorTxt.previewStart);
		previewOffsetL.setTextObject(WorldEditorTxt.previewOffset);
		
		editWithLabel.setTextObject(WorldEditorTxt.editWith);
		
		editModeList.setElements(new LangString[]{
				WorldEditorTxt.editPositionTangent, WorldEditorTxt.editPositionOrientation
		});
		// With the default EDIT_MODE_TANGENT this selects index 0, the position and tangent entry.
		editModeList.setSelectedIndex(editMode == EDIT_MODE_TANGENT ? 0 : 1);
		editModeLabel.setTextObject(WorldEditorTxt.editMode);
		
		tanLabel.setTextObject(WorldEditorTxt.tangent);

		name.setRenamer(new NameWidget.IRenamer() {
			@Override
			public String getName() {
				// The name shown is the spline's repository ID, or null when nothing is being
				// edited.
				return spline != null ? worldEditorModule.getProject().getAssetRepository().getSplineID(spline) : null;
			}
			
			@Override
			public boolean isValid(String name) {
				return NewAssetPanel.isSplineNameValid(worldEditorModule, name);
			}
			
			@Override
			public void rename(String name) {
				// Rename records the change, moves the spline from its old ID to the new name in
				// the repository, and re-inspects it so the panel shows the new ID.
				final AssetRepository assetRepo = worldEditorModule.getProject().getAssetRepository();
				final Spline spline = getSpline();
				final String oldName = assetRepo.getSplineID(spline);
				
				changeTracker.onChange();
				assetRepo.moveSpline(name, oldName);
				screenController.inspectSpline(spline, false, false);
			}

			@Override
			public String getNamePrepender() {
				return null;
			}
		});
		
		type.setElements(Spline.SplineType.values());
		// Switching the type commits only when the type differs, but updateWeight runs every time
		// so the weight field's enabled state follows the selected type.
		type.addChangeListener(event -> {
			if(spline == null){
				return;
			}

			final Spline.SplineType prevType = spline.getType();
			final Spline.SplineType newType = type.getSelectedElement();
			if (prevType != newType) {
				changeTracker.onChange();
				spline.setType(newType);
				
				notifySplineChanged();
			}
			updateWeight();
		 });
		
		// Ausnahme: Weight existiert nur für Hermite- und Bezier-Splines
		weight.addChangeListener(event -> {
			if(spline == null){
				return;
			}

			final float prevWeight = spline.getWeight();
			// The parsed weight is compared with the current one, so the change tracker and
			// repository are touched only when the value really changes.
			final float newWeight = weight.getTextAsFloatOrSet(prevWeight);
			if (prevWeight != newWeight) {
				changeTracker.onChange();
				spline.setWeight(newWeight);
				
				notifySplineChanged();
			}
		});

		// Keeps the selected control point in step with the key frame panel: no spline or no key
		// clears the selection, and a different key selects its index; a key that already matches
		// the current point does nothing.
		keyFrame.addChangeListener(event -> {
			if (spline == null) {
				selectControlPoint(-1);
				return;
			}

			final KeyData keyData = keyFrame.getKeyData();
			if (keyData == null) {
				selectControlPoint(-1);
			} else if (keyData.value != controlPoint) {
				selectControlPoint(keyFrame.getSelectedIndex());
			}
		});
		// Key frame edits (add, remove, move) are recorded before they happen and committed to the
		// repository afterwards.
		keyFrame.addKeyFrameListener(new ChangeEventListener() {
			@Override
			public void beforeChange() {
				changeTracker.onChange();
			}
			
			@Override
			public void afterChange() {
				notifySplineChanged();
			}
		});
		final Slider slider = keyFrame.getSlider();
		// While the user drags the slider during a preview, the slider percent is mapped to an
		// animation time and the animator jumps there, so the preview camera scrubs along the
		// spline.
		slider.addChangeListener(event -> {
			if (cameraSplineFollower != null) {
				if (slider.isValueAdjusting()) {
					final SplineAnimator splineAnimator = cameraSplineFollower.getSplineAnimator();
					splineAnimator.setTrackTime(splineAnimator.getAnimation().getTime(slider.getPercent()));
				}
			}
		});
		
		// The fields are enabled only when a control point is selected (see updateControlPoint),
		// so an edit without one breaks that rule and throws.
		t.addChangeEventListener(new ChangeEventListener() {
			@Override
			public void beforeChange() {
				if (controlPoint == null) {
					throw new IllegalStateException();
				}
				changeTracker.onChange();
			}
			
			@Override
			public void afterChange() {
				screenController.getSplineEditor().notifySplineChanged();
			}
		});
		// Resetting the tangent field gives (0, 0, 1).
		tan.setResetValue(new Vec3(0, 0, 1));
		tan.addChangeEventListener(new ChangeEventListener() {
			@Override
			public void beforeChange() {
				if (controlPoint == null) {
					throw new IllegalStateException();
				}
				changeTracker.onChange();
			}
			
			@Override
			public void afterChange() {
				screenController.getSplineEditor().notifySplineChanged();
			}
		});
		editModeList.addChangeListener(event -> {
			updateEditMode();
		});
		editWith.addChangeListener(event -> {
			final Object model = editWith.getSelectedElement();
			this.modelForEdit = model instanceof ModelInRepo ? (ModelInRepo) model : null;
		});
		// Rewinds a finished timeline to 0 and unpauses it, then toggles the preview: if the
		// current camera is already the follower the preview camera is cleared, otherwise the
		// follower becomes the preview camera.
		preview.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final CameraSplineFollower cameraSplineFollower = getCameraSplineFollower();
				if (cameraSplineFollower != null) {
					final Timeline timeline = cameraSplineFollower.getSplineAnimator().getTimeline();
					if (timeline.isAtEnd()) {
						timeline.setTime(0);
					}
					
					setPreviewCameraPaused(false);
					
					final CameraManager cameraManager = editor.getCurrentCameraManager();
					cameraManager.setPreviewCamera(cameraManager.getCamera() != cameraSplineFollower ? cameraSplineFollower : null);
				}
				updatePreviewButton();
			}
			
			// Creates the follower and its animator on first use for the current spline; returns
			// null when no spline is being edited, so the button then only refreshes its label.
			private CameraSplineFollower getCameraSplineFollower() {
				if (cameraSplineFollower == null && spline != null) {
					final SplineAnimator animator = new SplineAnimator(spline);
					cameraSplineFollower = new CameraSplineFollower(animator);
				}
				return cameraSplineFollower;
			}
		});
		// The slider value is passed straight to the camera manager as the preview camera offset.
		previewOffset.addChangeListener(event -> {
			editor.getCurrentCameraManager().setPreviewCameraOffset(previewOffset.getValue());
		});
				
		// Kein Spline angegeben, also kein Fortschritt notwendig
		previewOffset.setVisible(false);
		previewOffsetL.setVisible(false);
				
		// Starts with nothing being edited, so the first setSpline call always counts as a change.
		spline = null;
		controlPoint = null;
		cameraSplineFollower = null;
	}
	
	/**Übernimmt die Änderungen der Spline in das AssetRepository.*/
	private void notifySplineChanged() {
		// The spline is looked up by identity to find its ID, and is then committed or updated
		// under that ID.
		final AssetRepository assetRepo = worldEditorModule.getProject().getAssetRepository();
		final String id = assetRepo.getSplineID(spline);
		assetRepo.commitOrUpdateSpline(id, spline);
	}
	
	/**Aktualisiert welcher Kontrollpunkt aktuell der Selektierte ist.*/
	public final void selectControlPoint(ControlPoint controlPoint) {
		// Index des KeyFrames
		final int index = spline != null ? spline.indexOf(controlPoint) : -1;
		// When the point belongs to the spline, the key frame panel is moved to its index; if the
		// panel does not accept that index, the point is read back from the spline at that index,
		// or null if that fails. A point not in the spline (index -1) leaves the panel as it is.
		if (index >= 0) {
			keyFrame.setSelectedIndex(index);
			if (keyFrame.getSelectedIndex() != index) {
				try {
					controlPoint = spline.getControlPoint(index);
				} catch (Throwable e) {
					controlPoint = null;
				}
			}
		}
		// The fields are reloaded only when the selection really changes.
		if (this.controlPoint != controlPoint) {
			this.controlPoint = controlPoint;
			updateControlPoint();
		}
	}
	/**Selektiert anhand des Index eine Kontrollpunkt.*/
	private void selectControlPoint(int index) {
		// Does not set the control point directly but routes it through the editor's level
		// selection. An index with no point, such as -1, or a null spline, fails inside the try
		// and gives an empty selection.
		ControlPoint controlPoint = null;
		try {
			controlPoint = spline.getControlPoint(index);
		} catch (Throwable t) {
		} // Index braucht keinen Treffer (z.B. bei "Keiner Selektion")

		final Selection selection = editor.getLevelSelection();
		final Array<ControlPoint> controlPoints = new Array<ControlPoint>();
		if(controlPoint != null){
			controlPoints.add(controlPoint);
		}
		selection.selectControlPoints(spline, controlPoints);
	}
	/**Aktualisiert die Steuerelemente bezüglich der Spline.*/
	private void syncSpline() {
		// Dropping the follower means the next preview builds one for the new spline.
		cameraSplineFollower = null;
		
		final boolean isSpline = spline != null;
		// With no spline the type box shows Linear and is disabled.
		final Spline.SplineType splineType = isSpline ? spline.getType() : Spline.SplineType.Linear;
		
		name.initName();
		type.setEnabled(isSpline);
		type.setSelectedElement(splineType);
		updateWeight();
		
		updateKeyFrame();
		// A real spline keeps whatever selection the key frame panel reports; only a missing
		// spline clears it explicitly.
		if (spline == null) {
			selectControlPoint(-1);
		}

		screenController.treeSelectSpline(spline);
	}
	/**Aktualisiert die Steuerlemente bezüglich des Gewichts.*/
	private void updateWeight() {
		// Shows 1 when no spline is loaded; weight is editable only for Hermite and Bezier
		// splines.
		final float splineWeight = spline == null ? 1 : spline.getWeight();
		final boolean isEnable = spline != null && (spline.getType() == Spline.SplineType.Hermite || spline.getType() == Spline.SplineType.Bezier);
		weight.setText(Float.toString(splineWeight));
		weight.setEnabled(isEnable);
		weightLabel.setEnabled(isEnable);
	}
	/**Aktualisiert die Steuerelemente bezüglich des KeyFrame.*/
	private void updateKeyFrame() {
		// A null spline clears the key frame panel.
		final KeyFrame values = spline != null ? spline.getControlPoints() : null;
		keyFrame.setValues(values);
	}
	/**Aktualisiert die Steuerelemente bezüglich des Transform.*/
	private void updateControlPoint() {
		// Loads the selected point's transform and tangent into the fields, or clears and disables
		// them when none is selected; onExternalSet marks these as loads rather than user edits.
		final boolean controlPointIsOn = controlPoint != null;
		final Transform controlPointTransform = controlPointIsOn ? controlPoint.getTransform() : null;
		final Vec3 controlPointTangent = controlPointIsOn ? controlPoint.getTangent() : null;

		t.setTransform(controlPointTransform);
		t.onExternalSet();
		t.setEnabled(controlPointIsOn);
		tan.setVector(controlPointTangent);
		tan.onExternalSet();
		tan.setEnabled(controlPointIsOn);
		tanLabel.setEnabled(controlPointIsOn);
	}
	private void updateEditWithModels() {
		final Array<Object> models = new Array<>();
		// The first entry is a text placeholder; the editWith listener maps any element that is
		// not a ModelInRepo to a null modelForEdit.
		models.add(WorldEditorTxt.noInstance);
		if (worldEditorModule != null) {
			models.addAll(worldEditorModule.getModelsInRepo());
		}
		editWith.setElements(models);
		editWith.setEnabled(!models.isEmpty());
	}
	
	private void updateEditMode() {
		// Index 1 gives orientation mode; any other index, including -1 for no selection, gives
		// tangent mode.
		final int editMode = editModeList.getSelectedIndex() == EDIT_MODE_ORIENTATION ? EDIT_MODE_ORIENTATION : EDIT_MODE_TANGENT;
		this.editMode = editMode;
	}
	
	/**
	 * The button reads stop while a preview camera is active and start otherwise.
	 */
	private void updatePreviewButton() {
		if (editor.getCurrentCameraManager().isPreviewCamera()) {
			preview.setTextObject(WorldEditorTxt.previewStop);
		} else {
			preview.setTextObject(WorldEditorTxt.previewStart);
		}
	}
	
	/**@return True, wenn die Kamera Pausiert ist.*/
	public final boolean isPreviewCameraPaused() {
		// Paused means the animator is inactive; requires a preview follower to exist.
		return !cameraSplineFollower.getSplineAnimator().isActive();
	}
	
	/**Unterbricht das Vor- bzw. Zurückspulen der Kamera.*/
	public final void setPreviewCameraPaused(boolean paused) {
		cameraSplineFollower.getSplineAnimator().setActive(!paused);
	}
	
	/**Rendert alle Spline in diesem Projekt.*/
	public final void render(Renderer renderer, long time) {
		// Nothing is drawn until a project is open.
		final Project project = worldEditorModule.getProject();
		if (project == null) { return; }
		
		final Spline spline = getSpline();
		final CameraManager cameraManager = editor.getCurrentCameraManager();
		final ICamera camera = cameraManager.getCamera();

		splineRenderer.setCamera(camera);
		splinePreviewRenderer.setCamera(camera);
		splineSelectedRenderer.setCamera(camera);
		
		// Preview mode holds only while the active camera is this editor's follower for the
		// current spline; the offset slider is shown just then.
		final boolean isVideoPreview = spline != null && cameraSplineFollower != null && camera == cameraSplineFollower;
		previewOffset.setVisible(isVideoPreview);
		previewOffsetL.setVisible(isVideoPreview);
		
		if (isVideoPreview) {
			SplineAnimator splineAnimator = cameraSplineFollower.getSplineAnimator();
			Timeline timeline = splineAnimator.getTimeline();
			AnimNode animNode = splineAnimator.getNode();
			Animation animation = splineAnimator.getAnimation();
			
			// The animation pauses once it reaches the end, so it does not run past the last
			// point.
			if (timeline.isAtEnd()) {
				setPreviewCameraPaused(true);
			}
			// Moves the key frame slider to the animation's progress, so the slider follows the
			// camera during the preview.
			keyFrame.setSelectedPercent(animation.getProgression((float)animNode.getCurrentTime()));
			splinePreviewRenderer.render(renderer, spline, null);
		} else {
			// Outside the preview the button label is refreshed every frame, so it resets when
			// another camera takes over.
			updatePreviewButton();
			
			/** Aktualisiert alle Rendervorgäng bezüglich der Splines nach al Regeln.
			 * 	- Markierte Spline wird markiert dargestellt.
			 */
			for(final Map.Entry<String, Spline> entry : project.getAssetRepository().getSplines()){
				final Spline currentSpline = entry.getValue();
				final boolean isSelected = currentSpline == spline;
				
				if (isSelected) {
					splineSelectedRenderer.render(renderer, currentSpline, null);
				} else {
					splineRenderer.render(renderer, currentSpline, null);
				}
			}
			// The slider value is a fractional key position: for 2.25, key1 is 2, key2 is 3 and t
			// is 0.25, so the transform is taken a quarter of the way from point 2 to point 3.
			final boolean hasKey = keyFrame != null && keyFrame.getKeyData() != null;
			final ModelInstance instanceForEdit = getInstanceForEdit();
			if (spline != null && hasKey) {
				final float offset = this.keyFrame.getSlider().getValue();
				final int key1 = (int) offset;
				final int key2 = key1 + 1;
				final float t = offset - key1;
				spline.getTransform(splineTransform, key1, key2, t);
				
				// With an edit model, the model is drawn at that transform; without one, the
				// default camera shape is drawn there.
				if (modelForEdit != null) {
					if (instanceForEdit != null) {
						final Model model = instanceForEdit.getModelIfLoaded();
						if (model != null) {
							// Only the first child model gets its bounding volume drawn.
							final Model modelEdit = model.getChilds().get(0);
							modelEdit.setDrawBoundingVolume(true);
							modelEdit.onAnimationChanged();
						}
						instanceForEdit.setTransform(splineTransform);
						instanceForEdit.update(time);
						instanceForEdit.render(renderer);
					}
				} else {
					cameraManager.renderDefaultCamera(renderer, splineTransform);
				}
			}
		}
	}
	/**
	 * Builds the instance once and loads the model again only when the selected model's ID differs
	 * from the loaded one. Clearing the edit model unloads the instance asynchronously but keeps
	 * the object, so it may be returned with no model.
	 */
	private ModelInstance getInstanceForEdit() {
		if (modelForEdit != null) {
			if (instanceForEdit == null || !modelForEdit.getID().equals(instanceForEdit.getModelID())) {
				if(instanceForEdit == null){
					instanceForEdit = new ModelInstance();
				}
				instanceForEdit.instanciate(modelForEdit.getAsyncModel());
			}
		} else if (instanceForEdit != null) {
			if(instanceForEdit.getModelID() != null){
				instanceForEdit.destroyAsync();	
			}
		}
		return instanceForEdit;
	}
	
	/**Rendert die Splins für das Picking.*/
	public final void renderPicking(Renderer renderer, Picker picker) {
		// While a spline is open only it can be picked; otherwise every spline in the repository
		// is drawn for picking.
		CameraManager cameraManager = editor.getCurrentCameraManager();
		splinePickingRenderer.setCamera(cameraManager.getCamera());
		final Spline spline = getSpline();
		if (spline != null) {
			splinePickingRenderer.render(renderer, spline, picker);
		} else {
			for (Map.Entry<String, Spline> entry : worldEditorModule.getProject().getAssetRepository().getSplines()) {
				Spline currentSpline = entry.getValue();
				splinePickingRenderer.render(renderer, currentSpline, picker);
			}
		}
	}
	
	
	/**
	 * File filters for spline assets in JSON and XML form, both with the same label.
	 */
	public static Array<Predicate<File>> getSplineFilters() {
		Array<Predicate<File>> filters = new Array<>();
		filters.add(new FileFilterWithExtension("spline.json", TTxt.splineFilex));
		filters.add(new FileFilterWithExtension("spline.xml", TTxt.splineFilex));
		return filters;
	}
}
