/*
 * Drives the renderer against a RecordingGL that logs every GL call as a string, then checks the
 * log. The checks cover where batch data lands in the vertex and index buffers, which vertex
 * attributes get pointers, which state calls reach GL, and how a skinned model is split into
 * draws. Before each test the shared shader is loaded and the renderer is started on the recording
 * API; after each test the renderer is ended. The draw helpers clear the log before rendering, so
 * each check sees only the calls of that one render.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.texture.TextureID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BatchDrawTest {

	/**
	 * Every call made through api is appended to fake.calls, and fake.calls(name) returns only the
	 * entries of one GL function, in call order.
	 */
	private final RecordingGL fake = new RecordingGL();
	private final IGLApi api = fake.api(null);
	private final Renderer renderer = Renderer.get();
	private final Shader shader = shader("attribute vec3 vertex;");

	/**
	 * The vertex source is the given attribute declarations plus an empty main, and the fragment
	 * source is an empty main. The attributes declared decide which of a batch's arrays the
	 * renderer points at.
	 */
	private static Shader shader(String attributes) {
		return new Shader(null, attributes + " void main() {}", "void main() {}");
	}

	@Before
	public void start() {
		assertTrue(shader.load(api));
		renderer.start(api);
	}

	@After
	public void end() {
		renderer.end();
	}

	/** Fills the batch with n triangles of positions only. */
	private static Batch triangles(Batch batch, int n) {
		// Reserves 3n vertices and 3n indices. alloc(false, false, false) leaves out every array
		// but positions, so each vertex is 3 floats, 12 bytes.
		batch.reserve(3 * n, 3 * n, Batch.PolygonType.TRIANGLES);
		batch.alloc(false, false, false);
		for (int i = 0; i < 3 * n; ++i)
			batch.putVertex(new float[] { i, 0, 0 }, null, null, null);
		batch.putTriangles();
		// Rewinds so the renderer reads the batch from its first vertex and index.
		batch.rewind();
		return batch;
	}

	private void draw(Batch batch) {
		draw(batch, shader);
	}

	private void draw(Batch batch, Shader with) {
		// Clearing first means the assertions after a draw see only the calls of that draw.
		fake.calls.clear();
		renderer.render(batch, (RenderOptions) null, (Transform) null, with, 1);
	}

	@Test
	public void volatileBatchesFollowEachOtherInTheSharedBuffers() {
		Batch first = triangles(Batch.newVolatile(), 1);
		draw(first);
		first.free();
		// 34962 is GL_ARRAY_BUFFER and 34963 GL_ELEMENT_ARRAY_BUFFER; the first volatile batch is
		// written at offset 0 and drawn as 3 GL_TRIANGLES (4) indices of GL_UNSIGNED_SHORT (5123).
		assertTrue(fake.calls.contains("glBufferSubData 34962 0 buf"));
		assertTrue(fake.calls.contains("glDrawElements 4 3 5123 0"));
		// 36 vertex bytes and 6 index bytes before it, each start on 4 bytes
		Batch second = triangles(Batch.newVolatile(), 1);
		draw(second);
		second.free();
		assertTrue(fake.calls.contains("glBufferSubData 34962 36 buf"));
		assertTrue(fake.calls.contains("glBufferSubData 34963 8 buf"));
		// Only the position attribute gets a pointer: GL_FLOAT (5126), not normalized, stride 0,
		// offset 36, where this batch's positions start.
		assertEquals(1, fake.calls("glVertexAttribPointer").size());
		assertTrue(fake.calls("glVertexAttribPointer").get(0).endsWith(" 3 5126 false 0 36"));
		assertTrue(fake.calls.contains("glDrawElements 4 3 5123 8"));
		// 2160 bytes do not fit: the vertex buffer grows and starts over
		Batch big = triangles(Batch.newVolatile(), 60);
		draw(big);
		big.free();
		// 60 triangles need 180 × 12 = 2160 vertex bytes, which do not fit after the 72 already
		// used. The vertex buffer is reallocated to 3072 bytes as GL_STREAM_DRAW (35040), and the
		// batch is written from 0.
		assertTrue(fake.calls.contains("glBufferData 34962 3072 null 35040"));
		assertTrue(fake.calls.contains("glBufferSubData 34962 0 buf"));
		// The index buffer keeps its data: 180 indices, 360 bytes, go after the 8 + 6 = 14 bytes
		// used, rounded up to 16.
		assertTrue(fake.calls.contains("glDrawElements 4 180 5123 16"));
	}

	@Test
	public void attributesTheShaderLacksAreLeftOut() {
		// lit declares all three arrays the batch holds; textured declares only positions and
		// texture coordinates, and both draw the same batch.
		Shader lit = shader("attribute vec3 vertex; attribute vec2 uv; attribute vec3 normal;");
		Shader textured = shader("attribute vec3 vertex; attribute vec2 uv;");
		assertTrue(lit.load(api) && textured.load(api));
		Batch batch = Batch.newVolatile();
		batch.reserve(3, 3, Batch.PolygonType.TRIANGLES);
		// Positions, texture coordinates and normals, no colours; the arrays lie one after
		// another, as the stride 0 and growing offsets show.
		batch.alloc(true, true, false);
		for (int i = 0; i < 3; ++i)
			batch.putVertex(new float[] { i, 0, 0 }, new float[] { i, 1 }, new float[] { 0, 0, 1 }, null);
		batch.putTriangles();
		batch.rewind();
		// The checks for textured reuse lit's locations, so both shaders must give uv and normal
		// the same location.
		int uv = lit.getAttributeLocation(ShaderIn.uv), normal = lit.getAttributeLocation(ShaderIn.normal);
		// as filled: positions, texture coordinates, normals
		renderer.render(batch, (RenderOptions) null, (Transform) null, lit, 1);
		// Texture coordinates follow the 3 × 12 = 36 position bytes; normals follow their 3 × 8 =
		// 24 bytes at 60, for 96 bytes in all.
		assertTrue(fake.calls.contains("glVertexAttribPointer " + uv + " 2 5126 false 0 36"));
		assertTrue(fake.calls.contains("glVertexAttribPointer " + normal + " 3 5126 false 0 60"));
		// without normals the rest is packed after the 96 bytes before, and the normals are disabled
		draw(batch, textured);
		assertTrue(fake.calls.contains("glVertexAttribPointer " + uv + " 2 5126 false 0 132"));
		assertTrue(fake.calls.contains("glDisableVertexAttribArray " + normal));
		// Two pointers, positions and texture coordinates; the normals get none.
		assertEquals(2, fake.calls("glVertexAttribPointer").size());
		batch.free();
	}

	@Test
	public void persistentBatchUploadsOnlyAfterItChanged() {
		// Two triangles: 72 vertex bytes and 12 index bytes, both uploaded at offset 0 on the
		// first draw.
		Batch batch = triangles(Batch.newPersistent(), 2);
		draw(batch);
		assertEquals(List.of("glBufferSubData 34962 0 buf", "glBufferSubData 34963 0 buf"), fake.calls("glBufferSubData"));
		draw(batch);
		// Drawn again unchanged, the batch is drawn from what was uploaded before, with no upload.
		assertEquals(List.of(), fake.calls("glBufferSubData"));
		assertTrue(fake.calls.contains("glDrawElements 4 6 5123 0"));
		// filled again: uploaded after the data it had
		batch.free();
		// Refilled after free, the one new triangle is written after the 72 and 12 bytes already
		// there, and its indices are drawn from byte 12.
		triangles(batch, 1);
		draw(batch);
		assertEquals(List.of("glBufferSubData 34962 72 buf", "glBufferSubData 34963 12 buf"), fake.calls("glBufferSubData"));
		assertTrue(fake.calls.contains("glDrawElements 4 3 5123 12"));
		batch.destroy(api);
	}

	/** @return the state calls among the recorded ones */
	private List<String> stateCalls() {
		// Keeps, in call order, only the calls the pattern names: those that change fixed GL state
		// or texture bindings.
		List<String> out = new ArrayList<>();
		for (String c : fake.calls)
			if (c.matches("gl(Enable|Disable|DepthMask|BlendFunc|BlendEquation|CullFace|PolygonMode|ActiveTexture|BindTexture) .*"))
				out.add(c);
		return out;
	}

	@Test
	public void stateReachesGlOnlyWhenItChanges() {
		Batch batch = triangles(Batch.newPersistent(), 1);
		RenderState additive = new RenderState();
		additive.depthWrite = false;
		additive.blending = TextureID.AlphaMode.Additive;
		additive.cull = RenderState.Cull.FRONT;
		// A 2D texture whose GL name is 7, the name the bind check below expects.
		TextureID texture = new TextureID("t", 7, IGL.GL_TEXTURE_2D, 4, 4, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
		// Makes the recording GL report a uniform named tex of type GL_SAMPLER_2D (35678), so the
		// shader loaded next has a sampler for the bound texture.
		fake.uniforms.put("tex", 35678);
		Shader sampling = shader("attribute vec3 vertex;");
		assertTrue(sampling.load(api));
		renderer.getSamplerState().bindSampler("tex", texture);

		fake.calls.clear();
		renderer.setRenderState(additive);
		renderer.render(batch, (RenderOptions) null, (Transform) null, sampling, 1);
		// Only what differs from the defaults is sent: depth writes off, GL_BLEND (3042) on with
		// GL_ONE, GL_ONE, GL_CULL_FACE (2884) on with GL_FRONT (1028), and texture 7 bound to
		// GL_TEXTURE_2D (3553).
		assertEquals(List.of("glDepthMask false", "glEnable 3042", "glBlendFunc 1 1", "glEnable 2884", "glCullFace 1028",
				"glBindTexture 3553 7"), stateCalls());
		fake.calls.clear();
		renderer.render(batch, (RenderOptions) null, (Transform) null, sampling, 1);
		// With the same state and sampler a second render makes one draw and, texture binds aside,
		// no state call.
		assertEquals(1, fake.calls("glDrawElements").size());
		// (textures: ShaderBinder unbinds the units of a draw without surface before it binds the samplers)
		fake.calls.removeIf(c -> c.startsWith("glBindTexture"));
		assertEquals(List.of(), stateCalls());
		// back to the defaults: only what differs is set
		fake.calls.clear();
		renderer.getSamplerState().unbindSamplers();
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		// end() restores the defaults, touching only what was changed: blending off with
		// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA (770, 771), culling off, depth writes on, texture 0
		// bound.
		renderer.end();
		assertEquals(List.of("glDisable 3042", "glBlendFunc 770 771", "glDisable 2884", "glDepthMask true", "glBindTexture 3553 0"),
				stateCalls());
		// Started again because the @After method ends the renderer once more.
		renderer.start(api);
		batch.destroy(api);
	}

	@Test
	public void skinnedModelDrawsEachBoneGroupWithItsIndices() throws Exception {
		// 1000 triangles, each on one of 22 joints: with one hardware matrix, 22 packets, each with the
		// skin of all 3000 vertices (66000 in all), whose indices still fit 16 bits
		int joints = 22, triangles = 1000;
		// The joints form a chain: joint j has parent j - 1, the first -1.
		StringBuilder mesh = new StringBuilder("MD5Version 10\nnumJoints " + joints + "\nnumMeshes 1\njoints {\n");
		// One frame and no animated components, so every joint keeps its base frame.
		StringBuilder anim = new StringBuilder("MD5Version 10\nnumFrames 1\nnumJoints " + joints
				+ "\nframeRate 1\nnumAnimatedComponents 0\nhierarchy {\n");
		StringBuilder frame = new StringBuilder("}\nbounds {\n ( 0 0 0 ) ( 1 1 1 )\n}\nbaseframe {\n");
		for (int j = 0; j < joints; ++j) {
			mesh.append(" \"j").append(j).append("\" ").append(j - 1).append(" ( 0 0 0 ) ( 0 0 0 )\n");
			anim.append(" \"j").append(j).append("\" ").append(j - 1).append(" 0 0\n");
			frame.append(" ( 0 0 0 ) ( 0 0 0 )\n");
		}
		anim.append(frame).append("}\nframe 0 {\n}\n");
		mesh.append("}\nmesh {\n shader \"skin\"\n numverts ").append(3 * triangles).append('\n');
		for (int v = 0; v < 3 * triangles; ++v)
			mesh.append(" vert ").append(v).append(" ( 0 0 ) ").append(v).append(" 1\n");
		mesh.append(" numtris ").append(triangles).append('\n');
		for (int t = 0; t < triangles; ++t)
			mesh.append(" tri ").append(t).append(' ').append(3 * t).append(' ').append(3 * t + 1).append(' ').append(3 * t + 2).append('\n');
		mesh.append(" numweights ").append(3 * triangles).append('\n');
		for (int v = 0; v < 3 * triangles; ++v)
			mesh.append(" weight ").append(v).append(' ').append(v / 3 % joints).append(" 1.0 ( ").append(v).append(' ').append(v % 3).append(" 0 )\n");
		Path dir = Files.createTempDirectory("skin");
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(Files.writeString(dir.resolve("m.md5mesh"), mesh.append("}\n")).toString());
		settings.animationStream = new Stream(Files.writeString(dir.resolve("m.md5anim"), anim).toString());
		settings.animated = true;
		Model model = AssetManager.create(false).loadModelSync(settings);

		int maxMatrices = IxleDex.MAX_NUM_HW_MATRICES;
		// MAX_NUM_HW_MATRICES is a static used by all rendering; at 1 each packet holds triangles
		// of a single joint. The finally block restores it even if render throws.
		IxleDex.MAX_NUM_HW_MATRICES = 1;
		try {
			fake.calls.clear();
			renderer.render(model, null);
		} finally {
			IxleDex.MAX_NUM_HW_MATRICES = maxMatrices;
		}
		List<String> draws = fake.calls("glDrawElements");
		// One draw per joint. Since 1000 = 22 × 45 + 10, joints 0 to 9 get 46 triangles and the
		// rest 45. Packet 1 is then 46 × 3 = 138 indices, starting after packet 0's 138 two-byte
		// indices, at byte 276.
		assertEquals(joints, draws.size());
		// packet 1 holds the triangles 1, 23, 45...: 46 of them, after the 46 of packet 0
		assertEquals("glDrawElements 4 138 5123 276", draws.get(1));
	}
}
