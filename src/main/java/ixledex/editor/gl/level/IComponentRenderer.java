/*
 * Contract for rendering one component type: renderStart and renderEnd bracket a pass, a predicate
 * over game objects drives the visit, and renderers are destroyable.
 */
package ixledex.editor.gl.level;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.util.function.Predicate;

public interface IComponentRenderer<T extends IComponent> extends IDestroyable {

    public Predicate<GameObject> getRenderVisitor();

    public boolean isActive();

    public void renderEnd();

    public void renderStart(Renderer renderer);

}
