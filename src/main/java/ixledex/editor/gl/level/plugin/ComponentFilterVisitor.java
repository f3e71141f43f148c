/*
 * Scene visitor base that finds the components of one type on each visible, unculled game object
 * and passes them to visit. Subclasses provide the model-view stack and use the push/pop helpers
 * to draw in a game object's space. The component array is reused across calls and cleared after
 * each object.
 */
package ixledex.editor.gl.level.plugin;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;

import java.util.function.Predicate;

/**
 * Helper visitor filter algorithm by a {@link GameObject}'s {@link IComponent} of a specific type.
 *
 * @param <T> The processed component type.
 */
abstract class ComponentFilterVisitor<T extends IComponent> implements Predicate<GameObject> {

	private final Array<T> components = new Array<>();
	private final Transform _t = new Transform();
	private final Mat4x4 _m = new Mat4x4();
	private final Class<T> componentClass;

	public ComponentFilterVisitor(Class<T> componentClass) {
		super();
		this.componentClass = componentClass;
	}

	@Override public final boolean test(GameObject gameObject) {
		// The return value is the node's visibility, so hidden nodes stop descent while culled but
		// visible nodes still let children be visited.
		boolean descent = gameObject.isNodeVisible();
		if(descent) {

			if(!this.isGameObjectCulled(gameObject)) {

				gameObject.getComponents(componentClass, components);
				if(!components.isEmpty())
					this.visit(gameObject, components);

				components.clear();
			}
		}
		return descent;
	}

	private boolean isGameObjectCulled(GameObject gameObject) {

		RenderableComponent renderable = gameObject.renderable;

		// An object without a renderable is never treated as culled.
		return renderable != null ? renderable.getRenderable().isCulled() : false;
	}

	public void pushGameObjectTransform(GameObject gameObject) {

		// The world transform, after setScale(null), becomes a matrix multiplied onto a freshly
		// pushed stack level; each call must be matched by popGameObjectTransform.
		gameObject.getWorldTransform(this._t);
		this._t.setScale(null);
		this._t.getMatrix(this._m);
		this.getModelViewStack().push();
		this.getModelViewStack().multiply(this._m);
	}

	public void popGameObjectTransform() {

		this.getModelViewStack().pop();
	}

	public abstract MatrixStack getModelViewStack();

	protected abstract void visit(GameObject gameObject, Array<T> components);
}
