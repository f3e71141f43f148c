/*
 * Builds a six-face strip where each vertex hangs on its own bone and splits it with
 * SkinBatchSplitter. It does this first under the default hardware matrix limit and then under a
 * limit of 4. Each packet must remap bone ids to indices into its own matrixIndices, keep every
 * weight, and leave the model's skin unchanged. The limit is a shared static, so restore puts it
 * back after each test.
 */
package collada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Skinned faces split into packets whose bones fit the hardware matrices, as ModelRenderer.drawAnimated asks. */
public class RenderSkinSplitTest {

	/**
	 * Read when the test object is built, before any test changes the static, so restore can reset
	 * it even after a failed assertion.
	 */
	private final int maxMatrices = IxleDex.MAX_NUM_HW_MATRICES;

	@After
	public void restore() {
		IxleDex.MAX_NUM_HW_MATRICES = maxMatrices;
	}

	/** A strip of 6 faces over 8 vertices; vertex v hangs on bone 10 + v, vertex 7 also on bone 10. */
	private static FaceData strip() {
		int[] indices = new int[18];
		for (int f = 0; f < 6; ++f)
			for (int c = 0; c < 3; ++c)
				indices[3 * f + c] = f + c;
		VertexData vertices = new VertexData();
		vertices.skin = new SkinData(8);
		for (int v = 0; v < 8; ++v)
			vertices.skin.skinVertices.set(v, 0, 10 + v, 1f);
		// Vertex 7 now splits its weight between bone 17 and bone 10, so the last face needs bones
		// 15, 16, 17 and 10.
		vertices.skin.skinVertices.set(7, 0, 17, 0.5f);
		vertices.skin.skinVertices.set(7, 1, 10, 0.5f);
		return new FaceData(new Faces(indices), vertices);
	}

	@Test
	public void facesSplitByTheBonesTheyUse() {
		FaceData data = strip();
		Array<SkinBatchSplitter.SkinPacket> one = SkinBatchSplitter.split(data);
		assertEquals(1, one.size());
		assertArrayEquals(new int[] { 10, 11, 12, 13, 14, 15, 16, 17 }, one.get(0).matrixIndices);
		// In the single packet, bone 17 sits at position 7 of matrixIndices and bone 10 at
		// position 0.
		assertEquals(7, one.get(0).skinVertices.getMatrixID(7, 0));
		assertEquals(0, one.get(0).skinVertices.getMatrixID(7, 1));
		assertEquals("the model's skin is left as it was", 17, data.getVertices().skin.skinVertices.getMatrixID(7, 0));

		IxleDex.MAX_NUM_HW_MATRICES = 4;
		Array<SkinBatchSplitter.SkinPacket> packets = SkinBatchSplitter.split(data);
		List<String> faces = new ArrayList<>();
		for (SkinBatchSplitter.SkinPacket packet : packets) {
			assertTrue(packet.matrixIndices.length <= 4);
			for (int f = 0; f < packet.faces.getNumFaces(); ++f) {
				Face face = packet.faces.get(f, new Face());
				faces.add(face.toString());
				// each corner finds its bones through the packet's own matrices
				for (int c = 0; c < 3; ++c) {
					int v = face.getIndice(c);
					for (int w = 0; w < 2; ++w) {
						float weight = data.getVertices().skin.skinVertices.getWeight(v, w);
						assertEquals(weight, packet.skinVertices.getWeight(v, w), 0f);
						if (weight != 0)
							assertEquals(data.getVertices().skin.skinVertices.getMatrixID(v, w),
									packet.matrixIndices[packet.skinVertices.getMatrixID(v, w)]);
					}
				}
			}
		}
		List<String> matrices = new ArrayList<>();
		for (SkinBatchSplitter.SkinPacket packet : packets)
			matrices.add(java.util.Arrays.toString(packet.matrixIndices));
		// Faces 0 and 1 need bones 10 to 13, and faces 2 and 3 need 12 to 15. Face 4 needs 14 to
		// 16, and adding face 5 would need 10 and 17 as well, five in all. So face 5 starts a
		// packet of its own, listed sorted.
		assertEquals(List.of("[10, 11, 12, 13]", "[12, 13, 14, 15]", "[14, 15, 16]", "[10, 15, 16, 17]"), matrices);
		assertEquals(6, faces.size());
		// Six distinct faces show that no face appears in two packets.
		assertEquals(6, new java.util.HashSet<>(faces).size());
	}
}
