/*
 * Picks by color: Picker hands each object a color through getColorId while the Pickable draws
 * them, reads back the pixels of a scissored area, and maps the colors back to objects.
 * processPicking runs the steps in a fixed order: ask pickEvent, clear the area, draw with the
 * scene view's matrices, read the pixels, restore the clear color, scan for the nearest object,
 * then call processPicked or pickMissed. The maps filled by getColorId while drawing are the only
 * link between the draw and the read-back. They are emptied after each picking unless
 * setClearAfterPicking(false) keeps them.
 */
package com.ixledex.opengl.helper;

import com.ixledex.camera.View;
import com.ixledex.math.Area;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Picks the objects of a {@link Pickable} under a screen area by color: the pickable draws each
 * object in the color {@link #getColorId(Object)} gives it, then the pixels of the area are read
 * back and their colors turned into the objects again.
 * <p>
 * Areas are in window pixels with y going up, as GL and the UI count them. An area of size 0 is a
 * point, widened by the pick accuracy on each side.
 */
public final class Picker {

	/** Ids use the 24 color bits; the alpha byte is kept opaque. */
	private static final int OPAQUE = 0xFF000000;

	private final Pickable pickable;
	/**
	 * Maps each object to its id, while objects holds the object with id n at index n - 1, so both
	 * must always be filled and cleared together.
	 */
	private final HashMap<Object, Integer> ids = new HashMap<>();
	private final ArrayList<Object> objects = new ArrayList<>();
	private boolean clearAfterPicking = true;
	private int pickAccuracy = 1;

	private ByteBuffer pixels;
	private final FloatBuffer clearColor = BufferAllocator.newFloatBuffer(16);

	public Picker(Pickable pickable) {
		this.pickable = pickable;
	}

	/**
	 * @return the color, as 0xAARRGGBB, to draw the object in while picking; the same object keeps
	 *         its color until the ids are cleared
	 */
	public int getColorId(Object object) {
		Integer id = ids.get(object);
		if (id == null) {
			// The object is added before the list size is read, so the first object gets id 1 and
			// color 0xFF000001, the second id 2, and so on.
			objects.add(object);
			// id 0 is the cleared background
			id = objects.size() & 0xFFFFFF;
			ids.put(object, id);
		}
		return OPAQUE | id;
	}

	/** @param clear whether the ids are forgotten after each picking; true by default */
	public void setClearAfterPicking(boolean clear) {
		this.clearAfterPicking = clear;
	}

	/** @param pixels how far around a picked point objects are found, in pixels */
	public void setPickAccuracy(int pixels) {
		this.pickAccuracy = pixels;
	}

	private Object objectOf(int r, int g, int b) {
		// The bytes are masked because ByteBuffer.get returns signed values, so a byte of -1 must
		// become 255. Id 0, the background, and ids past the list give null.
		int id = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
		return (id > 0 && id <= objects.size()) ? objects.get(id - 1) : null;
	}

	/**
	 * Picks for the event: asks the pickable whether it wants to, lets it draw its objects with the
	 * view of the scene view, reads the area back, and hands it what was found, or tells it that
	 * nothing was.
	 *
	 * @param area the picked point or rectangle, in window pixels with y going up
	 */
	public void processPicking(IGLApi api, SceneView sceneView, PickingEvent event, Area area) {
		if (!pickable.pickEvent(api, event, area))
			return;

		// the pixels read: the area, a point widened by the accuracy
		final int x0, y0, width, height;
		// A point is widened on every side, so a point at (100, 50) with accuracy 1 reads the 3 by
		// 3 pixels from (99, 49).
		if (area.width == 0 && area.height == 0) {
			x0 = area.x - pickAccuracy;
			y0 = area.y - pickAccuracy;
			width = height = 2 * pickAccuracy + 1;
		} else {
			// A rectangle with a negative size is flipped, so x 100 with width -20 reads from x 80
			// with width 20. A zero size on one axis becomes one pixel.
			x0 = Math.min(area.x, area.x + area.width);
			y0 = Math.min(area.y, area.y + area.height);
			width = Math.max(Math.abs(area.width), 1);
			height = Math.max(Math.abs(area.height), 1);
		}

		IGL gl = api.getGL();
		GLc glc = gl.getGLc();
		View view = sceneView.getView();

		// The current clear color is saved so it can be put back once the picking colors are read.
		gl.glGetFloat(IGL.GL_CLEAR_COLOR_VALUE, clearColor);
		// The scissor limits the clear and the drawing to the pixels that will be read. Dithering
		// is turned off so the id colors land in the buffer unchanged.
		gl.glEnable(IGL.GL_SCISSOR_TEST);
		gl.glScissor(x0, y0, width, height);
		gl.glDisable(IGL.GL_DITHER);
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT);

		// Both matrices are pushed so the pickable draws with the scene view's view. They are
		// popped in finally even if renderObjects throws.
		glc.getProjection().push();
		glc.getModelview().push();
		view.setViewportAndProjection(gl);
		glc.getModelview().set(view.modelview.getMatrix());
		try {
			pickable.renderObjects(api, sceneView, this);
		} finally {
			glc.getModelview().pop();
			glc.getProjection().pop();
		}

		int size = width * height * 4;
		// The buffer is reused and only grows, at 4 bytes for each RGBA pixel, so a 3 by 3 area
		// needs 36 bytes.
		if (pixels == null || pixels.capacity() < size) {
			pixels = BufferAllocator.newByteBuffer(size);
		}
		pixels.clear();
		gl.glReadPixels(x0, y0, width, height, IGL.GL_RGBA, IGL.GL_UNSIGNED_BYTE, pixels);

		// the picking colors must not show in the frame
		gl.glClearColor(clearColor.get(0), clearColor.get(1), clearColor.get(2), clearColor.get(3));
		// The scissor is still enabled here, so this clear covers only the read area and leaves
		// the rest of the frame untouched.
		gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(IGL.GL_DITHER);
		gl.glDisable(IGL.GL_SCISSOR_TEST);

		// every object found, and the one nearest to the area's origin
		Set<Object> found = new LinkedHashSet<>();
		Object nearest = null;
		// Squared distances are kept in long so large areas cannot overflow. Because of the strict
		// less-than, the first pixel at the smallest distance wins a tie.
		long nearestDistance = Long.MAX_VALUE;
		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				// Rows run from the bottom of the area upward, as glReadPixels returns them, with
				// 4 bytes for each pixel.
				int i = (row * width + col) * 4;
				Object o = objectOf(pixels.get(i), pixels.get(i + 1), pixels.get(i + 2));
				if (o == null)
					continue;
				found.add(o);
				long dx = x0 + col - area.x;
				long dy = y0 + row - area.y;
				long distance = dx * dx + dy * dy;
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = o;
				}
			}
		}

		// The ids are cleared in finally, so numbering starts at 1 again even if the pickable's
		// callback throws.
		try {
			if (nearest != null) {
				pickable.processPicked(api, event, area, nearest, found);
			} else {
				pickable.pickMissed(api, event, area);
			}
		} finally {
			if (clearAfterPicking) {
				ids.clear();
				objects.clear();
			}
		}
	}
}
