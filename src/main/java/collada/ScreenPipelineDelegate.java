/*
 * Feeds a game screen's RenderScene to a rendering pipeline: it exposes the collected items'
 * cullables and the frame lights, and draws the items. In physics debug mode it instead walks the
 * screen's node tree with the render visitor and draws any collision contacts, skipping the scene
 * items. Otherwise it draws each item under its world matrix, either with its own lights or with a
 * picking color.
 */
package collada;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;

/** Pipeline delegate that renders the scene of a game screen. */
public final class ScreenPipelineDelegate implements PipelineComponent.PipelineDelegate {
    private GameScreen screen;

    public ScreenPipelineDelegate(GameScreen screen) {
        this.screen = screen;
    }

    @Override
    public final Array<IBoundable> getSceneBoundable() {
        // Builds a new array on every call, holding each item's cullable in item order.
        RenderScene renderScene = GameScreen.getRenderScene(screen);
        Array<IBoundable> boundables = new Array<>();
        for (int i = 0; i < renderScene.items.size(); i++)
            boundables.add(renderScene.items.get(i).cullable);
        return boundables;
    }

    @Override
    public final Lights<?> getSceneLights() {
        return GameScreen.getRenderScene(screen).lights;
    }

    @Override
    public final void renderScene(Renderer renderer, String surface) {
        if (GameScreen.isPhysicsDebug(screen)) {
            GameScreen.RenderVisitor renderVisitor = GameScreen.getRenderVisitor(screen);
            renderVisitor.renderer = renderer;
            // The visitor holds the renderer and its render state only for the walk. Afterwards
            // the state is reset to default and the renderer reference is cleared.
            renderVisitor.renderer.setRenderState(renderVisitor.renderState);
            Trees.visitIgnoreRoot(GameScreen.getRootNode(screen), GameScreen.getRenderVisitor(screen));
            renderVisitor = GameScreen.getRenderVisitor(screen);
            renderVisitor.renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
            renderVisitor.renderer = null;
            // Contacts are drawn only when the screen has some. The method then returns without
            // drawing any scene items.
            if (GameScreen.getCollisionContacts(screen) != null) {
                PhysicRenderer.drawCollisionContactsDebug(renderer, GameScreen.getCollisionContacts(screen));
            }
            return;
        }
        RenderScene renderScene = GameScreen.getRenderScene(screen);
        boolean isPicking = renderScene.renderOptions.isPicking();
        Picker picker = renderScene.renderOptions.getPickingPicker();
        RenderOptions options;
        // Picking uses pickingOptions, with values copied from renderOptions; the surface is set
        // only on the normal path.
        if (isPicking) {
            // Use the picking options with the current render settings
            renderScene.pickingOptions.setRenderMode(renderScene.renderOptions.getRenderMode());
            renderScene.pickingOptions.setBoundingVolumeOptions(renderScene.renderOptions.getBoundingVolumeOptions());
            options = renderScene.pickingOptions;
        } else {
            options = renderScene.renderOptions;
            options.setSurface(surface);
        }
        GLc gl = renderer.getCurrentContext().getGL().getGLc();
        MatrixStack mv = gl.getModelview();
        for (int i = 0; i < renderScene.items.size(); i++) {
            RenderScene.RenderItem item = renderScene.items.get(i);
            boolean hasWorldMatrix = item.worldMatrix != null;
            // Apply world matrix
            if (hasWorldMatrix) {
                // The world matrix is pushed only when present and popped after the draw, so each
                // item starts from the same modelview.
                mv.push();
                mv.multiply(item.worldMatrix);
            }
            // Apply lights or picking color
            if (!isPicking) {
                options.setLights(item.lights);
            } else if (picker != null) {
                // Without a picker, no color is set for the item.
                gl.setColor(picker.getColorId(item.cullable));
            }
            // Only cullables whose class is exactly ModelInstance are drawn. Subclasses and other
            // types are skipped, though their matrix push and pop still happen.
            if (item.cullable.getClass() == ModelInstance.class) renderer.render(((ModelInstance) item.cullable).getModel(), options);
            // Restore world matrix
            if (hasWorldMatrix) mv.pop();
        }
        // Resets the color to white so later drawing does not keep the last item's picking color.
        if (isPicking && picker != null) gl.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
