/*
 * Every entry point builds a batch from the shapes in two passes, reserve then triangulate. The
 * entry points differ only in what they ask of the batch: texture coordinate size, normals and
 * vertex colors. toBatch hands the batch back to the caller, while the renderShape variants build
 * a volatile batch, draw it once and free it.
 */
package com.ixledex.renderer.shape;

import com.ixledex.light.Lights;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.builder.BatchShapeBuilder;
import com.ixledex.texture.TextureID;

/**
 * Turns shapes into batches, and draws shapes at once through a batch built for the call.
 */
public final class ShapeRenderer {

	private ShapeRenderer() {
	}

	/** Writes the shapes into the batch, all sizes being reserved before the first one is written. */
	private static Batch build(Batch batch, int numUv, boolean normals, boolean colors, IShapeRepresentation<?>[] shapes) {
		BatchShapeBuilder builder = new BatchShapeBuilder(batch, numUv, normals, colors, null);
		for (IShapeRepresentation<?> shape : shapes) {
			// Every shape reserves before any shape writes, so the builder knows the full size up
			// front.
			shape.reserve(builder);
		}
		for (IShapeRepresentation<?> shape : shapes) {
			shape.triangulate(builder);
		}
		return builder.build();
	}

	/**
	 * Builds a batch of the shapes, without normals.
	 *
	 * @param uv whether the batch gets 2D texture coordinates
	 * @param colors whether the batch gets the vertex colors of the shapes
	 */
	public static Batch toBatch(Batch.CreateType createType, boolean uv, boolean colors, IShapeRepresentation<?>... shapes) {
		// Normals are never requested here; uv selects 2 coordinates or none.
		return build(createType.create(), uv ? 2 : 0, false, colors, shapes);
	}

	/**
	 * Draws the shapes with a built-in shader; without vertex colors they take the current color of
	 * the context.
	 *
	 * @param colors whether the vertex colors of the shapes are used
	 * @param lights the lights shading the shapes, or null for unlit shapes
	 */
	public static void renderShape(IGLApi api, boolean colors, Lights<?> lights, IShapeRepresentation<?>... shapes) {
		boolean lit = lights != null;
		// Normals are built only when lights are given; numUv 0 leaves out texture coordinates.
		Batch batch = build(Batch.newVolatile(), 0, lit, colors, shapes);
		batch.render(api, false, lit, false, lights);
		// The batch exists only for this call, so it is freed right after the draw.
		batch.free();
	}

	/**
	 * Draws the shapes textured.
	 *
	 * @param numUv the size of the texture coordinates: 2 for a 2D texture, 3 for a cube map
	 * @param lights the lights shading the shapes, or null for unlit shapes
	 */
	public static void renderShape(IGLApi api, TextureID texture, int numUv, Lights<?> lights, IShapeRepresentation<?>... shapes) {
		boolean lit = lights != null;
		IGL gl = api.getGL();
		// Vertex colors are never requested on the textured path.
		Batch batch = build(Batch.newVolatile(), numUv, lit, false, shapes);
		// The texture is bound only around the draw and is unbound before the batch is freed.
		texture.bind(gl);
		batch.render(api, true, lit, false, lights);
		texture.unbind(gl);
		batch.free();
	}

	/**
	 * Draws the shapes through the renderer, with its render state.
	 *
	 * @param uv whether the shapes are drawn with 2D texture coordinates
	 * @param colors whether the vertex colors of the shapes are used
	 * @param lights the lights shading the shapes, or null for unlit shapes
	 */
	public static void renderShape(Renderer renderer, boolean uv, boolean colors, Lights<?> lights, IShapeRepresentation<?>... shapes) {
		Batch batch = build(Batch.newVolatile(), uv ? 2 : 0, lights != null, colors, shapes);
		// The cast to Transform picks the renderer overload; a null transform is passed.
		renderer.render(batch, (Transform) null, uv, false, lights, 1);
		batch.free();
	}
}
