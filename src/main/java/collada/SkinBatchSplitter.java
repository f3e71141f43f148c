/*
 * Splits a skinned mesh's faces into packets whose faces reference no more skinning matrices than
 * IxleDex.MAX_NUM_HW_MATRICES. split first renumbers each used matrix id to a dense index on a
 * clone of the skin vertices. If the count fits, the whole mesh becomes one packet. Otherwise
 * splitIntoPackets fills groups greedily: it adds a face whose new matrices still fit, then pulls
 * in every remaining face the group already covers, and finally renumbers each group's matrices to
 * local indices. Each packet's matrixIndices maps those local indices back to ids from before the
 * renumbering.
 */
package collada;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinVertices;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

final class SkinBatchSplitter {
	// Moves every face whose matrices are already in the group; returns how many moved.
	private static int moveFreeFaces(SkinBatchSplitter.FaceSource source, SkinBatchSplitter.MatrixGroup group) {
		int moved = 0;

		// Walks backwards so that removing entry i does not shift faces not yet visited.
		for(int i = source.faces.size() - 1; i >= 0; --i) {
			Face face = source.faces.get(i);
			HashSet<Integer> matrices = new HashSet<>();

			for(int corner = 0; corner < 3; ++corner) {
				int vertex = face.getIndice(corner);

				for(int j = 0; j < 4; ++j) {
					if(source.skinVertices.getWeight(vertex, j) != 0.0F) {
						group.addMatrixIfNew(matrices, source.skinVertices.getMatrixID(vertex, j));
					}
				}
			}

			// Empty means every weighted matrix of the face is already in the group; a face with
			// no weights at all also moves.
			if(matrices.isEmpty()) {
				group.faces.add(face);
				source.faces.remove(i);
				++moved;
			}
		}

		return moved;
	}

	static Array<SkinPacket> split(FaceData faceData) {
		// The renumbering below is applied to the object returned by clone.
		SkinVertices skinVertices = faceData.getVertices().skin.skinVertices.clone();
		TreeSet<Integer> matrixIDs = new TreeSet<>();

		for(int vertex = 0; vertex < skinVertices.length; ++vertex) {
			for(int j = 0; j < 4; ++j) {
				if(skinVertices.getWeight(vertex, j) != 0.0F) {
					matrixIDs.add(skinVertices.getMatrixID(vertex, j));
				}
			}
		}

		int[] usedMatrices = MathFunc.indiceSetToArray(matrixIDs);
		Log.printf(" Num matrices: %d\n", matrixIDs.size());
		// Maps each used matrix to its compacted index.
		HashMap<Integer, Integer> matrixMap = new HashMap<>();

		for(int i = 0; i < usedMatrices.length; ++i) {
			// Example: used ids 3, 7 and 12, in that array order, become 0, 1 and 2.
			matrixMap.put(usedMatrices[i], i);
		}

		for(int vertex = 0; vertex < skinVertices.length; ++vertex) {
			for(int j = 0; j < 4; ++j) {
				// Zero-weight slots get index 0, as do ids missing from the map.
				int matrixIndex = 0;
				if(skinVertices.getWeight(vertex, j) != 0.0F) {
					Integer result = matrixMap.get(skinVertices.getMatrixID(vertex, j));
					if(result != null) {
						matrixIndex = result;
					}
				}

				skinVertices.setMatrixID(vertex, j, matrixIndex);
			}
		}

		SkinPacket packet = new SkinPacket(faceData.faces, skinVertices, usedMatrices);
		// The packet's matrix count decides whether splitting is needed.
		if(packet.matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
			Array<SkinPacket> packets = splitIntoPackets(packet);
			Log.printf("Splitted in %d packets\n", packets.size());
			return packets;
		}

		return Array.of(new SkinPacket[]{packet});
	}

	private static Array<SkinPacket> splitIntoPackets(SkinPacket packet) {
		SkinBatchSplitter.FaceSource source = new SkinBatchSplitter.FaceSource(packet.skinVertices);
		Faces faces = packet.faces;

		for(int i = 0; i < faces.getNumFaces(); ++i) {
			// A new Face per index, so each list entry is its own object.
			Face face = faces.get(i, new Face());
			source.faces.add(face);
		}

		Array<SkinBatchSplitter.MatrixGroup> groups = new Array<>();

		while(source.hasFaces()) {
			SkinBatchSplitter.MatrixGroup group = new SkinBatchSplitter.MatrixGroup();

			// Stops once no remaining face fits or the source is empty.
			while(group.matrixIds.size() <= IxleDex.MAX_NUM_HW_MATRICES && source.hasFaces()) {
				HashSet<Integer> result = null;

				// Picks the first face whose new matrices still fit into the group.
				for(Face face : source.faces) {
					HashSet<Integer> newMatrices = new HashSet<>();

					for(int corner = 0; corner < 3; ++corner) {
						int vertex = face.getIndice(corner);

						for(int j = 0; j < 4; ++j) {
							if(source.skinVertices.getWeight(vertex, j) != 0.0F) {
								group.addMatrixIfNew(newMatrices, source.skinVertices.getMatrixID(vertex, j));
							}
						}
					}

					// Example: with a limit of 8 and 5 matrices already in the group, a face may
					// bring at most 3 new ones.
					if(newMatrices.size() <= IxleDex.MAX_NUM_HW_MATRICES - group.matrixIds.size()) {
						result = newMatrices;
						// The chosen face is not moved here; moveFreeFaces moves it, since all its
						// matrices are now in the group.
						group.addMatrices(newMatrices);
						break;
					}
				}

				if(result == null) {
					break;
				}

				moveFreeFaces(source, group);
			}

			groups.add(group);
		}

		Array<SkinPacket> packets = new Array<>();

		for(int g = 0; g < groups.size(); ++g) {
			SkinBatchSplitter.MatrixGroup group = groups.get(g);
			// group.matrixIds holds indices already renumbered by split. The loop maps each to a
			// local index and replaces it with the id from before renumbering, so renumbered 1
			// becomes packet.matrixIndices[1].
			int[] groupMatrices = MathFunc.indiceSetToArray(group.matrixIds);
			HashMap<Integer, Integer> localIndices = new HashMap<>();

			for(int i = 0; i < groupMatrices.length; ++i) {
				int matrixID = groupMatrices[i];
				localIndices.put(matrixID, i);
				groupMatrices[i] = packet.matrixIndices[matrixID];
			}

			Faces packetFaces = new Faces(group.faces.size());
			// Sized for every vertex of the mesh; only vertices used by the group's faces get
			// entries.
			SkinVertices packetVertices = new SkinVertices(packet.skinVertices.length);

			for(int i = 0; i < packetFaces.getNumFaces(); ++i) {
				Face face = group.faces.get(i);
				packetFaces.set(i, face);

				for(int corner = 0; corner < 3; ++corner) {
					int vertex = face.getIndice(corner);

					for(int j = 0; j < 4; ++j) {
						float weight = packet.skinVertices.getWeight(vertex, j);
						int matrixIndex = 0;
						if(weight != 0.0F) {
							Integer result = localIndices.get(packet.skinVertices.getMatrixID(vertex, j));
							if(result != null) {
								matrixIndex = result;
							}
						}

						packetVertices.set(vertex, j, matrixIndex, weight);
					}
				}
			}

			packets.add(new SkinPacket(packetFaces, packetVertices, groupMatrices));
		}

		return packets;
	}

	static final class MatrixGroup {
		final Array<Face> faces = new Array<>();
		final TreeSet<Integer> matrixIds = new TreeSet<>();

		private MatrixGroup() {
		}

		final void addMatrices(Iterable<Integer> indices) {
			for(Integer index : indices) {
				this.matrixIds.add(index);
			}

		}

		/**
		 * Collects only ids the group lacks; the set drops repeats within a face.
		 */
		final void addMatrixIfNew(HashSet<Integer> indices, int matrixIndex) {
			if(!this.matrixIds.contains(matrixIndex)) {
				indices.add(matrixIndex);
			}

		}
	}

	static final class FaceSource {
		final Array<Face> faces = new Array<>();
		final SkinVertices skinVertices;

		FaceSource(SkinVertices skinVertices) {
			this.skinVertices = skinVertices;
		}

		final boolean hasFaces() {
			return !this.faces.isEmpty();
		}
	}

	/**
	 * matrixIndices maps a packet-local matrix index to the matrix id it stands for.
	 */
	static final class SkinPacket {
		final Faces faces;
		final SkinVertices skinVertices;
		final int[] matrixIndices;

		SkinPacket(Faces faces, SkinVertices skinVertices, int[] matrixIndices) {
			this.faces = faces;
			this.skinVertices = skinVertices;
			this.matrixIndices = matrixIndices;
		}
	}
}
