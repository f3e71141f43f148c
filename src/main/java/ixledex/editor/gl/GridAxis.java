/*
 * Builds and draws an editor ground grid, either as a fixed 100-unit grid that follows the camera
 * (infinite) or as a grid plus axis sized to fit a given bounding box (gridAxis). Each public
 * update funnels into update(float), which rebuilds the persistent render batches and resets the
 * shared volume box when the size changes. render then draws those batches, and destroy frees
 * them. After destroy, the next update rebuilds the batches.
 */
package ixledex.editor.gl;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Grid;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class GridAxis implements IDestroyable {

	public enum Type {
		infinite, gridAxis
	}

	private final PluginTool tool;
	private final Type type;
	private final Box volume;
	private final Box cullVolume = Box.empty();
	private int gridSize;
	private Batch grid;
	private Batch axis;

	public GridAxis(PluginTool tool, Type type) {
		super();
		this.tool = tool;
		this.type = type;
		this.volume = Box.empty();
		// For infinite this builds the 100-unit grid. For gridAxis, max(2, 1) gives 2, which
		// differs from the initial gridSize of 0, so a size-2 grid and axis are built at once.
		this.update(1);
	}

	public Type getType() {
		return type;
	}

	public Box getVolume() {
		return volume;
	}

	public final void update(IBoundable boundable) {
		switch (type) {
		case infinite:
			update(0);
			break;
		case gridAxis:
			Box box = Volumes.asBox(boundable.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
			update(box);
			break;
		}
	}

	public final void update(Box box) {
		switch (type) {
		case infinite:
			update(0);
			break;
		case gridAxis:
			float diff = 0;
			if (box != null) {
				Vec3 dim = box.getSize(LocalMemory.get().vec_1);
				// The grid is sized from the larger horizontal extent, rounded up and doubled.
				// Example: size x=3.2, z=1.5 gives ceil(3.2)=4, times 2 is 8. A null box leaves
				// diff at 0, which later clamps to a grid size of 2.
				diff = (int) Math.ceil(MathFunc.max(dim.x, dim.z)) * 2;
			}
			update(diff);
			break;
		}
	}

	private void update(float diff) {

		switch (type) {
		case infinite:
			// The infinite grid never changes size, so it is built only once, or again after
			// destroy has cleared it.
			if (grid == null) {

				gridSize = 100;

				grid = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, false,
						new IShapeRepresentation[] { new Grid(gridSize, gridSize, gridSize, gridSize, 0, 0).wired()
								.at(-gridSize / 2, 0, -gridSize / 2) });

				volume.setMin(new Vec3(-gridSize / 2f, -.1f, -gridSize / 2f));
				volume.setMax(new Vec3(gridSize / 2f, .1f, gridSize / 2f));
			}
			break;
		case gridAxis:
			// A size below 2 is clamped to 2. Batches are rebuilt only when the clamped size
			// differs from the current one.
			int newGridSize = (int) MathFunc.max(2, diff);
			if (gridSize != newGridSize) {
				if (grid != null) {
					// The bound method reference takes hold of the current batch object right
					// away, so setting the field to null next does not affect the queued GL-thread
					// destroy.
					tool.runInGLThread(grid::destroy);
					grid = null;
				}
				if (axis != null) {
					tool.runInGLThread(axis::destroy);
					axis = null;
				}

				gridSize = newGridSize;
				grid = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, false,
						new IShapeRepresentation[] { new Grid(gridSize, gridSize, gridSize, gridSize, 0, 0).wired()
								.at(-gridSize / 2, 0, -gridSize / 2) });
				axis = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, true,
						new IShapeRepresentation[] { new Axis(newGridSize / 2f) });

				// The volume spans diff, not the clamped gridSize, and runs from 0 to 1 in height.
				// Example: diff 8 gives x and z from -4 to 4.
				volume.getMin().set(-diff / 2f, 0, -diff / 2f);
				volume.getMax().set(diff / 2f, 1, diff / 2f);
			}
			break;
		}
	}

	public void render(IGLApi api, SceneView view) {

		IGL gl = api.getGL();
		GLc glc = gl.getGLc();

		switch (type) {
		case infinite:

			LocalMemory localMemory = LocalMemory.get();
			Mat4x4 mtx_1 = localMemory.mtx_1;
			Vec3 vec_1 = localMemory.vec_1;
			Vec3 vec_2 = localMemory.vec_2;
			Vec3 vec_3 = localMemory.vec_3;
			Vec3 vec_4 = localMemory.vec_4;
			Plane plane = localMemory.plane;
			Line line = localMemory.line;

			Frustum frustum = localMemory.frustum;
			frustum.update(view.getView());

			frustum.getView(mtx_1);
			mtx_1.getLookAtPosition(vec_1);
			mtx_1.getLookAtLeft(vec_2);
			mtx_1.getLookAtUp(vec_3);

			// pick the frustum plane depending on the camera's up direction
			Plane frustumPlane;
			// Frustum plane 2 or 3 is chosen by the sign of the camera's up vector.
			if (vec_3.y >= 0) {
				frustumPlane = frustum.getPlane(2);
			} else {
				frustumPlane = frustum.getPlane(3);
			}

			plane.set(0, 1, 0, 0);
			// Intersecting the ground plane y=0 with that frustum plane gives a line on the
			// ground.
			line.intersection(plane, frustumPlane);

			plane.setFromNormal(vec_2, vec_1);
			// A plane through the camera position, with the camera's left vector as its normal,
			// cuts that ground line in one point, stored in vec_4.
			plane.intersect(vec_4, line);

			// The casts cut toward zero, so 3.7 becomes 3 and -3.7 becomes -3, keeping the grid
			// offset at whole units.
			vec_4.set((int) vec_4.x, 0, (int) vec_4.z);

			// The cull box is the grid volume moved by the same offset the grid is drawn at, so
			// the frustum test matches what is drawn.
			cullVolume.getMin().set(volume.getMin().x + vec_4.x, volume.getMin().y,
					volume.getMin().z + vec_4.z);
			cullVolume.getMax().set(volume.getMax().x + vec_4.x, volume.getMax().y,
					volume.getMax().z + vec_4.z);

			if (cullVolume.insideFrustum(frustum)) {

				MatrixStack mtxs = glc.getModelview();
				mtxs.push();
				{
					mtxs.peek().translateLocal(vec_4);

					glc.setColor(0.5f, 0.5f, 0.5f, 1f);
					grid.render(api, false, false);
					// The color goes back to white so later drawing does not pick up the grey.
					glc.setColor(1, 1, 1, 1);
				}
				mtxs.pop();
			}
			break;

		case gridAxis:
			grid.render(api, false, false, false, null);
			// The axis is drawn with thicker lines, and the width is then set back to 1 for other
			// drawing.
			gl.glLineWidth(2);
			axis.render(api, false, false, false, null);
			gl.glLineWidth(1);
			break;
		}
	}

	@Override
	public void destroy(IGLApi api) {
		if (grid != null) {
			grid.destroy(api);
			grid = null;
		}
		// Setting the size to -1 makes it differ from any clamped size, so a later gridAxis update
		// rebuilds the batches.
		gridSize = -1;
		if (axis != null) {
			axis.destroy(api);
			axis = null;
		}
	}

}
