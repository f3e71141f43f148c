/*
 * Turns MD5 text files into a Model. For an "md5anim" file, Md5Parser builds the motion, the first
 * key of each joint becomes the skeleton, and the bind pose and the motion are added as
 * animations. For an "md5mesh" file, the method walks the tokens and counts braces to fill joints
 * and meshes, then checks every count and index. It then computes each vertex position from its
 * weights, builds one material per shader name and rotates the model. If animation is enabled, it
 * also builds the skeleton and loads the animation streams. Either path ends by making the
 * bind-pose matrices, picking the current animation and calling settings.postProcess.
 */
package com.ixledex.model.reader.md5;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.util.Arrays;

import collada.Md5Parser;

public final class Md5Reader implements IModelReader {

	@Override
    public final boolean isSupported(ModelReaderSettings settings) {
		// The extension is compared ignoring case, so "MD5Mesh" is accepted too.
		String extension = settings.getFormatExtension();
		return ("md5mesh".equalsIgnoreCase(extension) || "md5anim".equalsIgnoreCase(extension));
	}

	@Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
		model.name = settings.getId();
		settings.registerPath(model.assets, settings.stream.getLocation());

		Motion motion;
		JointMotion jointMotion;
		Skeleton skeleton;
		Mesh mesh;
		Animation animation;
        Md5Parser parser = new Md5Parser(settings);
        boolean animatedModel;
		if ("md5anim".equalsIgnoreCase(settings.getFormatExtension())) {
			// Load animation
			animatedModel = true;

			Md5Parser.Md5LoadContext context = Md5Parser.parseContext(settings, model, settings.stream);
			motion = Md5Parser.buildMotion(context, null);
			// The copy is trimmed below, while the untrimmed motion.jointMotion is still passed to
			// addAnimation, so the loaded animation keeps all its keys.
			jointMotion = motion.jointMotion.clone();

			// Build animation

			// *** Keep only the first key of each joint
			for (Joint joint : jointMotion.joints) {
				KeyData<Transform> key = joint.keys.getIndex(0);
				joint.keys = new KeyFrame<>(1);
				joint.keys.insert(key);
			}

			// With one key per joint, the skeleton's pose is the animation's first frame.
			model.skeleton = new Skeleton(jointMotion);

			model.addAnimationBindPose();
			model.addAnimation(motion.animation, motion.jointMotion);
		}
		else {
			// Load model
			Stream modelStream = settings.stream;
			Md5Parser.Md5Model md5;
			// Try-with-resources closes the tokenizer even when a count or index check throws
			// while parsing.
			try (FileTokenizer tokenizer = new FileTokenizer(modelStream)) {
				tokenizer.open();
				settings.fireStreamAccess(modelStream);

				// *** Read header
                Md5Parser.skipHeader(tokenizer);

				md5 = new Md5Parser.Md5Model();

				// *** Read model chunks
				int nest = 0, numMeshes = 0;
				String token;
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextString();

					// A "//" token starts a comment, so the rest of that line is skipped.
					if (token.equals("//"))
						tokenizer.ignoreLine();
					else if (token.equals("{"))
						nest++;
					else if (token.equals("}")) {
						nest--;
						if (nest < 0)
							break;
					}
					else if (nest == 0) {
						// Outside of brace
						if ("commandline".equals(token))
							tokenizer.nextStringWithSpace(null);
						else if ("numJoints".equals(token))
							md5.joints = new Joint[checkCount(tokenizer.nextInt(), 1)];
						else if ("joints".equals(token)) {
							// Read joints
							int depth = 0, numJoints = 0;
							Joint joint;
							while (tokenizer.hasMoreTokens()) {
								token = tokenizer.nextString();

								if (token.equals("//"))
									tokenizer.ignoreLine();
								else if (token.equals("{"))
									depth++;
								else if (token.equals("}")) {
									depth--;
									if (depth <= 0)
										break;
								}
								else if (depth == 1) {
									Transform transform = new Transform();
									String name = tokenizer.nextStringWithSpace(token).trim();
									int parentId = tokenizer.nextInt();
									// The skipped tokens are the parentheses around the position
									// and orientation triples.
									tokenizer.ignoreToken();
									transform.setPosition(new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat()));
									tokenizer.ignoreToken();

									tokenizer.ignoreToken();
									float x = tokenizer.nextFloat();
									float y = tokenizer.nextFloat();
									float z = tokenizer.nextFloat();
									// The file stores only x, y and z of a unit quaternion, so w
									// is rebuilt as -sqrt(1 - x² - y² - z²), and set to 0 when
									// that sum reaches 1. For example, x=0.6, y=z=0 gives
									// 1-0.36=0.64, so w=-0.8.
									float w = 1f - (x * x) - (y * y) - (z * z);
									w = (w <= 0f ? 0f : -MathFunc.sqrt(w));
									transform.setRotation(new Quat().set(x, y, z, w));
									tokenizer.ignoreToken();

									joint = new Joint(name);
									joint.setParent(parentId);
									joint.keys.insert(0f, transform);
									// This throws if there are more joints than numJoints
									// declared, or if numJoints never came, since a null array
									// counts as length 0.
									md5.joints[checkIndex(numJoints++, md5.joints == null ? 0 : md5.joints.length)] = joint;
								}
							}
						}
						else if ("numMeshes".equals(token))
							md5.meshes = new Md5Parser.Md5Mesh[checkCount(tokenizer.nextInt(), 1)];
						else if ("mesh".equals(token)) {
							// Read mesh
							Md5Parser.Md5Mesh md5Mesh = new Md5Parser.Md5Mesh();
							int depth = 0;
							while (tokenizer.hasMoreTokens()) {
								token = tokenizer.nextString();

								if (token.equals("//"))
									tokenizer.ignoreLine();
								else if (token.equals("{"))
									depth++;
								else if (token.equals("}")) {
									depth--;
									if (depth <= 0)
										break;
								}
								else if (depth == 1) {
									if (token.equals("shader")) {
										md5Mesh.shader = ModelReaderSettings.materialName(tokenizer.nextStringWithSpace(null));
										// Only the text after the last '/' is kept, so
										// "models/monsters/imp" becomes "imp".
										md5Mesh.shader = md5Mesh.shader.substring(md5Mesh.shader.lastIndexOf("/") + 1);
									}
									else if (token.equals("numverts"))
										md5Mesh.vertices = new Md5Parser.Md5Vertex[checkCount(tokenizer.nextInt(), 1)];
									else if (token.equals("vert")) {
										Md5Parser.Md5Vertex vertex = new Md5Parser.Md5Vertex();
										int index = checkIndex(tokenizer.nextInt(), md5Mesh.vertices == null ? 0 : md5Mesh.vertices.length);
										tokenizer.ignoreToken();
										// V is flipped, so 0.25 in the file is stored as 0.75.
										vertex.texCoord = new Vec2(tokenizer.nextFloat(), 1f - tokenizer.nextFloat());
										tokenizer.ignoreToken();
										vertex.firstWeight = tokenizer.nextInt();
										vertex.weightCount = tokenizer.nextInt();
										md5Mesh.vertices[index] = vertex;
									}
									else if (token.equals("numtris"))
										md5Mesh.triangles = new int[checkCount(tokenizer.nextInt(), 3)];
									else if (token.equals("tri")) {
										// The index is checked against the triangle count and then
										// scaled to an offset in the flat array.
										int index = checkIndex(tokenizer.nextInt(), md5Mesh.triangles == null ? 0 : md5Mesh.triangles.length / 3);
										int i1 = tokenizer.nextInt();
										int i2 = tokenizer.nextInt();
										int i3 = tokenizer.nextInt();
										index *= 3;
										md5Mesh.triangles[index] = i1;
										// The second and third indices are swapped, which reverses
										// the winding of each triangle.
										md5Mesh.triangles[index + 1] = i3;
										md5Mesh.triangles[index + 2] = i2;
									}
									else if (token.equals("numweights"))
										md5Mesh.weights = new Md5Parser.Md5Weight[checkCount(tokenizer.nextInt(), 1)];
									else if (token.equals("weight")) {
										Md5Parser.Md5Weight weight = new Md5Parser.Md5Weight();
										int index = checkIndex(tokenizer.nextInt(), md5Mesh.weights == null ? 0 : md5Mesh.weights.length);
										weight.jointIndex = tokenizer.nextInt();
										weight.bias = tokenizer.nextFloat();
										tokenizer.ignoreToken();
										weight.position = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
										tokenizer.ignoreToken();
										md5Mesh.weights[index] = weight;
									}
								}
							}

							// A mesh with no triangles takes no slot, so if numMeshes counted it,
							// an empty slot is left and "Missing mesh" is thrown below.
							if (md5Mesh.triangles != null) {
								md5.meshes[checkIndex(numMeshes++, md5.meshes == null ? 0 : md5.meshes.length)] = md5Mesh;
							}
						}
					}
				}
			}

			// Each joint slot declared by numJoints must have been filled by a joint line.
			if (md5.joints != null && Arrays.asList(md5.joints).contains(null))
				throw new IOException("Missing joint");
			if (md5.meshes != null) {
				int numJointsRead = (md5.joints == null ? 0 : md5.joints.length);
				for (Md5Parser.Md5Mesh md5Mesh : md5.meshes) {
					if (md5Mesh == null)
						throw new IOException("Missing mesh");
					checkMesh(md5Mesh, numJointsRead);
				}
			} else
				throw new IOException("Missing mesh count");

			// *** Build
			animatedModel = (settings.animated && settings.animationStream != null);

			// *** Build mesh
			LightingMode lightingMode = parser.loadContext.lighting;
			// Default becomes SmoothAngle when a positive smooth angle is set, and PerVertex
			// otherwise.
			if (lightingMode == LightingMode.Default)
				lightingMode = (parser.loadContext.lightingSmoothAngle > 0f ? LightingMode.SmoothAngle : LightingMode.PerVertex);

			if (animatedModel) {
				// Build skin data
				for (Md5Parser.Md5Mesh md5Mesh : md5.meshes) {
					int stride = md5Mesh.vertices.length;
					SkinData skin = new SkinData(stride);

					for (int v = 0; v < stride; v++) {
						Md5Parser.Md5Vertex md5Vertex = md5Mesh.vertices[v];

                        SkinVertex skinVertex = new SkinVertex(md5Vertex.weightCount);
						for (int w = 0; w < md5Vertex.weightCount; w++) {
							// A vertex's weights are a contiguous run starting at firstWeight;
							// checkMesh has already proved that the run lies inside the weights
							// array.
							Md5Parser.Md5Weight md5Weight = md5Mesh.weights[md5Vertex.firstWeight + w];
							skinVertex.ids[w] = md5Weight.jointIndex;
							skinVertex.weights[w] = md5Weight.bias;
						}
						skinVertex.weld();

						skin.skinVertices.set(v, skinVertex);
					}
					md5Mesh.skin = skin;
				}
			}

			// Both vectors are scratch space, reused for every vertex of every mesh.
			Vec3 world = new Vec3();
			Vec3 vertex = new Vec3();

			int stride = 0;
			for (Md5Parser.Md5Mesh md5Mesh : md5.meshes) {
				VertexData vertexData = new VertexData();
				vertexData.positions = new Vec3Array(md5Mesh.vertices.length);
				vertexData.texCoords = new Vec2Array(md5Mesh.vertices.length);

				for (int v = 0; v < md5Mesh.vertices.length; v++) {
					Md5Parser.Md5Vertex md5Vertex = md5Mesh.vertices[v];
					world.setZero();
					for (int w = 0; w < md5Vertex.weightCount; w++) {
						Md5Parser.Md5Weight md5Weight = md5Mesh.weights[md5Vertex.firstWeight + w];
						// The vertex position is the bias-weighted sum of each weight's position,
						// transformed by its joint's first key. Two weights of bias 0.5 that map
						// to (2,0,0) and (0,2,0) give (1,1,0).
						md5.joints[md5Weight.jointIndex].keys.getValueAt(0).multiply(vertex, md5Weight.position);
						world.addScale(world, vertex, md5Weight.bias);
					}

					vertexData.positions.set(v, world);
					vertexData.texCoords.set(v, md5Vertex.texCoord);
				}

				vertexData.skin = md5Mesh.skin;

				// Meshes whose shader names match share a material; a new one is made only when
				// none is found.
				int materialIndex = Utils.getMaterialIndex(model, md5Mesh.shader);
				if (materialIndex < 0) {
					// Create new material
					AssetManager assets = model.assets;

					String textureName = md5Mesh.shader;

					MaterialStandard material = new MaterialStandard(textureName);
					MapList mapList = material.getSurfaceDefault().getMapList();

					Map map = new Map(Map.MapType.Diffuse);
					// The four texture file names come from the shader name plus the suffixes _d,
					// _local, _h and _s, resolved through loadContext.textureName.
					map.setTexture(assets, parser.loadContext.textureName(textureName + "_d.tga"));
					mapList.put(map);

					map = new Map(Map.MapType.Normal);
					map.setTexture(assets, parser.loadContext.textureName(textureName + "_local.tga"));
					mapList.put(map);

					map = new Map(Map.MapType.Height);
					map.setTexture(assets, parser.loadContext.textureName(textureName + "_h.tga"));
					mapList.put(map);

					map = new Map(Map.MapType.Specular);
					map.setTexture(assets, parser.loadContext.textureName(textureName + "_s.tga"));
					mapList.put(map);

					// The index is read before addMaterial, so it is the number of materials that
					// existed before this one was added.
					materialIndex = model.getNumMaterials();
					model.addMaterial(material);
				}

				mesh = new Mesh();
				// stride is reused here as a mesh counter, which gives the names mesh-0, mesh-1
				// and so on.
				mesh.name = "mesh-" + (stride++);
				GeometryIndexed geometry = new GeometryIndexed(lightingMode, parser.loadContext.lightingSmoothAngle);
				geometry.setFaces(md5Mesh.triangles, md5Mesh.triangles, null, md5Mesh.triangles, materialIndex);

				mesh.getGeometries().addAll(geometry.buildGeometry(vertexData, false));
				model.getMeshes().add(mesh);
			}

			// *** Rotate -90 degrees around the X axis
			Transform transform = new Transform();
			// The angle is -π/2 radians as a float, and it is applied to the whole model after all
			// meshes are built.
			transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
			model.transform(transform);

			if (animatedModel) {
				// The joints passed here are the ones already used above to compute the vertex
				// positions, and absoluteToRelative is applied to them before the skeleton is
				// made.
				jointMotion = new JointMotion("bind-pose", md5.joints);
				jointMotion.absoluteToRelative();
				skeleton = new Skeleton(jointMotion);
				model.skeleton = skeleton;

				model.addAnimationBindPose();

				if (settings.animationStream != null) {
					Md5Parser.Md5LoadContext context = Md5Parser.parseContext(settings, model, settings.animationStream);
					// A null context is skipped, so a stream that yields nothing adds no animation
					// and raises no error.
					if (context != null) {
						motion = Md5Parser.buildMotion(context, skeleton);
						model.addAnimation(motion.animation, motion.jointMotion);
					}
				}

				if (settings.animationAdditional != null) {
					for (Stream stream : settings.animationAdditional) {
						Md5Parser.Md5LoadContext context = Md5Parser.parseContext(settings, model, stream);
						if (context != null) {
							motion = Md5Parser.buildMotion(context, skeleton);
							model.addAnimation(motion.animation, motion.jointMotion);
						}
					}
				}
			}
		}

		// *** Set bind pose
		if (animatedModel) {
			model.skeleton.makeBindPoseMatrices();
			// The bind pose is added before any loaded animation, so index 1 is the first loaded
			// animation when there is one; otherwise the bind pose is chosen.
			animation = model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0);
			model.getAnimationContext().setAnimation(animation);
		}

		settings.postProcess(model);
	}

	private static int checkCount(int count, int elementSize) throws IOException {
		// The bound keeps count * elementSize from overflowing; with elementSize 3 the largest
		// accepted count is 715827882.
		if (count < 0 || count > Integer.MAX_VALUE / elementSize)
			throw new IOException("Invalid count: " + count);
		return count * elementSize;
	}

	private static int checkIndex(int index, int length) throws IOException {
		// The valid range is 0 to length-1, so a length of 0 rejects every index.
		if (index < 0 || index >= length)
			throw new IOException("Index out of range: " + index);
		return index;
	}

	private static void checkMesh(Md5Parser.Md5Mesh md5Mesh, int numJoints) throws IOException {
		int numVertices = (md5Mesh.vertices == null ? 0 : md5Mesh.vertices.length);
		int numWeights = (md5Mesh.weights == null ? 0 : md5Mesh.weights.length);
		// Every stored triangle index must address an existing vertex; triangles is never null
		// here, because only meshes with triangles are stored.
		for (int index : md5Mesh.triangles)
			checkIndex(index, numVertices);
		if (md5Mesh.vertices != null) {
			for (Md5Parser.Md5Vertex vertex : md5Mesh.vertices) {
				// Comparing with numWeights - firstWeight avoids overflowing firstWeight +
				// weightCount. With 10 weights, firstWeight 8 and weightCount 3, 3 > 2, so the
				// vertex is rejected.
				if (vertex == null || (vertex.firstWeight < 0 || vertex.weightCount < 0 || vertex.weightCount > numWeights - vertex.firstWeight))
					throw new IOException("Invalid vertex weights");
			}
		}
		if (md5Mesh.weights != null) {
			for (Md5Parser.Md5Weight weight : md5Mesh.weights) {
				if (weight == null)
					throw new IOException("Missing weight");
				// Each weight must point at a joint that was read, because the position and skin
				// code indexes joints with it.
				checkIndex(weight.jointIndex, numJoints);
			}
		}
	}
}
