/*
 * Converts a binary ms3d model into the engine's Model by parsing it with collada.Ms3dReader and
 * then building an optional skeleton with its animations, one mesh per non-empty group, per-vertex
 * skin weights and standard materials. The parsed data is read in stages: the lighting mode is
 * resolved, key frame times are gathered across all joints, the bind pose and skin motion are
 * built, and then each group's triangles are indexed into a GeometryIndexed. That geometry is
 * built against one VertexData that every group shares, and materials are converted after the
 * meshes. The `animation` flag computed early decides whether a skeleton, skin data and bind pose
 * matrices are produced, and the skeleton is non-null exactly when that flag is true.
 */
package com.ixledex.model.reader.ms3d;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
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
import com.ixledex.model.reader.util.SmoothGroupHelper;
import com.ixledex.util.Array;

import collada.Ms3dReader.Group;
import collada.Ms3dReader.Ms3dJoint;
import collada.Ms3dReader.Ms3dMaterial;
import collada.Ms3dReader.Triangle;
import collada.Ms3dReader.Vertex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.TreeSet;

/**
 * Holds no fields, so each read call works only on the stream and settings it is given.
 */
public final class Ms3dReader implements IModelReader
{
    // <editor-fold defaultstate="collapsed">
    /* methods */

    @Override
    public final boolean isSupported(ModelReaderSettings modelReaderSettings)
    {
        // Support depends only on the format extension, compared case-insensitively; a null
        // extension yields false because the literal is the receiver.
        return "ms3d".equalsIgnoreCase(modelReaderSettings.getFormatExtension());
    }

    /**
     * Fills the given model in place and throws IOException on read failure or on any group,
     * triangle, vertex or bone index outside its range.
     */
    @Override
    public final void read(Model model, ModelReaderSettings modelReaderSettings) throws IOException
    {
        // stream
        Stream stream = modelReaderSettings.stream;

        // set model name
        model.name = modelReaderSettings.getId();

        // add path
        modelReaderSettings.registerPath(model.assets, stream.getLocation());

        // ms3d - binary object format
        collada.Ms3dReader ms3d;
        // The finally block closes the settings stream even when opening or parsing throws; the
        // try-with-resources closes the reader and the raw input stream first.
        try
        {
            // input stream
            try (InputStream ims = stream.open())
            {
                // The parser reads multi-byte values in the platform's native byte order.
                try (IByteInputStream s = IByteInputStream.of(ims, ByteOrder.nativeOrder()))
                {
                    // notify stream access
                    modelReaderSettings.fireStreamAccess(stream);

                    ms3d = new collada.Ms3dReader(s);
                }
            }
        }
        finally
        {
            stream.close();
        }

        // lighting mode
        LightingMode lightingMode = modelReaderSettings.lighting;
        // Default is resolved from the smooth angle: for example 30 gives SmoothGroupAndAngle,
        // while 0 or a negative value gives SmoothGroup.
        if (lightingMode == LightingMode.Default)
        {
            if (modelReaderSettings.lightingSmoothAngle > 0.0f)
            {
                lightingMode = LightingMode.SmoothGroupAndAngle;
            }
            else
                {
                lightingMode = LightingMode.SmoothGroup;
            }
        }

        // check animation state for joints
        int jointCount = ms3d.joints.length;
        int vertexCount = ms3d.vertices.length;
        int groupCount = ms3d.groups.length;
        int materialCount = ms3d.materials.length;
        // A skeleton is considered only when the file has joints and the settings ask for
        // animation.
        boolean animation = jointCount > 0 && modelReaderSettings.animated;
        TreeSet<Float> keyFrameTimes = null;
        int keyCount = 0;
        if (!animation)
        {
            keyFrameTimes = null;
            keyCount = 0;
        }
        else
        {
            // The sorted set merges key times from every joint and removes duplicates; joints
            // keyed at {0,1} and {1,2} give {0,1,2}, so keyCount is 3.
            keyFrameTimes = new TreeSet<>();
            for (int i = 0; i < ms3d.joints.length; ++i)
            {
                KeyFrame<Transform> keyFrame = ms3d.joints[i].keyFrame;
                if (keyFrame != null)
                {
                    for (KeyData keyData : keyFrame)
                    {
                        keyFrameTimes.add(keyData.time);
                    }
                }
            }
            keyCount = keyFrameTimes.size();
            // A single joint with at most one distinct key time counts as static, so it gets no
            // skeleton; for example, jointCount 1 and keyCount 1 give false.
            animation = jointCount > 1 || keyCount > 1;
        }

        // skeleton
        Skeleton skeleton;
        if (!animation)
        {
            skeleton = null;
        }
        else
        {
            // find joint parent indices
            for (Ms3dJoint joint2 : ms3d.joints)
            {
                if (joint2.parentName != null)
                {
                    for (int ji = 0; ji < jointCount; ++ji)
                    {
                        Ms3dJoint parent = ms3d.joints[ji];
                        if (joint2 != parent && joint2.parentName.equals(parent.name))
                        {
                            joint2.parentIndex = ji;
                            break;
                        }
                    }
                }
                else
                {
                    joint2.parentIndex = -1;
                }
            }

            // bind pose
            JointMotion bonePose = new JointMotion("bind-pose", new Joint[jointCount]);
            // Each bind-pose joint gets exactly one key at time 0, holding a clone of the joint's
            // local transform, so later edits to the pose do not touch the parsed data.
            for (int ji = 0; ji < ms3d.joints.length; ++ji)
            {
                // get ms3d joint
                Ms3dJoint joint2 = ms3d.joints[ji];

                // joint
                Joint joint = new Joint(joint2.name);
                joint.setParent(joint2.parentIndex);

                // bind pose
                Transform transform = joint2.transform.clone();
                joint.keys.insert(0.0f, transform);

                // add bone
                bonePose.joints[ji] = joint;
            }

            // skin animation
            JointMotion skinJointMotion;
            // With no key times at all, the model gets only the bind pose animation.
            if (keyCount <= 0)
            {
                skinJointMotion = null;
            }
            else
            {
                // duplicate hierarchy
                skinJointMotion = bonePose.duplicateHierarchy(modelReaderSettings.getDefaultSkinAnimName());

                // The duplicated hierarchy receives its parent indices again, and then each
                // joint's keys are filled with animated transforms.
                for (int ji = 0; ji < jointCount; ++ji)
                {
                    // get ms3d joint
                    Ms3dJoint joint2 = ms3d.joints[ji];

                    // bind pose
                    Transform transform = joint2.transform;

                    // get joint
                    Joint joint = skinJointMotion.joints[ji];
                    joint.setParent(joint2.parentIndex);

                    // add key frame
                    KeyFrame<Transform> keyFrame = joint2.keyFrame;
                    if (keyFrame != null)
                    {
                        for (KeyData keyData : keyFrame)
                        {
                            // Each animated key is built by combining a clone of the bind
                            // transform with the key's value, which leaves the joint's bind
                            // transform unchanged.
                            Transform animTranform = transform.clone();
                            animTranform.multiply(animTranform, (Transform) keyData.value);
                            joint.keys.insert(keyData.time, animTranform);
                        }
                    }
                    else
                    {
                        // A joint without key frames holds its bind transform at time 0, so every
                        // joint in the motion has at least one key.
                        Transform animTranform = transform.clone();
                        joint.keys.insert(0.0f, animTranform);
                    }
                }
            }

            // create skeleton
            skeleton = new Skeleton(bonePose);

            // set skeleton to model
            model.skeleton = skeleton;

            // add bind pose
            model.addAnimationBindPose();

            // add skin animation
            if (keyCount > 0)
            {
                // add animation
                Animation anim = new Animation();
                // The range comes from the sorted key times; for times {0,1,2}, start is 0, end is
                // 2 and the loop point is 2.
                anim.start = keyFrameTimes.first();
                anim.end = keyFrameTimes.last();
                anim.loop = anim.end;
                // The file's time scale becomes the playback speed.
                anim.speed = ms3d.animation.timeScale;
                model.addAnimation(anim, skinJointMotion);
            }

            // set current animation
            Animation defaultAnimation = model.getAnimation(keyCount > 1 ? 1 : 0);
            model.getAnimationContext().setAnimation(defaultAnimation);
        }

        // allocate vertex positions
        Vec3Array vertexPositions = new Vec3Array(vertexCount);
        // Positions are copied once and shared by every group; the triangles index into them by
        // ms3d vertex index.
        for (int vi = 0; vi < vertexCount; ++vi)
        {
            vertexPositions.set(vi, ms3d.vertices[vi].position);
        }

        // allocate vertex texture coordinates
        // 1 triangle = 3 uvs
        Vec2Array.Builder uvBuilder = new Vec2Array.Builder(vertexCount);

        // group geometry and material indices
        // ms3d group contains only one material
        GeometryIndexed[] groupGeometryIndexed = new GeometryIndexed[groupCount];

        // convert and index groups
        for (int gi = 0; gi < groupCount; ++gi)
        {
            // group
            Group group = ms3d.groups[gi];

            // triangle count per group
            int triangleCount = group.indexCount;
            // An empty group leaves its slot null, and the mesh loop below skips null slots.
            if (triangleCount == 0)
            {
                continue;
            }

            // material index
            int materialIndex = group.materialIndex == 255 ? -1 : group.materialIndex;

            // smooth group helper
            SmoothGroupHelper smoothGroupHelper = new SmoothGroupHelper();

            // geometry indices
            // allocate position, texture coordinate, normal indices (faces)
            // position and normal indices (smooth groups - used in case if reconstruction needed)
            int[] geometryPositionIndices = new int[triangleCount * 3];
            int[] geometryUvIndices = new int[triangleCount * 3];
            // Normal indices share the position array object, so normals are keyed per position
            // and get filled by the same writes.
            int[] geometryNormalIndices = geometryPositionIndices; // same as position indices

            // smooth group indices to detect adjacent polygons
            long[] geometrySmoothGroupIndices = new long[triangleCount];

            // group triangle indices
            if (triangleCount < 0 || triangleCount > group.indices.length)
            {
                throw new IOException("Invalid ms3d group triangle count: " + triangleCount);
            }

            // add triangles
            for (int ti = 0; ti < triangleCount; ++ti)
            {
                // source triangle
                Triangle triangle = ms3d.triangles[checkIndex(group.indices[ti], ms3d.triangles.length, "triangle")];

                // uv
                int uvIndexStart = uvBuilder.size();
                uvBuilder.add(triangle.uvs[0]);
                uvBuilder.add(triangle.uvs[1]);
                uvBuilder.add(triangle.uvs[2]);

                // indices to vertex indices and uv index
                int vti = ti * 3;
                // Every corner's vertex index is range-checked before it is stored, so a corrupt
                // file fails with IOException.
                geometryPositionIndices[vti + 0] = checkIndex(triangle.vertexIndices[0], vertexCount, "vertex");
                geometryPositionIndices[vti + 1] = checkIndex(triangle.vertexIndices[1], vertexCount, "vertex");
                geometryPositionIndices[vti + 2] = checkIndex(triangle.vertexIndices[2], vertexCount, "vertex");

                // uv
                geometryUvIndices[vti + 0] = uvIndexStart + 0;
                geometryUvIndices[vti + 1] = uvIndexStart + 1;
                geometryUvIndices[vti + 2] = uvIndexStart + 2;

                // smooth group
                geometrySmoothGroupIndices[ti] = smoothGroupHelper.addSmoothGroup(triangle.smoothingGroup);
            }

            // group handled by one material

            // verify smooth group adjacents for reconstruction
            smoothGroupHelper.verifySmoothGroups();

            // geometry indexed
            GeometryIndexed geometry = new GeometryIndexed(lightingMode, modelReaderSettings.lightingSmoothAngle);
            // The face arrays are per corner, the smooth ids are per triangle, and the whole group
            // uses the single material index.
            geometry.setFaces(geometryPositionIndices, geometryUvIndices, null, geometryNormalIndices, geometrySmoothGroupIndices, materialIndex);
            groupGeometryIndexed[gi] = geometry;
        }

        // vertex data
        VertexData vertexData = new VertexData();

        // vertex positions
        vertexData.positions = vertexPositions;

        // vertex texture coords
        if (!uvBuilder.isEmpty())
        {
            // Texture coordinates stay unset when no group added a triangle.
            vertexData.texCoords = uvBuilder.build();
        }

        // check animation state for joints
        if (animation)
        {
            // skin data
            SkinData skinData = new SkinData(vertexCount);

            // bone indices/weights
            for (int i = 0; i < vertexCount; ++i)
            {
                // vertex weights and bone ids
                Vertex vertex2 = ms3d.vertices[i];

                // get bone id and weigth counts
                int weightCount = 0;
                // Only the four slots that are not -1 are counted, so the SkinVertex is sized to
                // exactly the bones in use.
                for (int j = 0; j < 4; ++j)
                {
                    if (vertex2.boneIds[j] != -1)
                    {
                        ++weightCount;
                    }
                }

                // skin vertex
                SkinVertex skinVertex = new SkinVertex(weightCount);

                // vertex weights
                int index = 0;
                for (int j = 0; j < 4; ++j)
                {
                    // ids
                    int boneId = vertex2.boneIds[j]; // indices to bind pose joints - can be -1
                    // Weights are stored as integers from 0 to 100 and scaled to a fraction, so 50
                    // becomes 0.5.
                    int weight = vertex2.boneWeights[j]; // 0 - 100

                    // add bone weights
                    if (boneId != -1)
                    {
                        // Bone ids must index the bind-pose joints, and any id outside
                        // 0..jointCount-1 throws.
                        skinVertex.ids[index] = checkIndex(boneId, jointCount, "bone");
                        skinVertex.weights[index] = weight / 100.0f;
                        ++index;
                    }
                }

                // weld and correct weights
                skinVertex.weld();

                // add skin vertex
                skinData.skinVertices.set(i, skinVertex);
            }

            // set skin data
            vertexData.skin = skinData;

            // set skeleton to model
            model.skeleton = skeleton;
        }

        // create meshes
        for (int gi = 0; gi < groupCount; ++gi)
        {
            // group
            Group group = ms3d.groups[gi];

            // geo indexed
            GeometryIndexed geo = groupGeometryIndexed[gi];

            // create mesh
            if (geo != null)
            {
                // mesh
                Mesh mesh = new Mesh();
                mesh.name = group.name;
                // Geometry is built from the shared VertexData, which is why normals are cleared
                // after each group: the next group then starts without normals left from this one.
                mesh.getGeometries().addAll(geo.buildGeometry(vertexData, false));

                // add mesh to model
                model.getMeshes().add(mesh);

                // dispose vertex normals
                vertexData.normals = null;

                // dispose indexed geometry
                groupGeometryIndexed[gi] = null;
            }
        }

        // materials
        Array<MaterialStandard> materials = new Array<>(materialCount);
        int mi = 0;
        // Sizing the array first lets set(mi, ...) fill it by position, which keeps ms3d material
        // order so the groups' material indices stay valid.
        materials.setSize(materialCount);
        for (Ms3dMaterial material2 : ms3d.materials)
        {
            // material
            MaterialStandard material = new MaterialStandard(new String(material2.name));

            // surface
            SurfaceStandard surface = material.getSurfaceDefault();

            // colors
            surface.ambient.set(material2.ambient);
            surface.diffuse.set(material2.diffuse);
            surface.specular.set(material2.specular);
            surface.emission.set(material2.emissive);

            // shininess
            surface.setShininess(material2.shininess);

            // transparency
            surface.setTransparency(1.0f - material2.transparency);

            // maps
            MapList maps = surface.getMapList();

            // diffuse map
            if (material2.texturePath != null)
            {
                // diffuse map
                Map diffuseMap = new Map(Map.MapType.Diffuse);
                // Texture and alpha paths are optional, and each one is turned into a texture name
                // through the settings before it is registered with the model's assets.
                diffuseMap.setTexture(model.assets, modelReaderSettings.textureName(material2.texturePath));
                maps.put(diffuseMap);
            }

            // opacity map
            if (material2.alphaPath != null)
            {
                // opacity map
                Map opacityMap = new Map(Map.MapType.Opacity);
                opacityMap.setTexture(model.assets, modelReaderSettings.textureName(material2.alphaPath));
                maps.put(opacityMap);
            }

            // add material
            materials.set(mi, material);
            ++mi;
        }

        // model
        model.setMaterials(materials);

        // skeleton bind pose matrices
        if (animation)
        {
            // Bind pose matrices are computed only when a skeleton exists, after the joints and
            // animations are in place.
            skeleton.makeBindPoseMatrices();
        }

        // post process
        modelReaderSettings.postProcess(model);
    }

    /**
     * Returns the index unchanged when 0 <= index < count and otherwise throws an IOException
     * naming the kind; for example, index 5 with count 5 throws.
     */
    private static int checkIndex(int index, int count, String kind) throws IOException
    {
        if (index < 0 || index >= count)
        {
            throw new IOException("Invalid ms3d " + kind + " index: " + index);
        }
        return index;
    }
    // </editor-fold>
}
