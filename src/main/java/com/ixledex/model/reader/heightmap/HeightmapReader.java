package com.ixledex.model.reader.heightmap;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

import java.io.IOException;

/**
 * Loader for model files in an image that is converted to a heightmap. Heightmap models contain the
 * material {@link MaterialStandard}.
 * 
 * <p>
 * The zero position of the model is beginning texture position. The model covers a plane that
 * starts with axes {@link Vec3#AXIS_X} and {@link Vec3#AXIS_Z} and begins at 0.
 * 
 */
public final class HeightmapReader implements IModelReader {

	/**
	 * These fields hold per-read chunk layout and flags, so one instance must not run two reads at
	 * once.
	 */
	private int chunkWidth, chunkHeight;
	private int chunkCountX, chunkCountY;
	private final Vec3 scratchA = new Vec3();
	private final Vec3 scratchB = new Vec3();
	private final Vec3 scratchC = new Vec3();
	private boolean hasTexCoords = false;
	private boolean hasNormals = false;

	/**
	 * Inner chunks have chunkWidth + 1 vertex columns and share their edge column with the next
	 * chunk. The last chunk takes what remains. For width 9, chunkWidth 4 and two chunks, the
	 * columns are 5 (x 0..4), then 9 - 4 = 5 (x 4..8).
	 */
	private int spanX(int width, int cx) {
		return cx == chunkCountX - 1 ? width - cx * chunkWidth : chunkWidth + 1;
	}

	/**
	 * Rows follow the same rule as spanX.
	 */
	private int spanY(int height, int cy) {
		return cy == chunkCountY - 1 ? height - cy * chunkHeight : chunkHeight + 1;
	}

	/**
	 * Builds one spatial chunk of the heightmap. Sampling starts at
	 * {@code (cx * chunkWidth, cy * chunkHeight)} in heightmap pixel coordinates; the last column
	 * and row of chunks are clipped to the original image size.
	 * 
	 * @param image The heightmap image.
	 * @param cx Chunk column index.
	 * @param cy Chunk row index.
	 * @return The geometry data for the chunk.
	 */
	private final GeometryData buildChunk(ITexture image, ModelReaderSettings settings, int cx, int cy) {
		Vec3 position = new Vec3();
		Vec2 texCoord = new Vec2();
		Vec3 normal = new Vec3();
		Face face = new Face();

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		float heightmapHeight = settings.heightmapHeight;
		float gridWidth = settings.heightmapGridWidth;
		float gridDepth = settings.heightmapGridDepth;

		// Vertices of the chunk: shared grid points between adjacent chunks
		int startX = cx * chunkWidth;
		int startY = cy * chunkHeight;
		int vertsY = chunkHeight + 1;
		int vertsX = chunkWidth + 1;
		if (cx == chunkCountX - 1)
			vertsX = imageWidth - startX;
		if (cy == chunkCountY - 1)
			vertsY = imageHeight - startY;

		VertexData vertices = new VertexData();
		int chunkVertexCount = vertsX * vertsY;
		vertices.positions = new Vec3Array(chunkVertexCount);
		if (hasTexCoords) {
			vertices.texCoords = new Vec2Array(chunkVertexCount);
		}
		if (hasNormals) {
			vertices.normals = new Vec3Array(chunkVertexCount);
		}

		int vertexIndex = 0;
		// Vertices are stored row by row, with index = (y - startY) * vertsX + (x - startX).
		for (int y = startY; y < startY + vertsY; ++y) {
			for (int x = startX; x < startX + vertsX; ++x) {

				// Read image pixel and generate proper vector
				int value = image.getChannel(0, 0, 0, x, imageHeight - 1 - y, 0) & 0xFF;
				// Scales to 0..heightmapHeight. A value of 128 with heightmapHeight 10 gives about
				// 5.02.
				float height = value * heightmapHeight / 255f;
				position.set(x * gridWidth, height, y * gridDepth);

				// Set the vertex data
				vertices.positions.set(vertexIndex, position);
				if (hasTexCoords) {
					// Convert to normalized coordinate. Flip y coordinate
					texCoord.set(x / (float) imageWidth, 1 - (y / (float) imageHeight));
					vertices.texCoords.set(vertexIndex, texCoord);
				}
				++vertexIndex;
			}
		}

		// Generate chunk triangles
		Faces faces = new Faces((vertsX - 1) * 2 * (vertsY - 1));
		int faceIndex = 0;
		for (int y = 0; y < vertsY - 1; ++y) {
			for (int x = 0; x < vertsX - 1; ++x) {
				int v = y * vertsX + x;
				int v1 = v + vertsX;
				int v2 = v + 1, v3 = v + vertsX + 1;
				face.set(v, v1, v2);
				faces.set(faceIndex++, face);
				face.set(v1, v3, v2);
				faces.set(faceIndex++, face);

				if (hasNormals) {
					// Face normals are summed into each corner vertex. They are normalized in
					// read, after the seams are stitched.
					computeTriangleNormal(vertices.positions, v, v1, v2, normal);
					vertices.normals.add(v, normal);
					vertices.normals.add(v1, normal);
					vertices.normals.add(v2, normal);

					computeTriangleNormal(vertices.positions, v1, v3, v2, normal);
					vertices.normals.add(v1, normal);
					vertices.normals.add(v3, normal);
					vertices.normals.add(v2, normal);
				}
			}
		}

		return new GeometryData(new FaceData(faces, vertices), 0);
	}

	/**
	 * Stitches the seam between horizontally adjacent chunks by adding the boundary vertex normals
	 * of each side to the matching vertices of the other side.
	 */
	private void stitchNormalsX(int width, int height, GeometryData[] datas, int cx, int cy) {
		GeometryData leftData = datas[cy * chunkCountX + cx];
		GeometryData rightData = datas[cy * chunkCountX + cx + 1];
		Vec3 leftNormal = new Vec3();
		Vec3 rightNormal = new Vec3();
		int vertsX = spanX(width, cx);
		int vertsX2 = spanX(width, cx + 1);
		int vertsY = spanY(height, cy);
		Vec3Array leftNormals = leftData.getVertices().normals;
		Vec3Array rightNormals = rightData.getVertices().normals;
		for (int y = 0; y < vertsY; ++y) {
			int lv = y * vertsX + vertsX - 1;
			// rv uses the right chunk's own column count, because the last chunk can be narrower
			// or wider.
			int rv = y * vertsX2;
			// Both values are read before either add. Each side therefore gets the other's
			// pre-stitch sum, and both end up equal.
			leftNormals.get(lv, leftNormal);
			rightNormals.get(rv, rightNormal);
			leftNormals.add(lv, rightNormal);
			rightNormals.add(rv, leftNormal);
		}
	}

	/**
	 * Stitches the seam between vertically adjacent chunks by adding the boundary vertex normals
	 * of each side to the matching vertices of the other side.
	 */
	private void stitchNormalsY(int width, int height, GeometryData[] datas, int cx, int cy) {
		GeometryData topData = datas[cy * chunkCountX + cx];
		GeometryData bottomData = datas[(cy + 1) * chunkCountX + cx];
		Vec3 topNormal = new Vec3();
		Vec3 bottomNormal = new Vec3();
		int vertsX = spanX(width, cx);
		int vertsY = spanY(height, cy);
		Vec3Array topNormals = topData.getVertices().normals;
		Vec3Array bottomNormals = bottomData.getVertices().normals;
		for (int x = 0; x < vertsX; ++x) {
			// The last row of the top chunk meets the first row of the bottom chunk. Both are in
			// the same chunk column, so they share vertsX.
			int tv = (vertsY - 1) * vertsX + x;
			int bv = x;
			topNormals.get(tv, topNormal);
			bottomNormals.get(bv, bottomNormal);
			topNormals.add(tv, bottomNormal);
			bottomNormals.add(bv, topNormal);
		}
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return TextureIO.get().isReadSupported(settings.stream);
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		hasTexCoords = settings.textureStream != null;
		hasNormals = settings.lighting != LightingMode.None;

		ITexture image = TextureIO.get().readTexture(stream);
		if (image == null) {
			throw new IOException("Not an image: " + stream.getPath());
		}
		settings.fireStreamAccess(stream);

		float gridWidth = settings.heightmapGridWidth;
		float gridDepth = settings.heightmapGridDepth;
		int maxFaces = settings.heightmapOctreeMaxFaces;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		if (maxFaces > 0) {
			// Choose a chunk size so that each chunk holds roughly maxFaces triangles
			float gridRatio = gridWidth / gridDepth;
			int tileWidth = (int) MathFunc.sqrt(maxFaces * gridRatio / 2.0f);
			chunkWidth = tileWidth;
			chunkHeight = (int) (tileWidth / gridRatio);
			// These are counts of cells, not pixels. An image 257 pixels wide has 256 cells, and
			// 256 / 32 gives 8 chunks.
			chunkCountX = Math.max(1, Math.round((imageWidth - 1) / (float) tileWidth));
			chunkCountY = Math.max(1, Math.round((imageHeight - 1) / (float) chunkHeight));
		} else {
			// With no face limit, a single chunk spans all imageWidth - 1 cells.
			chunkWidth = imageWidth - 1;
			chunkHeight = imageHeight - 1;
			chunkCountX = 1;
			chunkCountY = 1;
		}

		int numChunks = chunkCountX * chunkCountY;
		GeometryData[] datas = new GeometryData[numChunks];
		int chunkIndex = 0;
		for (int cy = 0; cy < chunkCountY; ++cy) {
			for (int cx = 0; cx < chunkCountX; ++cx) {
				datas[chunkIndex++] = buildChunk(image, settings, cx, cy);
			}
		}

		// X seams are stitched before Y seams. A corner shared by four chunks first gets left plus
		// right within each row, then the Y pass adds the two rows, so all four copies carry the
		// same total.
		if (hasNormals) {
			// Stitch normals of neighboring chunks at the seams
			for (int cy = 0; cy < chunkCountY; ++cy) {
				for (int cx = 0; cx < chunkCountX - 1; ++cx) {
					stitchNormalsX(imageWidth, imageHeight, datas, cx, cy);
				}
			}
			for (int cy = 0; cy < chunkCountY - 1; ++cy) {
				for (int cx = 0; cx < chunkCountX; ++cx) {
					stitchNormalsY(imageWidth, imageHeight, datas, cx, cy);
				}
			}

			// Normalize all vertex normals
			for (int ci = 0; ci < numChunks; ++ci) {
				Vec3Array meshNormals = datas[ci].getVertices().normals;
				for (int i = 0; i < meshNormals.length; ++i) {
					meshNormals.normalize(i);
				}
			}
		}

		// Create one standard material
		model.addMaterial(new MaterialStandard());

		// Create multiple geometries in one mesh
		Mesh mesh = new Mesh();
		mesh.name = "heightmap";
		for (int i = 0; i < numChunks; ++i) {
			GeometryData data = datas[i];

			if (hasNormals) {
				// Normalize normals
				Vec3Array normals = data.getVertices().normals;
				for (int j = 0; j < normals.length; ++j) {
					normals.normalize(j);
				}
			}
			mesh.addGeometry(data);
		}
		model.getMeshes().add(mesh);
		model.setCullBackFace(true, true);

		if (hasTexCoords) {
			// Attach diffuse texture
			Map map = new Map(Map.MapType.Diffuse);
			map.setTexture(model.assets, settings.textureName(settings.textureStream.getName()));
			if (settings.textureStream != null) {
				model.assets.getTextureFinder().addFolder(settings.textureStream.getLocation());
			}

			// The diffuse map goes on the last material, which is the one created above.
			model.getMaterial(model.getNumMaterials() - 1).getSurfaceDefault().getMapList().put(map);
		}

		settings.postProcess(model);
	}

	/**
	 * Computes a triangle normal via the reusable {@link Vec3#triangleNormal(Vec3, Vec3, Vec3)}
	 * utility.
	 * 
	 * @param vertices Geometry vertices.
	 * @param i1 Index of vertex 1.
	 * @param i2 Index of vertex 2.
	 * @param i3 Index of vertex 3.
	 * @param output Destination normal vector.
	 */
	private final void computeTriangleNormal(Vec3Array vertices, int i1, int i2, int i3, Vec3 output) {
		// Shared scratch vectors are used here, so output must not be one of them.
		vertices.get(i1, scratchA);
		vertices.get(i2, scratchB);
		vertices.get(i3, scratchC);
		output.triangleNormal(scratchA, scratchB, scratchC);
	}
}
