/*
 * Static helpers that search, count, collect, edit and size a tree of models. Each model holds
 * mesh trees per LOD level, child models, a material list, animations and an optional skeleton,
 * and the helpers walk these trees recursively. Queries gather results into HashSets, so an
 * instance reached through several models or LODs is visited or counted once. Edits keep each
 * geometry's material key, either an Integer index into its model's list or a String name,
 * matching the material lists after removals, merges, renames and LOD merges. Removing a transform
 * key shifts animation frame ranges and then filters key frames for every LOD level.
 */
package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.camera.IViewable;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureList;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

@SuppressWarnings("javadoc")
public final class Utils {

    /**
     * Picks which point of the object's axis-aligned visible box moveToOrigin moves to the origin:
     * Origin uses the box minimum, Center the box center, and BottomCenter the center with its up
     * coordinate taken from the minimum.
     */
    public static enum BoxPosition {
        Origin,
        Center,
        BottomCenter;

        BoxPosition() {}
    }

    /**
     * Builds a Motion from the skeleton motion named by aminfo.skeletonMotion and every morph
     * motion named in aminfo.morphMotions. Names the model cannot resolve are skipped without
     * error. Returns null when neither a joint motion nor any morph motion was found, so callers
     * must handle null. A model without a skeleton can still yield a Motion from morph motions
     * alone.
     */
    public static final Motion extractMotion(Model model, Animation aminfo) {
        
        final Array<MorphMotion> motions;
        final JointMotion jointMotion;
        Skeleton skeleton = model.skeleton;
        
        // Joint motion
        if (skeleton != null && aminfo.skeletonMotion != null) {
            jointMotion = skeleton.getMotion(aminfo.skeletonMotion);
        } else {
            jointMotion = null;
        }
        
        // Morph motion
        motions = new Array<>();
        for (String name : aminfo.morphMotions) {
            MorphMotion motion = model.getMorphMotion(name);
            if (motion != null) {
                motions.add(motion);
            }
        }
        
        // Ready
        if (jointMotion == null && motions.isEmpty()) {
            return null;
        } else {
            // The morph list is copied into an exactly sized array for the Motion constructor; it
            // may have zero length when only a joint motion exists.
            MorphMotion[] ret = new MorphMotion[motions.size()];
            motions.toArray(ret);
            return new Motion(aminfo, jointMotion, ret);
        }
    }

    /**
     * Names are compared with Objects.equals, so a null motion name matches animations whose
     * skeletonMotion is null. The loop runs from the last index down, so results come out in
     * reverse model order. Throws IllegalStateException when the model has no skeleton.
     */
    public static final Array<Animation> getAnimations(Model model, JointMotion motion) {
        if (model.skeleton == null) {
            throw new IllegalStateException();
        }

        String motionName = motion.getName();
        Array<Animation> animations = new Array<>();

        for (int i = model.getNumAnimations() - 1; i >= 0; --i) {
            Animation anim = model.getAnimation(i);
            String jointName = anim.skeletonMotion;

            if (Objects.equals(motionName, jointName)) {
                animations.add(anim);
            }
        }

        return animations;
    }

    /**
     * Snapshot of the model's animations in index order; removeAnimationsRecursive uses it as the
     * set of animations still present after removals.
     */
    public static final Animation[] getAnimations(Model model) {
        int count = model.getNumAnimations();
        Animation[] anims = new Animation[count];
        
        for (int i = 0; i < count; ++i) {
            anims[i] = model.getAnimation(i);
        }
        
        return anims;
    }

    /**
     * Borrows a matrix from MemoryStack to hold the view's look-at, delegates to the matrix
     * overload, and hands the matrix back with freeMat before returning, so each useMat is paired
     * with one freeMat.
     */
    public static final float getDistanceToViewAlongForwardAxis(IViewable viewable, Vec3 point) {
        Mat4x4 mat = MemoryStack.useMat();
        viewable.getLookAt(mat);
        float dist = getDistanceToViewAlongForwardAxis(mat, point);
        MemoryStack.freeMat(mat);
        return dist;
    }

    public static final float getDistanceToViewAlongForwardAxis(Mat4x4 lookAt, Vec3 point) {
        // Two temporaries are borrowed; the difference of view position and point is written back
        // into viewPos so no third vector is needed, then it is dotted with the forward axis. Both
        // temporaries are freed before the distance is returned.
        Vec3 viewPos = MemoryStack.useVec3();
        Vec3 viewForward = MemoryStack.useVec3();
        lookAt.getLookAtPosition(viewPos);
        lookAt.getLookAtForward(viewForward);
        viewPos.subtract(point, viewPos);
        float dist = viewPos.dot(viewForward);
        MemoryStack.freeVec3(viewPos);
        MemoryStack.freeVec3(viewForward);
        return dist;
    }

    /**
     * Resolves a material key to an index. An Integer is returned as it is. An AssetKey is reduced
     * to its name and then handled like a String. A String is matched against material names in
     * index order, and the first match wins. Other types, or no match, give -1. Example: key
     * "stone" with materials [wood, stone] returns 1.
     */
    public static final int getMaterialIndex(Model model, Object materialKey) {
        if (materialKey instanceof Integer) {
            return (Integer)materialKey;
            
        } else {
            if (materialKey instanceof AssetKey) {
                materialKey = ((AssetKey)materialKey).name;
            }
            
            if (materialKey instanceof String) {
                String key = (String)materialKey;
                int count = model.getNumMaterials();
                
                for (int i = 0; i < count; ++i) {
                    String name = model.getMaterial(i).getName();
                    
                    if (key.equals(name)) {
                        return i;
                    }
                }
            }
            
            return -1;
        }
    }

    /**
     * Depth-first preorder search in which the node itself is checked before its children, so the
     * first match in that order is returned. meshName.equals is called on each node, so meshName
     * must not be null.
     */
    public static final Mesh getMesh(Mesh node, String meshName) {
        if (meshName.equals(node.name)) {
            return node;
        } else {
            for (Mesh child : node.getChilds()) {
                child = getMesh(child, meshName);
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * Searches the given LOD level of this model before recursing into child models, so a mesh
     * owned by this model wins over a same-named mesh in a child.
     */
    public static final Mesh getMesh(Model model, String meshName, int lod) {
        for (Mesh mesh : model.getMeshes(lod)) {
            mesh = getMesh(mesh, meshName);
            if (mesh != null) {
                return mesh;
            }
        }
        
        for (Model child : model.getChilds()) {
            Mesh mesh = getMesh(child, meshName, lod);
            if (mesh != null) {
                return mesh;
            }
        }
        
        return null;
    }

    /**
     * Finds the mesh whose geometry list holds this exact instance (compared with ==), across
     * every LOD level of the model and its child models. listMeshes returns a HashSet, so when a
     * geometry is shared by several meshes, which one is returned is not fixed.
     */
    public static final Mesh getMeshParent(Model model, GeometryData geometry) {
        Iterable<Mesh> meshes = listMeshes(model, -1, true);
        
        for (Mesh mesh : meshes) {
            for (GeometryData geom : mesh.getGeometries()) {
                if (geom == geometry) {
                    return mesh;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the mesh that holds mesh as a direct child. A top-level mesh makes findParentMesh
     * return its null starting parent, and the search goes on, so null means either not found or
     * top-level. Every LOD level is checked before child models are.
     */
    public static final Mesh getMeshParent(Model model, Mesh mesh) {
        Mesh found;
        
        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            for (Mesh child : model.getMeshes(i)) {
                found = findParentMesh(null, child, mesh);
                if (found != null) {
                    return found;
                }
            }
        }
        
        for (Model child : model.getChilds()) {
            found = getMeshParent(child, mesh);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }

    /**
     * Depth-first preorder over the model tree. current.name.equals is used, so every visited
     * model must have a non-null name.
     */
    public static final Model getModel(Model current, String modelName) {
        if (current.name.equals(modelName)) {
            return current;
        } else {
            for (Model child : current.getChilds()) {
                child = getModel(child, modelName);
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * Returns the model that contains the given mesh.
     */
    public static Model getModelParent(Model model, Mesh mesh) {
        // Each LOD level of this model is checked with containsMesh, which descends through child
        // meshes. Only then are child models searched, so the first owner in preorder is returned.
        Model ret;

        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            if (containsMesh(model.getMeshes(i), mesh)) {
                return model;
            }
        }

        for (Model child : model.getChilds()) {
            ret = getModelParent(child, mesh);
            if (ret != null) {
                return ret;
            }
        }

        return null;
    }

    /**
     * Returns number of textures with diffuse alpha channel.
     */
    public static final int getNumTextureWithDiffuseAlphaChannel(Model model) {
        // Counts per surface rather than per texture: every surface of every distinct material in
        // the tree whose diffuse map has a texture ID with alpha adds one. A texture used by two
        // surfaces therefore counts twice. A material shared by several models counts once because
        // listMaterials returns a set.
        int count = 0;

        for (MaterialStandard mtl : listMaterials(model, true)) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();
                Map map = maps.get(Map.MapType.Diffuse);

                if (map != null) {
                    TextureID textureID = map.getTextureID();

                    if (textureID != null && textureID.hasAlphaChannel()) {
                        count += 1;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Counts descendants only, not the mesh itself: each child adds 1 plus its own descendants.
     * Example: children A and B, where A has one child, gives (0+1+1)+(0+1)=3.
     */
    public static int getNumTotalChilds(Mesh mesh) {
        Array<Mesh> meshes = mesh.getChilds();
        int count = 0;

        for (int i = 0; i < meshes.size(); ++i) {
            mesh = meshes.get(i);
            count += getNumTotalChilds(mesh) + 1;
        }

        return count;
    }

    /**
     * Sums the face counts of this mesh and every descendant mesh, depth-first.
     */
    public static int getNumTotalFaces(Mesh mesh) {
        Array<Mesh> meshes = mesh.getChilds();
        int count = mesh.getNumFaces();

        for (int i = 0; i < meshes.size(); ++i) {
            mesh = meshes.get(i);
            count += getNumTotalFaces(mesh);
        }

        return count;
    }

    /**
     * Sums faces over the given LOD level of this model and, recursively, the same LOD level of
     * each child model. The same lod value is passed down unchanged.
     */
    public static int getNumTotalFaces(Model model, int lod) {
        Array<Mesh> meshes = model.getMeshes(lod);
        int count = 0;

        for (int i = 0; i < meshes.size(); ++i) {
            Mesh mesh = meshes.get(i);
            count += getNumTotalFaces(mesh);
        }

        Array<Model> childs = model.getChilds();

        for (int i = 0; i < childs.size(); ++i) {
            Model child = childs.get(i);
            count += getNumTotalFaces(child, lod);
        }

        return count;
    }

    /**
     * Counts geometries on this mesh plus every descendant mesh.
     */
    public static int getNumTotalGeometries(Mesh mesh) {
        Array<Mesh> meshes = mesh.getChilds();
        int count = mesh.getNumGeometries();

        for (int i = 0; i < meshes.size(); ++i) {
            mesh = meshes.get(i);
            count += getNumTotalGeometries(mesh);
        }

        return count;
    }

    /**
     * Counts meshes at one LOD level across the model tree. Example: two top-level meshes, one of
     * them with a single child, plus a child model with one mesh, gives (0+1)+(1+1)+(0+1)=4.
     */
    public static int getNumTotalMeshes(Model model, int lod) {
        Array<Mesh> meshes = model.getMeshes(lod);
        int count = 0;

        for (int i = 0; i < meshes.size(); ++i) {
            Mesh mesh = meshes.get(i);
            // Every descendant of each top-level mesh is counted here, plus the mesh itself.
            count += getNumTotalChilds(mesh) + 1;
        }

        Array<Model> childs = model.getChilds();

        for (int i = 0; i < childs.size(); ++i) {
            Model child = childs.get(i);
            count += getNumTotalMeshes(child, lod);
        }

        return count;
    }

    /**
     * Sums vertex counts of this mesh and all descendants.
     */
    public static int getNumTotalVertices(Mesh mesh) {
        Array<Mesh> meshes = mesh.getChilds();
        int count = mesh.getNumVertices();

        for (int i = 0; i < meshes.size(); ++i) {
            mesh = meshes.get(i);
            count += getNumTotalVertices(mesh);
        }

        return count;
    }

    /**
     * Vertex total at one LOD level across this model and all child models, built the same way as
     * the face total.
     */
    public static int getNumTotalVertices(Model model, int lod) {
        Array<Mesh> meshes = model.getMeshes(lod);
        int count = 0;

        for (int i = 0; i < meshes.size(); ++i) {
            Mesh mesh = meshes.get(i);
            count += getNumTotalVertices(mesh);
        }

        Array<Model> childs = model.getChilds();

        for (int i = 0; i < childs.size(); ++i) {
            Model child = childs.get(i);
            count += getNumTotalVertices(child, lod);
        }

        return count;
    }

    /**
     * True only when every distinct material in the tree has receive light set on its default
     * surface; other surfaces are not checked. A tree with no materials gives true.
     */
    public static final boolean isMaterialsReceiveLighting(Model model) {
        Iterable<MaterialStandard> mtls = listMaterials(model, true);

        for (MaterialStandard mtl : mtls) {
            SurfaceStandard surface = mtl.getSurfaceDefault();

            if (!surface.isReceiveLight()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rule as isMaterialsReceiveLighting, but checks the two-sided flag of each default
     * surface; an empty material set gives true.
     */
    public static final boolean isMaterialsTwoSided(Model model) {
        Iterable<MaterialStandard> mtls = listMaterials(model, true);

        for (MaterialStandard mtl : mtls) {
            SurfaceStandard surface = mtl.getSurfaceDefault();

            if (!surface.isTwoSided()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gathers the diffuse map of every surface of every given material; equal maps collapse into
     * one entry in the set.
     */
    public static final HashSet<Map> listDiffuseMaps(Iterable<? extends IMaterial> impl_materials) {
        HashSet<Map> set = new HashSet<>();

        for (IMaterial mtl : impl_materials) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();
                Map diffuse = maps.get(Map.MapType.Diffuse);

                if (diffuse != null) {
                    set.add(diffuse);
                }
            }
        }

        return set;
    }

    /**
     * Like listDiffuseMaps, but stores each diffuse map's texture name, so maps that share a
     * texture name give a single entry.
     */
    public static final HashSet<String> listDiffuseTextures(Iterable<? extends IMaterial> impl_materials) {
        HashSet<String> set = new HashSet<>();

        for (IMaterial mtl : impl_materials) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();
                Map diffuse = maps.get(Map.MapType.Diffuse);

                if (diffuse != null) {
                    set.add(diffuse.getTextureName());
                }
            }
        }

        return set;
    }

    /**
     * Collects every map whose type is not Diffuse from all surfaces of the given materials.
     */
    public static final HashSet<Map> listExceptDiffuseMaps(Iterable<MaterialStandard> iterable) {
        HashSet<Map> set = new HashSet<>();

        for (IMaterial mtl : iterable) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();

                for (Map map : maps) {
                    if (map.type != Map.MapType.Diffuse) {
                        set.add(map);
                    }
                }
            }
        }

        return set;
    }

    /**
     * Texture-name counterpart of listExceptDiffuseMaps; non-diffuse maps sharing a name give one
     * entry.
     */
    public static final HashSet<String> listExceptDiffuseTextures(Iterable<MaterialStandard> iterable) {
        HashSet<String> set = new HashSet<>();

        for (IMaterial mtl : iterable) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();

                for (Map map : maps) {
                    if (map.type != Map.MapType.Diffuse) {
                        set.add(map.getTextureName());
                    }
                }
            }
        }

        return set;
    }

    /**
     * Union of the geometries of the given meshes; a geometry shared by several meshes appears
     * once, which lets memoryUsage size it once and unassignAllMaterials touch it once.
     */
    public static final HashSet<GeometryData> listGeometryDatas(Iterable<Mesh> meshes) {
        HashSet<GeometryData> set = new HashSet<>();

        for (Mesh mesh : meshes) {
            for (GeometryData geom : mesh.getGeometries()) {
                set.add(geom);
            }
        }

        return set;
    }

    /**
     * Collects every map of every type from all surfaces of the given materials.
     */
    public static final HashSet<Map> listMaps(Iterable<? extends IMaterial> model) {
        HashSet<Map> set = new HashSet<>();

        for (IMaterial mtl : model) {
            for (ISurface surface : mtl.getSurfaces()) {
                MapList maps = surface.getMapList();

                for (Map map : maps) {
                    set.add(map);
                }
            }
        }

        return set;
    }

    /**
     * Returns the material list of this model and, when includeAllChilds is set, of all
     * descendants as one set, so a material instance listed by several models appears once. Most
     * setters and queries here iterate this set and so change or count a shared material once.
     */
    public static final HashSet<MaterialStandard> listMaterials(Model model, boolean includeAllChilds) {
        HashSet<MaterialStandard> set = new HashSet<>();
        collectMaterials(model, includeAllChilds, set);
        return set;
    }

    /**
     * Looks only at this model's own materials (child models are not visited) and only at the
     * default surface. Textures are compared by identity, and break stops at the first matching
     * map, so each material is added at most once.
     */
    public static final HashSet<MaterialStandard> listMaterialsUsing(Model model, Texture impl_texture) {
        HashSet<MaterialStandard> set = new HashSet<>();

        for (int i = 0, count = model.getNumMaterials(); i < count; ++i) {
            MaterialStandard mtl = model.getMaterial(i);
            SurfaceStandard surface = mtl.getSurfaceDefault();
            MapList maps = surface.getMapList();

            for (Map map : maps) {
                if (map.getTexture() == impl_texture) {
                    set.add(mtl);
                    break;
                }
            }
        }

        return set;
    }

    /**
     * The mesh itself plus every descendant mesh.
     */
    public static HashSet<Mesh> listMeshes(Mesh mesh) {
        HashSet<Mesh> set = new HashSet<>();
        collectMeshTree(mesh, set);
        return set;
    }

    /**
     * Collects all meshes of given LOD levels.
     * 
     * @param model
     * Source 3D model which contains meshes.
     * 
     * @param lodLevel
     * Which LOD meshes to include. Specify {@code -1} for including all levels.
     * 
     * @param usingChilds
     * Include child models too.
     */
    public static final HashSet<Mesh> listMeshes(Model model, int lodLevel, boolean usingChilds) {
        // With usingChilds the model and all its descendant models are gathered first; otherwise a
        // one-element set holds this model. collectMeshes then walks the mesh trees of each.
        HashSet<Model> models;

        if (usingChilds) {
            models = listModels(model);
        } else {
            models = new HashSet<>();
            models.add(model);
        }

        return collectMeshes(models, lodLevel);
    }

    /**
     * Keeps each input mesh that has at least one geometry whose material is this exact instance;
     * break stops at the first match. Child meshes are not visited, so only meshes already in
     * input can be returned.
     */
    public static HashSet<Mesh> listMeshesUsing(HashSet<Mesh> input, IMaterial impl_material) {
        HashSet<Mesh> result = new HashSet<>();

        for (Mesh mesh : input) {
            for (int i = 0, count = mesh.getNumGeometries(); i < count; ++i) {
                GeometryData geom = mesh.getGeometries().get(i);

                if (geom.getMaterial() == impl_material) {
                    result.add(mesh);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * A null model gives an empty set; otherwise the set holds the model and every descendant.
     */
    public static final HashSet<Model> listModels(Model current) {
        HashSet<Model> set = new HashSet<>();

        if (current != null) {
            collectModels(current, set);
        }

        return set;
    }

    /**
     * Adds the nodes reachable through inputs from the key frame node, skeleton graph and morph
     * graph into the caller's set; collectGraphNodes skips null roots, and nodes shared between
     * graphs are stored once.
     */
    public static final void listNodes(AnimGraph animGraph, HashSet<GraphNode> collector) {
        collectGraphNodes(animGraph.getKeyFrameNode(), collector);
        collectGraphNodes(animGraph.getSkeletonGraph(), collector);
        collectGraphNodes(animGraph.getMorphGraph(), collector);
    }

    /**
     * Collects the texture name of every map on every surface of the given materials, whatever the
     * map type.
     */
    public static final HashSet<String> listTextures(Iterable<? extends IMaterial> iterable) {
        HashSet<String> set = new HashSet<>();

        for (IMaterial matter : iterable) {
            for (ISurface surface : matter.getSurfaces()) {
                MapList maps = surface.getMapList();

                for (Map map : maps) {
                    set.add(map.getTextureName());
                }
            }
        }

        return set;
    }

    /**
     * For each geometry, adds its vertex data and, when present, every morph frame and every morph
     * target vertex data, so memoryUsage also sizes morph buffers. Shared instances appear once.
     */
    public static final HashSet<VertexData> listVertexDatas(Iterable<GeometryData> geometries) {
        HashSet<VertexData> set = new HashSet<>();

        for (GeometryData geom : geometries) {
            VertexData data = geom.getVertices();

            set.add(data);

            // Morph frames
            if (data.hasMorphing()) {
                MorphData morph = data.morph;
                for (VertexData other : morph.getFrameVertexDatas()) {
                    set.add(other);
                }
            }

            // Morph targets
            if (data.hasMorphTargets()) {
                for (VertexData other : data.morphTargets.getTargetVertexDatas()) {
                    set.add(other);
                }
            }
        }

        return set;
    }

    /**
     * Returns estimated size of the model data in bytes.
     */
    public static long memoryUsage(Model model) {
        /*
         * References -----------
         */
        final HashSet<Model> models = listModels(model);
        // Skeletons shared by several models go into a set so each is sized once below.
        final HashSet<Skeleton> skeletons = new HashSet<>();

        for (Model mod : models) {
            if (mod.skeleton != null) {
                skeletons.add(mod.skeleton);
            }
        }

        // Materials of the whole tree, deduplicated, are sized in the Materials section.
        final HashSet<MaterialStandard> materials = listMaterials(model, true);

        /*
         * Models ---------------
         */
        long totalSize = 0;

        // sizeOfModel covers only each model's own fields and counts; its meshes, materials and
        // skeleton are added in the sections below.
        for (Model mod : models) {
            totalSize += sizeOfModel(mod);
        }

        // Meshes ---------------
        final HashSet<Mesh> meshes = collectMeshes(models, -1);

        // Meshes come from every LOD level of every model. Each adds its name, a term based on its
        // geometry count and fixed amounts. A mesh with key frames adds the key frame container
        // plus one SizeOf.KEY_TRANSFORM per key.
        for (Mesh mesh : meshes) {
            totalSize += sizeOfString(mesh.name);

            totalSize += sizeOfInt(mesh.getNumGeometries());
            totalSize += 4;

            // KeyFrame transforms ------
            if (mesh.getTransforms() != null) {
                totalSize += sizeOfKeyFrame(mesh.getTransforms());
                totalSize += mesh.getTransforms().size() * SizeOf.KEY_TRANSFORM;
            }

            // Mesh childs ------
            totalSize += sizeOfInt(mesh.getNumChilds());
            totalSize += 4;
            totalSize += 4;

            if (mesh.getTransforms() != null) {
                totalSize += 20;
            }
        }

        // Geometries -----------
        final HashSet<GeometryData> geometries = listGeometryDatas(meshes);
        

        // Each distinct geometry adds the fixed SizeOf.GEOMETRY amount of 41.
        for (GeometryData geom : geometries) {
            totalSize += SizeOf.GEOMETRY; 
        }

        // Faces ----------------
        final HashSet<FaceData> faceDatas = collectFaceData(geometries);

        // Face data shared between geometries is sized once because it is gathered into a set;
        // index storage adds four per index.
        for (FaceData data : faceDatas) {
            totalSize += 8;
            totalSize += data.faces.getNumIndices() * 4; // Indices array

            totalSize += 4;
            totalSize += 1;
            totalSize += 4;
        }

        // Vertices -------------
        final HashSet<VertexData> vertexDatas = listVertexDatas(geometries);

        // Each vertex data adds a fixed head. Skinned data adds a skin block, and when
        // skinVertices exists, two terms of four per entry. Example: 100 skin vertices add
        // 8+4+400+400 = 812.
        for (VertexData data : vertexDatas) {
            totalSize += SizeOf.VERTICES_HEAD;

            if (data.skin != null) {
                totalSize += SizeOf.VERTICES_SKIN;
                SkinData skin = data.skin;

                if (skin.skinVertices != null) {
                    totalSize += 8;
                    totalSize += 4;
                    totalSize += skin.skinVertices.length * 4;
                    totalSize += skin.skinVertices.length * 4;
                }
            }

            totalSize += 4;
        }

        // Positions
        for (Vec3Array array : collectPositions(vertexDatas)) {
            // Position arrays shared by several vertex data are counted once; a null array costs 4
            // through sizeOfVec3Array.
            totalSize += sizeOfVec3Array(array);
        }

        // TextureUVs
        for (Vec2Array array : collectTexCoords(vertexDatas)) {
            // Both UV sets go into one set, so a second set that is the same array as the first
            // adds nothing, and every null entry collapses into one 4. Example: 50 UVs give 4+50*8
            // = 404.
            if (array != null) {
                totalSize += 4 + array.length * 8;
            } else {
                totalSize += 4;
            }
        }

        // Normals
        for (Vec3Array array : collectNormals(vertexDatas)) {
            totalSize += sizeOfVec3Array(array);
        }

        // Tangents
        for (Vec3Array array : collectTangents(vertexDatas)) {
            totalSize += sizeOfVec3Array(array);
        }

        /*
         * Skeletons ------------
         */
        final Iterable<Skeleton> skels = skeletons;

        // Each distinct skeleton adds its bind pose, motions and per-joint term.
        for (Skeleton impl_skeleton : skels) {
            totalSize += sizeOfSkeleton(impl_skeleton);
        }

        /*
         * Materials ------------
         */
        for (MaterialStandard mtl : materials) {
            // Only the default surface of each material is sized: its name, four colors, several
            // fixed amounts and its map list.
            SurfaceStandard surface = mtl.getSurfaceDefault();
            totalSize += sizeOfString(mtl.getName());

            totalSize += 4;
            totalSize += sizeOfColor(surface.ambient);
            totalSize += sizeOfColor(surface.diffuse);
            totalSize += sizeOfColor(surface.emission);
            totalSize += sizeOfColor(surface.specular);

            totalSize += 4;
            totalSize += 4;
            totalSize += 4;
            totalSize += sizeOfMapList(surface.getMapList());
        }

        return totalSize;
    }

    /**
     * Merges materials that have same properties to a one.
     * 
     * @return Number of merged materials.
     */
    public static final int mergeDuplicatedMaterials(Model model) {
        // The model's materials are copied into a working list, so removing entries from the pool
        // while grouping leaves the model untouched until the replace step.
        Array<MaterialStandard> mtls = new Array<>();
        int origCount = 0;

        for (int i = 0; i < model.getNumMaterials(); ++i) {
            MaterialStandard mtl = model.getMaterial(i);
            mtls.add(mtl);
        }

        java.util.Map<MaterialStandard, Array<MaterialStandard>> dupMtls = new HashMap<>();

        // Greedy grouping: the first material left becomes the keeper, and each later one whose
        // default surface is equalsForMerge with it is taken out of the pool as a duplicate.
        // Example: pool [A,B,C,D] with B and D matching A gives A→[B,D]; C then has no match and
        // is not recorded.
        while (!mtls.isEmpty()) {
            MaterialStandard mtl = mtls.remove(0);
            Array<MaterialStandard> list = new Array<>();

            // Check duplicated
            for (Iterator<MaterialStandard> it = mtls.iterator(); it.hasNext();) {
                MaterialStandard other = it.next();
                if (mtl.getSurfaceDefault().equalsForMerge(other.getSurfaceDefault())) {
                    it.remove();
                    list.add(other);
                }
            }

            // Has duplicates
            if (!list.isEmpty()) {
                dupMtls.put(mtl, list);
            }
        }

        // Each duplicate is removed and its users are redirected to the keeper. Only successful
        // removals release the duplicate's assets and count. dupMtls is a HashMap, so the order
        // groups are applied in is not fixed.
        for (java.util.Map.Entry<MaterialStandard, Array<MaterialStandard>> e : dupMtls.entrySet()) {
            MaterialStandard newMaterial = e.getKey();

            for (MaterialStandard oldMaterial : e.getValue()) {
                if (removeAndReplaceMaterial(model, oldMaterial, newMaterial)) {
                    oldMaterial.unreferenceAssets();
                    origCount += 1;
                }
            }
        }

        // Each child model then merges among its own materials, and its count is added.
        for (Model child : model.getChilds()) {
            origCount += mergeDuplicatedMaterials(child);
        }

        return origCount;
    }

    /**
     * Merges LOD model levels to main model.
     */
    public static final void mergeLods(Model model, Model lod1, Model lod2, Model lod3) {
        // LODs apply as a chain: lod2 is used only when lod1 is given, and lod3 only when lod2 is
        // given too. Each goes to LOD index 1, 2 or 3 of model.
        if (lod1 != null) {
            // Apply
            applyLodModel(model, lod1, 1);

            if (lod2 != null) {
                listMaterials(lod2, true);

                // Apply
                applyLodModel(model, lod2, 2);

                if (lod3 != null) {
                    listMaterials(lod3, true);

                    // Apply
                    applyLodModel(model, lod3, 3);
                }
            }
        }
    }

    /**
     * Computes the translation that moves the chosen box point to the origin, applies it through
     * object.transform when it is not zero, and returns it. With no box, the zero vector is
     * returned and nothing moves. vrEnable picks z instead of y as the up axis for BottomCenter.
     */
    public static <T extends ITransformable & IBoundable> Vec3 moveToOrigin(T object, BoxPosition type, boolean vrEnable) {
        Vec3 delta = new Vec3();
        IVolume<?> volume = object.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX));
        Box box = Volumes.asBox(volume);

        if (box != null) {
            // Calculate delta
            switch (type) {
            case Center:
                box.getCenter(delta);
                // Negating the center moves the center to the origin. Example: center (2,4,1)
                // gives delta (-2,-4,-1).
                delta.multiply(-1.0f);
                break;

            case Origin:
                // delta becomes the negated box minimum, so the minimum corner lands on the
                // origin.
                delta.multiply(box.getMin(), -1.0f);
                break;

            case BottomCenter:
                // Example without VR: min (0,2,0), max (4,6,2) give center (2,4,1); y is replaced
                // by min.y to give (2,2,1), which is negated to (-2,-2,-1).
                box.getCenter(delta);
                Vec3 min = box.getMin();

                if (vrEnable) {
                    delta.z = min.z;
                    delta.multiply(-1.0f);
                } else {
                    delta.y = min.y;
                    delta.multiply(-1.0f);
                }

                break;

            default:
                break;
            }

            // Transform
            if (!delta.isZeroVector()) {
                // Reached only for a non-zero delta, so a box already in place gets no transform
                // call.
                Transform t = new Transform();
                t.setPosition(delta);
                object.transform(t);
            }
        }

        return delta;
    }

    /**
     * Removes specified maps from the model.
     * 
     * @return Number of removed maps.
     */
    public static final int removeAdvancedMaps(Model impl_model) {
        // Eight map types are stripped from the default surface of every material in the tree, and
        // Diffuse maps are kept. The counter counts individual maps, so one material can add up to
        // eight.
        Map.MapType[] types = new Map.MapType[] { 
                Map.MapType.Normal, 
                Map.MapType.Height, Map.MapType.Reflect, 
                Map.MapType.Refract, Map.MapType.Opacity,
                Map.MapType.Specular, Map.MapType.Emission, 
                Map.MapType.Lightmap 
        };

        int counter = 0;

        for (MaterialStandard mtl : listMaterials(impl_model, true)) {
            SurfaceStandard surface = mtl.getSurfaceDefault();
            MapList list = surface.getMapList();

            for (int i = 0; i < types.length; ++i) {
                Map.MapType type = types[i];

                // removeMap also releases the removed map's assets.
                if (removeMap(list, type)) {
                    counter += 1;
                }
            }
        }

        return counter;
    }

    /**
     * Removes specified material and assigns given material to
     * geometries that used said material.
     * 
     * @return True if the given material was found and removed. False, if
     *        material wasn't in the given model.
     */
    public static final boolean removeAndReplaceMaterial(Model model, MaterialStandard material, MaterialStandard replacement) {
        // The index is taken before removal, because later materials shift down by one, and
        // remapMaterialKeys needs the old position. Example: materials [A,B,C], remove B (index 1)
        // with no replacement: integer keys 1 become -1 and keys 2 become 1.
        int index = model.indexOfMaterial(material);
        boolean valid = index >= 0;

        if (valid) {
            // Remove material
            String materialName = material.getName();
            model.removeMaterial(material);

            // Set used material index
            int replaceIndex = -1;
            String replaceName = null;

            // The replacement is appended when it is missing, so its index is read after removal
            // and appending. String keys naming the removed material are rewritten to the
            // replacement's name, or to null without a replacement.
            if (replacement != null) {
                if (model.indexOfMaterial(replacement) < 0) {
                    model.addMaterial(replacement);
                }
                
                replaceIndex = model.indexOfMaterial(replacement);
                replaceName = replacement.getName();
            }

            // Remap material users
            for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
                // Integer keys are remapped against this model's own index and String keys by
                // name, in every mesh tree of every LOD level.
                for (Mesh mesh : model.getMeshes(i)) {
                    remapMaterialKeys(mesh, index, replaceIndex);
                    replaceMaterialName(mesh, materialName, replaceName);
                }
            }
        }

        // Check childs
        for (Model child : model.getChilds()) {
            // Children are always visited, even when this model lacked the material, and the
            // result is true if any model in the tree removed it.
            valid |= removeAndReplaceMaterial(child, material, replacement);
        }

        return valid;
    }

    /**
     * Starts the recursion at the root with a null parent; returns the number of removals summed
     * over every model in the tree.
     */
    public static final int removeAnimations(Model model, Animation[] animations) {
        return removeAnimationsRecursive(model, null, animations);
    }

    /**
     * Removes the joint motion from the skeleton, then every animation whose skeletonMotion
     * matches its name. Throws IllegalStateException when there is no skeleton. The name is read
     * before removal.
     */
    public static final Array<Animation> removeAnimations(Model model, JointMotion motion) {
        Skeleton skeleton = model.skeleton;

        if (skeleton == null) {
            throw new IllegalStateException();
        }

        String motionName = motion.getName();
        skeleton.removeMotion(motion);
        Array<Animation> animations = new Array<>();

        // Iterating downward lets removeAnimation(i) shift only indices already visited; the
        // returned animations are in reverse index order.
        for (int i = model.getNumAnimations() - 1; i >= 0; --i) {
            Animation anim = model.getAnimation(i);
            String jointName = anim.skeletonMotion;

            if (Objects.equals(motionName, jointName)) {
                animations.add(model.removeAnimation(i));
            }
        }

        return animations;
    }

    /**
     * Removes map from materials.
     * 
     * @return Number of materials the map was removed from.
     */
    public static final int removeMaps(Model model, Map.MapType type) {
        // Counts materials that lost a map of this type; only default surfaces of distinct
        // materials in the tree are changed.
        int counter = 0;

        for (MaterialStandard mtl : listMaterials(model, true)) {
            SurfaceStandard surface = mtl.getSurfaceDefault();
            MapList maps = surface.getMapList();

            if (removeMap(maps, type)) {
                counter += 1;
            }
        }

        return counter;
    }

    /**
     * Removes maps whose textures are not loaded from materials.
     * 
     * @return Number of maps that were removed.
     */
    public static final int removeMapsNotLoaded(Model model) {
        // Counts individual maps removed, not materials.
        int counter = 0;

        for (MaterialStandard mtl : listMaterials(model, true)) {
            Iterator<Map> it = mtl.getSurfaceDefault().getMapList().iterator();

            while (it.hasNext()) {
                Map map = it.next();
                TextureID textureID = map.getTextureID();
                // A map is kept only with a texture, a texture ID and a non-zero id. Removal goes
                // through the iterator, so the loop can keep walking the same list.
                boolean validMap = (map.getTexture() != null && textureID != null && textureID.id != 0);

                if (!validMap) {
                    it.remove();
                    counter += 1;
                }
            }
        }

        return counter;
    }

    /**
     * With no replacement, geometries that used the material end up with integer key -1 or a null
     * name key.
     */
    public static final boolean removeMaterial(Model model, MaterialStandard material) {
        return removeAndReplaceMaterial(model, material, null);
    }

    /**
     * For each LOD level, first tries to remove mesh from the model's top level, then notifies the
     * model. Otherwise detachMesh pulls it from whichever mesh holds it and notifies that mesh.
     * Child models are searched only after all LOD levels. Returns the removed mesh or null.
     */
    public static final Mesh removeMesh(Model model, Mesh mesh) {
        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            boolean removed = model.removeMesh(i, mesh);

            if (removed) {
                model.onHierarchyChanged();
                return mesh;
            }

            for (Mesh child : model.getMeshes(i)) {
                Mesh detached = detachMesh(child, mesh);
                if (detached != null) {
                    return detached;
                }
            }
        }

        for (Model child : model.getChilds()) {
            Mesh detached = removeMesh(child, mesh);
            if (detached != null) {
                return detached;
            }
        }

        return null;
    }

    /**
     * Removes child from the nearest model in the tree that holds it directly and notifies that
     * model; the root model itself cannot be removed this way.
     */
    public static final Model removeModel(Model model, Model child) {
        if (model.removeChild(child)) {
            model.onHierarchyChanged();
            return child;
        } else {
            for (Model modelChild : model.getChilds()) {
                Model removed = removeModel(modelChild, child);
                if (removed != null) {
                    return removed;
                }
            }
        }

        return null;
    }

    /**
     * Empties the skeleton's motions and the morph motions by always removing index 0 until each
     * count is zero.
     */
    public static final void removeMotions(Model model) {
        Skeleton skeleton = model.skeleton;

        // Skeletal motions
        while (skeleton != null && skeleton.getNumMotions() > 0) {
            JointMotion motion = skeleton.getMotion(0);
            skeleton.removeMotion(motion);
        }

        // Morph motions
        while (model.getNumMorphMotions() > 0) {
            model.removeMorphMotion(0);
        }
    }

    /**
     * Removes transform from model.
     * 
     * @param index
     * Transform index in key frame to remove.
     * 
     * @return Removed transform or null, if the given index wasn't found in
     *        key frame.
     */
    public static final Transform removeTransform(Model model, int index) {
        // extractTransform removes the key and fixes animation ranges. A key frame left empty is
        // replaced with null, and the model is notified only when a key was actually removed.
        KeyFrame<Transform> keys = model.getTransforms();
        Transform transform = extractTransform(model, keys, index);

        // Cleanup empty key frames
        if (keys != null && keys.isEmpty()) {
            model.setTransforms(null);
        }

        if (transform != null) {
            model.onAnimationChanged();
        }

        return transform;
    }

    /**
     * Removes transform from mesh.
     * 
     * @param index
     * Transform index in key frame to remove.
     * 
     * @return Removed transform or null, if the given index wasn't found in
     *        key frame.
     */
    public static final Transform removeTransform(Model model, Mesh mesh, int index) {
        // Animation ranges are corrected against the model's animations, since the mesh keys share
        // the model's frame indexing here. An empty key frame is cleared and treated as a change
        // even when the index was out of range.
        KeyFrame<Transform> keys = mesh.getTransforms();
        Transform transform = extractTransform(model, keys, index);
        boolean valid = transform != null;

        // Cleanup empty key frames
        if (keys != null && keys.isEmpty()) {
            mesh.setTransforms(null);
            valid = true;
        }

        if (valid) {
            mesh.onAnimationChanged();
        }

        return transform;
    }

    /**
     * Removes materials that are not used by geometries.
     * 
     * @return Number of removed materials.
     */
    public static final int removeUnusedMaterials(Model model) {
        // Starts from every material in the tree and strikes out those some geometry refers to,
        // leaving the unused ones. Each is then removed across the tree, and its assets are
        // released.
        HashSet<MaterialStandard> materials = listMaterials(model, true);
        removeUsedMaterials(materials, model);

        int counter = 0;

        // Remove unused
        for (MaterialStandard mtl : materials) {
            if (removeMaterial(model, mtl)) {
                mtl.unreferenceAssets();
                counter += 1;
            }
        }

        return counter;
    }

    /**
     * Renames material and remaps previous name in all mesh geometries.
     */
    public static final void renameMaterial(Model model, MaterialStandard material, String newName) {
        // Does nothing when the name is unchanged (the compare accepts nulls).
        String oldName = material.getName();

        if (Objects.equals(oldName, newName)) {
            return;
        }

        // String keys across the whole tree are rewritten before the material gets its new name.
        // Integer keys are not affected because indices do not change.
        renameMaterialRecursive(model, oldName, newName);
        material.setName(newName);
    }

    /**
     * Sets material key of all geometry.
     * This method is recursive.
     */
    public static final void setMaterialKey(Model model, Object materialKey) {
        // Walks every LOD mesh tree of this model and gives every geometry the same key object;
        // child models are not visited.
        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            for (Mesh mesh : model.getMeshes(i)) {
                setMaterialKeyRecursive(mesh, materialKey);
            }
        }
    }

    /**
     * Specifies if materials should force alpha testing.
     */
    public static final void setMaterialsForceAlphaTest(Model model, boolean forceAlphaTest) {
        // Changes only the default surface of each distinct material in the tree.
        for (MaterialStandard mtl : listMaterials(model, true)) {
            mtl.getSurfaceDefault().setForceAlphaTest(forceAlphaTest);
        }
    }

    /**
     * Specifies if specified materials should receive scene lighting.
     */
    public static final void setMaterialsReceiveLight(Model model, boolean receiveLight) {
        // Like the other setters, a material shared by several models is changed once, on its
        // default surface.
        for (MaterialStandard mtl : listMaterials(model, true)) {
            mtl.getSurfaceDefault().setReceiveLight(receiveLight);
        }
    }

    /**
     * Specifies if materials should render with two sided polygons.
     */
    public static final void setMaterialsTwoSided(Model model, boolean twoSided) {
        // Sets the two-sided flag on the default surface of every distinct material in the tree.
        for (MaterialStandard mtl : listMaterials(model, true)) {
            mtl.getSurfaceDefault().setTwoSided(twoSided);
        }
    }

    /**
     * Specifies if materials should use diffuse channel alpha as opacity.
     */
    public static final void setMaterialsUseDiffuseAlpha(Model model, boolean useDiffuseAlpha) {
        // Applies the flag to each default surface; other surfaces keep their value.
        for (MaterialStandard mtl : listMaterials(model, true)) {
            mtl.getSurfaceDefault().setUseDiffuseAlpha(useDiffuseAlpha);
        }
    }

    /**
     * Creates an AssetManager and assigns a TextureList built with a null argument; nothing else
     * is set here.
     */
    public static AssetManager simpleAssets() {
        AssetManager assets = new AssetManager();
        assets.textures = new TextureList(null);
        return assets;
    }

    /**
     * Four plus four per element, and a null array counts as 4. Example: 10 elements give 44.
     */
    public static final long sizeOfArray(Object[] array) {
        if (array != null) {
            return 4 + array.length * 4;
        } else {
            return 4;
        }
    }

    /**
     * Calculates size of bounding volume data.
     */
    public static long sizeOfBoundingVolume(IVolume<?> volume) {
        // Compares the exact runtime class, so subclasses of these volume types fall through to 0.
        // Cylinder and Capsule share one estimate, and null gives 0.
        if (volume != null) {
            Class<?> type = volume.getClass();

            if (type == Box.class) {
                return SizeOf.BOUNDS_BOX;
            }

            else if (type == Sphere.class) {
                return SizeOf.BOUNDS_SPHERE;
            }

            else if (type == Cylinder.class || type == Capsule.class) {
                return SizeOf.BOUNDS_CYLINDER;
            }
        }

        return 0;
    }

    public static final void unassignAllMaterials(Model model) {
        HashSet<Mesh> meshes = listMeshes(model, -1, true);

        for (GeometryData geom : listGeometryDatas(meshes)) {
            // The cast makes the null argument resolve to an Object parameter; only keys change,
            // and material lists stay as they are.
            geom.setMaterialKey((Object) null);
        }
    }

    /**
     * Converts all materials in the model into a set of string references.
     */
    public static final void useMaterialStringReference(Model model) {
        // Name and make sure materials have unique names
        nameUnnamedMaterials(model);
        // Naming has to come first: the uniqueness check calls equals on each earlier name, which
        // needs a non-null name. Uniquifying renames through renameMaterial, so existing String
        // keys follow the new names.
        uniquifyMaterialNames(model);

        // Use names in geometries
        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            // Integer keys are resolved against this model's own material list, which is why each
            // model converts its own meshes before recursing.
            for (Mesh mesh : model.getMeshes(i)) {
                convertMaterialKeysToNames(model, mesh);
            }
        }

        // Use names in child models
        for (Model child : model.getChilds()) {
            useMaterialStringReference(child);
        }
    }

    /**
     * Removes each given animation found on this model. Only when something was removed here are
     * this model's key frames filtered to keep frames covered by the animations that remain.
     * Children are visited with this model as parent.
     */
    private static final int removeAnimationsRecursive(Model model, Model parent, Animation[] animations) {
        int counter = 0;

        // Remove from this model
        for (Animation anim : animations) {
            int index = model.getAnimationIndex(anim);

            if (index >= 0) {
                model.removeAnimation(index);
                counter += 1;
            }
        }

        // Filter key frames of every LOD level by the remaining animations
        if (counter > 0) {
            Animation[] remainingAnimations;

            // For md3 models the remaining set is the parent's animations followed by the model's
            // own, so parent must be non-null here; the root call passes null. Example: parent has
            // 2 and model has 3, giving an array of 5 with the model's at 2..4.
            if (model.md3) {
                int childCount = model.getNumAnimations();
                int parentCount = parent.getNumAnimations();
                remainingAnimations = new Animation[parentCount + childCount];

                for (int i = 0; i < parentCount; ++i) {
                    remainingAnimations[i] = parent.getAnimation(i);
                }

                for (int i = 0; i < childCount; ++i) {
                    remainingAnimations[parentCount + i] = model.getAnimation(i);
                }
            } else {
                remainingAnimations = getAnimations(model);
            }

            // Every LOD level of this model is filtered against the same remaining set.
            for (int i = 0, lodCount = model.getNumLodLevels(); i < lodCount; ++i) {
                filterLodAnimations(model, i, remainingAnimations);
            }
        }

        // Check childs
        for (Model child : model.getChilds()) {
            counter += removeAnimationsRecursive(child, model, animations);
        }

        return counter;
    }

    /**
     * Estimate for a list of n entries: 8 + 4 + 4 + 4n. Example: n = 3 gives 28.
     */
    private static final long sizeOfInt(int array) {
        int bigInt = 4 * array;
        int column = 4 + 4 + bigInt;
        return 8 + column;
    }

    /**
     * Twelve plus eight per key. Example: 5 keys give 52.
     */
    private static final long sizeOfKeyFrame(KeyFrame<?> key) {
        return 4 + 8 + key.size() * 8;
    }

    private static final long sizeOfMapList(MapList maps) {
        // Starts with 4 plus 4 per MapType constant, then adds a share for each map. A map costs
        // 8, or its texture name plus 16 when it has a texture, plus 28 more with a texture ID,
        // then 16 more in every case. A final 4 closes the list.
        long size = 4 + Map.MapType.values().length * 4;

        for (Map map : maps) {
            long mapSize = 8;

            if (map.getTexture() != null) {
                // Example: texture named "ab" with an ID gives sizeOfString 24, plus 16 is 40,
                // plus 28 is 68, plus 16 is 84; a map without a texture costs 8+16 = 24.
                mapSize = sizeOfString(map.getTextureName()) + 12 + 4;

                if (map.getTextureID() != null) {
                    mapSize += 4;
                    mapSize += 4;
                    mapSize += 4;
                    mapSize += 4;
                    mapSize += 4;
                    mapSize += 4;
                    mapSize += 4;
                }
            }

            mapSize += 4;
            mapSize += 4;
            mapSize += 4;
            mapSize += 4;
            size += mapSize;
        }

        size += 4;
        return size;
    }

    /**
     * Four, plus three floats (12) when the color exists.
     */
    private static final long sizeOfColor(Color3 color) {
        return 4 + ((color != null) ? Float.BYTES * 3 : 0);
    }

    private static final long sizeOfVec3Array(Vec3Array array) {
        // Four plus twelve per element, and null counts as 4. Example: 10 vectors give 124.
        int arrSize = 4 + ((array != null) ? 3 * 4 * array.length : 0);
        return arrSize;
    }

    private static final long sizeOfJoint(Joint joint) {
        // joint.keys must be non-null; each key adds SizeOf.JOINT_FRAME on top of the key frame
        // container.
        return 4 + sizeOfKeyFrame(joint.keys) + joint.keys.size() * SizeOf.JOINT_FRAME;
    }

    private static final long sizeOfJointMotion(JointMotion motion) {
        long size = 0;

        // sizeOfArray accepts null, but the loop below dereferences motion.joints, so joints must
        // be non-null here.
        size += sizeOfArray(motion.joints);

        for (Joint joint : motion.joints) {
            size += sizeOfJoint(joint);
        }

        return size;
    }

    private static final long sizeOfModel(Model model) {
        long size = 0;
        // Covers the model's own name, counts, animation records and transform keys; meshes and
        // materials are sized separately by memoryUsage.
        size += sizeOfString(model.name);

        size += 1;

        size += sizeOfInt(4);

        for (int i = 0; i < model.getNumLodLevels(); ++i) {
            size += sizeOfInt(model.getMeshes(i).size());
        }

        size += sizeOfInt(model.getNumMaterials());
        size += sizeOfInt(model.getNumChilds());
        size += sizeOfInt(model.getNumAnimations());

        // Animations
        for (int i = 0, count = model.getNumAnimations(); i < count; ++i) {
            // Each animation adds its name plus five fixed fields of 4, that is 20.
            Animation anim = model.getAnimation(i);
            size += sizeOfString(anim.name);
            size += 4;
            size += 4;
            size += 4;
            size += 4;
            size += 4;
        }

        size += 4;
        size += 4;

        // KeyFrame transforms ------
        if (model.getTransforms() != null) {
            size += sizeOfKeyFrame(model.getTransforms());
            size += model.getTransforms().size() * SizeOf.JOINT_FRAME;
        }

        size += 4;

        size += 4;
        size += 4;
        size += 14;

        size += 4;

        if (model.getTransforms() != null) {
            size += 20;
        }

        size += 4;

        return size;
    }

    private static final long sizeOfSkeleton(Skeleton skeleton) {
        long size = 0;
        // Adds the bind pose, a count term for motions, each motion's joints, and 72 per bind pose
        // joint.
        size += sizeOfJointMotion(skeleton.getBindPose());
        size += 4;

        size += sizeOfInt(skeleton.getNumMotions());

        for (int i = 0, count = skeleton.getNumMotions(); i < count; ++i) {
            JointMotion motion = skeleton.getMotion(i);
            size += sizeOfJointMotion(motion);
        }

        size += 4;
        // Bind pose matrices
        new Mat4x4();
        size += skeleton.getBindPose().getNumJoints() * 72L;
        size += 4;

        return size;
    }

    private static final long sizeOfString(String string) {
        if (string != null) {
            // Two per character plus fixed parts, and null counts as 4. Example: "mesh" gives 12 +
            // (4 + 8) + 4 = 28.
            int size = 4 + (string.length() * 2);
            return 12 + size + 4;
        } else {
            return 4;
        }
    }

    public static boolean containsMesh(Array<Mesh> array, Mesh mesh) {
        for (Mesh m : array) {
            // Identity search through each mesh and all its descendants, depth-first; returns true
            // at the first hit.
            if (m == mesh || containsMesh(m.getChilds(), mesh)) {
                return true;
            }
        }
        return false;
    }

    private static final Transform extractTransform(Model model, KeyFrame<Transform> keys, int index) {
        // Out-of-range indices and a null key frame give null without changing anything.
        if (keys != null && index >= 0 && index < keys.size()) {
            // The key is removed first. Animation ranges are corrected only when more than one key
            // remains and the model has animations, so indices still point at the same frames in
            // the shorter list.
            Transform transform = keys.removeIndex(index).value;

            // Correct animation range
            if (keys.size() > 1 && model.getNumAnimations() > 0) {
                Array<Integer> indices = new Array<>();

                for (int i = 0; i < model.getNumAnimations(); ++i) {
                    Animation a = model.getAnimation(i);
                    boolean changed;
                    boolean remove;

                    // A range containing the removed index loses one frame at its end. Example:
                    // range 2..5 with index 3 removed becomes 2..4. A range made of that single
                    // index is set to -1..-1 and queued for removal.
                    if (index >= a.start && index <= a.end) {
                        if (a.start != index || a.end != index) {
                            // Shrink animation range
                            a.end -= 1;
                            changed = true;
                            remove = false;
                        } else {
                            // Animation consisted only of the removed frame
                            assert false;
                            a.start = -1;
                            a.end = -1;
                            changed = true;
                            remove = true;
                        }
                    } else {
                        changed = false;
                        remove = false;
                    }

                    // Shift animations after the removed frame
                    if (!changed && index <= a.start) {
                        // Reached only when index is below start, so the whole range moves down.
                        // Example: 6..8 with index 3 removed becomes 5..7.
                        a.start -= 1;
                        a.end -= 1;
                        changed = true;
                    }

                    // Remove animation
                    if (remove) {
                        indices.add(i);
                    }

                    if (changed && !remove) {
                        // Start is clamped so the range never runs backwards.
                        if (a.start > a.end) {
                            a.start = a.end;
                            assert false;
                        }

                        // Correct loop time start
                        if (index <= a.loop) {
                            // Example: range 2..5 with loop 4, index 3 removed, gives loop 3; a
                            // loop that falls before start becomes -1, meaning no loop.
                            a.loop -= 1;
                        }

                        if (a.loop < a.start) {
                            a.loop = -1;
                        }
                    }
                }

                // Collect invalid animations
                Animation[] invalidAnimations = new Animation[indices.size()];
                // Animations are looked up by index before any removal so the indices stay valid.
                // removeAnimations then also filters key frames for the animations that remain.
                for (int i = 0; i < invalidAnimations.length; ++i) {
                    int animIndex = indices.get(i);
                    invalidAnimations[i] = model.getAnimation(animIndex);
                }

                // Cleanup invalid animations
                removeAnimations(model, invalidAnimations);
            }
            return transform;
        } else {
            return null;
        }
    }

    private static final Mesh detachMesh(Mesh parent, Mesh child) {
        // Removes child from the first mesh in preorder that holds it directly and notifies that
        // mesh; null when no mesh in the subtree holds it.
        if (parent.removeChild(child)) {
            parent.onHierarchyChanged();
            return child;
        } else {
            for (Mesh mesh : parent.getChilds()) {
                Mesh removed = detachMesh(mesh, child);
                if (removed != null) {
                    return removed;
                }
            }

            return null;
        }
    }

    private static final Mesh findParentMesh(Mesh current, Mesh testMesh, Mesh findMesh) {
        // current carries the parent of testMesh down the recursion, so a hit returns the direct
        // parent, and a top-level hit returns the null passed in.
        if (testMesh == findMesh) {
            return current;
        } else {
            for (Mesh child : testMesh.getChilds()) {
                current = findParentMesh(testMesh, child, findMesh);
                if (current != null) {
                    return current;
                }
            }
            return null;
        }
    }

    private static final String generateMaterialName(Model model) {
        int number = 0;
        String name;

        do {
            // Tries "material-0", "material-1" and so on until the model's name lookup finds
            // nothing; only this model's materials are checked.
            name = "material-" + number++;
        } while (model.getMaterial(name) != null);

        return name;
    }

    private static final HashSet<FaceData> collectFaceData(Iterable<GeometryData> geometries) {
        HashSet<FaceData> set = new HashSet<>();

        for (GeometryData geom : geometries) {
            // Face data shared between geometries appears once.
            set.add(geom.getFaceData());
        }

        return set;
    }

    /**
     * Collects all meshes of given LOD levels.
     * 
     * @param models
     * Source 3D models which contain meshes.
     * 
     * @param lodLevel
     * Which LOD meshes to include. Specify {@code -1} for including all levels.
     *
     */
    private static HashSet<Mesh> collectMeshes(HashSet<Model> models, int lodLevel) {
        HashSet<Mesh> set = new HashSet<>();

        for (Model model : models) {
            // A negative lodLevel means all levels; any other value reads only that level of each
            // model. One shared set keeps meshes reached more than once as a single entry.
            if (lodLevel < 0) {
                for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
                    for (Mesh mesh : model.getMeshes(i)) {
                        collectMeshTree(mesh, set);
                    }
                }
            }

            else {
                for (Mesh mesh : model.getMeshes(lodLevel)) {
                    collectMeshTree(mesh, set);
                }
            }
        }

        return set;
    }

    private static <T extends IData<T>> void filterKeyFrames(KeyFrame<T> frames, Animation[] animations, boolean include) {
        // Lists with zero or one key are left unchanged.
        if (frames != null && frames.size() > 1) {
            int size = frames.size();
            boolean[] keep = new boolean[size];
            KeyRange<T> start = new KeyRange<>();
            KeyRange<T> end = new KeyRange<>();

            for (Animation anim : animations) {
                frames.getKeyRange(start, anim.start);
                frames.getKeyRange(end, anim.end);

                // Each animation marks every key from start.getPreviousID() to end.getNextID(),
                // both inclusive. Example: IDs 1 and 3 on a 6-key list mark keys 1, 2 and 3.
                int i = start.getPreviousID();
                int j = end.getNextID();

                for (int k = size - 1; k >= 0; --k) {
                    boolean insideRange = (k >= i && k <= j);

                    if (insideRange) {
                        keep[k] = true;
                    }
                }
            }

            // include deletes unmarked keys, and otherwise deletes marked ones. With the example
            // above and include true, keys 5, 4 and 0 are removed. Deleting from the last index
            // down keeps earlier indices valid.
            for (int i = size - 1; i >= 0; --i) {
                boolean exclude = (include && !keep[i]) || (!include && keep[i]);

                if (exclude) {
                    frames.removeIndex(i);
                }
            }
        }
    }

    private static final void collectGraphNodes(GraphNode node, HashSet<GraphNode> collector) {
        // Preorder walk over inputs; null nodes, including null roots, are skipped.
        if (node == null) {
            return;
        }

        collector.add(node);

        for (int i = 0, count = node.getNumInputs(); i < count; ++i) {
            GraphNode child = node.getInput(i);
            collectGraphNodes(child, collector);
        }
    }

    /**
     * Remaps all material indices after specified material was replaced
     * or removed.
     * 
     * @param oldIndex
     * Index of removed material. Geometries that used this material, will use new one.
     * 
     * @param newIndex
     * Index of used material.
     * Set {@code -1} if no material is used.
     */
    private static final void remapMaterialKeys(Mesh mesh, int oldIndex, int newIndex) {
        // Remap self
        for (GeometryData geom : mesh.getGeometries()) {
            Object key = geom.getMaterialKey();

            // Only keys whose class is exactly Integer change; String keys are handled by
            // replaceMaterialName. Example: oldIndex 1, newIndex 3: key 1 becomes 3, key 2 becomes
            // 1, and key 0 stays.
            if (key != null && key.getClass() == Integer.class) {
                int index = (int) key;

                if (index == oldIndex) {
                    geom.setMaterialKey(newIndex);
                }

                else if (index > oldIndex) {
                    geom.setMaterialKey(index - 1);
                }
            }
        }

        // Check childs
        for (Mesh child : mesh.getChilds()) {
            remapMaterialKeys(child, oldIndex, newIndex);
        }
    }

    /**
     * Sets material key of geometries.
     */
    private static final void setMaterialKeyRecursive(Mesh mesh, Object materialKey) {
        // Every geometry in the subtree gets the same key object.
        for (GeometryData geom : mesh.getGeometries()) {
            geom.setMaterialKey(materialKey);
        }

        for (Mesh child : mesh.getChilds()) {
            setMaterialKeyRecursive(child, materialKey);
        }
    }

    private static final void replaceMaterialName(Mesh mesh, String oldName, String newName) {
        for (GeometryData geom : mesh.getGeometries()) {
            Object key = geom.getMaterialKey();

            // Only String keys equal to oldName change, and newName may be null; child meshes are
            // handled by the recursion below.
            if (key != null && key.getClass() == String.class) {
                if (Objects.equals(oldName, (String) key)) {
                    geom.setMaterialKey(newName);
                }
            }
        }

        for (Mesh child : mesh.getChilds()) {
            replaceMaterialName(child, oldName, newName);
        }
    }

    private static void collectMeshTree(Mesh current, HashSet<Mesh> set) {
        // Adds the mesh before its children, covering the whole subtree.
        set.add(current);

        for (Mesh mesh : current.getChilds()) {
            collectMeshTree(mesh, set);
        }
    }

    private static void filterMeshTransforms(Mesh mesh, Animation[] animations, boolean include) {
        // Filters the mesh's transform keys and drops the key frame when it is emptied. Then it
        // filters each geometry's morph frames, replacing a geometry left with one or no frames by
        // a copy built with geom.with on plain vertex data.
        KeyFrame<Transform> transforms = mesh.getTransforms();
        filterKeyFrames(transforms, animations, include);

        // Remove empty transforms
        if (transforms != null && transforms.isEmpty()) {
            mesh.setTransforms(null);
        }

        // Vertex morphing
        Array<GeometryData> geometries = mesh.getGeometries();

        for (int i = 0; i < geometries.size(); ++i) {
            GeometryData geom = geometries.get(i);

            if (geom.getVertices().hasMorphing()) {
                MorphData morph = geom.getVertices().morph;
                // Frame 0 is captured before filtering so it is still available when every frame
                // is removed.
                VertexData frame0 = morph.getFrameVertexData(0);
                filterKeyFrames(morph.getFrames(), animations, include);

                // Single frame was found
                GeometryData geom2;

                // With one frame left, the geometry uses that frame; with two or more, it keeps
                // morphing and the loop moves on.
                if (morph.getNumFrames() == 1) {
                    geom2 = geom.with(morph.getFrameVertexData(0));
                }

                // No frames left, use the first frame
                else if (morph.getNumFrames() <= 0) {
                    // No frames left, so the frame captured before filtering is used.
                    geom2 = geom.with(frame0);
                }

                else {
                    continue;
                }

                // The copy replaces the geometry at the same position in the mesh's list, so the
                // loop index stays aligned.
                geometries.set(i, geom2);
            }
        }

        // Check childs
        for (Mesh child : mesh.getChilds()) {
            filterMeshTransforms(child, animations, include);
        }
    }

    private static final void nameUnnamedMaterials(Model model) {
        for (int i = 0; i < model.getNumMaterials(); ++i) {
            MaterialStandard material = model.getMaterial(i);
            String name = material.getName();

            // Null or empty names get a generated name unique within this model; each child is
            // checked against its own list, so the same generated name can occur in different
            // models.
            if (name == null || name.length() <= 0) {
                name = generateMaterialName(model);
                material.setName(name);
            }
        }

        // Check childs
        for (Model child : model.getChilds()) {
            nameUnnamedMaterials(child);
        }
    }

    private static void filterLodAnimations(Model model, int lodLevel, Animation[] animations) {
        // include is fixed to true, so only key frames covered by the given animations survive,
        // both on the model transform and on every mesh of one LOD level.
        final boolean include = true;

        // Model transform -----------------------------------
        KeyFrame<Transform> transforms = model.getTransforms();
        filterKeyFrames(transforms, animations, include);

        // Remove empty transforms
        if (transforms != null && transforms.isEmpty()) {
            model.setTransforms(null);
        }

        // Mesh ----------------------------------------------
        Iterable<Mesh> meshes = model.getMeshes(lodLevel);
        for (Mesh mesh : meshes) {
            filterMeshTransforms(mesh, animations, include);
        }
    }

    private static final void convertMaterialKeysToNames(Model model, Mesh mesh) {
        for (GeometryData geom : mesh.getGeometries()) {
            Object key = geom.getMaterialKey();

            // Integer keys are resolved through model.getMaterial(int); when that lookup gives
            // null, the key stays an integer.
            if (key instanceof Integer) {
                MaterialStandard mtl = model.getMaterial((int) key);

                if (mtl != null) {
                    key = mtl.getName();
                    geom.setMaterialKey(key);
                }
            }
        }

        // Check childs
        for (Mesh child : mesh.getChilds()) {
            convertMaterialKeysToNames(model, child);
        }
    }

    private static final void applyLodModel(Model target, Model lodModel, int lodIndex) {
        HashSet<MaterialStandard> mtls = new HashSet<>();
        // Starts with every material of the LOD tree; the recursion removes those it moves into
        // the target.
        collectMaterials(lodModel, true, mtls);

        applyLodModelRecursive(target, lodModel, lodIndex, mtls);

        // Release materials that were not moved to the target
        for (MaterialStandard mtl : mtls) {
            // Whatever was not moved into the target has its assets released.
            mtl.unreferenceAssets();
        }
    }

    private static final void applyLodModelRecursive(Model target, Model lodModel, int lodIndex, HashSet<MaterialStandard> mtls) {
        // Apply materials
        Iterable<GeometryData> geometries = listGeometryDatas(listMeshes(lodModel, 0, true));

        // Geometry materials come from LOD 0 of the LOD model and all its child models.
        for (GeometryData geom : geometries) {
            IMaterial impl_material = geom.getMaterial();

            // Copy material to target model
            boolean fastMaterial = impl_material != null && impl_material.getClass() == MaterialStandard.class;

            if (fastMaterial) {
                // Only exact MaterialStandard instances are moved, and only when the target has no
                // material with that name; otherwise the LOD copy stays in mtls and is released
                // afterwards.
                fastMaterial = (target.getMaterial(impl_material.getName()) == null);

                if (fastMaterial) {
                    MaterialStandard mtl = (MaterialStandard) impl_material;
                    target.addMaterial(mtl);
                    mtls.remove(mtl);
                }
            }
        }

        // Apply LOD level of target
        target.setMeshes(lodIndex, lodModel.getMeshes());

        // Now apply recursively same changes for the children
        // of the target model
        for (Model child : target.getChilds()) {
            // Children are paired by name using Objects.equals, and the first match wins; target
            // children without a same-named LOD child are left unchanged at this LOD index.
            String targetName = child.name;
            Model targetModel = null;
            
            for (Model m : lodModel.getChilds()) {
                if (Objects.equals(m.name, targetName)) {
                    targetModel = m;
                    break;
                }
            }

            if (targetModel != null) {
                applyLodModelRecursive(child, targetModel, lodIndex, mtls);
            }
        }
    }

    private static final void renameMaterialRecursive(Model model, String oldName, String newName) {
        // Rewrites String keys in every LOD mesh tree of this model, then recurses into child
        // models.
        for (int i = 0, count = model.getNumLodLevels(); i < count; ++i) {
            for (Mesh mesh : model.getMeshes(i)) {
                replaceMaterialName(mesh, oldName, newName);
            }
        }

        for (Model child : model.getChilds()) {
            renameMaterialRecursive(child, oldName, newName);
        }
    }

    private static final void collectModels(Model model, HashSet<Model> collector) {
        // Preorder collection of the model and all descendants.
        collector.add(model);

        for (Model child : model.getChilds()) {
            collectModels(child, collector);
        }
    }

    private static final void collectMaterials(Model model, boolean includeAllChilds, HashSet<MaterialStandard> collector) {
        // Adds this model's materials in index order; the set removes repeats.
        for (int i = 0, count = model.getNumMaterials(); i < count; ++i) {
            collector.add(model.getMaterial(i));
        }

        // Descendants are included only when includeAllChilds is set.
        if (includeAllChilds) {
            for (Model child : model.getChilds()) {
                collectMaterials(child, includeAllChilds, collector);
            }
        }
    }

    private static final void removeUsedMaterials(HashSet<MaterialStandard> materials, Model model) {
        // Strikes out of the set every material that some geometry in the tree resolves to;
        // whatever remains is unreferenced.
        for (int i = 0, lodCount = model.getNumLodLevels(); i < lodCount; ++i) {
            for (Mesh mesh : model.getMeshes(i)) {
                removeMeshMaterials(materials, model, mesh);
            }
        }

        for (Model child : model.getChilds()) {
            removeUsedMaterials(materials, child);
        }
    }

    private static final void removeMeshMaterials(HashSet<MaterialStandard> materials, Model model, Mesh mesh) {
        // Remove using geometries
        Iterable<GeometryData> geometries = mesh.getGeometries();

        for (GeometryData geom : geometries) {
            Object key = geom.getMaterialKey();
            // Each geometry's key, whatever its type, is resolved against the model that owns the
            // mesh through model.getMaterial(key).
            IMaterial impl_material = model.getMaterial(key);

            if (impl_material != null) {
                materials.remove(impl_material);
            }
        }

        // Check childs
        for (Mesh child : mesh.getChilds()) {
            removeMeshMaterials(materials, model, child);
        }
    }

    private static final boolean removeMap(MapList maps, Map.MapType key) {
        // Removes the map of this type, releases its assets when one existed, and reports whether
        // it did.
        Map map = maps.remove(key);

        if (map != null) {
            map.unreferenceAssets();
        }

        return map != null;
    }

    private static final boolean hasMaterialNamed(Model model, String name, int count) {
        // Checks only indices below count, meaning the materials before the one being tested; each
        // of those names must be non-null.
        for (int i = 0; i < count; ++i) {
            MaterialStandard mtl = model.getMaterial(i);

            if (mtl.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    private static final HashSet<Vec3Array> collectPositions(Iterable<VertexData> vertexDatas) {
        HashSet<Vec3Array> positions = new HashSet<>();

        for (VertexData data : vertexDatas) {
            // Position arrays shared by several vertex data are stored once.
            positions.add(data.positions);
        }

        return positions;
    }

    private static final void uniquifyMaterialNames(Model model) {
        for (int i = 0; i < model.getNumMaterials(); ++i) {
            MaterialStandard mtl = model.getMaterial(i);
            String name = mtl.getName();

            // Fix material name
            int index = 0;

            // Each material is compared only with earlier materials of the same model. On a clash
            // a suffix is appended and the check repeats, so suffixes stack. Example: earlier
            // names "a" and "a-0" with a third "a" give "a-0", then "a-0-1", which is free.
            while (hasMaterialNamed(model, name, i)) {
                name = name + "-" + index;
                index += 1;
            }

            // New unique name
            if (index > 0) {
                // The rename goes through renameMaterial, so String keys under this model follow
                // the new name.
                renameMaterial(model, mtl, name);
            }
        }

        // Fix names of childs
        for (Model child : model.getChilds()) {
            uniquifyMaterialNames(child);
        }
    }

    private static final HashSet<Vec3Array> collectNormals(Iterable<VertexData> vertexDatas) {
        // Normal arrays, deduplicated by the set, including a single null entry when present.
        HashSet<Vec3Array> normals = new HashSet<>();

        for (VertexData data : vertexDatas) {
            normals.add(data.normals);
        }

        return normals;
    }

    private static final HashSet<Vec2Array> collectTexCoords(Iterable<VertexData> vertexDatas) {
        HashSet<Vec2Array> texCoords = new HashSet<>();

        for (VertexData data : vertexDatas) {
            // Both UV sets of each vertex data share one set.
            texCoords.add(data.texCoords);
            texCoords.add(data.texCoords2);
        }

        return texCoords;
    }

    private static final HashSet<Vec3Array> collectTangents(Iterable<VertexData> vertexDatas) {
        HashSet<Vec3Array> tangents = new HashSet<>();

        // Tangent arrays, deduplicated by the set.
        for (VertexData data : vertexDatas) {
            tangents.add(data.tangents);
        }

        return tangents;
    }

    /**
     * Fixed per-item byte estimates for memoryUsage and its helpers, some written as sums of
     * parts.
     */
    private static final class SizeOf {

        /**
         * 76, the same total as KEY_TRANSFORM.
         */
        public static final int JOINT_FRAME = 76;
        public static final int VERTICES_HEAD = 28;
        public static final int VERTICES_SKIN = 12;
        /**
         * Sums to 41; KEY_TRANSFORM sums to 76, and the bounds entries to 32, 20 and 24.
         */
        public static final int GEOMETRY = 4 + 9 + 4 + 12 + 8 + 4;
        public static final int KEY_TRANSFORM = 8 + 16 + 36 + 16;

        public static final int BOUNDS_BOX = 8 + 24;
        public static final int BOUNDS_SPHERE = 8 + 12;
        public static final int BOUNDS_CYLINDER = 8 + 16;

        SizeOf() {}
    }

}
