/*
 * Draws a Bezier curve between two control points and keeps the widget's bounds sized to the box
 * the two points span. setPoint1 and setPoint2 move a point and then resize; the tangent setters
 * change only the curve's shape. Each render scales the spline weight by the distance between the
 * points and tints the curve with color.
 */
package ixledex.tool.ui.widget;

import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SplineRenderer;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Widget;

public class SplineWidget extends Widget {

	private Color4 color = Color4.WHITE;
	private final SplineRenderer splineRenderer;
	private final RenderState splineRenderState;
	private final ControlPoint cp1;
	private final ControlPoint cp2;
	private final Spline spline;

	public SplineWidget () {
		splineRenderer = new SplineRenderer();
		splineRenderState = new RenderState();

		cp1 = new ControlPoint();
		cp2 = new ControlPoint();

		// Two points at parameters 0 and 1 form a single segment.
		spline = new Spline(Spline.SplineType.Bezier);
		spline.add(cp1, 0);
		spline.add(cp2, 1);
	}

	public Color4 getColor () {
		return color;
	}

	public void setColor (Color4 color) {
		this.color = color;
	}

	@Override
	protected void renderGL (UI ui) {
		super.renderGL(ui);
		LocalMemory local = LocalMemory.get();
		IGLApi glApi = ui.getSpriteRenderer().getGLApi();
		Renderer renderer = Renderer.get();

		// Scratch vectors from LocalMemory avoid an allocation on every frame.
		Vec3 t = local.vec_3;
		t.subtract(cp2.getTransform().getPosition(local.vec_2), cp1.getTransform().getPosition(local.vec_1));
		// The weight grows with distance: points 100 apart give a weight of 20.
		spline.setWeight(t.magnitude() / 5);

		splineRenderState.color.set(color);

		renderer.start(glApi);
		renderer.setRenderState(splineRenderState);
		splineRenderer.render(renderer, spline, null);
		// The default state is restored so later drawing is not tinted by this color.
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		renderer.end();
	}

	public final void setPoint1 (int x, int y) {
		cp1.getTransform().setPosition(new Vec3(x, y, 0));

		syncSize();
	}

	public final void setPoint2 (int x, int y) {
		cp2.getTransform().setPosition(new Vec3(x, y, 0));

		syncSize();
	}

	public final void setTangent1 (int x, int y) {
		cp1.getTangent().set(x, y, 0);
	}

	public final void setTangent2 (int x, int y) {
		cp2.getTangent().set(x, y, 0);
	}

	private void syncSize () {
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();
		Insets insets = new Insets();

		cp1.getTransform().getPosition(v1);
		cp2.getTransform().getPosition(v2);

		// Bounding box of both points, relative to the parent
		int x1 = (int) MathFunc.min(v1.x, v2.x) - getParent().getLocationXOnScreen();
		int y1 = (int) MathFunc.min(v1.y, v2.y) - getParent().getLocationYOnScreen();
		int width = (int) MathFunc.abs(v1.x - v2.x);
		int height = (int) MathFunc.abs(v1.y - v2.y);

		getInsets(insets);
		// The location is shifted by the left and bottom insets and the size grows by the total
		// insets, so the points' box sits inside the padding.
		setLocation(x1 - insets.left, y1 - insets.bottom);
		setSize(width + insets.getWidth(), height + insets.getHeight());
	}
}
