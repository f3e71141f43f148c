package ixledex.tool.plugin.renderer.with;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.util.GLUtil;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.gamekit.util.FreeCamera;
import com.ixledex.gamekit.util.IMovable;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Wraps either a volume manipulator or a free camera, created lazily in selectCamera() and rebuilt
 * when the type, boundable or projection mode changes.
 */
public class WithCameraSelector implements IActivableCamera
{
	public enum CameraType
	{
		/**
		 * See {@link VolumeManipulator}
		 */
		VolumeManipulator,

		/**
		 * See {@link FreeCamera}
		 */
		FreeCamera
	}

	/** Specify, if the camera is an orthographic one. */
	private boolean orthographic = false;

	/**
	 * Specify the type of camera.
	 * 
	 * @see CameraType
	 */
	private CameraType cameraType = CameraType.VolumeManipulator;

	private boolean active = true;

	/** Determine, if the camera has changed. */
	private boolean cameraChanged = true;

	/**
	 * Null until the first selectCamera() call; reset() clears it so the next update builds a
	 * fresh camera.
	 */
	private IActivableCamera camera;

	@Inject
	private ComponentConfiguration componentConfiguration;

	@Inject
	private PluginTool tool;

	private boolean eventsStopped;

	/** Request to fit the manipulator to the frustum on the next update. */
	private boolean requestCamFit;
	/** Keep {@link #requestCamFit} pending for one more fit. */
	private boolean delayCamFit;

	private IBoundable boundable;

	private VolumeManipulator.Gesture gesture;

	/**
	 * No-argument form skips injection, so componentConfiguration and tool stay null until
	 * injected elsewhere.
	 */
	public WithCameraSelector()
	{
	}

	public IBoundable getBoundable()
	{
		return boundable;
	}

	/**
	 * Create a new {@link WithCameraSelector}.
	 * 
	 * @param tool
	 *            Provide access to all injectable elements.
	 */
	public WithCameraSelector(PluginTool tool)
	{
		tool.inject(this);
	}

	public boolean isOrthographic()
	{
		return orthographic;
	}

	public CameraType getCameraType()
	{
		return cameraType;
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	public IActivableCamera getCamera()
	{
		return camera;
	}

	public boolean isEventsStopped()
	{
		return eventsStopped;
	}

	public void setRequestCamFit(boolean requestCamFit)
	{
		this.requestCamFit = requestCamFit;
	}

	public void setDelayCamFit(boolean delayCamFit)
	{
		this.delayCamFit = delayCamFit;
	}

	/**
	 * Deactivating first discards any edit in progress on the old camera before it is dropped.
	 */
	public final void reset()
	{
		boolean wasActive = active;
		setActive(false);
		camera = null;
		active = wasActive;

		/* Automatically fit the camera to the new boundable. */
		requestCamFit = true;
		/* Intiates the selectCamera() method, which handles the camera's fit-option, too. */
		onCameraChanged();
	}

	public void bindToWidget(Widget widget)
	{
		// Creates the default gesture once, so the listeners bound here match the gesture later
		// given to a new VolumeManipulator.
		if (gesture == null)
			gesture = new VolumeManipulator.DefaultEventGesture(componentConfiguration);

		// Custom gestures are not bound to the widget; only the default event gesture receives key
		// and mouse events here.
		if (gesture instanceof VolumeManipulator.DefaultEventGesture)
		{
			VolumeManipulator.DefaultEventGesture evtGesture = (VolumeManipulator.DefaultEventGesture) gesture;
			widget.addKeyListener(evtGesture);
			widget.addMouseListener(evtGesture);
			widget.addMouseMotionListener(evtGesture);
			widget.addMouseWheelListener(evtGesture);
		}
	}

	public final void setBoundable(IBoundable boundable)
	{
		if (this.boundable != boundable)
		{
			this.boundable = boundable;
			onCameraChanged();
		}
	}

	public VolumeManipulator.Gesture getGesture()
	{
		return gesture;
	}

	public void setGesture(VolumeManipulator.Gesture gesture)
	{
		this.gesture = gesture;
	}

	public final void setCameraType(CameraType cameraType)
	{
		if (this.cameraType != cameraType)
		{
			this.cameraType = cameraType;
			onCameraChanged();
		}
	}

	public final void onCameraChanged()
	{
		cameraChanged = true;
	}

	/**
	 * A missing camera always counts as changed, and the flag is latched so selectCamera()
	 * rebuilds it.
	 */
	public final boolean isCameraChanged()
	{
		return (cameraChanged |= camera == null);
	}

	public final void setOrthographic(boolean orthographic)
	{
		if (this.orthographic != orthographic)
		{
			this.orthographic = orthographic;
			onCameraChanged();
		}
	}

	@Override
	public final void setActive(boolean active)
	{
		// Only a real change triggers work; deactivating aborts mouse or keyboard editing so no
		// drag survives.
		if (this.active != active)
		{
			this.active = active;
			if (!active)
				discardEdition(tool.getInput());
		}
	}

	public final void setEventsStopped(boolean eventsStopped)
	{
		if (this.eventsStopped != eventsStopped)
		{
			this.eventsStopped = eventsStopped;
			// Stopping events cancels the current edit the same way deactivation does.
			if (eventsStopped)
				discardEdition(tool.getInput());
		}
	}

	private void discardEdition(IInput input)
	{
		if (camera instanceof VolumeManipulator)
			((VolumeManipulator) camera).discardEdition(input);
		else
			if (camera instanceof FreeCamera)
				((FreeCamera) camera).discardPointerControl(input);
	}

	/**
	 * @return <code>true</code> if this camera was initialized through a {@link CameraType}
	 */
	public final boolean isInitialized()
	{
		return camera != null;
	}

	/**
	 * @return <code>true</code> if this camera was initialized as {@link VolumeManipulator}.
	 */
	public final boolean isVolumeManipulator()
	{
		return camera instanceof VolumeManipulator;
	}

	/**
	 * @return <code>true</code> if this camera was initialized as {@link FreeCamera}.
	 */
	public final boolean isFreeCamera()
	{
		return camera instanceof FreeCamera;
	}

	/**
	 * @return <code>true</code> if the camera is currently edit through mouse or keyboard input.
	 */
	public final boolean isEditing()
	{
		return isVolumeManipulator() && ((VolumeManipulator) camera).isEditing()
			|| isFreeCamera() && ((FreeCamera) camera).isPointerControlled();
	}

	public final void onReshape(SceneView view)
	{
		Viewport viewport = view.getViewport();
		PerspectiveProjection perspective;

		Projection projection = view.getProjection();
		perspective = projection.getPerspective();
		// Height is clamped to at least 1 so a zero-height viewport cannot divide by zero; for
		// 800x0 the ratio is 800.
		float ratio = (float) viewport.width / MathFunc.max(viewport.height, 1);
		projection.getPerspective().setRatio(ratio);

		// Keeps the orthographic height and rescales width by the new ratio, e.g. top 5 gives
		// height 10 and at ratio 2 width 20, bounds -10..10 by -5..5.
		if (view.getProjection().isOrthographic())
		{
			float height = view.getProjection().getOrthographic().getTop() * 2;
			float width = perspective.getRatio() * height;
			view.getProjection().setOrthographic(-width / 2, width / 2, -height / 2, height / 2,
				perspective.getZNear(), perspective.getZFar());
		}
	}

	@Override
	public final void update(SceneView sceneview, long delta)
	{
		/* #selectCamera() does update immediately, if camera has changed. */
		selectCamera(sceneview, null);

		/* We stop the event, if this camera shall be used, but no events currently shall be processed. */
		camera.setActive(active && !isEventsStopped());
		camera.update(sceneview, delta);

		if (isVolumeManipulator())
		{
			VolumeManipulator manipulator = (VolumeManipulator) camera;
			if (requestCamFit)
			{
				// A successful fit is ignored once while delayCamFit is set, so the fit is retried
				// on the next update; an unsuccessful fit keeps the request pending.
				boolean fit = manipulator.fitToFrustum() && !delayCamFit;
				requestCamFit = !fit;
				delayCamFit = false;
			}
			manipulator.adjustProjection();
		}
		else
			/* Always adjust the camera, in case the boundable may have changed position. */
			sceneview.getProjection().getPerspective().adjust(camera, boundable, 0.9f, 0.01f, 1.1f, -1f);
	}

	public void render(IGLApi gl, SceneView view)
	{
		GLUtil.setCamera(gl.getGL(), view, camera);
	}

	/**
	 * Select the {@link #cameraType} by initializing the camera-objects, when the type has changed.
	 * 
	 * @param view
	 *            The current viewer's view.
	 */
	public final void selectCamera(SceneView view, Mat4x4 lookat)
	{
		if (!isCameraChanged())
			return; /* Avoid selecting an identic cameraType. */

		// A null or zero-trace matrix means no usable look-at was passed; the current camera's
		// look-at is used instead.
		boolean idLookAt = lookat == null || lookat.trace() == 0;
		if (idLookAt)
		{
			/* Get the look-at of the currently used camera. */
			lookat = new Mat4x4();
			getLookAt(lookat);
		}

		// An identity look-at, which is what getLookAt() yields with no camera, means there is no
		// placement to keep, so the camera is fitted or placed from the boundable.
		boolean useLookAtOfCamera = !lookat.isIdentity();
		switch (cameraType)
		{
		case VolumeManipulator:
		{
			// An existing manipulator is reused so its state survives changes of boundable or
			// projection mode.
			if (!(camera instanceof VolumeManipulator))
			{
				/* Initialize the volume-manipulator camera. */
				VolumeManipulator volumeManipulator = new VolumeManipulator();
				volumeManipulator.setSceneView(view);
				volumeManipulator.setMouseControlledInEdition(true);

				if (gesture != null)
					volumeManipulator.setGesture(gesture);
				else
					volumeManipulator.setGesture(new VolumeManipulator.DefaultEventGesture(componentConfiguration));

				camera = volumeManipulator;
			}

			// The volume is reassigned even for a reused manipulator, so a new boundable takes
			// effect.
			VolumeManipulator volumeManipulator = (VolumeManipulator) camera;
			/* Keep volume up to date. */
			volumeManipulator.setVolume(boundable);

			if (useLookAtOfCamera)
				volumeManipulator.setLookAt(lookat);
			else
				/*
				 * Fit the translation to the sceneview's frustum (the lookat's rotation will be preserved of the cam).
				 */
				volumeManipulator.fitToFrustum();

			break;
		}
		case FreeCamera:
		{
			/*
			 * FreeCamera does not fit into the frustum, but it can be placed to the volume's position, without
			 * rotation.
			 */
			if (!(camera instanceof FreeCamera))
			{
				/* Initialize the free-fly camera. */
				FreeCamera freecam = new FreeCamera();
				// FreeCamera is created with speed 5.
				freecam.setSpeed(5f);
				camera = freecam;
			}

			FreeCamera freecam = (FreeCamera) camera;
			IMovable movable = freecam.getMovable();

			if (useLookAtOfCamera)
				freecam.setLookAt(lookat);
			else
			{
				// With no boundable the position is set to null rather than a box center.
				Box box = boundable != null ?
					Volumes.asBox(boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX))) : null;
				Transform trans = new Transform();
				movable.getTransform(trans);

				if (box != null)
					trans.setPosition(box.getCenter(new Vec3()));
				else
					trans.setPosition(null);

				/* Reset rotation. */
				trans.setRotation(null);
				movable.setTransform(trans);
			}
			break;
		}
		}

		// Runs after either branch so the orthographic bounds derive from the newly set look-at.
		setOrtho(view, orthographic);
		// Cleared last; an exception above leaves the change pending for the next update.
		cameraChanged = false;
	}

	public final void setOrtho(SceneView sceneView, boolean orthoCam)
	{
		IActivableCamera camera = getCamera();
		if (camera == null)
			return; /* Nothing to adjust. */

		PerspectiveProjection perspective = sceneView.getProjection().getPerspective();
		OrthographicProjection ortho = sceneView.getProjection().getOrthographic();
		Projection proj = sceneView.getProjection();

		if (orthoCam)
		{
			proj.getOrthographicMatrix();
			// The orthographic box matches the perspective plane size at the camera's absolute
			// depth, so switching modes keeps the visible extent at that distance.
			Vec2 planeSize = perspective.getPlaneSize(MathFunc.abs(camera.getLookAt(new Mat4x4()).getTranslationWorld(
				new Vec3()).z));
			float width = planeSize.x;
			float height = planeSize.y;

			ortho.set(-width / 2, width / 2, -height / 2, height / 2, perspective.getZNear(), perspective.getZFar());
			// Zoom is reset to 1 so the computed bounds are used unscaled.
			ortho.setZoom(1f);
		}
		else
		{
			proj.getPerspectiveMatrix();

			ortho.getZoom();
			Mat4x4 lookAt = camera.getLookAt(new Mat4x4());
			lookAt.getLookAtForward(new Vec3());
		}
	}

	@Override
	public final Mat4x4 getLookAt(Mat4x4 lookAt)
	{
		IActivableCamera cam = getCamera();
		// With no camera the result is identity, which selectCamera() reads as no look-at to
		// preserve.
		if (cam == null)
			lookAt.setIdentity();
		else
			cam.getLookAt(lookAt);

		return lookAt;
	}

	@Override
	public void setLookAt(Mat4x4 lookAt)
	{
		IActivableCamera cam = getCamera();
		// Ignored while no camera exists; the look-at is not stored for later.
		if (cam != null)
			cam.setLookAt(lookAt);
	}
}
