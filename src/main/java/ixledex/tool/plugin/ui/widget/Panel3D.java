package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Panel;

/** Panel for 3d rendering. */
public class Panel3D extends Panel {
    private EventListener resizeEventListener;
    private boolean setViewportAndProjection;
    private boolean clearDepth;
    private boolean clearDepthAfter;
    private boolean clearAuto;
    private boolean render3dFirst;
    private boolean adjustOrthoOnResize;
    private final SceneView sceneView;

    public SceneView getSceneView() {
        return sceneView;
    }

    public Panel3D () {
        setViewportAndProjection = true;
		render3dFirst = true;
		adjustOrthoOnResize = true;
		// Built on this panel's own viewport, so layout changes move the 3d area with the widget.
		sceneView = new SceneView(getViewportInternal(), null, null);

        setAccurateMouseOver(false);
        // Installs the default resize handler, so resizeEventListener is never null when a resize
        // event arrives.
        setResizeEventListener(null);
        setFocusable(true);
    }

    public boolean isSetViewportAndProjection () {
        return setViewportAndProjection;
    }

    public void setSetViewportAndProjection (boolean set) {
        setViewportAndProjection = set;
    }

    public boolean isClearDepth () {
        return clearDepth;
    }

    public void setClearDepth (boolean always) {
        clearDepth = always;
    }

    public boolean isClearDepthAfter () {
        return clearDepthAfter;
    }

    public void setClearDepthAfter (boolean val) {
        clearDepthAfter = val;
    }

    public boolean isClearAuto () {
        return clearAuto;
    }

    /** When true, depth buffer is clear if and only if the Projection of the {@link SceneView} is perspective.
     * Only effective when {@link #setSetViewportAndProjection(boolean)} is true. */
    public void setClearAuto (boolean auto) {
        clearAuto = auto;
    }

    public boolean isRender3dFirst () {
        return render3dFirst;
    }

    /** If true, the 3d is rendered first followed by the 2d UI. If false, the 3d is rendered on top of the UI. */
    public void setRender3dFirst (boolean val) {
        render3dFirst = val;
    }

    public boolean isAdjustOrthoOnResize () {
        return adjustOrthoOnResize;
    }

    public void setAdjustOrthoOnResize (boolean val) {
        adjustOrthoOnResize = val;
    }

    /** {@inheritDoc} */
    @Override
    protected void notifyEvent (UI component, NotifyEvent event) {
        super.notifyEvent(component, event);

        if (event == NotifyEvent.resized)
            resizeEventListener.onEvent();
    }

    /** Calls {@link EventListener#onEvent()} as soon a {@link NotifyEvent#resized} is send. If null, some default are reset. */
    public void setResizeEventListener (EventListener listener) {
        // Null falls back to defaultResize, so notifyEvent can call the listener without a null
        // check.
        resizeEventListener = listener != null ?listener :() -> defaultResize();
    }

    /** Default listener for resize event. */
    private void defaultResize () {
        Viewport vp = sceneView.getViewport();
        Projection proj = sceneView.getProjection();

        // Height is clamped to at least 1 so a collapsed panel gives no division by zero. For
        // example, 800x0 gives a ratio of 800.
        float ratio = (float)vp.width / (float)MathFunc.max(vp.height, 1);
        proj.getPerspective().setRatio(ratio);

        // Maps the orthographic volume to panel pixels, for example 0..800 by 0..600, and keeps
        // the existing near and far planes.
        if (adjustOrthoOnResize)
            proj.getOrthographic().set(0, vp.width, 0, vp.height, proj.getOrthographic().getZNear(), proj.getOrthographic().getZFar());
    }

    /**
     * {@inheritDoc}
     * Renders the 3d on top of the UI when render3dFirst is false.
     * @see #render3d(UI)
     */
    @Override
    protected void renderGL (UI component) {
        super.renderGL(component);

        // Drawn after the UI, so the 3d covers the panel's children.
        if (!render3dFirst)
            render3d(component);
    }

    @Override
    protected void renderGLAfterBackground (UI component) {
        super.renderGLAfterBackground(component);

        // Drawn right after the background and before the children, so the UI appears over the 3d.
        if (render3dFirst)
            render3d(component);
    }
                
    /** Renders the 3d scene. */
    private void render3d (UI component) {
        View view = sceneView.getView();
        Viewport vp = view.viewport;

        // Nothing is drawn, and no matrix is pushed, without a renderable or with an empty
        // viewport.
        if (sceneView.getRenderable() == null || vp.width <= 0 || vp.height <= 0)
            return;

        SpriteRenderer sr = component.getSpriteRenderer();
        IGLApi api = sr.getGLApi();
        IGL gl = api.getGL();

        MatrixStack projection = gl.getGLc().getProjection();
        MatrixStack modelview = gl.getGLc().getModelview();
        // Both stacks are pushed here and popped below, so the 3d pass leaves the UI matrices as
        // they were.
        projection.push();
        modelview.push();

        // This local shadows the field. It is true only when viewport and projection are applied
        // and the projection is perspective.
        boolean clearAuto = false;

        if (setViewportAndProjection) {
            view.setViewportAndProjection(gl);

            if (this.clearAuto && sceneView.getProjection().isPerspective())
                clearAuto = true;
        }

        if (clearDepth || clearAuto) {
            // Clearing must be limited to the panel's viewport, so the viewport is set even when
            // the projection is not applied.
            if (!setViewportAndProjection)
                view.setViewport(gl);

            gl.glClear(IGL.GL_DEPTH_BUFFER_BIT);
        }

        sceneView.render(api);

        // Clearing depth after the 3d pass keeps its depth values from hiding UI drawn later.
        if (clearDepthAfter || clearAuto)
            gl.glClear(IGL.GL_DEPTH_BUFFER_BIT);

        projection.pop();
        modelview.pop();

        Area temp = sr.getUiArea();
        // Restores the whole UI viewport for the 2d rendering that follows.
        gl.glViewport(temp.x, temp.y, temp.width, temp.height);
    }

    /** Gets the renderable rendered when the 3d is rendered. Can be null. */
    public final ISceneViewRenderable getRenderable () {
        return sceneView.getRenderable();
    }

    /** Sets the renderable rendered when the 3d is rendered. Can be null. */
    public final void setRenderable (ISceneViewRenderable val) {
        sceneView.setRenderable(val);
    }

    protected boolean isInputActive (UI component) {
        return isMouseOverOrDown() && !component.isUnderPopupOrDialog(this);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onMouseDragged (UI component, MouseEvent event) {
        boolean r = super.onMouseDragged(component, event);
        // Non-short-circuit OR, so the drag is consumed while the mouse is over or pressed on the
        // panel and no popup covers it.
        return r | isInputActive(component);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isBackgroundOpaque () {
        return true;
    }

    public interface EventListener {
        void onEvent ();
    }
}
