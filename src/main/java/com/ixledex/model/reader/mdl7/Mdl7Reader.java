/*
 * Converts an MDL7 model file into the engine's Model. isSupported checks the extension and the
 * four-byte magic. read parses the whole stream with collada.Mdl7Reader, then does the following
 * in order. When animation is enabled, it builds a bind-pose skeleton from the parsed frames. It
 * adds a Mesh, its materials and single-bone skin for each parsed mesh that has positions. It adds
 * one animation per set of bone-only groups that share a name prefix. Finally it multiplies each
 * motion's keys by the absolute bind-pose matrices and selects an animation to play.
 */
package com.ixledex.model.reader.mdl7;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.HashMap;

import collada.Mdl7Reader.Frame;
import collada.Mdl7Reader.Group;
import collada.Mdl7Reader.Mdl7Mesh;
import collada.Mdl7Reader.Mdl7Texture;

public final class Mdl7Reader implements IModelReader {

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		// The extension is checked first, so files with other extensions never have their stream
		// opened.
		if (!"mdl".equalsIgnoreCase(settings.getFormatExtension())) return false;
		Stream stream = settings.stream;
		// The magic is read in native byte order, and any failure, such as a file shorter than
		// four bytes, returns false instead of propagating.
		try (InputStream is_ = stream.open(); IByteInputStream is = IByteInputStream.of(is_, ByteOrder.nativeOrder()))
		{
			return "MDL7".equals(is.readString(4));
		}
		catch (Throwable t)
		{
			return false;
		}
		finally{ stream.close(); }
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;
		model.name = settings.getId();
    	settings.registerPath(model.assets, stream.getLocation());

		collada.Mdl7Reader mdl7Reader;
		try (InputStream is_ = stream.open(); IByteInputStream is = IByteInputStream.of(is_, ByteOrder.nativeOrder()))
		{
	    	settings.fireStreamAccess(stream);
	    	// The whole file is parsed while the stream is open; everything below uses only the
	    	// parsed arrays, so the stream can be closed before the model is built.
	    	mdl7Reader = new collada.Mdl7Reader(is);
		}
		finally
		{
			stream.close();
		}

		// settings (animation)
		boolean animated = settings.animated;
	
		int numJoints = 0;
		Skeleton skeleton = null;
		Vec3 tmpVec3 = new Vec3();

		// model skeleton
		if (animated && mdl7Reader.frames.length > 0)
		{
			// Each parsed frame becomes one joint, so joint index equals frame index; the bone ids
			// used by skins and groups below index joints on that basis.
			numJoints = mdl7Reader.frames.length;
			Joint[] joints = new Joint[numJoints];
			for (int j = 0; j < numJoints; j++)
			{
				Frame f = mdl7Reader.frames[j];
				// model bone
				Joint joint = new Joint(f.name);
				joint.setParent(f.parent);
		
				// bind pose only
				Transform transform = new Transform(); 
				// Only the frame's translation goes into the single bind-pose key at time 0; no
				// rotation is set.
				transform.setPosition(tmpVec3.set(f.posX, f.posY, f.posZ));
				joint.keys.insert(0, transform);
		
				joints[j] = joint;
			}
		
			JointMotion bindPose = new JointMotion("bind-pose", joints);
			model.skeleton = skeleton = new Skeleton(bindPose);
			model.addAnimationBindPose();
		}

		// model mesh data
		for (Mdl7Mesh m2 : mdl7Reader.meshes)
		{
			boolean hasPosition = m2.vertices.positions.length > 0;
			// Bone ids are used only when a skeleton was built, so with animation disabled meshes
			// load unskinned.
			boolean hasSkin = (m2.vertices.boneIds.length > 0) && (skeleton != null);
			boolean hasUv = m2.texCoords.values.length > 0;
	
			// A mesh without positions is skipped entirely, including its materials.
			if (!hasPosition) continue;
	
			// model material
			int numMaterials = m2.materials.length;
			MaterialStandard[] materials = new MaterialStandard[numMaterials];
			for (int index = 0; index < numMaterials; index++)
			{
				Mdl7Texture t2 = m2.materials[index];
				MaterialStandard material = new MaterialStandard();
	
				SurfaceStandard surface = material.getSurfaceDefault();
				MapList maps = surface.getMapList();
	
				material.setName(t2.name);
				// A texture path takes precedence over an embedded image; with neither, the
				// material gets no diffuse map.
				if (t2.path != null)
				{
					Map map = new Map(Map.MapType.Diffuse);
					map.setTexture(model.assets, settings.textureName(t2.path));
					maps.put(map);
				}
				else if (t2.image != null)
				{
					TextureParam param = model.assets.textures.getDefaultTextureParam();
					Texture t = model.assets.textures.use(t2.name);
					model.assets.textures.read(t, new ITexture[] { t2.image }, param);
					Map map = new Map(Map.MapType.Diffuse);
					map.setTexture(t);
					maps.put(map);
					// The handle obtained from use() is released after the map has been given the
					// texture.
					t.release();
				}
	
				if (t2.material != null)
				{
					surface.diffuse.set(t2.material.diffuse);
					surface.ambient.set(t2.material.ambient);
					surface.specular.set(t2.material.specular);
					surface.emission.set(t2.material.emissive);
					surface.setShininess(t2.material.shininess);
					// Transparency is the complement of diffuse alpha: an alpha of 0.75 gives a
					// transparency of 0.25.
					float opacity = t2.material.diffuse.a;
					float transparency = (1.0f-opacity);
					surface.setTransparency(transparency);
				}
	
				materials[index] = material;
				model.addMaterial(material);
			}

			// vertex data including positions, texCoords and skin (bones)
			VertexData vertexData = new VertexData();
	
			vertexData.positions = new Vec3Array(m2.vertices.positions);
			if (hasUv)
			{
				vertexData.texCoords = new Vec2Array(m2.texCoords.values);
			}
	
			if (hasSkin)
			{
				// A single SkinVertex with weight 1 on one bone is reused for every vertex; only
				// ids[0] changes per pass.
				SkinVertex skinVertex = new SkinVertex(1);
				skinVertex.weights[0] = 1.0f; // single bone weighted skin only
		
				SkinData skinData = new SkinData(vertexData.positions.length);
				int[] boneIds = m2.vertices.boneIds;
		
				// The loop indexes boneIds by position index, so it expects at least as many bone
				// ids as positions.
				for (int bid = 0; bid < vertexData.positions.length; bid++)
				{
					// Negative ids clamp to joint 0, so an id of -1 binds the vertex to the first
					// joint.
					skinVertex.ids[0] = boneIds[bid] > 0 ? boneIds[bid] : 0;
					skinData.skinVertices.set(bid, skinVertex);
				}
		
				vertexData.skin = skinData;
				m2.faces.indices.setSkinned(true);
			}
	
			// model mesh
			Mesh mesh = new Mesh();
			String meshName = m2.name;
			// An unnamed mesh takes its name from the parser's cursor, which is then incremented:
			// with cursor 3 the first unnamed mesh is mesh-3 and the next is mesh-4.
			if (meshName == null || meshName.length() <= 0) meshName = "mesh-"+((mdl7Reader.cursor)++);
			mesh.name = meshName;

	
			// model lighting
			LightingMode lighting = settings.lighting;
			// Default lighting resolves to SmoothAngle when a positive smooth angle is set,
			// otherwise to PerVertex.
			if (lighting == LightingMode.Default)
			{
				if (settings.lightingSmoothAngle > 0)
				{
					lighting = LightingMode.SmoothAngle;
				}
				else
				{
					lighting = LightingMode.PerVertex;
				}
			}
	
			// model geometry
			GeometryIndexed geometryIndexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
			geometryIndexed.setFaces(m2.faces.indices);
			
			mesh.getGeometries().addAll(geometryIndexed.buildGeometry(vertexData, false));
	
			model.getMeshes().add(mesh);
	
			// model animation (optional)
			if (skeleton != null)
			{
				HashMap<String, Array<Group>> groupMap = new HashMap<>();
				for (Group group : m2.groups)
				{
					int vertexCount = group.vertexCount;
					int boneCount = group.boneCount;
			
					// Only groups with bones but no vertices are animation frames. The last
					// space-separated word is dropped, so "walk 0" and "walk 1" both key "walk"; a
					// name with no space, or only a leading one, stays whole.
					if (vertexCount == 0 && boneCount > 0)
					{
						String name = group.name;
						int tokenIndex = name.lastIndexOf(" ");
						if (tokenIndex > 0) name = name.substring(0, tokenIndex);

						Array<Group> groups = groupMap.get(name);
						if (groups == null)
						{
							groups = new Array<>();
							groupMap.put(name, groups);
						}
						groups.add(group);
					}
				}

				// HashMap iteration order is unspecified, so animations are added in an order
				// unrelated to the file.
				for (java.util.Map.Entry<String, Array<Group>> e : groupMap.entrySet())
				{
					String animationName = e.getKey();
					Array<Group> groups = e.getValue();
			
					JointMotion motion = skeleton.getBindPose();
					motion = motion.duplicateHierarchy(animationName);
				
					int frameCount = groups.size();
					// Each group is one keyframe, numbered in the order the groups appear in the
					// mesh.
					for (int frame = 0; frame < frameCount; frame++)
					{
						Group group = groups.get(frame);
						for (int boneIndex = 0; boneIndex < group.bones.boneIds.length; boneIndex++)
						{
							int boneId = group.bones.boneIds[boneIndex];
							Mat4x4 matrix = group.bones.matrices[boneIndex];
							// boneId indexes the joint array directly, matching the frame-to-joint
							// mapping built above.
							Joint t = motion.joints[boneId];

							Transform transform = new Transform();
							transform.setMatrix(matrix);
							t.keys.insert(frame, transform);
						}
					}
				
					// missing bone transforms (use bind pose as fallback)
					for (int boneIndex = 0; boneIndex < motion.joints.length; boneIndex++)
					{
						Frame frame = mdl7Reader.frames[boneIndex];
						Joint t = motion.joints[boneIndex];
						if (t.keys.isEmpty())
						{
							Transform transform = new Transform();
							transform.setPosition(tmpVec3.set(frame.posX, frame.posY, frame.posZ));
							t.keys.insert(0, transform);
						}
					}
		
					Animation animation = new Animation();
					animation.start = 0;
					// The range is inclusive of the last frame, so ten groups give frames 0 to 9.
					animation.end = frameCount - 1;
					animation.speed = 24;
		
					model.addAnimation(animation, motion);
				}
			}
		}
	
		// optional (bone absolute space for mesh deformation)
		if (skeleton != null)
		{
			// Each motion is converted to absolute space, each joint's keys are multiplied by that
			// joint's absolute bind-pose matrix, and the motion is converted back to relative
			// space.
			if (skeleton.getNumMotions() > 0)
			{
				JointMotion bindPose = skeleton.getBindPose();
	
				Mat4x4[] absoluteBones = Mat4x4.allocate(bindPose.joints.length);
				bindPose.getAbsoluteMatrices(absoluteBones, 0);
	
				for (int index = 0; index < skeleton.getNumMotions(); index++)
				{
					JointMotion motion = skeleton.getMotion(index);
					
					motion.relativeToAbsolute();
					for (int jointIndex = 0; jointIndex < motion.joints.length; jointIndex++)
					{
						Joint j = motion.joints[jointIndex];
						KeyFrameTransform.multiply(j.keys, absoluteBones[jointIndex], true);
					}
					motion.absoluteToRelative();
				}
			}
	
			// Bind-pose matrices are built only after all motions have been adjusted.
			skeleton.makeBindPoseMatrices();
			
			// Index 1 is chosen whenever more than one animation exists, otherwise index 0;
			// because of hash ordering, which named animation sits at index 1 is not fixed by the
			// file.
			int animationIndex = model.getNumAnimations() > 1 ? 1 : 0;
			model.getAnimationContext().setAnimation(model.getAnimation(animationIndex));
		}

		// Post-processing runs last, on the fully built model, whether or not it has a skeleton.
		settings.postProcess(model);
	}
}
