/*
 * Keeps a horizontal clip plane at an adjustable height. When enabled, bind pushes the projection
 * stack and folds the plane into it as an oblique clip, unbind pops it again, and render draws the
 * plane as a wire square with diagonals. Calls to bind and unbind must be paired under the same
 * enabled state, because both do nothing while disabled.
 */
package ixledex.editor.ui.screen.editor;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;

/**
 * Maintains clipping plane.
 */
public class ClipPlaneManager {
	
	private boolean enabled = false;
	private final Plane plane;
	
	// --
	
	ClipPlaneManager() {
		plane = new Plane();
		// The plane starts facing -Y through the origin, and the manager starts disabled.
		plane.setFromNormal(new Vec3(0, -1, 0), Vec3.ZERO);
	}
	
	public void bind(IGLApi gl) {
		if (!enabled) return;
		
		// GL and modelview.
		GLc c = gl.getGL().getGLc();
		MatrixStack m = c.getModelview();
		
		// Push and apply new projection.
		Mat4x4 projection = c.getProjection().push();
		// The plane is combined with the current modelview so it is given in the same space as the
		// geometry drawn under this projection.
		projection.obliqueClipPlane(projection, m.peek(), plane);
	}
	
	public void unbind(IGLApi gl) {
		if (!enabled) return;
		
		// Remove plane.
		gl.getGL().getGLc().getProjection().pop();
	}
	
	public void render(IGLApi glApi) {
		if (enabled) {
			GLc gl = glApi.getGL().getGLc();
			float y = getPlaneY();
			
			gl.setColor(0f, 0f, 0f, 1f);
			
			// Lines defining quad
			Vec3Array lines = new Vec3Array(4);
			// These two diagonals cross the unit square centred on the Y axis at the plane height.
			lines.set(0, -0.5f, y, -0.5f);
			lines.set(1,  0.5f, y,  0.5f);
			lines.set(2,  0.5f, y, -0.5f);
			lines.set(3, -0.5f, y,  0.5f);
			
			// Update plane position
			ShapeRenderer.renderShape(glApi, false, null,
				// Create quad and convert to lines
				new Quad( new Vec3(1, 0, 0), new Vec3(0, 0, 1), null).wired()
					.at(-0.5f, y, -0.5f),
				new Lines(lines)
			);
			gl.setColor(1f, 1f, 1f, 1f);
		}
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	private float getPlaneY() {
		// The height can only be read back for a -Y normal; any other orientation reports 0.
		if ( plane.getNormal().equals(Vec3.AXIS_NEG_Y)) {
			return plane.getD();
		} else {
			return 0;
		}
	}
	
	public final void setPlaneY(float y) {
		
		// This always resets the normal to -Y, dropping any other orientation.
		plane.setFromNormal(Vec3.AXIS_NEG_Y, new Vec3(0, y, 0));
	}
}
