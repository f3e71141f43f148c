/*
 * Parses a 3DS chunk stream into a Model, with materials and texture maps, triangle meshes, and
 * optional cameras, lights and keyframe animation. readModel walks the top-level chunks and hands
 * the editor section to readEditorChunks and readObject, and the keyframe section to readKeyframes
 * and readNodeTrack. The `chunks` reader must be set before readModel, since nothing here assigns
 * it. Every child read ends with finishChunk, which moves the parent's offset past the child so
 * that each `while (offset < size)` loop stays aligned with the stream. A shared MeshInfo map
 * carries each mesh's local matrix, pivot and parent index from the editor pass into the keyframe
 * pass, where meshes are linked into a hierarchy and, when animated, transformed.
 */
package collada;

import collada.ChunkReader.Chunk;

import com.ixledex.animation.Animation;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/** Reader for the Autodesk 3DS (.3ds) file format. */
public final class Reader3ds {
	/**
	 * Shared stream reader used by every method; all offsets are counted on the Chunk objects it
	 * returns.
	 */
	public ChunkReader chunks;
	private final ModelReaderSettings settings;
	/**
	 * When true, keyframe tracks are turned into mesh transforms, and linked meshes get their
	 * local matrix and pivot baked into their vertices; when false, empty meshes are removed
	 * instead.
	 */
	private final boolean animated;
	private final IExtraAsset extraAsset;
	/**
	 * Enables the (x, y, z) to (x, z, -y) axis conversion for cameras, lights and, when not
	 * animated, vertex positions.
	 */
	private final boolean swapPosition;

	/** Constructs reader for Autodesk 3DS format. */
	public Reader3ds(ModelReaderSettings s) {
		settings = s;
		animated = s.animated;
		extraAsset = s.extraAsset;
		swapPosition = s.options.isReader3dsSwapPosition();
	}

	/**
	 * Reads the single percentage sub-chunk of a material property, then skips whatever is left of
	 * the property. The integer form is scaled, so 75 becomes 0.75, while the float form is taken
	 * as is. Any other id yields 0.
	 */
	private float readPercentage(final Chunk parent) throws IOException {
		float r = 0;
		final Chunk c0 = chunks.readChunk();
		switch (c0.id) {
		case C3DS_PERCENTAGE_INT:
			r = (float)chunks.readUShort(c0) / 100.0f;
			break;
		case C3DS_PERCENTAGE_FLOAT:
			r = chunks.readFloat(c0);
			break;
		default:
			skipChunk(c0);
		}
		finishChunk(parent, c0);
		// Skips trailing bytes of the property chunk, so the caller's finishChunk sees it fully
		// consumed.
		skipChunk(parent);
		return r;
	}

	/**
	 * Fills a texture map from its sub-chunks and registers it on the material's default surface.
	 * It returns null and registers nothing when no map name chunk was found, so a map without a
	 * texture never reaches the surface.
	 */
	private Map readMap(final Chunk parent, final Model model, final MaterialStandard mat, final MapType type) throws IOException {
		final Map map = new Map(type);
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_MAT_MAPNAME:
				final String tn = chunks.readString(c);
				map.setTexture(model.assets, settings.textureName(tn));
				break;
			case C3DS_MAT_MAP_USCALE:
				// The file stores a scale, and the tile count is its inverse: a scale of 0.5 gives
				// 2 tiles. A scale of 0 gives infinity.
				map.uTile = 1.0f / chunks.readFloat(c);
				break;
			case C3DS_MAT_MAP_VSCALE:
				map.vTile = 1.0f / chunks.readFloat(c);
				break;
			case C3DS_MAT_MAP_UOFFSET:
				map.uOffset = chunks.readFloat(c);
				break;
			case C3DS_MAT_MAP_VOFFSET:
				map.vOffset = chunks.readFloat(c);
				break;
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
		if (map.getTextureName() == null)
			return null;
		mat.getSurfaceDefault().getMapList().put(map);
		return map;
	}

	/**
	 * Rotates from Z-up to Y-up in place, for example (1, 2, 3) becomes (1, 3, -2).
	 */
	private static final void convertAxes(final Vec3 v) {
		v.set(v.x, v.z, -v.y);
	}

	/**
	 * Bakes the mesh's stored matrix and pivot into the vertex data of every geometry, then
	 * recurses into the children. Positions are multiplied by the matrix and the normals are
	 * transformed with it. The pivot is then subtracted, so a pivot of (1, 0, 2) moves every
	 * vertex by (-1, 0, -2).
	 */
	private void applyMeshTransform(final Model model, final Mesh mesh, final HashMap<Mesh, MeshInfo> infoMap) {
		final MeshInfo info = infoMap.get(mesh);
		final Mat4x4 matrix = info.matrix;
		final Vec3 pivot = info.pivot;
		for (final GeometryData g : mesh.getGeometries()) {
			final VertexData v = g.getVertices();
			if (matrix != null) {
				v.positions.multiply(matrix, false);
				if (v.normals != null)
					v.normals.transform(matrix, true);
			}
			if (pivot != null) {
				final Vec3 t = new Vec3();
				t.set(-pivot.x, -pivot.y, -pivot.z);
				v.positions.add(t);
			}
		}
		// Clearing both values after use means a second visit to the same mesh changes nothing.
		MeshInfo.setMatrix(infoMap, mesh, null);
		MeshInfo.setPivot(infoMap, mesh, null);
		for (final Mesh sub : mesh.getChilds())
			applyMeshTransform(model, sub, infoMap);
	}

	/**
	 * Reads one named object, which holds a camera, a light or a triangle mesh. Cameras and lights
	 * are only parsed when an extra-asset listener exists; otherwise their chunks are skipped.
	 * Meshes are always added to the model's top-level list.
	 */
	private void readObject(final Model model, final String name, final Chunk parent, final HashMap<Mesh, MeshInfo> infoMap) throws IOException {
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_OBJECT_CAMERA:
				if (extraAsset != null) {
						// Camera layout is position, then target, then roll and field of view;
						// roll and field of view are read only to advance the stream.
						final Vec3 loc = new Vec3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c));
						final Vec3 tar = new Vec3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c));
						if (swapPosition) {
							convertAxes(loc);
							convertAxes(tar);
						}
						chunks.readFloat(c); // roll
						chunks.readFloat(c); // FOV
						final Mat4x4 m = new Mat4x4();
						// The up axis follows the axis convention: Y after conversion, Z in the
						// file's own axes.
						m.lookAt(loc, tar, swapPosition ? Vec3.AXIS_Y : Vec3.AXIS_Z);
						final Quat r = new Quat();
						m.getLookAtRotation(r);
						final Transform trans = new Transform();
						trans.setPosition(loc);
						trans.setRotation(r);
						// Errors thrown by the listener are logged, not rethrown, so one failing
						// callback does not abort the whole read.
						try {
							extraAsset.onReadCamera(name, trans);
						} catch (final Throwable e) {
							Log.printStack(e);
						}
				}
				skipChunk(c);
				break;
			case C3DS_OBJECT_LIGHT:
				if (extraAsset != null) {
						final Light light = new Light();
						final Vec3 pos = new Vec3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c));
						if (swapPosition)
							convertAxes(pos);
						// A w of 1 marks the light as positional, which readLight relies on when
						// it derives a spot direction.
						light.setPositionOrDirection(new Vec4(pos, 1.0f));
						readLight(c, light);
						try {
							extraAsset.onReadLight(name, light);
						} catch (final Throwable e) {
							Log.printStack(e);
						}
				}
				skipChunk(c);
				break;
			case C3DS_OBJECT_MESH:
				final Mesh mesh = new Mesh();
				mesh.name = name;
				{
					// Default lighting becomes SmoothGroupAndAngle when a positive smoothing angle
					// is set, otherwise SmoothGroup.
					LightingMode lighting = settings.lighting;
					if (lighting == LightingMode.Default)
						if (settings.lightingSmoothAngle > 0)
							lighting = LightingMode.SmoothGroupAndAngle;
						else
							lighting = LightingMode.SmoothGroup;
					final GeometryIndexed bulider = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
					final VertexData vertices = new VertexData();
					while (c.offset < c.size) {
						final Chunk c2 = chunks.readChunk();
						switch (c2.id) {
						case C3DS_TRIMESH_VERTICES: {
							// A ushort vertex count precedes the data, and each vertex is three
							// floats.
							float[] arr = new float[3 * chunks.readUShort(c2)];
							chunks.readFloats(c2, arr);
							vertices.positions = new Vec3Array(arr);
							if (!animated && swapPosition)
								vertices.positions.swapAxis();
							skipChunk(c2);
							break;
						}
						case C3DS_TRIMESH_FACES: {
							// Each face record is three ushort vertex indices followed by a ushort
							// flag word, which is discarded.
							final int[] faces = new int[3 * chunks.readUShort(c2)];
							for (int i = 0; i < faces.length; i += 3) {
								for (int j = 0; j < 3; j++)
									faces[i + j] = chunks.readUShort(c2);
								chunks.readUShort(c2); // flags
							}
							// Maps a material name, or -1 for faces without a material, to the
							// face indices that use it.
							HashMap<Object, int[]> materialFaces = new HashMap<Object, int[]>();
							long[] smoothing = null;
							while (c2.offset < c2.size) {
								final Chunk c3 = chunks.readChunk();
								switch (c3.id) {
								case C3DS_TRIMESH_FACEMAT: {
									final String matName = chunks.readString(c3);
									final int num = chunks.readUShort(c3);
									if (num > 0) {
										final int[] subFaces = new int[num];
										chunks.readUShorts(c3, subFaces);
										for (int k = 0; k < subFaces.length; k++)
											if (subFaces[k] < 0 || subFaces[k] >= faces.length / 3)
												throw new IOException("Invalid face index " + subFaces[k] + " in material '" + matName + "'");
										materialFaces.put(matName, subFaces);
									}
									skipChunk(c3);
									break;
								}
								case C3DS_TRIMESH_SMOOTH:
									// One smoothing-group word per face, read as ints into a long
									// array.
									smoothing = new long[faces.length / 3];
									chunks.readInts(c3, smoothing);
									skipChunk(c3);
									break;
								case C3DS_TRIMESH_LOCAL: // unsupported
								default:
									skipChunk(c3);
								}
								finishChunk(c2, c3);
							}
							// Faces not claimed by any material go into a -1 group. With 10 faces
							// and materials listing 7, defaultFaces is 3, the bitmap marks the 7,
							// and the 3 unmarked indices are collected.
							int defaultFaces = faces.length / 3;
							for (final int[] subFaces : materialFaces.values())
								defaultFaces -= subFaces.length;
							if (defaultFaces > 0) {
								final boolean[] materialFaceIndexBitMap = new boolean[faces.length / 3];
								for (int[] subFaces : materialFaces.values())
									for (int j = 0, m = subFaces.length; j < m; j++)
										if (subFaces[j] >= 0 && subFaces[j] < materialFaceIndexBitMap.length)
											materialFaceIndexBitMap[subFaces[j]] = true;
								int[] defaultFaceIndices = new int[defaultFaces];
								// The `j < defaultFaces` bound keeps the fill inside
								// defaultFaceIndices.
								for (int i = 0, j = 0, s = faces.length / 3; j < defaultFaces && i < s; i++)
									if (!materialFaceIndexBitMap[i])
										defaultFaceIndices[j++] = i;
								materialFaces.put(-1, defaultFaceIndices);
							}
							// The same array is passed for position and texture indices, because
							// 3DS shares one index per vertex.
							bulider.setFaces(faces, faces, null, smoothing, materialFaces);
							skipChunk(c2);
							break;
						}
						case C3DS_TRIMESH_MAPPINGS: {
							final float[] coords = new float[2 * chunks.readUShort(c2)];
							chunks.readFloats(c2, coords);
							vertices.texCoords = new Vec2Array(coords);
							skipChunk(c2);
							break;
						}
						case C3DS_TRIMESH_LOCAL:
							// The chunk stores four rows of three floats; the fourth column is
							// filled with 0, 0, 0, 1 to make an affine matrix.
							final Mat4x4 m = new Mat4x4();
							for (int i = 0; i < 4; i++) {
								m.m[i * 4 + 0] = chunks.readFloat(c2);
								m.m[i * 4 + 1] = chunks.readFloat(c2);
								m.m[i * 4 + 2] = chunks.readFloat(c2);
								m.m[i * 4 + 3] = 0;
							}
							m.m[15] = 1;
							// The inverse is stored, and applyMeshTransform later multiplies
							// vertex positions by it.
							m.inverse(m);
							MeshInfo.setMatrix(infoMap, mesh, m);
							break;
						default:
							skipChunk(c2);
						}
						finishChunk(c, c2);
					}
					// Geometry is built only after all sub-chunks, because vertices, faces and
					// mappings may come in any order.
					mesh.getGeometries().addAll(bulider.buildGeometry(vertices, false));
				}
				model.getMeshes().add(mesh);
				break;
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
	}

	/**
	 * Bakes transforms starting from each top-level mesh; children are reached through recursion.
	 */
	private void applyMeshTransforms(final Model model, final HashMap<Mesh, MeshInfo> infoMap) {
		for (final Mesh m : model.getMeshes())
			applyMeshTransform(model, m, infoMap);
		if (model.hasChilds())
			throw new IllegalStateException("#844");
	}

	/**
	 * Moves every mesh with a parent index under the mesh registered for that index by
	 * readNodeTrack. Without animation, it then drops top-level meshes that have neither geometry
	 * nor children.
	 */
	private void linkMeshes(final Model model, final HashMap<Integer, Mesh> indexToMeshMap, final HashMap<Mesh, MeshInfo> infoMap)
			throws IOException {
		for (final java.util.Map.Entry<Mesh, MeshInfo> i : infoMap.entrySet()) {
			final int pi = i.getValue().parentIndex;
			final Mesh meshToLink = i.getKey();
			if (pi != -1) {
				final Mesh parentMesh = indexToMeshMap.get(pi);
				Utils.removeMesh(model, meshToLink);
				parentMesh.addChild(meshToLink);
			}
		}
		if (!animated) { // remove empty meshes
			final Array<Mesh> meshes = model.getMeshes();
			// Iterates backwards so a removal does not shift entries still to be visited.
			for (int i = meshes.size() - 1; i >= 0; i--) {
				final Mesh mesh = meshes.get(i);
				if (!mesh.hasChilds() && mesh.getNumGeometries() == 0)
					meshes.remove(mesh);
			}
		}
	}

	/**
	 * Reads the editor section: each object chunk becomes meshes or lights and cameras, and each
	 * material chunk becomes a MaterialStandard added to the model before its properties are read.
	 */
	private void readEditorChunks(final Model model, final Chunk parent, final HashMap<Mesh, MeshInfo> infoMap) throws IOException {
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_EDIT_OBJECT: // object
				final String name = chunks.readString(c);
				readObject(model, name, c, infoMap);
				break;
			case C3DS_EDIT_MATERIAL: // new material
			{
				final MaterialStandard mat = new MaterialStandard();
				model.addMaterial(mat);
				final SurfaceStandard surface = mat.getSurfaceDefault();
				// Shininess strength multiplies the specular color once the whole material is
				// read, so the order of the two chunks does not matter.
				float specularScale = 1;
				while (c.offset < c.size) {
					final Chunk c2 = chunks.readChunk();
					switch (c2.id) {
					case C3DS_MAT_NAME: // material name
						mat.setName(ModelReaderSettings.materialName(chunks.readString(c2)));
						break;
					case C3DS_MAT_AMBIENT: // ambient color
						readColor(c2, surface.ambient);
						break;
					case C3DS_MAT_DIFFUSE: // diffuse color
						Color3 color = new Color3();
						readColor(c2, color);
						surface.diffuse.set(color);
						break;
					case C3DS_MAT_SPECULAR: // specular color
						readColor(c2, surface.specular);
						break;
					case C3DS_MAT_TRANSPARENCY: { // transparency
						final float v = readPercentage(c2);
						surface.setTransparency(v);
						break;
					}
					case C3DS_MAT_SHININESS:
						// Maps the shininess percentage p to 2^(100p/8), so p = 0.5 gives 2^6.25,
						// about 76.1.
						surface.setShininess(MathFunc.exp((float)(readPercentage(c2) * 100.0f * Math.log(2.0) / 8.0)));
						break;
					case C3DS_MAT_SHININESS_STRENGTH:
						specularScale = readPercentage(c2);
						break;
					case C3DS_MAT_TEXMAP: // diffuse map
						readMap(c2, model, mat, MapType.Diffuse);
						break;
					case C3DS_MAT_SPECMAP: // specular map
						readMap(c2, model, mat, MapType.Specular);
						break;
					case C3DS_MAT_OPACMAP: // opacity map
						readMap(c2, model, mat, MapType.Opacity);
						break;
					case C3DS_MAT_BUMPMAP: { // height map
						// A height map also yields a normal map copy whose texture name carries
						// the "#DOT3#" suffix, passed through the settings' texture naming.
						final Map map = readMap(c2, model, mat, MapType.Height);
						if (map != null) {
							final Map norm = map.clone();
							norm.type = MapType.Normal;
							norm.setTexture(model.assets, settings.textureName(norm.getTextureName() + "#DOT3#"));
							surface.getMapList().put(norm);
						}
						break;
					}
					case C3DS_MAT_REFLMAP: // reflection map
						readMap(c2, model, mat, MapType.Reflect);
						break;
					case C3DS_MAT_TEX2MAP: // secondary diffuse map
						readMap(c2, model, mat, MapType.Diffuse2);
						break;
					default:
						skipChunk(c2);
					}
					finishChunk(c, c2);
				}
				// Scales specular by the strength and clamps to 0..1, so 0.8 with a strength of
				// 0.5 becomes 0.4.
				surface.specular.multiply(surface.specular, specularScale).clamp(0, 1);
				break;
			}
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
	}

	/**
	 * Reads one keyframe node. The name chunk selects, or creates, the mesh that receives the
	 * pivot, parent index and tracks, and registers it under the current track index. Position,
	 * rotation and scale keys are gathered in one KeyFramer and applied only when animated.
	 */
	private void readNodeTrack(final Model model, final Chunk parent, final HashMap<Integer, Mesh> indexToMeshMap,
		final HashMap<Mesh, MeshInfo> infoMap) throws IOException {
		final KeyFramer framer = new KeyFramer();
		Mesh fakeMesh = null;
		int trackIndex = -1;
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_KFTRACK_NAME:
				final String name = chunks.readString(c);
				// A "$$$DUMMY" node gets a new empty mesh, which an instance name chunk may rename
				// later.
				if (name.equals("$$$DUMMY")) {
					fakeMesh = new Mesh();
					fakeMesh.name = "$$$DUMMY";
					model.getMeshes().add(fakeMesh);
				} else {
					final Mesh mesh = Utils.getMesh(model, name, 0);
					if (mesh == null) {
						fakeMesh = null;
						// Unknown mesh names leave fakeMesh null; with no target, later track
						// chunks are read into the framer, but no transform is set.
						skipChunk(c);
						break;
					}
					// A mesh that already has a parent gets a dummy that shares its geometries,
					// children and matrix, so the same object can appear again in the hierarchy.
					if (infoMap.get(mesh) != null && infoMap.get(mesh).parentIndex != -1) {
						fakeMesh = new Mesh();
						fakeMesh.name = "$$$DUMMY";
						fakeMesh.setGeometries(mesh.getGeometries());
						fakeMesh.setChilds(mesh.getChilds());
						MeshInfo.setMatrix(infoMap, fakeMesh, infoMap.get(mesh).matrix);
						model.getMeshes().add(fakeMesh);
					} else
						fakeMesh = mesh;
				}
				MeshInfo.setPivot(infoMap, fakeMesh, null);
				// Uses whatever index the last index chunk set, or -1 when none came yet.
				indexToMeshMap.put(trackIndex, fakeMesh);
				chunks.readUShort(c); // flags
				chunks.readUShort(c);
				int pi = chunks.readUShort(c);
				// 0xffff marks a root node, stored as -1 like MeshInfo's default.
				pi = pi == 0xffff ? -1 : pi;
				if (pi != -1) {
					final MeshInfo info = infoMap.get(fakeMesh);
					if (info != null)
						info.parentIndex = pi;
					else {
						final MeshInfo mi = new MeshInfo();
						mi.parentIndex = pi;
						infoMap.put(fakeMesh, mi);
					}
				}
				break;
			case C3DS_INSTANCE_NAME: {
				final String instanceName = chunks.readString(c);
				if (instanceName.startsWith("#")) {
					final StringTokenizer tokens = new StringTokenizer(instanceName, " #-,");
					tokens.nextToken();
					tokens.nextToken();
					tokens.nextToken();
				}
				// Only dummies take the instance name; real meshes keep their own.
				if (fakeMesh.name.equals("$$$DUMMY"))
					fakeMesh.name = instanceName;
				break;
			}
			case C3DS_KFTRACK_PIVOT:
				MeshInfo.setPivot(infoMap, fakeMesh, new Vec3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c)));
				break;
			case C3DS_KFTRACK_POS: // position
				readPositionTrack(c, framer);
				break;
			case C3DS_KFTRACK_ROT: // rotation
				readRotationTrack(c, framer);
				break;
			case C3DS_KFTRACK_SCL: // scale
				readScaleTrack(c, framer);
				break;
			case C3DS_KFTRACK_INDEX: {
				trackIndex = chunks.readUShort(c);
				// 0xffff becomes -1, the same value used for "no index".
				trackIndex = trackIndex == 0xffff ? -1 : trackIndex;
				break;
			}
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
		if (animated && fakeMesh != null)
			fakeMesh.setTransforms(framer.buildKeyFrame());
	}

	/**
	 * Skips the unread rest of a chunk.
	 */
	private void skipChunk(final Chunk parent) throws IOException {
		chunks.skipBytes(parent, parent.size - parent.offset);
	}

	/**
	 * Reads a light's sub-chunks. A float RGB color sets the ambient, diffuse and specular colors
	 * alike.
	 */
	private final void readLight(final Chunk parent, final Light light) throws IOException {
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_RGB_FLOAT:
				Color3 color = new Color3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c));
				light.setAmbient(color);
				light.setDiffuse(color);
				light.setSpecular(color);
				break;
			case 0x4610:
				final Vec3 dir = new Vec3(chunks.readFloat(c), chunks.readFloat(c), chunks.readFloat(c));
				if (swapPosition)
					convertAxes(dir);
				// The stored value is a target point; subtracting the light's position turns it
				// into a direction.
				dir.subtract(new Vec3().set(light.getPositionOrDirection()));
				light.setSpotDirection(dir);
				// The cutoff is the mean of the next two floats, so 40 and 60 give 50.
				light.setSpotCutoff((chunks.readFloat(c) + chunks.readFloat(c)) / 2);
				skipChunk(c);
				break;
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
	}

	/**
	 * Reads the first color sub-chunk and skips the rest of the property. Byte colors are divided
	 * by 255, so 51 becomes 0.2; unknown ids leave the color as it was.
	 */
	private void readColor(final Chunk parent, Color3 color) throws IOException {
		final Chunk c = chunks.readChunk();
		switch (c.id) {
		case C3DS_RGB_FLOAT:
		case C3DS_LINRGB_FLOAT:
			color.r = chunks.readFloat(c);
			color.g = chunks.readFloat(c);
			color.b = chunks.readFloat(c);
			break;
		case C3DS_RGB_INT255:
		case C3DS_LINRGB_INT255:
			color.r = (float)(chunks.readByte(c)) / 255;
			color.g = (float)(chunks.readByte(c)) / 255;
			color.b = (float)(chunks.readByte(c)) / 255;
			break;
		default:
			skipChunk(c);
		}
		finishChunk(parent, c);
		skipChunk(parent);
	}

	/**
	 * Reads the track header, which is a flag word and four ushorts, then a key count. Each key is
	 * a time, a flag word, optional spline floats selected by bits 0 to 4, and a position.
	 */
	private void readPositionTrack(final Chunk parent, final KeyFramer framer) throws IOException {
		chunks.readUShort(parent); // flags
		// skip AKEYHEAD
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		final int keyCount = chunks.readInt(parent);
		for (int i = 0; i < keyCount; i++) {
			final int time = chunks.readInt(parent);
			final int flags = chunks.readUShort(parent);
			if ((flags & (1 << 0)) != 0) // tension
				chunks.readFloat(parent);
			if ((flags & (1 << 1)) != 0) // continuity
				chunks.readFloat(parent);
			if ((flags & (1 << 2)) != 0) // bias
				chunks.readFloat(parent);
			if ((flags & (1 << 3)) != 0) // ease-in
				chunks.readFloat(parent);
			if ((flags & (1 << 4)) != 0) // ease-out
				chunks.readFloat(parent);
			final Vec3 vec = new Vec3(chunks.readFloat(parent), chunks.readFloat(parent), chunks.readFloat(parent));
			// Times are divided by 16, so 160 becomes key time 10.
			framer.posMap.put((float)time / 16, vec);
		}
	}

	/**
	 * Moves the child to its end, then moves the parent by the child's offset, so the parent's
	 * loop bound stays in step with the stream.
	 */
	private void finishChunk(final Chunk parent, final Chunk c) throws IOException {
		skipChunk(c);
		advancePosition(parent, c);
	}

	/**
	 * Reads the keyframe section, then links meshes into a hierarchy using the parent indices
	 * gathered per node. Transforms are baked only after linking, so children are reached through
	 * their parents.
	 */
	private void readKeyframes(final Model model, final Chunk parent, final HashMap<Mesh, MeshInfo> infoMap) throws IOException {
		final HashMap<Integer, Mesh> indexToMeshMap = new HashMap<Integer, Mesh>();
		while (parent.offset < parent.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_KFSEG: {
				final int start = chunks.readInt(c);
				final int end = chunks.readInt(c);
				// The segment is skipped only when start and end are both 0.
				if (end != start || end != 0) {
					if (animated) {
						final Animation a = new Animation();
						a.name = "anim";
						// Converts to key time like the tracks do: 0 and 100 become 0 and 6.25.
						a.start = (float)start / 16;
						a.end = (float)end / 16;
						a.loop = a.start;
						a.loopDuration = 0;
						model.addAnimation(a);
						model.getAnimationContext().setAnimation(a);
					}
				}
				break;
			}
			case C3DS_OBJECT_NODE_TAG: // object hierarchy
				readNodeTrack(model, c, indexToMeshMap, infoMap);
				break;
			default:
				skipChunk(c);
			}
			finishChunk(parent, c);
		}
		linkMeshes(model, indexToMeshMap, infoMap);
		if (animated)
			applyMeshTransforms(model, infoMap);
	}

	/**
	 * Same key layout as position tracks, but each value is an angle followed by an axis. The
	 * angle is negated, and each key is composed with the running product of the earlier ones, so
	 * the keys stored in rotMap hold accumulated rotations.
	 */
	private void readRotationTrack(final Chunk parent, final KeyFramer framer) throws IOException {
		chunks.readUShort(parent); // flags
		// skip AKEYHEAD
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		final int keyCount = chunks.readInt(parent);
		final Vec3 axis = new Vec3();
		Quat prevQuat = null;
		for (int i = 0; i < keyCount; i++) {
			final int time = chunks.readInt(parent);
			final int flags = chunks.readUShort(parent);
			if ((flags & (1 << 0)) != 0) // tension
				chunks.readFloat(parent);
			if ((flags & (1 << 1)) != 0) // continuity
				chunks.readFloat(parent);
			if ((flags & (1 << 2)) != 0) // bias
				chunks.readFloat(parent);
			if ((flags & (1 << 3)) != 0) // ease-in
				chunks.readFloat(parent);
			if ((flags & (1 << 4)) != 0) // ease-out
				chunks.readFloat(parent);
			float angle = -chunks.readFloat(parent);
			final float x = chunks.readFloat(parent);
			final float y = chunks.readFloat(parent);
			final float z = chunks.readFloat(parent);
			final Quat r = new Quat().setAxisAngle(axis.set(x, y, z), angle);
			if (prevQuat != null)
				r.multiply(r, prevQuat);
			prevQuat = r;
			framer.rotMap.put((float)time / 16, r);
		}
	}

	/**
	 * Adds the bytes the child advanced to its parent's offset.
	 */
	private static void advancePosition(final Chunk parent, final Chunk c) {
		parent.offset += c.offset;
	}

	/**
	 * Same key layout as position tracks; each key stores a scale vector.
	 */
	private void readScaleTrack(final Chunk parent, final KeyFramer framer) throws IOException {
		chunks.readUShort(parent); // flags
		// skip AKEYHEAD
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		chunks.readUShort(parent);
		final int keyCount = chunks.readInt(parent);
		for (int i = 0; i < keyCount; i++) {
			final int time = chunks.readInt(parent);
			final int flags = chunks.readUShort(parent);
			if ((flags & (1 << 0)) != 0) // tension
				chunks.readFloat(parent);
			if ((flags & (1 << 1)) != 0) // continuity
				chunks.readFloat(parent);
			if ((flags & (1 << 2)) != 0) // bias
				chunks.readFloat(parent);
			if ((flags & (1 << 3)) != 0) // ease-in
				chunks.readFloat(parent);
			if ((flags & (1 << 4)) != 0) // ease-out
				chunks.readFloat(parent);
			final Vec3 vec = new Vec3(chunks.readFloat(parent), chunks.readFloat(parent), chunks.readFloat(parent));
			framer.sclMap.put((float)time / 16, vec);
		}
	}

	/** Reads the given root chunk, containing *.3ds data, into the given model. */
	public final void readModel(final Model model, final Chunk root) throws IOException {
		// Shared between the editor and keyframe passes, so matrices read with meshes reach the
		// transform step.
		final HashMap<Mesh, MeshInfo> infoMap = new HashMap<Mesh, MeshInfo>();
		while (root.offset < root.size) {
			final Chunk c = chunks.readChunk();
			switch (c.id) {
			case C3DS_VERSION:
				// The version is read only to advance the stream.
				chunks.readInt(c);
				break;
			case C3D_AMBEINT_COL:
				// Scene ambient color is read into a throwaway color so its bytes are consumed.
				readColor(c, new Color3());
				break;
			case C3DS_EDIT:
				readEditorChunks(model, c, infoMap);
				break;
			case C3DS_KEYF:
				readKeyframes(model, c, infoMap);
				// Skips anything readKeyframes left unread before the chunk is finished.
				skipChunk(c);
				break;
			default:
				skipChunk(c);
			}
			finishChunk(root, c);
		}
	}

	// chunk ids:
	private static final int C3DS_VERSION = 0x0002;

	/**
	 * Chunk ids compared against Chunk.id; each one names the chunk handled by the matching case
	 * above.
	 */
	private static final int C3DS_EDIT = 0x3D3D;
	private static final int C3DS_EDIT_OBJECT = 0x4000;
	private static final int C3DS_EDIT_MATERIAL = 0xafff;
	private static final int C3DS_KEYF = 0xB000;

	private static final int C3DS_MAT_NAME = 0xa000;
	private static final int C3DS_MAT_AMBIENT = 0xA010;
	private static final int C3DS_MAT_DIFFUSE = 0xA020;
	private static final int C3DS_MAT_SPECULAR = 0xA030;
	private static final int C3DS_MAT_SHININESS = 0xA040;
	private static final int C3DS_MAT_SHININESS_STRENGTH = 0xA041;
	private static final int C3DS_MAT_TRANSPARENCY = 0xA050;

	private static final int C3DS_PERCENTAGE_INT = 0x30;
	private static final int C3DS_PERCENTAGE_FLOAT = 0x31;

	private static final int C3DS_RGB_INT255 = 0x0011;
	private static final int C3DS_RGB_FLOAT = 0x0010;
	private static final int C3DS_LINRGB_INT255 = 0x0012;
	private static final int C3DS_LINRGB_FLOAT = 0x0013;

	private static final int C3DS_MAT_TEXMAP = 0xA200;
	private static final int C3DS_MAT_TEX2MAP = 0xA33A;
	private static final int C3DS_MAT_SPECMAP = 0xA204;
	private static final int C3DS_MAT_OPACMAP = 0xA210;
	private static final int C3DS_MAT_BUMPMAP = 0xA230;
	private static final int C3DS_MAT_REFLMAP = 0xA220;

	private static final int C3DS_MAT_MAPNAME = 0xa300;
	private static final int C3DS_MAT_MAP_USCALE = 0xa354;
	private static final int C3DS_MAT_MAP_VSCALE = 0xa356;
	private static final int C3DS_MAP_U_OFFSET = 0xa358;
	private static final int C3DS_MAP_V_OFFSET = 0xa35a;
	/**
	 * Aliases so the map reader's cases use the MAT_ naming of the other map ids.
	 */
	private static final int C3DS_MAT_MAP_UOFFSET = C3DS_MAP_U_OFFSET;
	private static final int C3DS_MAT_MAP_VOFFSET = C3DS_MAP_V_OFFSET;

	private static final int C3DS_OBJECT_MESH = 0x4100;
	private static final int C3DS_OBJECT_LIGHT = 0x4600;
	private static final int C3DS_OBJECT_CAMERA = 0x4700;

	private static final int C3DS_TRIMESH_LOCAL = 0x4160;
	private static final int C3DS_TRIMESH_VERTICES = 0x4110;
	private static final int C3DS_TRIMESH_MAPPINGS = 0x4140;
	private static final int C3DS_TRIMESH_FACES = 0x4120;
	private static final int C3DS_TRIMESH_SMOOTH = 0x4150;
	private static final int C3DS_TRIMESH_FACEMAT = 0x4130;

	private static final int C3D_AMBEINT_COL = 0x2100; /* ambient light color */

	// 3ds kf codes
	private static final int C3DS_KFSEG = 0xB008;

	private static final int C3DS_OBJECT_NODE_TAG = 0xB002;

	// recursive tags
	private static final int C3DS_INSTANCE_NAME = 0xB011;

	// tms tags
	private static final int C3DS_KFTRACK_INDEX = 0xB030;
	private static final int C3DS_KFTRACK_PIVOT = 0xB013;
	private static final int C3DS_KFTRACK_POS = 0xB020;
	private static final int C3DS_KFTRACK_ROT = 0xB021;
	private static final int C3DS_KFTRACK_SCL = 0xB022;
	private static final int C3DS_KFTRACK_NAME = 0xb010;

	/**
	 * Per-mesh state gathered while reading and used when linking and transforming. Entries are
	 * created on first write by either setter.
	 */
	static final class MeshInfo {
		/**
		 * -1 means no parent; other values are track indices resolved through readKeyframes' index
		 * map.
		 */
		int parentIndex = -1;
		Mat4x4 matrix;
		Vec3 pivot;

		/**
		 * Sets the matrix on an existing entry or creates one; null is stored as given, which
		 * applyMeshTransform uses to clear it.
		 */
		static void setMatrix(final HashMap<Mesh, MeshInfo> infoMap, final Mesh mesh, final Mat4x4 m) {
			final MeshInfo info = infoMap.get(mesh);
			if (info != null)
				info.matrix = m;
			else {
				final MeshInfo mi = new MeshInfo();
				mi.matrix = m;
				infoMap.put(mesh, mi);
			}
		}

		/**
		 * Same create-or-update rule as setMatrix, for the pivot.
		 */
		static void setPivot(final HashMap<Mesh, MeshInfo> infoMap, final Mesh mesh, final Vec3 pivot) {
			final MeshInfo info = infoMap.get(mesh);
			if (info != null)
				info.pivot = pivot;
			else {
				final MeshInfo mi = new MeshInfo();
				mi.pivot = pivot;
				infoMap.put(mesh, mi);
			}
		}
	}
}
