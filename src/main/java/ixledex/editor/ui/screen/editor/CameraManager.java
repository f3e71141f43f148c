/*
 * Combines the editor camera chosen by a WithCameraSelector with an optional preview camera that
 * overrides it, and presents both through ICamera. Each update first reselects a camera if the
 * selector reports a change, using the edit or level look-at, camera type and ortho flag from the
 * module settings. It then updates whichever camera getCamera returns and resets the perspective
 * near and far planes. Settings notifications about camera changes are forwarded to the selector,
 * and setting a preview camera installs an editor tool whose Escape clears it again.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.Projection;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Check;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

/**
 * Wrapper around {@link ixledex.tool.plugin.renderer.with.WithCameraSelector} combining cameras for easier use
 * within editor.
 *
 */
public class CameraManager implements ICamera, Notifier.ISettingsListener {
	
	@Inject
	private ComponentConfiguration componentConfiguration;
	@Inject
	private Editor editor;
	private float previewCameraOffset_;
	private ICamera previewCamera_;
	/**
	 * Scene view of the last update.
	 */
	private SceneView sceneView;
	@Inject
	private ScreenController screenController;
	@Inject
	private PluginTool tool;
	@Inject
	private WorldEditorModule worldEditorModule;
	
	private final EditorContext context;
	private final WithCameraSelector withCameraSelector;
	
	// ---
	
	private final PreviewCameraTool previewTool;
	
	// ----
	
	public CameraManager(EditorContext context) {
		// Injection has to happen first because tool, componentConfiguration and worldEditorModule
		// are injected fields used just below and would otherwise still be null.
		context.getWorldEditorModule().getTool().inject(this);
		
		this.context = context;
		withCameraSelector = new WithCameraSelector(tool);
		
		// On Android a simple gesture reads the tool input directly; elsewhere an event gesture
		// gets a projection controller so that toggling ortho from the UI writes through to the
		// settings.
		if (PluginTool.ANDROID) {
			withCameraSelector.setGesture(
					new VolumeManipulator.SimpleGesture(tool.getInput()));
		} else {
			VolumeManipulator.DefaultEventGesture gesture = new VolumeManipulator.DefaultEventGesture(componentConfiguration);
			
			// Custom controller allowing to set settings from UI
			gesture.setProjectionController(new VolumeManipulator.DefaultEventGesture.ProjectionController() {
				@Override public boolean isOrtho() {
					return worldEditorModule.getSettings().isLookAtOrtho();
				}
				@Override public void setOrtho(boolean ortho) {
					// The reselect below uses the scene view stored by the most recent update
					// call.
					worldEditorModule.getSettings().setLookAtOrtho(ortho);
					
					// Reselect camera with correct parametrization
					withCameraSelector.setOrtho(sceneView, ortho);
				}
			});
			
			withCameraSelector.setGesture(gesture);
		}
		
		// Create preview camera tool
		previewTool = new PreviewCameraTool();
		
		// Listen to settings
		worldEditorModule.getNotifier().addSettingsListener(this);
	}
	
	public void bindToWidget(Widget widget) {
		withCameraSelector.bindToWidget(widget);
	}
	
	@Override
	public void onSettingsStateChanged(Notifier.SettingsState settingsState) {
		switch(settingsState) {
			// Only CameraChanged is acted on; every other settings state is ignored.
			case CameraChanged: onCameraChanged(); break;
			default: break;
		}
	}
	
	/**
	 * Resets the camera selector.
	 */
	public final void reset() {
		withCameraSelector.reset();
	}
	
	public final void onCameraChanged() {
		withCameraSelector.onCameraChanged();
	}
	
	public final ICamera getCamera() {
		// A set preview camera takes precedence over the selector's camera, and so also governs
		// getLookAt, setLookAt, fitTo and getRefSize.
		if (previewCamera_ != null) {
			return previewCamera_;
		} else {
			return withCameraSelector.getCamera();
		}
	}
	
	public final void setCameraActive(boolean active) {
		withCameraSelector.setActive(active);
	}
	
	public final void setEventsStopped(boolean events) {
		withCameraSelector.setEventsStopped(events);
	}
	
	/**
	 * Return true, if volume manipulator is used for {@link #getCamera()}
	 */
	public final boolean isVolumeManipulator() {
		// Always false while a preview camera is set, even if the selector still holds a volume
		// manipulator.
		return !isPreviewCamera() && withCameraSelector.isVolumeManipulator();
	}
	
	/**
	 * Return true, if free camera is used for {@link #getCamera()}.
	 */
	public final boolean isFreeCamera() {
		return !isPreviewCamera() && withCameraSelector.isFreeCamera();
	}
	
	public final boolean isPreviewCamera() {
		// In effect this is previewCamera_ != null, because getCamera returns the preview camera
		// whenever one is set.
		return getCamera()== previewCamera_ && previewCamera_ != null;
	}
	
	public final boolean isEditing() {
		// Showing a preview camera always counts as editing.
		return isPreviewCamera() || withCameraSelector.isEditing();
	}
	
	public final void onReshape(SceneView sceneView) {
		withCameraSelector.onReshape(sceneView);
	}
	
	@Override
	public final void update(SceneView sceneView, long deltaTime) {
		// Kept for the ortho toggle callback and for getRefSize, which reads this view's
		// projection.
		this.sceneView = sceneView;
		
		// Selection runs before getCamera so that a pending camera change is applied before the
		// camera is fetched this frame.
		selectCamera(sceneView);
		ICamera camera = getCamera();
		Editor editor = context.getEditor();
		
		// Soft mouse state selects the gesture mode on Android
		if (PluginTool.ANDROID && withCameraSelector.isVolumeManipulator()) {
			// The cast assumes the selector's Android camera is a VolumeManipulator driven by a
			// SimpleGesture; soft mouse state 1 means move, 2 means zoom, and any other value
			// means rotate.
			VolumeManipulator.SimpleGesture gesture = (VolumeManipulator.SimpleGesture) ((VolumeManipulator) camera).getGesture();
			switch(editor.getSoftMouseState()) {
				case 1: gesture.setMode(VolumeManipulator.SimpleGesture.Mode.MOVE); break;
				case 2: gesture.setMode(VolumeManipulator.SimpleGesture.Mode.ZOOM); break;
				default: gesture.setMode(VolumeManipulator.SimpleGesture.Mode.ROTATE); break;
			}
		}
		
		if (withCameraSelector.isActive()) {
			// Events are stopped while the mouse is over UI; this method never restarts them,
			// which is left to callers of setEventsStopped.
			if (editor.isMouseOverUi()) {
				withCameraSelector.setEventsStopped(true);
			}
		}
		
		if (withCameraSelector.isActive() && !withCameraSelector.isEventsStopped()) {
			Check.logState(camera != null, "Camera missing!");
			
			// Selection is tried again, but the local camera variable is not refreshed, so the
			// camera update below waits until the next frame.
			if (camera == null) {
				selectCamera(sceneView);
				getCamera();
			}
		}
		
		// Update camera
		if ( camera != null ) {
			// The selector's camera takes input only while the selector is active (a manipulator
			// turns it off while it drags) and its events are not stopped, as the selector's update
			// hands it on.
			if (camera == withCameraSelector.getCamera()) {
				withCameraSelector.getCamera().setActive(withCameraSelector.isActive() && !withCameraSelector.isEventsStopped());
			}
			// The timer's elapsed milliseconds are passed on rather than the deltaTime argument.
			camera.update(sceneView, tool.getTimer().getTimePassedMillis());
		}
		
		// Get perspective
		PerspectiveProjection perspective = sceneView.getProjection().getPerspective();
		// The near and far planes are forced to 0.01 and 1000 every frame, overriding whatever the
		// camera set.
		perspective.setZFar(1000.f);
		perspective.setZNear(0.01f);
		
		// FIXME: Update orthographic as well
	}
	
	/**
	 * Selects camera.
	 */
	private void selectCamera(SceneView sceneView) {
		// Settings are read only after the selector flags a change, so frames without a change
		// cost nothing here.
		if (!withCameraSelector.isCameraChanged()) return; // Nothing to do..
		// This is captured before reselecting so that only the first selection, when no camera
		// existed yet, switches the camera on.
		boolean selectCamera = withCameraSelector.getCamera()  == null;
		
		// --
		
		// Load settings
		WorldEditorModule module = worldEditorModule;
		Settings settings = module.getSettings();
		
		EditorContext context = this.context;
		
		// Get lookAt
		Mat4x4 lookAt = context.isEdit() ? settings.getEditLookAt() : settings.getLevelLookAt();
		
		// Configure which camera to select
		WithCameraSelector.CameraType type = settings.getCameraType();
		// Camera types other than these two keep whatever boundable the selector already had.
		switch (type) {
			case VolumeManipulator: {
				// Selected object is volume, use VolumeManipulator around it
				withCameraSelector.setBoundable(context.getSelection().getVolume());
			} break;
			case FreeCamera: {
				// Free camera is bound to the level
				withCameraSelector.setBoundable(context.getLevelAsset());
			} break;
			default: break;
		}
		
		// Set camera type and if has been invalidated
		withCameraSelector.setCameraType(type);
		
		// Setup orthographic based on settings
		withCameraSelector.setOrthographic(settings.isLookAtOrtho());
		
		// Reselect camera
		withCameraSelector.selectCamera(sceneView, lookAt);
		
		if (selectCamera) {
			setCameraActive(true);
		}
	}
	
	@Override
	public final Mat4x4 getLookAt(Mat4x4 lookAt) {
		ICamera camera = getCamera();
		
		if (camera == null) {
			// Set to identity, camera missing
			lookAt.setIdentity();
		} else {
			// Get camera lookAt
			camera.getLookAt(lookAt);
			
			// The preview view is shifted along its own up axis. For example, with up (0,1,0) and
			// an offset of 2, elements 12 to 14 drop by (0,2,0).
			if (isPreviewCamera()) {
				// This is a shared per-thread scratch vector, so it is used immediately and never
				// stored.
				Vec3 axis = LocalMemory.get().vec_1;
				lookAt.getLookAtUp(axis);
				axis.multiply(previewCameraOffset_);
				
				lookAt.m[12] -= axis.x;
				lookAt.m[13] -= axis.y;
				lookAt.m[14] -= axis.z;
			}
		}
		
		// Return this
		return lookAt;
	}
	
	@Override
	public void setLookAt(Mat4x4 lookAt) {
		ICamera camera = getCamera();
		
		// Without a camera this silently does nothing.
		if (camera != null) {
			camera.setLookAt(lookAt);
		}
	}
	
	public final void setPreviewCamera(ICamera camera) {
		previewCamera_ = camera;
		
		// The preview tool lets Escape clear the preview; passing null removes the editor tool.
		context.setEditorTool( camera != null ? previewTool : null);
	}
	
	public final void setPreviewCameraOffset(float offset) {
		this.previewCameraOffset_ = offset;
	}
	
	/**
	 * Fits to given boundable.
	 */
	public final void fitTo(IBoundable boundable) {
		ICamera camera = getCamera();
		
		// Fitting happens only for a volume manipulator and only while the editor screen is
		// current; otherwise the call is a no-op.
		if (camera instanceof VolumeManipulator) {
			if (screenController.isEditorCurrent()) {
				((VolumeManipulator) camera).fitToFrustum(boundable);
			}
		}
	}
	
	/**
	 * Preview camera tool.
	 */
	class PreviewCameraTool implements IEditorTool {
		
		@Override
		public boolean onEscape() {
			// Escape is consumed only when it actually clears a preview camera.
			if (previewCamera_ != null) {
				setPreviewCamera(null);
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void render(Renderer renderer) {
			// Nothing to render
		}
		
		@Override
		public void update(IInput input, long deltaTime) {
			// Nothing to update
		}
	}
	
	public final float getRefSize(Vec3 pos) {
		float getRef;
		
		ICamera editCamera = getCamera();
		if(editCamera != null){
			// The reference size is one hundredth of the distance along the view axis, times the
			// ortho zoom when the projection is orthographic. For example, 50 units gives 0.5, and
			// with a zoom of 2 it gives 1.0. It falls back to 1 when there is no camera.
			getRef = Utils.getDistanceToViewAlongForwardAxis(
					editCamera, pos) / 100f;
			
			// If orthographic zoom level considered.
			Projection projection = sceneView.getProjection();
			if (projection.isOrthographic()) {
				getRef *= projection.getOrthographic().getZoom();
			}
			
		} else {
			getRef = 1f;
		}
		
		return getRef;
	}
	
	public final void renderDefaultCamera(Renderer r, Transform transform) {
		float refSize = getRefSize(transform.getPosition(new Vec3()));
		
		// The body keeps 4:3:1 proportions with the view lines reaching 5 units. For example, a
		// refSize of 0.5 gives a 2 x 1.5 x 0.5 box and lines ending at z = 2.5.
		float lineWidth	= refSize * 4f;
		float lineHeight	= refSize * 3f;
		float lineDeep	= refSize * 1f;
		float viewDistance	= refSize * 5f;
		
		Mat4x4.identity().setRotationX(1.5707964F);
		
		// There are five segments from the origin: one straight along +Z, and four to the corners
		// of the back rectangle at viewDistance.
		Vec3Array lines = new Vec3Array(10);
		lines.set(0, Vec3.ZERO);	lines.set(1, 0, 0, viewDistance);
		lines.set(2, Vec3.ZERO);	lines.set(3, +lineWidth/2,	+lineHeight/2,	viewDistance);
		lines.set(4, Vec3.ZERO);	lines.set(5, +lineWidth/2,	-lineHeight/2,	viewDistance);
		lines.set(6, Vec3.ZERO);	lines.set(7, -lineWidth/2,	+lineHeight/2,	viewDistance);
		lines.set(8, Vec3.ZERO);	lines.set(9, -lineWidth/2,	-lineHeight/2,	viewDistance);
		
		// The parts are built around the origin and placed as a whole by the transform. The green
		// top quad sits at 1.01 times the half height so it is drawn just above the box face.
		ShapeRenderer.renderShape(r, false, true, null, Aggregation.of(// Main aggregation
				// Box
				new Box(
						new Vec3(-lineWidth/2f, -lineHeight/2f, -lineDeep/2f),
						new Vec3(+lineWidth, +lineHeight, +lineDeep),
						null)
					.withColor(Color4b.DARK_GREY),
				
				// Rectangle
				new Quad(new Vec3(lineWidth-(lineDeep*0.25f), 0, 0), new Vec3(0, 0, lineDeep-(lineDeep*0.25f)), null)
				.withColor(Color4b.GREEN)
				.at(-(lineWidth-(lineDeep*0.25f))/2f, lineHeight/2f*1.01f, -(lineDeep-(lineDeep*0.25f))/2f),
				
				// Cone
				new Cone(refSize/2, refSize,
						refSize, null, 8, true)
					.withColor(Color4b.GREY)
					.at(new Vec3(0, 0, refSize/2), Orientation.AXIS_Z),
				
				// Lines
				new Lines(lines),
				
				// Back rectangle
				new Quad(new Vec3(lineWidth, 0, 0), new Vec3(0, lineHeight, 0), null)
				.wired()
				.at(-lineWidth/2f, -lineHeight/2f, viewDistance)
			)
			.at(transform));
			
	}
}
