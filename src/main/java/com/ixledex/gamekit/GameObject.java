/*
 * A scene-graph node that ties a transform, a tree of children and typed component slots together.
 * World transforms, the active flag and the visible flag are derived by walking up the parents.
 * The owning game screen is found at the root. synchronize drives the component life cycle in a
 * fixed order: init for all, then start for all, then onActivate or onDeactivate. destroyNow runs
 * the reverse. The component slots are guarded by the object's own lock. The child list uses its
 * own monitor, and loops work on array snapshots so callbacks may change the tree or the
 * components while they run.
 */
package com.ixledex.gamekit;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.IConstraintComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.IMutableTree;

/**
 * A node of the scene graph of a game screen: a named, placed object with child objects and
 * components.
 * <p>
 * Each component goes into a slot by its kind: one renderable, one animation, one collision, one
 * rigid body, one camera, one UI, and lists of constraints, scripts and other components. While the
 * object belongs to a game screen, {@link #synchronize()} initializes and starts its components
 * once and tells them when the object turns active or inactive; {@link #destroyNow()} ends them.
 * Components are changed under the lock of the object, as the editor changes them from its own
 * thread.
 */
public final class GameObject implements IMutableTree<GameObject>, ITransformable {

	/**
	 * The renderable component, or null.
	 */
	public RenderableComponent renderable;

	/**
	 * The animation component, or null.
	 */
	public AnimationComponent animation;

	/**
	 * The collision component, or null.
	 */
	public ICollisionComponent collision;

	/**
	 * The rigid body component, or null; it needs a collision component.
	 */
	public RigidBodyComponent rigidBody;

	/**
	 * Any number of constraints, kept in the order added, with no duplicate check.
	 */
	public final Array<IConstraintComponent> constraints = new Array<>(0);

	/**
	 * The camera component, or null.
	 */
	public CameraComponent camera;

	/**
	 * The UI component, or null.
	 */
	public UiComponent ui;

	/**
	 * Components of any other kind, in the order they were added.
	 */
	public final Array<IComponent> otherComponents = new Array<>(0);

	/**
	 * Called in this order by processInputs and updateScripts; the same instance can be added
	 * twice.
	 */
	public final Array<ScriptComponent> scripts = new Array<>(0);

	private String name;

	/**
	 * Local transform, relative to the parent.
	 */
	private final Transform transform = new Transform();

	private GameObject parent;

	/**
	 * Guarded by its own monitor, separate from the object lock, so tree edits do not wait for
	 * component changes.
	 */
	private final Array<GameObject> childs = new Array<>(0);

	/**
	 * Node flag only; isActive combines it with all parents.
	 */
	private boolean nodeActive = true;

	private boolean nodeVisible = true;

	/**
	 * True once the components have been initialized and started by a game screen.
	 */
	private boolean ready;

	/**
	 * True while the components have been told onActivate and not yet onDeactivate.
	 */
	private boolean activated;

	/**
	 * Set on the root of the scene graph of a game screen only.
	 */
	private GameScreen gameScreen;

	public GameObject() {
	}

	/**
	 * Used by GameScreen for its root; the root's name is the screen name.
	 */
	GameObject(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
		this.name = gameScreen.getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the game screen whose scene graph holds this object, or null
	 */
	public GameScreen getGameScreen() {
		// Only the root can carry a screen, so an object in a detached subtree gets null.
		GameObject o = this;
		while (o.parent != null) {
			o = o.parent;
		}
		return o.gameScreen;
	}

	/**
	 * Reports an error of this object to its game, wrapped in a {@link GameObjectException}; without
	 * a game it is only printed.
	 */
	public void log(Throwable t) {
		final GameScreen screen = getGameScreen();
		final Game game = screen != null ? screen.getGame() : null;
		// An exception that is already wrapped keeps the object it first named instead of being
		// wrapped again.
		final GameObjectException e = t instanceof GameObjectException ? (GameObjectException) t : new GameObjectException(this, t);
		if (game != null) {
			game.onException(e);
		} else {
			Log.printStack(e);
		}
	}

	// --- Transform ---

	@Override
	public Transform getTransform(Transform out) {
		return out.set(transform);
	}

	/**
	 * Copies the local transform; null resets it to the identity.
	 */
	@Override
	public void setTransform(Transform transform) {
		if (transform == null) {
			this.transform.setIdentity();
		} else {
			this.transform.set(transform);
		}
	}

	/**
	 * Writes the transform of this object in world space: the transforms of all parents applied to
	 * its own.
	 */
	public Transform getWorldTransform(Transform out) {
		if (parent == null) {
			return out.set(transform);
		}
		// Recurses to the root and composes on the way back. For root R, child C and grandchild G,
		// out ends as R combined with C, then with G.
		parent.getWorldTransform(out);
		return out.multiply(out, transform);
	}

	/**
	 * Places this object in world space by setting its local transform from the world one.
	 */
	public void setWorldTransform(Transform worldTransform) {
		if (parent == null) {
			setTransform(worldTransform);
		} else {
			// A fresh parent world transform is computed on every call. The local transform is
			// solved so that the parent world combined with it gives worldTransform.
			final Transform parentWorld = parent.getWorldTransform(new Transform());
			transform.inverseMultiply(parentWorld, worldTransform);
		}
	}

	/**
	 * Writes the world matrix of this object into out.
	 * 
	 * @return out, or null when the world transform is the identity
	 */
	public Mat4x4 getWorldMatrix(Mat4x4 out) {
		final Transform world = getWorldTransform(new Transform());
		if (world.isIdentity()) {
			return null;
		}
		return world.getMatrix(out);
	}

	// --- States ---

	public boolean isNodeActive() {
		return nodeActive;
	}

	public void setNodeActive(boolean nodeActive) {
		this.nodeActive = nodeActive;
	}

	/**
	 * @return true when this object and all its parents are active
	 */
	public boolean isActive() {
		// Example: an active object under an inactive parent is inactive, whatever its own flag
		// says.
		return nodeActive && (parent == null || parent.isActive());
	}

	public boolean isNodeVisible() {
		return nodeVisible;
	}

	public void setNodeVisible(boolean nodeVisible) {
		this.nodeVisible = nodeVisible;
	}

	/**
	 * @return true when this object and all its parents are visible
	 */
	public boolean isVisible() {
		return nodeVisible && (parent == null || parent.isVisible());
	}

	/**
	 * @return true once a game screen has initialized and started the components
	 */
	public boolean isReady() {
		return ready;
	}

	// --- Tree ---

	public GameObject getParent() {
		return parent;
	}

	@Override
	public GameObject getChild(int index) {
		return childs.get(index);
	}

	@Override
	public int getNumChilds() {
		return childs.size();
	}

	/**
	 * Appends a child; a child of another object is moved here. Adding a child again does nothing.
	 */
	@Override
	public void addChild(GameObject child) {
		if (child == this) {
			throw new IllegalArgumentException();
		}
		final GameObject oldParent = child.parent;
		// Re-adding to the same parent returns early, so the child is never listed twice.
		if (oldParent == this) {
			return;
		}
		if (oldParent != null) {
			// Detaching first keeps the child in one parent list only.
			oldParent.removeChild(child);
		}
		synchronized (childs) {
			childs.add(child);
		}
		child.parent = this;
	}

	public boolean removeChild(GameObject child) {
		final boolean removed;
		synchronized (childs) {
			removed = childs.remove(child);
		}
		// parent is cleared only when the child was really in this list, so a wrong call leaves
		// another parent's child untouched.
		if (removed) {
			child.parent = null;
		}
		return removed;
	}

	public void removeChilds() {
		// Walks backwards so each removal does not shift indices still to be visited.
		for (int i = childs.size() - 1; i >= 0; i--) {
			removeChild(childs.get(i));
		}
	}

	private GameObject[] getChildArray() {
		synchronized (childs) {
			// The snapshot lets synchronize, processInputs and updateScripts iterate while
			// callbacks add or remove children.
			return childs.toArray(new GameObject[childs.size()]);
		}
	}

	// --- Components ---

	/**
	 * Puts the component into its slot. A component added while the object is running is
	 * initialized and started at once.
	 */
	public synchronized void addComponent(IComponent component) {
		if (component == null) {
			throw new IllegalArgumentException();
		}
		// The first matching instanceof wins, so a component that implements several of these
		// kinds fills only the earliest slot.
		if (component instanceof RenderableComponent) {
			// removeReplaced ends the old occupant (deactivated and destroyed if the object is
			// running) before the new one takes the slot; re-adding the same instance skips that.
			removeReplaced(renderable, component);
			renderable = (RenderableComponent) component;
		} else if (component instanceof AnimationComponent) {
			removeReplaced(animation, component);
			animation = (AnimationComponent) component;
		} else if (component instanceof ICollisionComponent) {
			removeReplaced(collision, component);
			collision = (ICollisionComponent) component;
		} else if (component instanceof RigidBodyComponent) {
			removeReplaced(rigidBody, component);
			rigidBody = (RigidBodyComponent) component;
		} else if (component instanceof IConstraintComponent) {
			constraints.add((IConstraintComponent) component);
		} else if (component instanceof CameraComponent) {
			removeReplaced(camera, component);
			camera = (CameraComponent) component;
		} else if (component instanceof UiComponent) {
			removeReplaced(ui, component);
			ui = (UiComponent) component;
		} else if (component instanceof ScriptComponent) {
			scripts.add((ScriptComponent) component);
		} else {
			otherComponents.add(component);
		}
		// Catch-up for a running object: init, start, then onActivate if the object is currently
		// activated. The first failing call is logged and skips the remaining steps for that
		// component.
		if (ready) {
			try {
				component.init(this);
				component.start();
				if (activated) {
					component.onActivate();
				}
			} catch (Throwable t) {
				log(t);
			}
		}
	}

	private void removeReplaced(IComponent old, IComponent component) {
		if (old != component) {
			// removeComponent ignores null, so filling an empty slot ends nothing.
			removeComponent(old);
		}
	}

	/**
	 * Takes the component out of its slot; a null or unknown component is ignored. A component
	 * removed while the object is running is deactivated and destroyed.
	 */
	public synchronized void removeComponent(IComponent component) {
		if (component == null) {
			return;
		}
		boolean removed = true;
		if (renderable == component) {
			renderable = null;
		} else if (animation == component) {
			animation = null;
		} else if (collision == component) {
			collision = null;
		} else if (rigidBody == component) {
			rigidBody = null;
		} else if (camera == component) {
			camera = null;
		} else if (ui == component) {
			ui = null;
		} else {
			// Short-circuits at the first list that held it, removing one occurrence. An unknown
			// component leaves removed false and gets no callbacks.
			removed = constraints.remove(component) || scripts.remove(component) || otherComponents.remove(component);
		}
		// Before the object is ready, the slot is only cleared; no life-cycle call is made.
		if (removed && ready) {
			try {
				if (activated) {
					component.onDeactivate();
				}
				component.onDestroy();
			} catch (Throwable t) {
				log(t);
			}
		}
	}

	/**
	 * Lists the components in slot order: renderable, animation, collision, rigid body,
	 * constraints, camera, UI, other components, scripts. This is also the order in which they are
	 * initialized and started.
	 */
	public Iterable<IComponent> getComponents() {
		// Returns a new array built under the lock, so callers iterate without holding it.
		return listComponents();
	}

	private synchronized Array<IComponent> listComponents() {
		final Array<IComponent> all = new Array<>();
		addIfSet(all, renderable);
		addIfSet(all, animation);
		addIfSet(all, collision);
		addIfSet(all, rigidBody);
		all.addAll(constraints);
		addIfSet(all, camera);
		addIfSet(all, ui);
		all.addAll(otherComponents);
		all.addAll(scripts);
		return all;
	}

	private IComponent[] getComponentArray() {
		final Array<IComponent> all = listComponents();
		return all.toArray(new IComponent[all.size()]);
	}

	private static void addIfSet(Array<IComponent> all, IComponent component) {
		if (component != null) {
			all.add(component);
		}
	}

	/**
	 * Appends to out the components that are instances of the given component class or interface.
	 */
	public <T extends IComponent> void getComponents(Class<T> componentClass, Array<? super T> out) {
		getComponentsFromInterface(componentClass, out);
	}

	/**
	 * Appends to out the components that implement the given type, which need not be a component
	 * type (for example a bounding volume interface).
	 */
	public <T> void getComponentsFromInterface(Class<T> type, Array<? super T> out) {
		for (IComponent c : getComponents()) {
			if (type.isInstance(c)) {
				// Appends after whatever out already holds; out is not cleared.
				out.add(type.cast(c));
			}
		}
	}

	// --- Life cycle ---

	/**
	 * Brings this object and its children up to date. Within a game screen, objects whose
	 * components are not yet initialized get them initialized, then started, and components are
	 * told onActivate or onDeactivate when the active state of their object has changed. Outside a
	 * game screen, for example in the edit view, components are left alone.
	 */
	public void synchronize() {
		synchronize(getGameScreen());
	}

	private void synchronize(GameScreen screen) {
		// Without a screen, components are never touched here. Children are still visited with
		// null, so no component in the subtree is touched either.
		if (screen != null) {
			synchronized (this) {
				if (!ready) {
					// One snapshot serves both loops, so every component is initialized before any
					// starts. A failing init is logged, and start is still called for that
					// component.
					final Iterable<IComponent> components = getComponents();
					for (IComponent c : components) {
						try {
							c.init(this);
						} catch (Throwable t) {
							log(t);
						}
					}
					// Set before the start loop: a component added from start is initialized and
					// started by addComponent itself, because the lock is reentrant and ready is
					// already true.
					ready = true;
					for (IComponent c : components) {
						try {
							c.start();
						} catch (Throwable t) {
							log(t);
						}
					}
				}
				// isActive includes the parents, so turning off a parent deactivates each
				// descendant's components as the walk reaches it.
				final boolean active = isActive();
				if (active != activated) {
					activated = active;
					final IComponent[] components = getComponentArray();
					// deactivation runs in the reverse order of activation
					for (int i = 0; i < components.length; i++) {
						// Index example with 3 components: activation uses 0, 1, 2, and
						// deactivation uses 2, 1, 0.
						final IComponent c = components[active ? i : components.length - 1 - i];
						try {
							if (active) {
								c.onActivate();
							} else {
								c.onDeactivate();
							}
						} catch (Throwable t) {
							log(t);
						}
					}
				}
			}
		}
		// Children run after their parent, so a parent's components start before its children's.
		for (GameObject child : getChildArray()) {
			child.synchronize(screen);
		}
	}

	/**
	 * Ends this object at once: its running components are deactivated and destroyed, and it is
	 * taken from its parent. Its children stay with it. The object can be added and started again.
	 */
	public void destroyNow() {
		synchronized (this) {
			if (ready) {
				final IComponent[] components = getComponentArray();
				// components end in the reverse order of their start
				for (int i = components.length - 1; i >= 0; i--) {
					final IComponent c = components[i];
					try {
						if (activated) {
							c.onDeactivate();
						}
						c.onDestroy();
					} catch (Throwable t) {
						log(t);
					}
				}
				// Resetting both flags lets a re-added object be initialized and started again by
				// the next synchronize.
				activated = false;
				ready = false;
			}
		}
		// Children stay attached and are not ended here; GameScreen.unload ends each object
		// itself.
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	/**
	 * Calls the enabled scripts of this object and of its active children, in tree order.
	 */
	void processInputs(IInput input) {
		// Only this object is gated. Children are still visited, and an inactive parent silences
		// them through isActive, but a parent that is not ready does not stop ready children.
		if (ready && isActive()) {
			// Iterates a snapshot, so a script may add or remove scripts while the scripts run.
			for (ScriptComponent s : getScriptArray()) {
				if (s.isEnabled()) {
					try {
						s.processInputs(input);
					} catch (Throwable t) {
						log(t);
					}
				}
			}
		}
		for (GameObject child : getChildArray()) {
			child.processInputs(input);
		}
	}

	/**
	 * 0: update, 1: updateStep, 2: updateEnd of the enabled scripts of this object and its
	 * children.
	 */
	void updateScripts(int pass, long deltaTime) {
		if (ready && isActive()) {
			for (ScriptComponent s : getScriptArray()) {
				if (s.isEnabled()) {
					try {
						// Any pass other than 0 or 1 calls updateEnd; GameScreen passes 0, 1 and
						// 2.
						switch (pass) {
							case 0:
								s.update(deltaTime);
								break;
							case 1:
								s.updateStep(deltaTime);
								break;
							default:
								s.updateEnd(deltaTime);
								break;
						}
					} catch (Throwable t) {
						log(t);
					}
				}
			}
		}
		for (GameObject child : getChildArray()) {
			child.updateScripts(pass, deltaTime);
		}
	}

	/**
	 * Synchronized so the copy is consistent with addComponent and removeComponent on other
	 * threads.
	 */
	private synchronized ScriptComponent[] getScriptArray() {
		return scripts.toArray(new ScriptComponent[scripts.size()]);
	}
}
