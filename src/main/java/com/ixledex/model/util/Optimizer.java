package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFramePercent;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import collada.MergeCompressorRule;
import collada.MeshCleaner;

/**
 * Optimizes models according to a set of option flags.
 */
public final class Optimizer {

    private int optimizations = 0;

    public Optimizer() {

    }

    /**
     * Always runs the -1 rule pass first, then a second pass at the given level when it is 0 or
     * higher. Returns the summed result of both passes; a null key frame gives 0.
     */
    private static final int compressKeyFrame(KeyFrame<?> keys, int compressionLevel) {
        int comp = 0;
        if (keys != null) {
            comp += keys.compress(createCompressorRule(-1));
            if (compressionLevel >= 0) {
                comp += keys.compress(createCompressorRule(compressionLevel));
            }
        }
        return comp;
    }

    private static final int compressMesh(Mesh mesh, int compressionLevel) {
        int comp = compressKeyFrame(mesh.getTransforms(), compressionLevel);
        for (Mesh child : mesh.getChilds()) {
            comp += compressMesh(child, compressionLevel);
        }
        return comp;
    }

    /**
     * Compresses model, bind pose, motion, morph and mesh keys for every LOD and child model.
     * Joint keys are afterwards always held as KeyFrameTransform and morph keys as
     * KeyFramePercent, converted with set when they are another type.
     */
    private static final int compressModel(Model model, int compressionLevel) {
        int comp = compressKeyFrame(model.getTransforms(), compressionLevel);

        Skeleton skeleton = model.skeleton;
        if (skeleton != null) {
            int motions = skeleton.getNumMotions();
            // index -1 stands for the bind pose
            for (int motionIdx = -1; motionIdx < motions; motionIdx++) {
                // motionIdx -1 takes the bind pose, 0..motions-1 the motions, so the bind pose is
                // handled with the same loop.
                for (Joint joint : (motionIdx < 0 ? skeleton.getBindPose() : skeleton.getMotion(motionIdx)).joints) {
                    comp += compressKeyFrame(joint.keys, compressionLevel);
                    if (!(joint.keys instanceof KeyFrameTransform)) {
                        KeyFrameTransform next = new KeyFrameTransform();
                        next.set(joint.keys);
                        joint.keys = next;
                    }
                }
            }
        }

        for (int i = 0; i < model.getNumMorphMotions(); i++) {
            MorphMotion motion = model.getMorphMotion(i);
            // Entries are gathered into a new map and copied back after the loop, because
            // replacing values while iterating entrySet would change the map being walked.
            HashMap<String, KeyFrame<Percent>> replacement = new HashMap<>();
            for (HashMap.Entry<String, KeyFrame<Percent>> entry : motion.targetKeys.entrySet()) {
                String targetName = entry.getKey();
                KeyFrame<Percent> target = entry.getValue();
                comp += compressKeyFrame(target, compressionLevel);
                if (!(target instanceof KeyFramePercent)) {
                    KeyFramePercent next = new KeyFramePercent();
                    next.set(target);
                    target = next;
                }
                replacement.put(targetName, target);
            }
            motion.targetKeys.clear();
            motion.targetKeys.putAll(replacement);
        }

        for (int lod = 0; lod < model.getNumLodLevels(); lod++) {
            for (Mesh mesh : model.getMeshes(lod)) {
                comp += compressMesh(mesh, compressionLevel);
            }
        }

        for (Model child : model.getChilds()) {
            comp += compressModel(child, compressionLevel);
        }
        return comp;
    }

    private static final KeyFrame.ICompressorRule createCompressorRule(int compressionLevel) {
        return new MergeCompressorRule(compressionLevel);
    }

    /**
     * Children with transform keys, or with the md3 flag, stay children; any other child has its
     * meshes moved into this model per LOD, its remaining children re-added to this model, and
     * the child node itself is dropped. Children are
     * flattened first, bottom up.
     */
    private static Model flattenModel(Model model) {
        // setChilds(null) detaches the child list and returns it, so children re-added with
        // addChild do not change the list being walked.
        for (Model child : model.setChilds(null)) {
            child = flattenModel(child);
            KeyFrame<Transform> childAnim = child.getTransforms();
            if (child.md3 || (childAnim != null && !childAnim.isEmpty())) {
                model.addChild(child);
            } else {
                for (int lod = 0; lod < child.getNumLodLevels(); lod++) {
                    Array<Mesh> childMeshes = child.getMeshes(lod);
                    for (Mesh mesh : childMeshes) {
                        model.addMesh(lod, mesh);
                    }
                }
                for (Model grand : child.setChilds(null)) {
                    model.addChild(grand);
                }
            }
        }
        return model;
    }

    /**
     * Base options shared by both getBestOptions variants: level -1 means no compression level is
     * stored, and morph target removal, hidden removal, vertex range and the bounding volume flags
     * stay off.
     */
    private static final Optimizer createDefaultOptimizer() {
        Optimizer options = new Optimizer();
        options.setAnimationCompressionLevel(-1);
        options.setUseMaterialStringReference(true);
        options.setRemoveUnusedMaterial(true);
        options.setMergeDuplicatedMaterials(true);
        options.setRemoveUnusedVertexAttributes(true);
        options.setRemoveUnusedSkeletonAttributes(true);
        options.setOptimizeVertexDataWithOneJoint(true);
        options.setFlattenModelHierarchy(true);
        options.setFlattenMeshHierarchy(true);
        options.setMergeMeshPerMaterialId(true);
        options.setRemoveEmptyObject(true);
        options.setTransformMesh(true);
        options.setReindexGeometry(true);
        return options;
    }

    private static final Shader findSurfaceShader(GeometryData geom, String surface) {
        IMaterial material = geom.getMaterial();
        if (material != null) {
            ISurface surf = material.getSurface(surface);
            if (surf != null) {
                return surf.getSurfaceShader(geom, -1, -1);
            }
        }
        return null;
    }

    /**
     * A scale within 0.01 of (1,1,1) is removed from the key. For example, a scale of (1.005, 1,
     * 1) is 0.005 from one and is dropped, while (1.02, 1, 1) is kept. Keys without scale are not
     * written back.
     */
    private static void normalizeScales(KeyFrame<Transform> anim) {
        Vec3 scale = new Vec3();
        for (int i = 0; i < anim.size(); i++) {
            Transform transform = anim.getValueAt(i);
            if (transform.hasScale()) {
                transform.getScale(scale);
                if (scale.distance(Vec3.ONE) < MathFunc.SCALE_EPSILON) {
                    transform.setScale(null);
                }
                anim.setValueAt(i, transform);
            }
        }
    }

    /**
     * Replaces a mesh's animation by its current pose: a non-identity transform becomes a single
     * key at time 0, an identity transform leaves no key frame. The joint link is always cleared.
     * Morphed or skinned vertices are frozen at the current interpolation point and their morph
     * targets and skin are dropped.
     */
    private static final void bakeMeshTransform(Mesh mesh) {
        Transform meshTrans = new Transform();
        mesh.getTransform(meshTrans);
        if (!meshTrans.isIdentity()) {
            KeyFrame<Transform> transAnim = new KeyFrameTransform();
            transAnim.insert(0.0f, meshTrans);
            mesh.setTransforms(transAnim);
        } else if (mesh.getTransforms() != null) {
            mesh.setTransforms(null);
        }
        mesh.setLinkToJoint(null);

        Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geom = geometries.get(i);
            boolean modified = false;
            // The current key range is interpolated at its t, and the geometry is replaced by one
            // using the blended vertex data, so the frozen shape matches what is shown now.
            if (geom.getVertices().hasMorphing() || geom.getVertices().hasSkinning()) {
                KeyRange<VertexData> range = geom.getVertexDataRange();
                VertexData v0 = range.getPrevious();
                VertexData v1 = range.getNext();
                VertexData inter = v0.interpolate(v0, v1, range.getT());
                geom = geom.with(inter);
                geometries.set(i, geom);
            }
            // This check reads the vertices of the geometry that may have been replaced above.
            if (geom.getVertices().hasMorphTargets()) {
                geom.getVertices().morphTargets = null;
                modified = true;
            }
            if (geom.getVertices().hasSkinning()) {
                geom.getVertices().skin = null;
                modified = true;
            }
            if (modified) {
                geom.onVerticesChanged(true);
            }
        }

        for (Mesh child : mesh.getChilds()) {
            bakeMeshTransform(child);
        }
    }

    /**
     * Animated meshes with more than one key only get the parent matrix multiplied into their
     * keys; their children are not visited. Static meshes bake parent times own transform into
     * their vertex data and pass that matrix on to their children.
     */
    private static final void applyMeshTransform(Mesh mesh, Mat4x4 mat4, HashSet<VertexData> sharedData) {
        boolean modified = false;
        Mat4x4 m = new Mat4x4();

        KeyFrame<Transform> transAnim = mesh.getTransforms();
        if (transAnim != null && transAnim.size() > 1) {
            if (mat4 != null) {
                KeyFrameTransform.multiply(transAnim, mat4, false);
                modified = true;
            }
        } else {
            // Transform.multiply can return null, which the m != null checks below rely on; in
            // that case vertex data is left untouched and children get a null matrix.
            m = Transform.multiply(m, mat4, mesh.getTransform(new Transform()));
            modified = transAnim != null;
            mesh.setTransforms(null);

            if (m != null) {
                Array<GeometryData> geometries = mesh.getGeometries();
                for (int i = 0; i < geometries.size(); i++) {
                    GeometryData geom = geometries.get(i);
                    VertexData vData = geom.getVertices();
                    // Vertex data in the shared set is cloned before it is multiplied and the
                    // geometry is replaced with a copy that points at the clone, so other
                    // geometries using the same buffer are not transformed.
                    boolean cloned = sharedData.contains(vData);
                    if (cloned) {
                        vData = vData.clone();
                    }
                    if (vData.multiply(m)) {
                        geom.onVerticesChanged(true);
                    }
                    if (cloned) {
                        geometries.set(i, geom.with(vData));
                    }
                }
            }

            for (Mesh child : mesh.getChilds()) {
                applyMeshTransform(child, m, sharedData);
            }
        }
        if (modified) {
            mesh.onAnimationChanged();
        }
    }

    /**
     * Same as the static branch of applyMeshTransform but without a parent matrix, and without the
     * multi-key check; callers pass only meshes isStaticMesh accepted.
     */
    private static final void applyOwnMeshTransform(Mesh mesh, HashSet<VertexData> sharedData) {
        boolean modified = false;
        Mat4x4 m = new Mat4x4();

        KeyFrame<Transform> transAnim = mesh.getTransforms();
        m = Transform.multiply(m, null, mesh.getTransform(new Transform()));
        modified = transAnim != null;
        mesh.setTransforms(null);

        if (m != null) {
            Array<GeometryData> geometries = mesh.getGeometries();
            for (int i = 0; i < geometries.size(); i++) {
                GeometryData geom = geometries.get(i);
                VertexData vData = geom.getVertices();
                boolean cloned = sharedData.contains(vData);
                if (cloned) {
                    vData = vData.clone();
                }
                if (vData.multiply(m)) {
                    geom.onVerticesChanged(true);
                }
                if (cloned) {
                    geometries.set(i, geom.with(vData));
                }
            }
        }

        for (Mesh child : mesh.getChilds()) {
            applyMeshTransform(child, m, sharedData);
        }

        if (modified) {
            mesh.onAnimationChanged();
        }
    }

    /**
     * Vertex data met a second time goes into collection, so after a full walk collection holds
     * every buffer used by two or more geometries.
     */
    private static final void collectSharedVertexData(Mesh mesh, HashSet<VertexData> collection, HashSet<VertexData> visited) {
        for (GeometryData geometry : mesh.getGeometries()) {
            VertexData vData = geometry.getVertices();
            if (visited.contains(vData)) {
                collection.add(vData);
            } else {
                visited.add(vData);
            }
        }

        for (Mesh child : mesh.getChilds()) {
            collectSharedVertexData(child, collection, visited);
        }
    }

    /**
     * Keeps only the current model pose: a non-identity transform becomes a single key at time 0,
     * an identity transform removes the key frame. Every mesh is baked, then all animations and
     * motions are removed, recursively for children.
     */
    private static final void removeAnimations(Model model) {
        KeyFrame<Transform> transformAnim = model.getTransforms();
        if (transformAnim != null) {
            Transform trans = new Transform();
            model.getTransform(trans);
            if (!trans.isIdentity()) {
                transformAnim.clear();
                transformAnim.insert(0f, trans);
                model.onAnimationChanged();
            } else {
                model.setTransforms(null);
            }
        }

        for (int lod = 0; lod < model.getNumLodLevels(); lod++) {
            Array<Mesh> meshes = model.getMeshes(lod);
            for (Mesh mesh : meshes) {
                bakeMeshTransform(mesh);
            }
        }

        // The active animation is cleared before the list is emptied, so it never points to a
        // removed entry.
        model.getAnimationContext().setAnimation(null);
        while (model.getNumAnimations() > 0) {
            model.removeAnimation(0);
        }

        Utils.removeMotions(model);
        for (Model child : model.getChilds()) {
            removeAnimations(child);
        }
    }

    /**
     * The first branch keeps animated models with more than one key and multiplies the parent
     * matrix into each key; children are not visited there. The md3 branch folds a single key into
     * the matrix, bakes it into the meshes and multiplies it into each child's keys. The last
     * branch bakes parent times own transform into the skeleton and meshes and recurses into the
     * children.
     */
    private static final void applyModelTransform(Model model, Mat4x4 mat4, HashSet<VertexData> sharedData) {
        boolean modified = false;
        Mat4x4 m = new Mat4x4();
        Transform trans0 = new Transform();

        KeyFrame<Transform> transAnim = model.getTransforms();
        if (transAnim != null && transAnim.size() > 1) {
            if (mat4 != null) {
                for (KeyData<Transform> keyData : transAnim) {
                    Mat4x4 mat = Transform.multiply(m, mat4, keyData.value);
                    keyData.value.set(trans0.setMatrix(mat));
                }
                modified = true;
            }
        } else if (model.md3) {
            if (mat4 != null) {
                if (transAnim != null && transAnim.size() > 0) {
                    Transform trans = transAnim.getValueAt(0);
                    // A single md3 key is folded into the parent matrix before the key frame is
                    // removed, so the meshes still receive its transform.
                    mat4 = Transform.multiply(new Mat4x4(), mat4, trans);
                    model.setTransforms(null);
                }
                for (int i = 0; i < model.getNumLodLevels(); i++) {
                    Array<Mesh> meshes = model.getMeshes(i);
                    for (Mesh mesh : meshes) {
                        applyMeshTransform(mesh, mat4, sharedData);
                    }
                }
                for (Model child : model.getChilds()) {
                    KeyFrame<Transform> childAnim = child.getTransforms();
                    // Each md3 child is expected to have a key frame here; the loop does not check
                    // for null.
                    for (KeyData<Transform> keyData : childAnim) {
                        Mat4x4 mat = Transform.multiply(m, mat4, keyData.value);
                        keyData.value.set(trans0.setMatrix(mat));
                    }
                }
                modified = true;
            }
        } else {
            m = Transform.multiply(m, mat4, model.getTransform(trans0));
            modified = transAnim != null;
            model.setTransforms(null);
            if (m != null && model.skeleton != null) {
                model.skeleton.transform(m);
                modified = true;
            }
            for (int i = 0; i < model.getNumLodLevels(); i++) {
                Array<Mesh> meshes = model.getMeshes(i);
                for (Mesh mesh : meshes) {
                    applyMeshTransform(mesh, m, sharedData);
                }
            }
            for (Model child : model.getChilds()) {
                applyModelTransform(child, m, sharedData);
            }
        }

        if (modified) {
            model.onAnimationChanged();
        }
    }

    /**
     * Sets a per-geometry tangent flag when any surface of its material has a normal or height
     * map; the mesh is only updated when at least one flag is set.
     */
    private static void enableTangents(Model model, Mesh mesh) {
        int n = mesh.getNumGeometries();
        boolean[] tangentEnable = new boolean[n];
        Array<GeometryData> geometries = mesh.getGeometries();
        boolean enableAny = false;

        for (int i = 0; i < n; i++) {
            GeometryData geom = geometries.get(i);
            IMaterial material = model.getMaterial(geom.getMaterialKey());
            if (material != null) {
                for (ISurface surface : material.getSurfaces()) {
                    MapList maps = surface.getMapList();
                    if (maps.get(MapType.Normal) != null || maps.get(MapType.Height) != null) {
                        tangentEnable[i] = true;
                        enableAny = true;
                    }
                }
            }
        }

        if (enableAny) {
            mesh.useTangents(tangentEnable);
        }

        for (Mesh child : mesh.getChilds()) {
            enableTangents(model, child);
        }
    }

    /**
     * Texture coordinates are kept only when some surface has maps, and second texture coordinates
     * only when a lightmap exists. Normals, colors and tangents are cleared when neither the
     * material nor the surface shader uses them. The main vertex data, morph frames and morph
     * targets are all stripped the same way.
     */
    private static void removeUnusedMeshAttributes(Model model, Mesh mesh, boolean optimizeShader) {
        for (GeometryData geometry : mesh.getGeometries()) {
            VertexData vData = geometry.getVertices();
            boolean modified = false;

            IMaterial material = model.getMaterial(geometry.getMaterialKey());
            Shader shader = findSurfaceShader(geometry, "surface");

            boolean hasMaps = false;
            boolean hasLightMap = false;
            if (material != null) {
                for (ISurface surface : material.getSurfaces()) {
                    MapList maps = surface.getMapList();
                    hasMaps |= !maps.isEmpty();
                    hasLightMap |= maps.get(MapType.Lightmap) != null;
                }
            }

            if (!hasMaps) {
                modified |= vData.texCoords != null;
                vData.texCoords = null;
                if (vData.hasMorphing()) {
                    for (VertexData frameVert : vData.morph.getFrameVertexDatas()) {
                        modified |= frameVert.texCoords != null;
                        frameVert.texCoords = null;
                    }
                }
                if (vData.hasMorphTargets()) {
                    for (VertexData targetVert : vData.morphTargets.getTargetVertexDatas()) {
                        modified |= targetVert.texCoords != null;
                        targetVert.texCoords = null;
                    }
                }
            }

            if (!hasLightMap) {
                modified |= vData.texCoords2 != null;
                vData.texCoords2 = null;
                if (vData.hasMorphing()) {
                    for (VertexData frameVert : vData.morph.getFrameVertexDatas()) {
                        modified |= frameVert.texCoords2 != null;
                        frameVert.texCoords2 = null;
                    }
                }
                if (vData.hasMorphTargets()) {
                    for (VertexData targetVert : vData.morphTargets.getTargetVertexDatas()) {
                        modified |= targetVert.texCoords2 != null;
                        targetVert.texCoords2 = null;
                    }
                }
            }

            boolean enableNormal = true;
            boolean enableColor = true;
            boolean enableTangent = true;
            // Only the exact classes count; a subclass of MaterialStandard or Material takes
            // neither branch and keeps the default of removing all three attributes.
            MaterialStandard standardMaterial = material != null && material.getClass() == MaterialStandard.class ? (MaterialStandard) material : null;
            Material basicMaterial = material != null && material.getClass() == Material.class ? (Material) material : null;

            if (standardMaterial != null) {
                // Normals stay only when the default surface receives light; colors and tangents
                // keep their removal default for standard materials.
                enableNormal = !standardMaterial.getSurfaceDefault().isReceiveLight();
            } else if (basicMaterial != null) {
                for (ISurface surface : basicMaterial.getSurfaces()) {
                    MaterialShader shdr = surface.getShader();
                    if (shdr != null) {
                        enableNormal &= !shdr.isInputActive(ShaderIn.normal);
                        enableColor &= !shdr.isInputActive(ShaderIn.color);
                        enableTangent &= !shdr.isInputActive(ShaderIn.tangent);
                    }
                }
            }

            if (shader != null) {
                // A negative attribute location means the shader does not read the input, so it
                // can be removed.
                enableNormal &= shader.getAttributeLocation(ShaderIn.normal) < 0;
                enableColor &= shader.getAttributeLocation(ShaderIn.color) < 0;
                enableTangent &= shader.getAttributeLocation(ShaderIn.tangent) < 0;
            }

            // Without a surface shader, normals, colors and tangents are only removed when
            // optimizeShader is set.
            if (optimizeShader || shader != null) {
                if (enableNormal) {
                    modified |= vData.normals != null;
                    vData.normals = null;
                    if (vData.hasMorphing()) {
                        for (VertexData frameVert : vData.morph.getFrameVertexDatas()) {
                            modified |= frameVert.normals != null;
                            frameVert.normals = null;
                        }
                    }
                    if (vData.hasMorphTargets()) {
                        for (VertexData targetVert : vData.morphTargets.getTargetVertexDatas()) {
                            modified |= targetVert.normals != null;
                            targetVert.normals = null;
                        }
                    }
                }
                if (enableColor) {
                    modified |= vData.colors != null;
                    vData.colors = null;
                    if (vData.hasMorphing()) {
                        for (VertexData frameVert : vData.morph.getFrameVertexDatas()) {
                            modified |= frameVert.colors != null;
                            frameVert.colors = null;
                        }
                    }
                    if (vData.hasMorphTargets()) {
                        for (VertexData targetVert : vData.morphTargets.getTargetVertexDatas()) {
                            modified |= targetVert.colors != null;
                            targetVert.colors = null;
                        }
                    }
                }
                if (enableTangent) {
                    modified |= vData.tangents != null;
                    vData.tangents = null;
                    if (vData.hasMorphing()) {
                        for (VertexData frameVert : vData.morph.getFrameVertexDatas()) {
                            modified |= frameVert.tangents != null;
                            frameVert.tangents = null;
                        }
                    }
                    if (vData.hasMorphTargets()) {
                        for (VertexData targetVert : vData.morphTargets.getTargetVertexDatas()) {
                            modified |= targetVert.tangents != null;
                            targetVert.tangents = null;
                        }
                    }
                }
            }

            if (modified) {
                // false is passed here, while the other vertex edits in this class pass true.
                geometry.onVerticesChanged(false);
            }
        }

        for (Mesh child : mesh.getChilds()) {
            removeUnusedMeshAttributes(model, child, optimizeShader);
        }
    }

    private static final void collectSharedModelVertexData(Model model, HashSet<VertexData> collection, HashSet<VertexData> visited) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                collectSharedVertexData(mesh, collection, visited);
            }
        }
        for (Model child : model.getChilds()) {
            collectSharedModelVertexData(child, collection, visited);
        }
    }

    private static void removeUnusedModelAttributes(Model model, boolean optimizeShader) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                removeUnusedMeshAttributes(model, mesh, optimizeShader);
            }
        }
        for (Model child : model.getChilds()) {
            removeUnusedModelAttributes(child, optimizeShader);
        }
    }

    /**
     * Children are split first. When the whole mesh uses at most one joint, skin data is dropped
     * and the mesh is linked to that joint when there is one. Otherwise every skinned geometry
     * with zero or one influencing joint moves into a new child mesh per joint; geometries with
     * more joints stay skinned in place.
     */
    private static void splitByJoint(Skeleton skeleton, Mesh mesh) {
        for (Mesh child : mesh.getChilds()) {
            splitByJoint(skeleton, child);
        }
        HashSet<Integer> jointSet = new HashSet<>();
        HashMap<Integer, Array<GeometryData>> geoGroups = new HashMap<>();

        for (GeometryData geometry : mesh.getGeometries()) {
            VertexData vData = geometry.getVertices();
            if (vData.hasSkinning()) {
                HashSet<Integer> influence = new HashSet<>();
                for (int i = 0; i < vData.skin.skinVertices.length; i++) {
                    // Four influences per skin vertex are read; only a weight above zero counts as
                    // an influence.
                    for (int j = 0; j < 4; j++) {
                        if (vData.skin.skinVertices.getWeight(i, j) > 0f) {
                            influence.add(vData.skin.skinVertices.getMatrixID(i, j));
                        }
                    }
                }
                jointSet.addAll(influence);
                int size = influence.size();
                if (size == 0 || size == 1) {
                    // Geometries whose weights are all zero go to group -1, which gets a child
                    // mesh without a joint link.
                    int jid = size == 0 ? -1 : influence.iterator().next();
                    Array<GeometryData> geos = geoGroups.get(jid);
                    if (geos == null) {
                        geos = new Array<>();
                        geoGroups.put(jid, geos);
                    }
                    geos.add(geometry);
                }
            }
        }

        int jointSize = jointSet.size();
        if (jointSize == 0 || jointSize == 1) {
            for (GeometryData geometry : mesh.getGeometries()) {
                // Skin is cleared on every geometry here, including any geometry without skinning.
                geometry.getVertices().skin = null;
                geometry.onVerticesChanged(true);
            }
            if (jointSize == 1) {
                int jid = jointSet.iterator().next();
                mesh.setLinkToJoint(skeleton.getBindPose().joints[jid].getName());
            }
        } else if (geoGroups.size() > 0) {
            for (HashMap.Entry<Integer, Array<GeometryData>> entry : geoGroups.entrySet()) {
                int jid = entry.getKey();
                Mesh newMesh = new Mesh();
                newMesh.name = "jointlink-" + String.valueOf(jid);
                for (GeometryData geometry : entry.getValue()) {
                    mesh.removeGeometry(geometry);
                    newMesh.addGeometry(geometry);
                    geometry.getVertices().skin = null;
                    geometry.onVerticesChanged(true);
                }
                mesh.addChild(newMesh);
                if (jid >= 0) {
                    newMesh.setLinkToJoint(skeleton.getBindPose().joints[jid].getName());
                }
            }
        }
    }

    /**
     * Geometries of meshes without transform keys and without morphing are drained into the
     * merger, then one new mesh per merge group is appended to the same list. The appended meshes
     * are then visited with the rest in the loop below.
     */
    private static void mergeMeshes(Array<Mesh> meshes) {
        if (!meshes.isEmpty()) {
            GeometryMerger merger = new GeometryMerger();
            for (Mesh mesh : meshes) {
                if (hasNoTransforms(mesh)) {
                    // A mesh with exactly one geometry hands its name to the merger, so a group
                    // with a single entry can keep that name.
                    boolean oneGeometry = mesh.getNumGeometries() == 1;
                    Array<GeometryData> geometries = mesh.getGeometries();
                    // Walks backwards because each merged geometry is removed from the list being
                    // walked.
                    for (int i = geometries.size() - 1; i >= 0; i--) {
                        GeometryData geometry = geometries.get(i);
                        if (hasNoMorphing(geometry.getFaceData())) {
                            merger.addGeometry(oneGeometry ? mesh.name : null, geometry, mesh.getLinkToJoint());
                            mesh.removeGeometry(geometry);
                        }
                    }
                }
            }
            merger.appendMergedMeshes(meshes);
        }
        for (Mesh mesh : meshes) {
            mergeMeshes(mesh.getChilds());
        }
    }

    /**
     * Moves every descendant into the flat list given as meshes. A mesh that has children but no
     * transform keys gives up its children to the list; a mesh that has transform keys keeps them.
     * A mesh tree with no geometry anywhere is left out.
     */
    private static final void collectMeshes(Array<Mesh> meshes, Mesh mesh) {
        // children are flattened first into the mesh's own (now emptied) child list
        for (Mesh child : mesh.setChilds(null)) {
            collectMeshes(mesh.getChilds(), child);
        }
        if (isPassThroughMesh(mesh)) {
            for (Mesh grand : mesh.setChilds(null)) {
                if (!isEmptyMeshTree(grand)) {
                    meshes.add(grand);
                }
            }
        }
        if (!isEmptyMeshTree(mesh)) {
            meshes.add(mesh);
        }
    }

    private static boolean hasNoMorphing(FaceData faceData) {
        VertexData vData = faceData.getVertices();
        return !vData.hasMorphing() && !vData.hasMorphTargets();
    }

    /**
     * Removes empty child meshes bottom up; returns true when this mesh has no geometry and no
     * children left, so the caller removes it.
     */
    private static final boolean removeEmptyMesh(Mesh mesh) {
        Array<Mesh> childs = mesh.getChilds();
        for (int i = childs.size() - 1; i >= 0; i--) {
            Mesh child = childs.get(i);
            if (removeEmptyMesh(child)) {
                mesh.removeChild(child);
                mesh.onHierarchyChanged();
            }
        }
        return mesh.getNumGeometries() == 0 && !mesh.hasChilds();
    }

    /**
     * Only LOD 0 decides whether a model is empty; a model with meshes only in higher LODs and no
     * children still counts as empty.
     */
    private static final boolean removeEmptyModel(Model model) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (int j = meshes.size() - 1; j >= 0; j--) {
                Mesh mesh = meshes.get(j);
                if (removeEmptyMesh(mesh)) {
                    model.removeMesh(i, mesh);
                }
            }
        }
        Array<Model> childs = model.getChilds();
        for (int i = childs.size() - 1; i >= 0; i--) {
            Model child = childs.get(i);
            if (removeEmptyModel(child)) {
                model.removeChild(child);
                // Assets of a removed child are unreferenced after it is detached.
                child.unreferenceAssets();
            }
        }
        return model.getMeshes(0).isEmpty() && !model.hasChilds();
    }

    /**
     * Returns true for an invisible mesh without touching its children. Otherwise invisible
     * geometries and geometries of exactly MaterialStandard with transparency 1 are removed, then
     * hidden children; true means nothing is left.
     */
    private static final boolean removeHiddenMesh(Model model, Mesh mesh) {
        if (!mesh.isVisible()) {
            return true;
        }
        Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = geometries.size() - 1; i >= 0; i--) {
            GeometryData geometry = geometries.get(i);
            if (!geometry.isVisible()) {
                mesh.removeGeometry(geometry);
                continue;
            }
            IMaterial material = model.getMaterial(geometry.getMaterialKey());
            if (material != null && material.getClass() == MaterialStandard.class) {
                MaterialStandard standardMaterial = (MaterialStandard) material;
                if (standardMaterial.getSurfaceDefault().getTransparency() == 1f) {
                    mesh.removeGeometry(geometry);
                }
            }
        }
        Array<Mesh> childs = mesh.getChilds();
        for (int i = childs.size() - 1; i >= 0; i--) {
            Mesh child = childs.get(i);
            if (removeHiddenMesh(model, child)) {
                mesh.removeChild(child);
                mesh.onHierarchyChanged();
            }
        }
        return mesh.getNumGeometries() == 0 && !mesh.hasChilds();
    }

    private static final Model flattenMeshes(Model model) {
        for (int lod = 0; lod < model.getNumLodLevels(); lod++) {
            Array<Mesh> meshes = model.getMeshes(lod);
            Array<Mesh> collected = new Array<>(meshes.size());
            for (Mesh mesh : meshes) {
                collectMeshes(collected, mesh);
            }
            model.setMeshes(lod, collected);
        }
        for (Model child : model.getChilds()) {
            flattenMeshes(child);
        }
        return model;
    }

    private static void removeMeshMorphTargets(Mesh mesh) {
        for (GeometryData geometry : mesh.getGeometries()) {
            VertexData vData = geometry.getVertices();
            if (vData.hasMorphTargets()) {
                vData.morphTargets = null;
                geometry.onVerticesChanged(true);
            }
        }
        for (Mesh child : mesh.getChilds()) {
            removeMeshMorphTargets(child);
        }
    }

    /**
     * md3 models are skipped with their whole subtree. Shared vertex data is collected per model,
     * including its children.
     */
    private static final void transformStaticMeshes(Model model) {
        if (model.md3) return;

        HashSet<VertexData> sharedData = new HashSet<>();
        collectSharedModelVertexData(model, sharedData, new HashSet<VertexData>());

        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                if (isStaticMesh(mesh)) {
                    applyOwnMeshTransform(mesh, sharedData);
                }
            }
        }

        for (Model child : model.getChilds()) {
            transformStaticMeshes(child);
        }
    }

    /**
     * A mesh tree is static only when no mesh in it is linked to a joint or has more than one
     * transform key and all its vertex data is static.
     */
    private static final boolean isStaticMesh(Mesh mesh) {
        KeyFrame<Transform> transformAnim = mesh.getTransforms();
        boolean isStatic = !(mesh.isLinkedToJoint() || (transformAnim != null && transformAnim.size() > 1));
        for (GeometryData geometry : mesh.getGeometries()) {
            isStatic &= geometry.getVertices().isStatic();
        }
        for (Mesh child : mesh.getChilds()) {
            isStatic &= isStaticMesh(child);
        }
        return isStatic;
    }

    /**
     * An invisible model loses all meshes and children. A model culling both front and back faces
     * loses all meshes but keeps visible children. As in removeEmptyModel, only LOD 0 decides
     * emptiness.
     */
    private static final boolean removeHiddenModel(Model model) {
        if (!model.isVisible()) {
            for (int lod = model.getNumLodLevels() - 1; lod >= 0; lod--) {
                model.setMeshes(lod, null);
            }
            for (Model child : model.setChilds(null)) {
                child.unreferenceAssets();
            }
            return true;
        }
        boolean allBackfacesCulled = model.isCullBackFace() && model.isCullFrontFace();
        for (int lod = model.getNumLodLevels() - 1; lod >= 0; lod--) {
            if (allBackfacesCulled) {
                model.setMeshes(lod, null);
            } else {
                Array<Mesh> meshes = model.getMeshes(lod);
                for (int i = meshes.size() - 1; i >= 0; i--) {
                    Mesh mesh = meshes.get(i);
                    if (removeHiddenMesh(model, mesh)) {
                        model.removeMesh(lod, mesh);
                    }
                }
            }
        }
        Array<Model> children = model.getChilds();
        for (int i = children.size() - 1; i >= 0; i--) {
            Model child = children.get(i);
            if (removeHiddenModel(child)) {
                model.removeChild(child);
                child.unreferenceAssets();
            }
        }
        return model.getMeshes(0).isEmpty() && !model.hasChilds();
    }

    private static void normalizeMeshScales(Mesh mesh) {
        KeyFrame<Transform> trans = mesh.getTransforms();
        if (trans != null) {
            normalizeScales(trans);
        }
        for (Mesh child : mesh.getChilds()) {
            normalizeMeshScales(child);
        }
    }

    private static void enableTangentsRecursive(Model model) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                enableTangents(model, mesh);
            }
        }
        for (Model child : model.getChilds()) {
            enableTangentsRecursive(child);
        }
    }

    private static final boolean isPassThroughMesh(Mesh mesh) {
        KeyFrame<Transform> transAnim = mesh.getTransforms();
        return mesh.hasChilds() && (transAnim == null || transAnim.isEmpty());
    }

    private static void removeMorphTargets(Model model) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                removeMeshMorphTargets(mesh);
            }
        }
        for (Model child : model.getChilds()) {
            removeMorphTargets(child);
        }
    }

    private static final boolean isEmptyMeshTree(Mesh mesh) {
        if (mesh.getNumGeometries() != 0) {
            return false;
        }
        for (Mesh child : mesh.getChilds()) {
            if (!isEmptyMeshTree(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks joints used by a non-zero skin weight or by a mesh joint link; the skeleton is
     * filtered only when at least one joint is unused.
     */
    private static void filterUnusedJoints(Model model) {
        if (model.skeleton != null) {
            HashSet<Mesh> linkedMeshes = Utils.listMeshes(model, -1, false);
            HashSet<VertexData> vertices = Utils.listVertexDatas(Utils.listGeometryDatas(linkedMeshes));
            Skeleton skel = model.skeleton;
            int joints = skel.getBindPose().getNumJoints();
            boolean[] usedJoints = new boolean[joints];

            for (VertexData vData : vertices) {
                if (vData.hasSkinning()) {
                    SkinVertices skin = vData.skin.skinVertices;
                    for (int i = 0; i < skin.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            if (skin.getWeight(i, j) != 0f) {
                                usedJoints[skin.getMatrixID(i, j)] = true;
                            }
                        }
                    }
                }
            }

            for (Mesh mesh : linkedMeshes) {
                if (mesh.isLinkedToJoint()) {
                    // A link name with no matching joint gives a negative id and is ignored.
                    int id = skel.jointNameToID(mesh.getLinkToJoint());
                    if (id >= 0) usedJoints[id] = true;
                }
            }

            int joinUsed = 0;
            for (int i = 0; i < joints; i++) {
                if (usedJoints[i]) {
                    joinUsed++;
                }
            }
            if (joinUsed < joints) {
                skel.filter(model, usedJoints);
            }
        }
        for (Model child : model.getChilds()) {
            filterUnusedJoints(child);
        }
    }

    private static boolean hasNoTransforms(Mesh mesh) {
        KeyFrame<Transform> transAnim = mesh.getTransforms();
        return transAnim == null || transAnim.isEmpty();
    }

    /**
     * Despite its name this only normalizes scales of joint and mesh keys; key compression is done
     * by compressModel.
     */
    private static void compressAnimations(Model model) {
        Skeleton skeleton = model.skeleton;
        if (skeleton != null) {
            int motions = skeleton.getNumMotions();
            // index -1 stands for the bind pose
            for (int motionIdx = -1; motionIdx < motions; motionIdx++) {
                Joint[] joints = (motionIdx < 0 ? skeleton.getBindPose() : skeleton.getMotion(motionIdx)).joints;
                for (Joint joint : joints) {
                    normalizeScales(joint.keys);
                }
            }
        }
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            Array<Mesh> meshes = model.getMeshes(i);
            for (Mesh mesh : meshes) {
                normalizeMeshScales(mesh);
            }
        }
        for (Model child : model.getChilds()) {
            compressAnimations(child);
        }
    }

    private static void splitSkinnedMeshes(Model model) {
        Skeleton skeleton = model.skeleton;
        if (model.skeleton != null) {
            for (int i = 0; i < model.getNumLodLevels(); i++) {
                Array<Mesh> meshes = model.getMeshes(i);
                for (Mesh mesh : meshes) {
                    splitByJoint(skeleton, mesh);
                }
            }
        }
        for (Model child : model.getChilds()) {
            splitSkinnedMeshes(child);
        }
    }

    /**
     * Recommended optimizer options for a model depending if it contains animations
     * 
     * @param model The model to optimize.
     * @return The recommended optimizer options for the passed model.
     */
    public static final Optimizer getBestOptions(Model model) {
        return getBestOptions(model.isAnimated());
    }

    /**
     * Recommended optimizer options in the specified context scene animated
     * 
     * @param animated Is the model/scene animated
     * @return The recommended optimizer options for the passed animation state.
     */
    public static final Optimizer getBestOptions(boolean animated) {
        if (animated) {
            return createDefaultOptimizer();
        } else {
            Optimizer options = createDefaultOptimizer();
            options.setRemoveAnimation(true);
            options.setTransformAll(true);
            return options;
        }
    }

    /**
     * A model with no meshes at all keeps its skeleton; otherwise it is removed only when no mesh
     * links to a joint and no vertex data is skinned.
     */
    private static final void removeUnusedSkeleton(Model model) {
        boolean skinnedModel = false;
        HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
        if (!meshes.isEmpty()) {
            for (Mesh mesh : meshes) {
                if (mesh.isLinkedToJoint()) {
                    skinnedModel = true;
                    break;
                }
            }
            if (!skinnedModel) {
                for (VertexData vData : Utils.listVertexDatas(Utils.listGeometryDatas(meshes))) {
                    if (vData.hasSkinning()) {
                        skinnedModel = true;
                        break;
                    }
                }
            }
            if (!skinnedModel) {
                model.skeleton = null;
                model.skinMatrices = null;
            }
        }
        for (Model child : model.getChilds()) {
            removeUnusedSkeleton(child);
        }
    }

    /**
     * md3 models and their children are skipped. Animations are only removed from a model with no
     * skeleton, at most one transform key, no mesh with more than one key and no morphing.
     */
    private static final void removeUnusedAnimations(Model model) {
        if (model.md3) return;

        boolean animated = false;
        KeyFrame<Transform> animKeys = model.getTransforms();
        if (model.skeleton == null && (animKeys == null || animKeys.size() <= 1)) {
            HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
            for (Mesh mesh : meshes) {
                KeyFrame<Transform> meshKeys = mesh.getTransforms();
                if (meshKeys != null && meshKeys.size() > 1) {
                    animated = true;
                    break;
                }
            }
            if (!animated) {
                for (VertexData vertices : Utils.listVertexDatas(Utils.listGeometryDatas(meshes))) {
                    if (vertices.hasMorphing() || vertices.hasMorphTargets()) {
                        animated = true;
                        break;
                    }
                }
            }
            if (!animated) {
                model.getAnimationContext().setAnimation(null);
                while (model.getNumAnimations() > 0) {
                    model.removeAnimation(0);
                }
            }
        }
        for (Model child : model.getChilds()) {
            removeUnusedAnimations(child);
        }
    }

    private static void mergeMeshesPerMaterial(Model model) {
        for (int i = 0; i < model.getNumLodLevels(); i++) {
            mergeMeshes(model.getMeshes(i));
        }
        for (Model child : model.getChilds()) {
            mergeMeshesPerMaterial(child);
        }
    }

    /**
     * Copy settings from an existing Optimizer.
     * 
     * @return The copy of the current Optimizer.
     */
    @Override
    public final Optimizer clone() {
        // Only the flag mask is copied, so the clone behaves the same and equals this instance.
        Optimizer opt = new Optimizer();
        opt.optimizations = this.optimizations;
        return opt;
    }

    /**
     * Are instances containing the exact same settings?
     * 
     * @param obj Object to compare
     * @return True if optimizer settings are the same.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Optimizer other = (Optimizer) obj;
        return (this.optimizations == other.optimizations);
    }

    /**
     * Animation compression level.
     * 
     * @return The animation compression level: -1, 0, 1 or 2.
     */
    public final int getAnimationCompressionLevel() {
        // Level coding: 0x4000 alone is 0, 0x8000 alone is 1, both bits are 2, neither is -1.
        int highBit = this.optimizations & 0x4000;
        boolean compressHigh = highBit != 0;
        int compressLow = this.optimizations & 0x8000;
        boolean compressed = compressLow != 0;
        if (compressHigh && compressed) return 2; else
        if (!compressHigh && compressed) return 1; else 
        if (compressHigh) return 0; else 
        return -1;
    }

    /**
     * The optimization flags that corresponds to optimization settings.
     * 
     * @return The optimization flags as a bit mask.
     */
    public final int getOptimizations() {
        return this.optimizations;
    }

    /**
     * Flatten the mesh hierarchy: child meshes of meshes without transform keys
     * are moved up to the model's mesh list, empty meshes are dropped.
     * 
     * @return True if the mesh hierarchy should be flattened. 
     */
    public final boolean isFlattenMeshHierarchy() {
        return (optimizations & 0x10) != 0;
    }

    /**
     * Flatten all model when:
     * <ul>
     * <li>no transformation is set on the model node</li>
     * </ul>
     * 
     * @return True if the model hierarchy should be flattened.
     */
    public final boolean isFlattenModelHierarchy() {
        return (optimizations & 8) != 0;
    }

    /**
     * Merge duplicated materials.
     * 
     * @return True if duplicated materials should be merged.
     */
    public final boolean isMergeDuplicatedMaterials() {
        return (optimizations & 0x1000) != 0;
    }

    /**
     * Merge the geometries of meshes without transform keys and without morphing
     * that share the same material and vertex layout.
     * 
     * @return True if mesh should be merged when having the same material
     * reference.
     */
    public final boolean isMergeMeshPerMaterialId() {
        return (optimizations & 0x20) != 0;
    }

    /**
     * Geometries skinned to at most one joint lose their skin data and are linked
     * to that joint instead, split into separate child meshes when needed.
     * 
     * @return True if geometries with one joint should be linked to it.
     */
    public final boolean isOptimizeVertexDataWithOneJoint() {
        return (optimizations & 0x20000) != 0;
    }

    /**
     * Together with transform all, the model is moved to the origin (bottom
     * center) while optimizing and translated back afterwards.
     * 
     * @return True if the optimize vertex range property is enabled.
     */
    public final boolean isOptimizeVertexRange() {
        return (optimizations & 0x4000000) != 0;
    }

    /**
     * Precompute the box bounding volume after the geometry was changed.
     * 
     * @return True if box volume precomputation is enabled.
     */
    public final boolean isPrecomputeBox() {
        return (optimizations & 0x400000) != 0;
    }

    /**
     * Precompute the capsule bounding volume after the geometry was changed.
     * 
     * @return True if capsule volume precomputation is enabled.
     */
    public final boolean isPrecomputeCapsule() {
        return (optimizations & 0x2000000) != 0;
    }

    /**
     * Precompute the cylinder bounding volume after the geometry was changed.
     * 
     * @return True if cylinder volume precomputation is enabled.
     */
    public final boolean isPrecomputeCylinder() {
        return (optimizations & 0x1000000) != 0;
    }

    /**
     * Precompute the sphere bounding volume after the geometry was changed.
     * 
     * @return True if sphere volume precomputation is enabled.
     */
    public final boolean isPrecomputeSphere() {
        return (optimizations & 0x800000) != 0;
    }

    /**
     * Reindex the model geometry.
     * 
     * @return True if geometry should be reindexed.
     */
    public final boolean isReindexGeometry() {
        return (optimizations & 0x800) != 0;
    }

    /**
     * Remove advanced maps from materials.
     * 
     * @return True when advanced map types should be removed from surface.
     */
    public final boolean isRemoveAdvancedMaps() {
        return (optimizations & 0x100) != 0;
    }

    /**
     * Remove animations and bake transformation on vertex data.
     * 
     * @return True if all transformation animations are baked on vertex data.
     */
    public final boolean isRemoveAnimation() {
        return (optimizations & 1) != 0;
    }

    /**
     * Remove when:
     * <ul>
     * <li>Removal of meshs without geometry</li>
     * <li>Removal of models without geometry (no own mesh)</li>
     * </ul>
     * 
     * @return True if mesh without geometry can be removed.
     */
    public final boolean isRemoveEmptyObject() {
        return (optimizations & 0x40) != 0;
    }

    /**
     * Remove hidden models, meshes and geometries, geometries with a fully
     * transparent standard material and the meshes of models culling both faces.
     * 
     * @return True if hidden objects should be removed.
     */
    public final boolean isRemoveHiddenObject() {
        return (optimizations & 0x80) != 0;
    }

    /**
     * Remove maps that are not loaded.
     * 
     * @return True if maps that are not loaded should be removed.
     */
    public final boolean isRemoveMapNotLoaded() {
        return (optimizations & 0x2000) != 0;
    }

    /**
     * Remove morph targets from all vertex data.
     * 
     * @return True if morph targets should be removed. 
     */
    public final boolean isRemoveMorphTargets() {
        return (optimizations & 0x80000) != 0;
    }

    /**
     * Remove material identifiers not referenced by any model geometry.
     * 
     * @return True if unused Materials should be removed.
     */
    public final boolean isRemoveUnusedMaterial() {
        return (optimizations & 4) != 0;
    }

    /**
     * Also remove normal, color and tangent attributes not used by the material
     * when the geometry has no surface shader.
     * 
     * @return True if these attributes should also be removed without a surface shader.
     */
    public final boolean isRemoveUnusedShaderVertexAttributes() {
        return (optimizations & 0x100000) != 0;
    }

    /**
     * Remove joints no mesh or vertex data uses, and the skeleton when it is not
     * used at all.
     * 
     * @return True if unused skeleton data should be removed. 
     */
    public final boolean isRemoveUnusedSkeletonAttributes() {
        return (optimizations & 0x10000) != 0;
    }

    /**
     * Remove texture coordinates not used by any map and normal, color and tangent
     * attributes not used by the material or shader.
     * 
     * @return True if unused vertex attributes should be removed. 
     */
    public final boolean isRemoveUnusedVertexAttributes() {
        return (optimizations & 0x400) != 0;
    }

    /**
     * Apply the static model and mesh transformations on the vertex data and the
     * skeleton; animated transformations are kept.
     * 
     * @return True if all transformation information should be applied to geometry.
     */
    public final boolean isTransformAll() {
        return (optimizations & 2) != 0;
    }

    /**
     * Apply the transformation of static mesh trees (no joint link, no animated
     * transformation, static vertex data) on their vertex data.
     * 
     * @return True if all mesh transformation information should be applied.
     */
    public final boolean isTransformStaticMesh() {
        return (optimizations & 0x40000) != 0;
    }

    /**
     * Remove any material from every geometry of the model.
     * 
     * @return True if materials should be unassigned from every geometry.
     */
    public final boolean isUnassignAllMaterials() {
        return (optimizations & 0x8000000) != 0;
    }

    /**
     * Reference materials by string keys.
     * 
     * @return True if materials should be referenced by string keys.
     */
    public final boolean isUseMaterialStringReference() {
        return (optimizations & 0x200000) != 0;
    }

    /**
     * Execute optimization operations on a model instance. 
     * 
     * @param model Instance to which all configured optimization operations should
     * be performed.
     */
    public final void optimize(Model model) {
        optimize(model, false);
    }

    /**
     * Execute optimization operations on a model instance. 
     * 
     * @param model Instance to which all configured optimization operations should
     * be performed.
     * @param minimalMove Passed to {@code Utils.moveToOrigin} when the vertex range
     * is optimized.
     */
    public final void optimize(Model model, boolean minimalMove) {
        // The vertex range step only runs together with transform all; the returned offset is
        // undone at the end, after every other step, so the baked geometry ends up back in its
        // original place.
        Vec3 translate = null;
        if (isOptimizeVertexRange() && isTransformAll()) {
            translate = Utils.moveToOrigin(model, Utils.BoxPosition.BottomCenter, minimalMove);
        }
        if (isRemoveHiddenObject()) {
            removeHiddenModel(model);
        }
        if (isUnassignAllMaterials()) {
            Utils.unassignAllMaterials(model);
        }
        if (isRemoveMapNotLoaded()) {
            Utils.removeMapsNotLoaded(model);
        }
        if (isRemoveAdvancedMaps()) {
            Utils.removeAdvancedMaps(model);
        }
        // Animations are removed before the transform bake, so the baked transforms are the static
        // poses left over by removeAnimations.
        if (isRemoveAnimation()) {
            removeAnimations(model);
        }
        if (isRemoveMorphTargets()) {
            removeMorphTargets(model);
        }
        // Transform all and transform static mesh exclude each other; transform all wins when both
        // flags are set.
        if (isTransformAll()) {
            HashSet<VertexData> sharedData = new HashSet<>();
            // Vertex data seen more than once in the whole tree is collected first, so baking
            // clones it instead of transforming the same buffer twice.
            collectSharedModelVertexData(model, sharedData, new HashSet<VertexData>());
            // The root starts with a null parent matrix, so the model's own transform is the first
            // one applied.
            applyModelTransform(model, null, sharedData);
        } else if (isTransformStaticMesh()) {
            transformStaticMeshes(model);
        }
        if (isFlattenModelHierarchy()) {
            flattenModel(model);
        }
        if (isMergeDuplicatedMaterials()) {
            Utils.mergeDuplicatedMaterials(model);
        }
        if (isUseMaterialStringReference()) {
            Utils.useMaterialStringReference(model);
        }
        if (isRemoveUnusedVertexAttributes()) {
            removeUnusedModelAttributes(model, isRemoveUnusedShaderVertexAttributes());
        }
        // Skin splitting runs before the skeleton filter, so joints that only single-joint meshes
        // now link to by name still count as used.
        if (isOptimizeVertexDataWithOneJoint()) {
            splitSkinnedMeshes(model);
        }
        if (isRemoveUnusedSkeletonAttributes()) {
            // Joints are filtered first; the skeleton is then dropped only if no mesh links to a
            // joint and no vertex data is skinned.
            filterUnusedJoints(model);
            removeUnusedSkeleton(model);
        }
        // Scale normalization always runs, whatever the flags, so near-unit scales are dropped
        // before the key frames are compressed below.
        compressAnimations(model);
        int compressionLevel = getAnimationCompressionLevel();
        // Any level outside 0..2 is folded to -1, so compressModel then only runs the -1 rule pass
        // and the type conversion of joint and morph keys.
        compressionLevel = compressionLevel == 0 || compressionLevel == 1 || compressionLevel == 2
            ? getAnimationCompressionLevel() 
            : -1;
        // Compression must come after joint filtering and skin splitting, because those steps can
        // remove joints whose keys would otherwise be compressed for nothing.
        compressModel(model, compressionLevel);
        // This runs after compression, so a model counts as animated only by what is left: more
        // than one transform key on the model or a mesh, morphing or morph targets, or a skeleton.
        removeUnusedAnimations(model);
        // Mesh flattening comes before merging, so the merger sees flat mesh lists rather than
        // nested pass-through meshes.
        if (isFlattenMeshHierarchy()) {
            flattenMeshes(model);
        }
        if (isMergeMeshPerMaterialId()) {
            mergeMeshesPerMaterial(model);
        }
        // Empty object removal comes after merging, because merging empties the source meshes it
        // drains.
        if (isRemoveEmptyObject()) {
            removeEmptyModel(model);
        }
        // Unused materials are removed only after hidden geometry, merging and empty objects are
        // gone, so materials used only by dropped geometry are removed too.
        if (isRemoveUnusedMaterial()) {
            Utils.removeUnusedMaterials(model);
        }
        if (isReindexGeometry()) {
            new MeshCleaner().compactModel(model);
        }
        // Tangents and bounding volumes are rebuilt only when a step that rewrites geometry or its
        // transforms ran.
        boolean recomputed = isFlattenMeshHierarchy() || isMergeMeshPerMaterialId() || isTransformAll() || isTransformStaticMesh();
        // With advanced maps removed there are no normal or height maps left to need tangents, so
        // this is skipped.
        if (recomputed && !isRemoveAdvancedMaps()) {
            enableTangentsRecursive(model);
        }
        if (recomputed) {
            int precomputeOptions = 0;
            if (isPrecomputeBox()) precomputeOptions |= VolumeType.BOX.volumeOptions;
            if (isPrecomputeSphere()) precomputeOptions |= VolumeType.SPHERE.volumeOptions;
            if (isPrecomputeCylinder()) precomputeOptions |= VolumeType.CYLINDER.volumeOptions;
            if (isPrecomputeCapsule()) precomputeOptions |= VolumeType.CAPSULE.volumeOptions;
            if (precomputeOptions != 0) {
                ModelReaderSettings.precomputeBv(model, precomputeOptions);
            }
        }
        // The offset is negated and applied as a model transform, which reverses the earlier move
        // to the origin; a zero offset is skipped.
        if (translate != null && !translate.isZeroVector()) {
            translate.multiply(-1f);
            Transform moveTrans = new Transform();
            moveTrans.setPosition(translate);
            model.transform(moveTrans);
        }
        // initialize always runs last, after every structural change above.
        model.initialize();
    }

    /**
     * Set the animation compression level.
     * <ul>
     * <li>-1: no compression</li>
     * <li>0, 1, 2: compression levels</li>
     * </ul> 
     * Other values act like -1.
     * 
     * @param compressionLevel Level of compression on animation motions.
     */
    public final void setAnimationCompressionLevel(int compressionLevel) {
        boolean compressHigh;
        boolean compressLow;
        switch (compressionLevel) {
            case 0:
                compressHigh = true;
                compressLow = false;
                break;
            case 1:
                compressHigh = false;
                compressLow = true;
                break;
            case 2:
                compressHigh = true;
                compressLow = true;
                break;
            default:
            case -1:
                compressHigh = false;
                compressLow = false;
                break;
        }

        // Each bit is set or cleared separately, so other flags in the mask are untouched.
        optimizations = compressHigh ? (optimizations | 0x4000) : (optimizations & ~0x4000);
        optimizations = compressLow ? (optimizations | 0x8000) : (optimizations & ~0x8000);
    }

    /**
     * Flatten the mesh hierarchy: child meshes of meshes without transform keys
     * are moved up to the model's mesh list, empty meshes are dropped.
     * 
     * @param flatten True if the mesh hierarchy should be flattened.
     */
    public final void setFlattenMeshHierarchy(boolean flatten) {
        optimizations = flatten ? (optimizations | 0x10) : (optimizations & ~0x10);
    }

    /**
     * Flatten all model when:
     * <ul>
     * <li>no transformation is set on the model node</li>
     * </ul>
     * 
     * @param flatten True if the model hierarchy should be flattened.
     */
    public final void setFlattenModelHierarchy(boolean flatten) {
        optimizations = flatten ? (optimizations | 8) : (optimizations & ~8);
    }

    /**
     * Merge duplicated materials.
     * 
     * @param merge True if duplicated materials should be merged.
     */
    public final void setMergeDuplicatedMaterials(boolean merge) {
        optimizations = merge ? (optimizations | 0x1000) : (optimizations & ~0x1000);
    }

    /**
     * Merge the geometries of meshes without transform keys and without morphing
     * that share the same material and vertex layout.
     * 
     * @param merge True if mesh should be merged when having the same material
     * reference.
     */
    public final void setMergeMeshPerMaterialId(boolean merge) {
        optimizations = merge ? (optimizations | 0x20) : (optimizations & ~0x20);
    }

    /**
     * Enable or disable all operations at once from a bit mask value.
     * 
     * @param optimizations Bit mask value to flag operations.
     */
    public final void setOptimizations(int optimizations) {
        this.optimizations = optimizations;
    }

    /**
     * Geometries skinned to at most one joint lose their skin data and are linked
     * to that joint instead, split into separate child meshes when needed.
     * 
     * @param optimize True if geometries with one joint should be linked to it.
     */
    public final void setOptimizeVertexDataWithOneJoint(boolean optimize) {
        optimizations = optimize ? (optimizations | 0x20000) : (optimizations & ~0x20000);
    }

    /**
     * Together with transform all, the model is moved to the origin (bottom
     * center) while optimizing and translated back afterwards.
     * 
     * @param optimize True if the optimize vertex range property will be enabled.
     */
    public final void setOptimizeVertexRange(boolean optimize) {
        optimizations = optimize ? (optimizations | 0x4000000) : (optimizations & ~0x4000000);
    }

    /**
     * Precompute the box bounding volume after the geometry was changed.
     * 
     * @param precompute True if box volume precomputation should be enabled.
     */
    public final void setPrecomputeBox(boolean precompute) {
        optimizations = precompute ? (optimizations | 0x400000) : (optimizations & ~0x400000);
    }

    /**
     * Precompute the capsule bounding volume after the geometry was changed.
     * 
     * @param precompute True if capsule volume precomputation should be enabled.
     */
    public final void setPrecomputeCapsule(boolean precompute) {
        optimizations = precompute ? (optimizations | 0x2000000) : (optimizations & ~0x2000000);
    }

    /**
     * Precompute the cylinder bounding volume after the geometry was changed.
     * 
     * @param precompute True if the cylinder volume precomputation should be enabled.
     */
    public final void setPrecomputeCylinder(boolean precompute) {
        optimizations = precompute ? (optimizations | 0x1000000) : (optimizations & ~0x1000000);
    }

    /**
     * Precompute the sphere bounding volume after the geometry was changed.
     * 
     * @param precompute True if sphere volume precomputation should be enabled.
     */
    public final void setPrecomputeSphere(boolean precompute) {
        optimizations = precompute ? (optimizations | 0x800000) : (optimizations & ~0x800000);
    }

    /**
     * Reindex the model geometry.
     * 
     * @param reindex True if geometry should be reindexed.
     */
    public final void setReindexGeometry(boolean reindex) {
        optimizations = reindex ? (optimizations | 0x800) : (optimizations & ~0x800);
    }

    /**
     * Remove advanced maps from materials.
     * 
     * @param removeAdvanced True when advanced map types should be removed from surface.
     */
    public final void setRemoveAdvancedMaps(boolean removeAdvanced) {
        optimizations = removeAdvanced ? (optimizations | 0x100) : (optimizations & ~0x100);
    }

    /**
     * Remove animations and bake transformation on vertex data.
     * 
     * @param removeAnimations True if all transformation animations should be baked on vertex data.
     */
    public final void setRemoveAnimation(boolean removeAnimations) {
        optimizations = removeAnimations ? (optimizations | 1) : (optimizations & ~1);
    }

    /**
     * Remove when:
     * <ul>
     * <li>Removal of meshs without geometry</li>
     * <li>Removal of models without geometry (no own mesh)</li>
     * </ul>
     * 
     * @param removeEmpty True if mesh without geometry can be removed.
     */
    public final void setRemoveEmptyObject(boolean removeEmpty) {
        optimizations = removeEmpty ? (optimizations | 0x40) : (optimizations & ~0x40);
    }

    /**
     * Remove hidden models, meshes and geometries, geometries with a fully
     * transparent standard material and the meshes of models culling both faces.
     * 
     * @param removeHidden True if hidden objects should be removed.
     */
    public final void setRemoveHiddenObject(boolean removeHidden) {
        optimizations = removeHidden ? (optimizations | 0x80) : (optimizations & ~0x80);
    }

    /**
     * Remove maps that are not loaded.
     * 
     * @param removeMaps True if maps that are not loaded should be removed.
     */
    public final void setRemoveMapNotLoaded(boolean removeMaps) {
        optimizations = removeMaps ? (optimizations | 0x2000) : (optimizations & ~0x2000);
    }

    /**
     * Remove morph targets from all vertex data.
     * 
     * @param removeMorphs True if morph targets should be removed. 
     */
    public final void setRemoveMorphTargets(boolean removeMorphs) {
        optimizations = removeMorphs ? (optimizations | 0x80000) : (optimizations & ~0x80000);
    }

    /**
     * Remove material identifiers not referenced by any model geometry.
     * 
     * @param removeUnusedMaterials True if unused Materials should be removed.
     */
    public final void setRemoveUnusedMaterial(boolean removeUnusedMaterials) {
        optimizations = removeUnusedMaterials ? (optimizations | 4) : (optimizations & ~4);
    }

	/**
	 * Also remove normal, color and tangent attributes not used by the material
	 * when the geometry has no surface shader.
	 *  
	 * @param removeAny True if these attributes should also be removed without a surface shader.
	 */
    public final void setRemoveUnusedShaderVertexAttributes(boolean removeAny) {
        optimizations = removeAny ? (optimizations | 0x100000) : (optimizations & ~0x100000);
    }

    /**
     * Remove joints no mesh or vertex data uses, and the skeleton when it is not
     * used at all.
     * 
     * @param removeUnused True if unused skeleton data should be removed.
     */
    public final void setRemoveUnusedSkeletonAttributes(boolean removeUnused) {
        optimizations = removeUnused ? (optimizations | 0x10000) : (optimizations & ~0x10000);
    }

    /**
     * Remove texture coordinates not used by any map and normal, color and tangent
     * attributes not used by the material or shader.
     * 
     * @param removeUnused True if unused vertex attributes should be removed.
     */
    public final void setRemoveUnusedVertexAttributes(boolean removeUnused) {
        optimizations = removeUnused ? (optimizations | 0x400) : (optimizations & ~0x400);
    }

    /**
     * Apply the static model and mesh transformations on the vertex data and the
     * skeleton; animated transformations are kept.
     * 
     * @param transform True if all transformation information should be applied to geometry.
	 */
    public final void setTransformAll(boolean transform) {
        optimizations = transform ? (optimizations | 2) : (optimizations & ~2);
    }

    /**
     * Apply the transformation of static mesh trees (no joint link, no animated
     * transformation, static vertex data) on their vertex data.
     * 
     * @param transform True if all mesh transformation information should be applied.
     */
    public final void setTransformMesh(boolean transform) {
        optimizations = transform ? (optimizations | 0x40000) : (optimizations & ~0x40000);
    }

    /**
     * Remove any material from every geometry of the model.
     * 
     * @param unassign True if Material should not be assigned on every geometry.
     */
    public final void setUnassignAllMaterials(boolean unassign) {
        optimizations = unassign ? (optimizations | 0x8000000) : (optimizations & ~0x8000000);
    }

    /**
     * Reference materials by string keys.
     * 
     * @param useStringReference True if materials should be referenced by string keys.
     */
    public final void setUseMaterialStringReference(boolean useStringReference) {
        optimizations = useStringReference ? (optimizations | 0x200000) : (optimizations & ~0x200000);
    }

    /**
     * offsets[i] is the first merged vertex index of vertices[i]. For example, sizes 4, 6 and 3
     * give offsets 0, 4 and 10. A null entry gets the current offset and adds nothing.
     */
    static final class VertexDataOffsets {

        final Array<VertexData> vertices;
        final int[] offsets;

        public VertexDataOffsets(Array<VertexData> vertices) {
            this.vertices = vertices;
            int l = vertices.size();
            offsets = new int[l];
            int offset = 0;
            for (int i = 0; i < l; i++) {
                VertexData vData = vertices.get(i);
                offsets[i] = offset;
                if (vData != null) {
                    offset += vData.positions.length;
                }
            }
        }
    }

    static final class GeometryEntry {

        final String meshName;
        final GeometryData geometry;

        public GeometryEntry(String meshName, GeometryData geometry) {
            this.meshName = meshName;
            this.geometry = geometry;
        }
    }

    /**
     * Geometries merge only when material, texture coordinate, normal and skinning presence,
     * tangent orientation and joint link all match. The hash is computed once, so the fields must
     * not change.
     */
    static final class MergeKey {

        private final Object materialKey;
        private final boolean hasTexCoords;
        private final boolean hasTexCoords2;
        private final boolean hasNormals;
        private final boolean hasSkinning;
        final int tangentOrientation;
        final String linkToJoint;

        private final int hash;

        public MergeKey(Object materialKey, boolean hasTexCoords, boolean hasTexCoords2, boolean hasNormals, boolean hasSkinning, int tangentOrientation, String linkToJoint) {
            this.materialKey = materialKey;
            this.hasTexCoords = hasTexCoords;
            this.hasTexCoords2 = hasTexCoords2;
            this.hasNormals = hasNormals;
            this.hasSkinning = hasSkinning;
            this.tangentOrientation = tangentOrientation;
            this.linkToJoint = linkToJoint;

            long result = (materialKey == null ? 0 : materialKey.hashCode()) + 31L + 1L;
            result += result * 31L + (hasTexCoords ? 1 : 0);
            result += result * 31L + (hasTexCoords2 ? 1 : 0);
            result += result * 31L + (hasNormals ? 1 : 0);
            result += result * 31L + (hasSkinning ? 1 : 0);
            result += result * 31L + tangentOrientation;
            if (linkToJoint != null) {
                result += 31L * result + linkToJoint.hashCode();
            }
            this.hash = (int) (result ^ (result >> 32));
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            MergeKey other = (MergeKey) obj;
            return Objects.equals(materialKey, other.materialKey)
                && hasTexCoords == other.hasTexCoords
                && hasTexCoords2 == other.hasTexCoords2
                && hasNormals == other.hasNormals
                && hasSkinning == other.hasSkinning
                && tangentOrientation == other.tangentOrientation
                && Objects.equals(linkToJoint, other.linkToJoint);
        }

        @Override
        public final int hashCode() {
            return hash;
        }
    }

    static final class GeometryMerger {

        private int mergeCounter = 0;
        private final HashMap<MergeKey, Array<GeometryEntry>> groups = new HashMap<>();

        public GeometryMerger() {
        }

        /**
         * Positions, texture coordinates, normals and skin are concatenated in entry order and
         * face indices are shifted by each entry's vertex offset. The result copies the first
         * geometry's other settings and is made visible, not culled and without bounding volume
         * drawing. Colors and tangents are not copied.
         */
        private static GeometryData buildMergedGeometry(Array<GeometryEntry> entries, MergeKey key) {
            int l = entries.size();
            GeometryEntry firstEntry = entries.get(0);
            Array<VertexData> vertices = new Array<>(l);
            int faceCount = 0;

            for (GeometryEntry entry : entries) {
                GeometryData geometry = entry.geometry;
                faceCount += geometry.getFaceData().faces.getNumFaces();
                vertices.add(geometry.getVertices());
            }

            VertexDataOffsets offsets = new VertexDataOffsets(vertices);
            l = offsets.vertices.size();
            int positionCount = 0;
            int texcoordCount = 0;
            int texcoord2Count = 0;
            int normalCount = 0;
            int skinCount = 0;
            for (int i = 0; i < l; i++) {
                VertexData vData = offsets.vertices.get(i);
                if (vData != null) {
                    if (vData.positions != null) positionCount += vData.positions.length;
                    if (vData.texCoords != null) texcoordCount += vData.texCoords.length;
                    if (vData.texCoords2 != null) texcoord2Count += vData.texCoords2.length;
                    if (vData.normals != null) normalCount += vData.normals.length;
                    if (vData.skin != null) skinCount += vData.skin.skinVertices.length;
                }
            }

            VertexData vData = new VertexData();
            if (positionCount > 0) vData.positions = new Vec3Array(positionCount);
            if (texcoordCount > 0) vData.texCoords = new Vec2Array(texcoordCount);
            if (texcoord2Count > 0) vData.texCoords2 = new Vec2Array(texcoord2Count);
            if (normalCount > 0) vData.normals = new Vec3Array(normalCount);
            if (skinCount > 0) vData.skin = new SkinData(skinCount);

            int posOffset = 0;
            int texOffset = 0;
            int tex2Offset = 0;
            int normOffset = 0;
            int skinOffset = 0;
            for (int i = 0; i < l; i++) {
                VertexData source = offsets.vertices.get(i);
                if (source != null) {
                    if (source.positions != null) {
                        vData.positions.setElements(source.positions, 0, posOffset);
                        posOffset += source.positions.length;
                    }
                    if (source.texCoords != null) {
                        vData.texCoords.setElements(source.texCoords, 0, texOffset);
                        texOffset += source.texCoords.length;
                    }
                    if (source.texCoords2 != null) {
                        vData.texCoords2.setElements(source.texCoords2, 0, tex2Offset);
                        tex2Offset += source.texCoords2.length;
                    }
                    if (source.normals != null) {
                        vData.normals.setElements(source.normals, 0, normOffset);
                        normOffset += source.normals.length;
                    }
                    if (source.skin != null) {
                        vData.skin.skinVertices.setElements(source.skin.skinVertices, 0, skinOffset);
                        skinOffset += source.skin.skinVertices.length;
                    }
                }
            }

            Faces mergedFaces = new Faces(faceCount);
            int[] src3 = new int[3];
            int[] dst3 = new int[3];
            int faceIndex = 0;
            int vertexOffsetIndex = 0;
            for (GeometryEntry entry : entries) {
                Faces source = entry.geometry.getFaceData().faces;
                for (int f = 0; f < source.getNumFaces(); f++) {
                    source.get(f, src3);
                    for (int i = 0; i < 3; i++) {
                        int idx = src3[i];
                        // Face indices are offset by positions only, so every entry's other
                        // attributes must match its position count for the merged indices to line
                        // up.
                        dst3[i] = offsets.offsets[vertexOffsetIndex] + idx;
                    }
                    mergedFaces.set(faceIndex++, dst3);
                }
                vertexOffsetIndex++;
            }

            FaceData faceData = new FaceData(mergedFaces, vData);
            faceData.tangentOrientation = key.tangentOrientation;
            GeometryData geometry = firstEntry.geometry.with(faceData);
            geometry.setVisible(true);
            geometry.setCulled(false);
            geometry.setDrawBoundingVolume(false);
            return geometry;
        }

        /**
         * Each group becomes one new mesh linked to the group's joint. A single-entry group reuses
         * its geometry and, when given, the original mesh name. Names come from a counter that
         * runs across all groups of this merger.
         */
        public final void appendMergedMeshes(Array<Mesh> result) {
            for (HashMap.Entry<MergeKey, Array<GeometryEntry>> entry : groups.entrySet()) {
                MergeKey key = entry.getKey();
                Array<GeometryEntry> entries = entry.getValue();
                GeometryEntry firstEntry = entries.get(0);

                Mesh newMesh = new Mesh();
                newMesh.name = "merged-" + mergeCounter++;
                newMesh.setLinkToJoint(key.linkToJoint);

                GeometryData geometry;
                if (entries.size() == 1) {
                    if (firstEntry.meshName != null) newMesh.name = firstEntry.meshName;
                    geometry = firstEntry.geometry;
                } else {
                    geometry = buildMergedGeometry(entries, key);
                }

                newMesh.addGeometry(geometry);
                result.add(newMesh);
            }
        }

        public final void addGeometry(String meshName, GeometryData geometry, String linkToJoint) {
            Object materialKey = geometry.getMaterialKey();
            VertexData vData = geometry.getVertices();
            boolean hasTex0 = vData.hasTexCoords();
            boolean hasTex1 = vData.hasTexCoords2();
            boolean hasNormal = vData.hasNormals();
            boolean hasSkinning = vData.hasSkinning();
            // Tangent orientation only separates groups when normals are present; without normals
            // it is always 0.
            int tangentOrientation = hasNormal ? geometry.getFaceData().tangentOrientation : 0;
            MergeKey groupKey = new MergeKey(materialKey, hasTex0, hasTex1, hasNormal, hasSkinning, tangentOrientation, linkToJoint);
            Array<GeometryEntry> slot = groups.get(groupKey);
            if (slot == null) {
                slot = new Array<>();
                groups.put(groupKey, slot);
            }
            slot.add(new GeometryEntry(meshName, geometry));
        }
    }
}
