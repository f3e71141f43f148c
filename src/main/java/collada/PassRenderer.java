/*
 * Drives the main IRenderer through render passes, calling mainRenderer.render once per pass after
 * setting the renderer's pass. renderPass picks an opaque draw, a transparent draw or both from
 * the requested Pass. renderWithOpacity draws once under a caller-given alpha. Both can then add a
 * line-mode overlay through renderWithPolygonOffset, and then call resetPolygonOffset.
 */
package collada;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;

public final class PassRenderer<R> {
    public final Renderer renderer;
    public final IRenderer<R> mainRenderer;
    public final IRenderer<R> fallbackRenderer;
    public final IRenderer<R> tertiaryRenderer;
    public final Mat4x4 matrix = new Mat4x4();
    public final Transform transform = new Transform();

    public PassRenderer(Renderer renderer, IRenderer<R> mainRenderer, IRenderer<R> fallbackRenderer, IRenderer<R> tertiaryRenderer) {
        this.renderer = renderer;
        this.mainRenderer = mainRenderer;
        this.fallbackRenderer = fallbackRenderer;
        this.tertiaryRenderer = tertiaryRenderer;
    }

    // Draws the geometry again in line mode with a polygon offset, as an overlay.
    public final void renderWithPolygonOffset(R r) {
        // reset() runs before the material, line mode and offset are set, so those settings are
        // the ones in effect for the overlay draw.
        IGL iGL = renderer.stateManager.gl;
        renderer.setPass(Renderer.Pass.All);
        renderer.stateManager.reset();
        renderer.setMaterialName("noMaterial");
        renderer.stateManager.setPolygonMode(IGL.GL_LINE);
        iGL.glEnable(IGL.GL_POLYGON_OFFSET_LINE);
        iGL.glPolygonOffset(Renderer.POLYGON_OFFSET_SCALE, Renderer.POLYGON_OFFSET_UNITS);
        mainRenderer.render(r);
        // GL_POLYGON_OFFSET_LINE is turned off right after the draw so later line drawing is not
        // shifted.
        iGL.glDisable(IGL.GL_POLYGON_OFFSET_LINE);
    }

    public final void renderWithOpacity(R r, int renderMode, float alpha) {
        renderer.setPass(Renderer.Pass.All);
        renderer.setAlpha(alpha);
        mainRenderer.render(r);
        // The overlay is added only when the Outlining bit is set in renderMode.
        // resetPolygonOffset runs in every case.
        if ((renderMode & RenderOptions.Outlining) != 0) {
            renderWithPolygonOffset(r);
        }
        renderer.resetPolygonOffset();
    }

    public final void renderPass(R r, int renderMode, Renderer.Pass pass) {
        if (pass == Renderer.Pass.All || pass == Renderer.Pass.Opaque) {
            renderer.setPass(Renderer.Pass.Opaque);
            mainRenderer.render(r);
        }
        // With Pass.All the transparent draw runs only if transparentBatchCount > 0. For example,
        // All with a count of 0 gives just the opaque draw, while Pass.Transparent always draws.
        if ((pass == Renderer.Pass.All && renderer.transparentBatchCount > 0) || pass == Renderer.Pass.Transparent) {
            renderer.setPass(Renderer.Pass.Transparent);
            renderer.setAlpha(-1.0f);
            mainRenderer.render(r);
            renderer.resetPolygonOffset();
        }
        // The overlay needs every bit of the mask 17 set in renderMode. One of those bits alone
        // does not trigger it.
        if ((renderMode & 17) == 17) {
            renderWithPolygonOffset(r);
        }
    }
}
