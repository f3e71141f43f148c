/*
 * Draws a plot over the area of a button: an optional curve as a filled region with an outline,
 * optional vertical bars, and an optional vertical cursor line. Points are fractions of the widget
 * viewport, scaled by its width and height and offset by its origin. Subclasses set the curve,
 * bars, cursor and colors through the protected setters, and renderGL reads that state on each
 * frame. Each shape goes through the shared Renderer batch in the order reserve, alloc, put,
 * rewind, render, free. GL color and line width are set back to opaque white and 1 at the end.
 */
package ixledex.tool.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Button;

public class CurveArea extends Button {

    /**
     * RGBA components copied from a Color4 by the setters; all three colors start as white with
     * alpha 0.
     */
    private final float[] curveColor;
    private final float[] curveFillColor;
    private final float[] cursorColor;

    /**
     * Curve points in viewport fractions; null skips the curve, and fewer than two points draws
     * nothing for it.
     */
    private Vec2[] curve;
    /**
     * Each bar is drawn as a vertical line from the bottom edge up to its point's height; null
     * skips the bars.
     */
    private Vec2[] bars;

    /**
     * Scratch buffer reused for every point, holding two xyz vertices at once.
     */
    private final float[] positions6 = new float[6];
    private final float[] positions3 = new float[6];

    /**
     * Horizontal cursor position as a fraction of the width; any negative value, such as the
     * initial -1, hides the cursor.
     */
    private float cursorPosition;
    /**
     * Line width passed to glLineWidth for the cursor line.
     */
    private int cursorSize;

    public CurveArea() {
        super();

        this.curveColor = new float[] { 1f, 1f, 1f, 0f };
        this.curveFillColor = new float[] { 1f, 1f, 1f, 0f };
        this.cursorColor = new float[] { 1f, 1f, 1f, 0f };
        this.cursorPosition = -1f;
        this.cursorSize = 1;

        setStyle(null);
    }

    @Override
    protected void renderGL(UI ui) {
        super.renderGL(ui);

        // Read once into locals so the null checks and the drawing below use the same arrays.
        final Vec2[] curve = this.curve;
        final Vec2[] bars = this.bars;
        // Nothing to plot: only the button itself is drawn, and the GL state below is left
        // untouched.
        if (curve == null && bars == null) return;

        final IGLApi api = ui.getSpriteRenderer().getGLApi();
        final IGL gl = api.getGL();
        final GLc glc = gl.getGLc();

        final Batch batch = Renderer.get().getBatch();

        // The internal viewport gives the pixel rectangle that the fractional coordinates are
        // mapped into.
        final Viewport v = getViewportInternal();
        final int cx = v.x;
        final int cy = v.y;
        final int cw = v.width;
        final int ch = v.height;

        final Vec3 start = new Vec3();
        final Vec3 end = new Vec3();

        // GL_BLEND
        gl.glEnable(IGL.GL_BLEND);

        gl.glLineWidth(2f);

        // Render curve.
        //
        if (curve != null && curve.length > 1) {

            // Fill.
            //
            glc.setColor(this.curveFillColor[0], this.curveFillColor[1], this.curveFillColor[2], this.curveFillColor[3]);
            // A strip of 2n vertices forms 2n-2 triangles of 3 indices each; for n = 3 points that
            // is 6 vertices and 12 indices.
            batch.reserve(curve.length * 2, (curve.length * 2 - 2) * 3, Batch.PolygonType.TRIANGLES);
            batch.alloc(false, false, false);
            for (final Vec2 p : curve) {
                // Each point yields a pair: one vertex on the bottom edge cy and one at the curve
                // height, so the strip fills the area under the curve; with cx = 10, cw = 200 and
                // p.x = 0.5, both land at x = 110.
                this.positions6[0] = cx + p.x * cw;
                this.positions6[1] = cy;
                this.positions6[2] = 0f;
                this.positions6[3] = cx + p.x * cw;
                this.positions6[4] = cy + p.y * ch;
                this.positions6[5] = 0f;
                batch.putVertex(2, this.positions6, null, null, null);
            }
            batch.putTriangleStrip();
            if (batch.rewind()) {
                batch.render(api, false, false);
            }
            batch.free();

            // Line.
            glc.setColor(this.curveColor[0], this.curveColor[1], this.curveColor[2], this.curveColor[3]);
            // The outline uses one vertex per point and n-1 segments of 2 indices each, e.g. 3
            // points give 4 indices.
            batch.reserve(curve.length, (curve.length * 1 - 1) * 2, Batch.PolygonType.LINES);
            batch.alloc(false, false, false);
            for (final Vec2 p : curve) {
                this.positions3[0] = cx + p.x * cw;
                this.positions3[1] = cy + p.y * ch;
                this.positions3[2] = 0f;
                batch.putVertex(this.positions3, null, null, null);
            }
            batch.putLineStrip();
            if (batch.rewind()) {
                batch.render(api, false, false);
            }
            batch.free();
        }

        // Bars and the cursor are drawn with thinner lines than the curve's width of 2.
        gl.glLineWidth(1f);

        // Render bars.
        //
        if (bars != null) {
            glc.setColor(this.curveColor[0], this.curveColor[1], this.curveColor[2], this.curveColor[3]);
            // Two vertices and two indices per bar, each bar an independent line.
            batch.reserve(bars.length * 2, (bars.length * 2), Batch.PolygonType.LINES);
            batch.alloc(false, false, false);
            for (final Vec2 p : bars) {
                this.positions6[0] = cx + p.x * cw;
                this.positions6[1] = cy;
                this.positions6[2] = 0f;
                this.positions6[3] = cx + p.x * cw;
                this.positions6[4] = cy + p.y * ch;
                this.positions6[5] = 0f;
                batch.putVertex(2, this.positions6, null, null, null);
            }
            // Vertices were put in pairs, so bar i spans vertices 2i and 2i+1.
            for (int i = 0; i < bars.length; i++) {
                batch.putLine(i * 2, i * 2 + 1);
            }
            if (batch.rewind()) {
                batch.render(api, false, false);
            }
            batch.free();
        }

        if (this.cursorPosition >= 0) {
            start.x = cx + this.cursorPosition * cw;
            start.y = cy;
            start.z = 0f;
            end.x = start.x;
            // The cursor runs from the bottom edge to one pixel past the top of the viewport.
            end.y = cy + ch + 1;
            end.z = 0f;
            gl.glLineWidth(this.cursorSize);
            glc.setColor(this.cursorColor[0], this.cursorColor[1], this.cursorColor[2], this.cursorColor[3]);
            ShapeRenderer.renderShape(api, false, null, Lines.line(start, end));
        }

        // Resetting color and line width keeps drawing after this widget from inheriting the plot
        // state.
        glc.setColor(1f, 1f, 1f, 1f);
        gl.glLineWidth(1f);
    }

    /**
     * Set the curve color.
     * 
     * @param color
     *            A never <code>null</code> color.
     */
    protected final void setCurveColor(Color4 color) {
        this.curveColor[0] = color.r;
        this.curveColor[1] = color.g;
        this.curveColor[2] = color.b;
        this.curveColor[3] = color.a;
    }

    /**
     * @return the curveColor
     */
    public final float[] getCurveColor() {
        // Returns the live array, so writing into it changes the color drawn on the next frame.
        return this.curveColor;
    }

    /**
     * Set the curve fill color.
     * 
     * @param color
     *            A never <code>null</code> color.
     */
    protected final void setCurveFillColor(Color4 color) {
        this.curveFillColor[0] = color.r;
        this.curveFillColor[1] = color.g;
        this.curveFillColor[2] = color.b;
        this.curveFillColor[3] = color.a;
    }

    /**
     * @return the curveFillColor
     */
    public final float[] getCurveFillColor() {
        // Live array, as with getCurveColor.
        return this.curveFillColor;
    }

    /**
     * Set the cursor color.
     * 
     * @param color
     *            A never <code>null</code> color.
     */
    protected final void setCursorColor(Color4 color) {
        this.cursorColor[0] = color.r;
        this.cursorColor[1] = color.g;
        this.cursorColor[2] = color.b;
        this.cursorColor[3] = color.a;
    }

    /**
     * @return the cursorColor
     */
    public final float[] getCursorColor() {
        // Live array, as with getCurveColor.
        return this.cursorColor;
    }

    /**
     * @param curve
     *            the curve to set
     */
    protected final void setCurve(Vec2[] curve) {
        // Keeps the array reference without copying, so later edits to its points show on the next
        // render.
        this.curve = curve;
    }

    /**
     * @return the curve
     */
    public final Vec2[] getCurve() {
        return this.curve;
    }

    /**
     * @param bars
     *            the bars to set
     */
    protected final void setBars(Vec2[] bars) {
        // Stored by reference like the curve; each element becomes one bar.
        this.bars = bars;
    }

    /**
     * @return the bars
     */
    public final Vec2[] getBars() {
        return this.bars;
    }

    /**
     * @return the cursorPosition
     */
    public final float getCursorPosition() {
        return this.cursorPosition;
    }

    /**
     * @param cursorPosition
     *            the cursorPosition to set
     */
    protected final void setCursorPosition(float cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    /**
     * @return the cursorSize
     */
    public final int getCursorSize() {
        return this.cursorSize;
    }

    /**
     * @param cursorSize
     *            the cursorSize to set
     */
    protected final void setCursorSize(int cursorSize) {
        this.cursorSize = cursorSize;
    }

}
