/*
 * Combines a list of pluggable renderers into one scene renderable and picking target for a
 * Panel3D. bindTo makes this object the panel's renderable, swaps the scene view's pickers for its
 * own Picker, and gives each renderer the shared EventController and the surface; renderers added
 * after bindTo are not bound. Rendering and destroying go to the renderers in the order they were
 * added. Picking runs in phases: pickEvent gathers into activePickable the pickables that accept
 * the event, and the later phases act only on that list.
 */
package ixledex.tool.plugin.renderer;

import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.io.log.Check;
import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.List;
import java.util.Set;

/**
 * A scene view renderer that manages different renderers displaying scene.
 */
public class PluggableSceneViewRenderable implements ISceneViewRenderable, IDestroyable, Pickable {
	public interface PluggableRenderer extends ISceneViewRenderable, IDestroyable {
		public default void bindToSurface(Widget surface) {}
		public default void setEventController(EventController eventController) {}
		/** @return Pickable of this renderer, or null if it does not pick. */
		public default Pickable getPickable() {
			return null;
		}
	}
	
	/**
	 * Controls which renderers should process events. A renderer may lock
	 * events so that only it receives them.
	 */
	public class EventController {
		/**
		 * The renderer that holds the lock, or null when every renderer may receive events.
		 */
		private PluggableRenderer eventsLockedBy;

		public boolean isEventsActive(PluggableRenderer pickable) {
			return eventsLockedBy == null || eventsLockedBy == pickable;
		}

		public void lockEvents(PluggableRenderer pickable) {
			// The holder may lock again, but locking while another renderer holds the lock fails
			// the check.
			Check.checkArgument(eventsLockedBy == null || eventsLockedBy == pickable);
			eventsLockedBy = pickable;
		}
		
		public void unlockEvents(PluggableRenderer pickable) {
			// Only the holder can unlock, or anyone when nothing is locked, and the lock always
			// ends up cleared.
			Check.checkArgument(eventsLockedBy == null || eventsLockedBy == pickable);
			eventsLockedBy = null;
		}
	}
	
	private final List<PluggableRenderer> renderers = new Array<>();
	private Panel3D surface;
	private final List<Pickable> activePickable = new Array<>();
	private final Picker picker;
	private final EventController eventController = new EventController();
	
	public PluggableSceneViewRenderable() {
		this.picker = new Picker(this);
		this.picker.setClearAfterPicking(false);
	}
	
	public void addPluggableRenderer(PluggableRenderer renderer) {
		renderers.add(renderer);
	}
	
	public void bindTo(IModule module, Panel3D surface) {
		// Register renderers to panel
		this.surface = surface;
		surface.setRenderable(this);
		
		SceneView sceneView = surface.getSceneView();
		// Pickers already on the scene view are removed, so after binding only this object's
		// picker serves it.
		sceneView.removePickers();
		sceneView.addPicker(picker);
		
		// Bind renderers to the surface
		for(PluggableRenderer renderer : renderers) {
			renderer.setEventController(eventController);
			renderer.bindToSurface(surface);
		}
	}
	
	@Override
	public void render(IGLApi gl, SceneView sceneView) {
		for(ISceneViewRenderable renderer : renderers)
			renderer.render(gl, sceneView);
	}
	
	@Override
	public void destroy(IGLApi gl) {
		for(PluggableRenderer renderer : renderers)
			renderer.destroy(gl);
	}
	
	@Override
	public boolean pickEvent(IGLApi gl, PickingEvent event, Area viewport) {
		// Cleared for every event, so later phases never see pickables from an earlier event.
		activePickable.clear();
		// Reads surface, so bindTo must have run first. When the mouse is neither over nor down on
		// the surface, nothing is gathered and the event counts as not picked.
		if(surface.isMouseOverOrDown()) {
			for(PluggableRenderer renderer : renderers) {
				Pickable pickable = renderer.getPickable();
				
				// Renderers with no pickable, and renderers shut out by another renderer's lock,
				// are skipped.
				if(pickable == null || !eventController.isEventsActive(renderer))
					continue;
				
				if(pickable.pickEvent(gl, event, viewport))
					activePickable.add(pickable);
			}
		}
		
		return !activePickable.isEmpty();
	}

	/**
	 * Allow {@link Pickable} to render additional picking objects.
	 */
	@Override
	public void renderObjects(IGLApi gl, SceneView sceneView, Picker picker) {
		for(Pickable pickable : activePickable)
			pickable.renderObjects(gl, sceneView, picker);
	}

	/**
	 * Allow {@link Pickable} to process object picked. Each pickable is asked again
	 * whether it accepts the event before it processes it.
	 */
	@Override
	public void processPicked(IGLApi gl, PickingEvent event, Area viewport, Object picked, Set<Object> remaining) {
		for(Pickable pickable : activePickable)
			if(pickable.pickEvent(gl, event, viewport))
				pickable.processPicked(gl, event, viewport, picked, remaining);
	}

	@Override
	public void pickMissed(IGLApi gl, PickingEvent event, Area viewportPickedArea) {
		for(Pickable pickable : activePickable)
			if(pickable.pickEvent(gl, event, viewportPickedArea))
				pickable.pickMissed(gl, event, viewportPickedArea);
	}
}
