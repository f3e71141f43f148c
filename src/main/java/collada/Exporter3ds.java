/*
 * Writes a Model as a chunked 3DS binary stream through the BinaryFileWriter held in writer.
 * writeObjects is the first pass. It emits one chunk per model material, then walks models and
 * their meshes depth-first, writing each mesh's vertices, UVs, faces and material references and
 * recording a MeshNode with a preorder id and parent id. writeKeyframes is the second pass and
 * needs the node list that writeObjects returned. It builds a table of key times and writes, for
 * each node, a header plus position, scale and rotation tracks whose keys point into that table.
 * Every chunk is written in the same order: header, payload and nested chunks, rewindChunk, then
 * addChunkSize with its parent, so each child is closed before the chunk that contains it.
 */
package collada;

import collada.BinaryFileWriter.Chunk;
import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

public class Exporter3ds {

    //KF3DS
    final static int CHUNK_CUR_TIME = 0xB009;
    /**
     * Tags of the keyframe chunks; each node's id, header, name and track chunks are nested inside
     * one CHUNK_OBJECT_NODE_TAG chunk written by writeKeyframes.
     */
    final static int CHUNK_OBJECT_NODE_TAG = 0xB002;
    final static int CHUNK_KF_SEG = 0xB008;
    final static int CHUNK_KF_NODE_HDR = 0xB010;
    final static int CHUNK_KF_NODE_NAME = 0xB011;
    final static int CHUNK_POSITION_TRACK_TAG = 0xB020;
    final static int CHUNK_ROTATION_TRACK_TAG = 0xB021;
    final static int CHUNK_SCALE_TRACK_TAG = 0xB022;
    final static int CHUNK_NODE_ID = 0xB030;

    /**
     * Every write method dereferences this without a check, so the caller must assign it before
     * calling writeObjects or writeKeyframes.
     */
    public BinaryFileWriter writer = null;

    /**
     * Record of one written mesh. It is kept so that writeKeyframes can emit a matching keyframe
     * node after all object chunks are written.
     */
    final static class MeshNode {

        Mesh mesh;

        /**
         * Preorder index handed out by writeMeshNode. It is also the value written into
         * CHUNK_NODE_ID.
         */
        int nodeId;

        /**
         * Id of the enclosing mesh, or -1 for a mesh listed directly by a model.
         */
        int parentId;

        /**
         * True when the mesh has at least one geometry. False selects the "$$$DUMMY" name in both
         * passes.
         */
        boolean hasContent;


        MeshNode(Mesh parSpatial, int nodeId, int parentId, boolean hasContent) {
            this.mesh = parSpatial;
            this.nodeId = nodeId;
            this.parentId = parentId;
            this.hasContent = hasContent;
        }
    }

    ;

    /**
     * Sums face counts over all geometries. writeMeshObject writes this total before writeFaces
     * emits the faces, so both must walk the same geometries.
     */
    private static int countFaces(Mesh spatial) {
        int n = 0;
        for (GeometryData geometry : spatial.getGeometries()) {
            n += geometry.getFaceData().faces.getNumFaces();
        }
        return n;
    }

    /**
     * Writes one mesh and then, recursively, its children, and returns the next free node id. Ids
     * are assigned in preorder: meshes A (children B and C) and D get A=0, B=1, C=2, D=3. B and C
     * carry parentId 0, while A and D carry the -1 passed by writeModelNode.
     */
    private int writeMeshNode(Model model, Mesh spatial, boolean keepLocal, Mat4x4 parentWorld, Array<MeshNode> nodeList, int nodeId, int parentId, Chunk rootChunk) throws IOException {
        // Scratch transform filled by getTransform and used only to build this mesh's world
        // matrix.
        Transform transform = new Transform();
        // The mesh and its children are written with this mesh's world matrix, combined with the
        // parent's.
        Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentWorld, spatial.getTransform(transform));
        boolean hasContent = spatial.getNumGeometries() > 0;

        // meshes without geometry are written as dummy objects
        Chunk objhdr = new Chunk(0x4000);
        writer.writeChunkHeader(objhdr);
        // The name is written before the optional mesh chunk, so a dummy object chunk holds only
        // the name string.
        writer.writeString(objhdr, hasContent ? truncateName(spatial.toString()) : "$$$DUMMY");
        if (hasContent) {
            Chunk child = new Chunk(0x4100);
            writer.writeChunkHeader(child);
            // The mesh data gets the combined world matrix; writeMeshObject applies it only when
            // keepLocal is false.
            writeMeshObject(model, spatial, keepLocal, worldTransform, child);
            writer.rewindChunk(child);
            BinaryFileWriter.addChunkSize(objhdr, child);
        }
        writer.rewindChunk(objhdr);
        // The object chunk is attached to rootChunk only after its own content is closed.
        BinaryFileWriter.addChunkSize(rootChunk, objhdr);


        // The node is recorded after its object chunk and before its children, so nodeList keeps
        // the same preorder as the ids.
        nodeList.add(new MeshNode(spatial, nodeId, parentId, hasContent));
        int nextId = nodeId + 1;


        // Each child gets this mesh's world matrix as its parent matrix and this node's id as its
        // parentId. nextId is threaded through so that sibling subtrees receive consecutive ids.
        for (Mesh child : spatial.getChilds()) {
            nextId = writeMeshNode(model, child, keepLocal, worldTransform, nodeList, nextId, nodeId, rootChunk);
        }

        return nextId;
    }

    /**
     * Writes every mesh of a model, then its child models, and returns the next free id. Each
     * model's transform is combined with its parent's matrix. Numbering continues across models,
     * but every model's top-level meshes get parentId -1, so no node is linked to a mesh of
     * another model.
     */
    private int writeModelNode(Model model, boolean keepLocal, Mat4x4 parentWorld, int nodeId, Array<MeshNode> nodeList, Chunk rootChunk) throws IOException {

        Transform t = new Transform();
        model.getTransform(t);
        Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentWorld, t);

        for (Mesh modelSpatial : model.getMeshes()) {
            nodeId = writeMeshNode(model, modelSpatial, keepLocal, worldTransform, nodeList, nodeId, -1, rootChunk);
        }

        for (Model childModel : model.getChilds()) {
            nodeId = writeModelNode(childModel, keepLocal, worldTransform, nodeId, nodeList, rootChunk);
        }
        return nodeId;
    }

    /**
     * Turns square brackets into underscores and cuts the result to 10 characters. For example,
     * "a][b[c]" becomes "a_b_c_", and the 14-character "LongMeshName01" becomes "LongMeshNa".
     */
    private static String truncateName(String s) {
        String ret = s.replace("][", "_").replace("[", "_").replace("]", "_");
        if (ret.length() > 10) {
            return ret.substring(0, 10);
        }
        return ret;
    }

    /**
     * Wraps a single float in a 0x31 sub-chunk under parent. It is used for shininess and
     * transparency.
     */
    private void writePercent(float value, Chunk parent) throws IOException {

        Chunk c = new Chunk(0x31);
        writer.writeChunkHeader(c);
        writer.writeFloat(c, value);
        writer.rewindChunk(c);
        BinaryFileWriter.addChunkSize(parent, c);
    }

    /**
     * Writes the contents of one node's keyframe chunk: its id, a header with its name and parent,
     * an instance-name chunk for dummies, and then the position, scale and rotation tracks. The
     * tracks are written only when there is an animation and the mesh has transform keys. Each
     * track reads the same window of keys and stores each key's time as its index in timeArray, so
     * timeArray must be sorted ascending for binarySearch and must hold every key time.
     */
    private void writeAnimationTrack(Animation animation, MeshNode meshNode, float[] timeArray, Chunk parent) throws IOException {


        Chunk node = new Chunk(CHUNK_NODE_ID);
        writer.writeChunkHeader(node);
        writer.writeShort(node, meshNode.nodeId);
        writer.rewindChunk(node);
        BinaryFileWriter.addChunkSize(parent, node);

        Chunk nodeInfo = new Chunk(CHUNK_KF_NODE_HDR);
        writer.writeChunkHeader(nodeInfo);
        writer.writeString(nodeInfo, meshNode.hasContent ? truncateName(meshNode.mesh.toString()) : "$$$DUMMY");
        writer.writeShort(nodeInfo, 0);
        writer.writeShort(nodeInfo, 0);
        // A top-level node (-1) is written as 0xffff; any other parent is written as its id.
        writer.writeShort(nodeInfo, meshNode.parentId == -1 ? 0xffff : meshNode.parentId);
        writer.rewindChunk(nodeInfo);
        BinaryFileWriter.addChunkSize(parent, nodeInfo);

        // dummy objects carry the real name as instance name
        if (!meshNode.hasContent) {
            Chunk instanceName = new Chunk(CHUNK_KF_NODE_NAME);
            writer.writeChunkHeader(instanceName);
            writer.writeString(instanceName, truncateName(meshNode.mesh.toString()));
            writer.rewindChunk(instanceName);
            BinaryFileWriter.addChunkSize(parent, instanceName);
        }

        KeyFrame<Transform> transforms = meshNode.mesh.getTransforms();
        // Without an animation or transform keys, the node still gets its id, header and name
        // chunks but no tracks.
        if (animation == null || transforms == null) {
            return;
        }
        KeyRange<Transform> startRange = new KeyRange<Transform>();
        KeyRange<Transform> endRange = new KeyRange<Transform>();
        transforms.getKeyRange(startRange, animation.start);
        transforms.getKeyRange(endRange, animation.end);
        // The window runs inclusively from the key before animation.start to the key after
        // animation.end. Previous id 2 and next id 5 give n = 4 keys, read at indices 2, 3, 4 and
        // 5.
        int n = endRange.getNextID() - startRange.getPreviousID() + 1;

        // Shared scratch objects; each value is written out before the next key overwrites them.
        Vec3 temp = new Vec3();
        Quat tempQuat = new Quat();
        {
            Chunk position = new Chunk(CHUNK_POSITION_TRACK_TAG);
            writer.writeChunkHeader(position);
            writer.writeShort(position, 0);
            writer.writeShort(position, 0);
            writer.writeShort(position, 0);
            writer.writeShort(position, 0);
            writer.writeShort(position, 0);
            // The key count follows five zero shorts. The scale and rotation tracks use the same
            // layout.
            writer.writeInt(position, n);

            for (int i = 0; i < n; i++) {
                KeyData<Transform> keyData = meshNode.mesh.getTransforms().getIndex(startRange.getPreviousID() + i);
                Vec3 value;
                if (keyData.value.hasPosition()) {
                    value = keyData.value.getPosition(temp);
                } else {
                    // A key without a position writes the origin.
                    value = Vec3.ZERO;
                }

                // With collected times {0.0, 0.5, 1.2}, a key at 0.5 is written as frame 1.
                int index = Arrays.binarySearch(timeArray, keyData.time);

                writer.writeInt(position, index);
                writer.writeShort(position, 0);
                writer.writeFloat(position, value.x);
                writer.writeFloat(position, value.y);
                writer.writeFloat(position, value.z);
            }
            writer.rewindChunk(position);
            BinaryFileWriter.addChunkSize(parent, position);
        }
        {
            Chunk scale = new Chunk(CHUNK_SCALE_TRACK_TAG);
            writer.writeChunkHeader(scale);
            writer.writeShort(scale, 0);
            writer.writeShort(scale, 0);
            writer.writeShort(scale, 0);
            writer.writeShort(scale, 0);
            writer.writeShort(scale, 0);
            writer.writeInt(scale, n);

            for (int i = 0; i < n; i++) {
                KeyData<Transform> keyData = meshNode.mesh.getTransforms().getIndex(startRange.getPreviousID() + i);
                Vec3 value;
                if (keyData.value.hasScale()) {
                    value = keyData.value.getScale(temp);
                } else {
                    // A key without a scale writes unit scale.
                    value = Vec3.ONE;
                }
                int index = Arrays.binarySearch(timeArray, keyData.time);

                writer.writeInt(scale, index);
                writer.writeShort(scale, 0);
                writer.writeFloat(scale, value.x);
                writer.writeFloat(scale, value.y);
                writer.writeFloat(scale, value.z);
            }
            writer.rewindChunk(scale);
            BinaryFileWriter.addChunkSize(parent, scale);
        }

        // Holds the previous key's absolute rotation. It starts as null so the first key is
        // written as is.
        Quat last = null;
        {
            Chunk rotaion = new Chunk(CHUNK_ROTATION_TRACK_TAG);
            writer.writeChunkHeader(rotaion);
            writer.writeShort(rotaion, 0);
            writer.writeShort(rotaion, 0);
            writer.writeShort(rotaion, 0);
            writer.writeShort(rotaion, 0);
            writer.writeShort(rotaion, 0);
            writer.writeInt(rotaion, n);

            for (int i = 0; i < n; i++) {
                KeyData<Transform> keyData = meshNode.mesh.getTransforms().getIndex(startRange.getPreviousID() + i);
                Quat quat;
                if (keyData.value.hasRotation()) {
                    quat = keyData.value.getRotation(tempQuat);
                } else {
                    // A key without a rotation is treated as the identity quaternion.
                    quat = new Quat();
                }
                int index = Arrays.binarySearch(timeArray, keyData.time);


                // rotation keys are stored relative to the previous key
                Quat rotation = last != null ? quat.distance(last) < 0.00001 ? new Quat() : quat.clone().divide(quat, last) : quat.clone();
                // A clone is kept because quat may be tempQuat, which getRotation overwrites on
                // the next key.
                last = quat.clone();

                Vec3 axe = new Vec3();
                float angle = rotation.getAxisAngle(axe);
                // An angle within ±0.001 is replaced by the identity quaternion's angle and axis,
                // so near-zero rotations are always written with that one fixed axis.
                if ((angle < 0.001f && angle > -0.001f) || axe.x == Float.NaN || axe.y == Float.NaN || axe.z == Float.NaN || angle == Float.NaN) {
                    angle = new Quat().getAxisAngle(axe);
                }

                writer.writeInt(rotaion, index);
                writer.writeShort(rotaion, 0);

                // The angle is written negated, followed by the unchanged axis.
                writer.writeFloat(rotaion, -angle);
                writer.writeFloat(rotaion, axe.x);
                writer.writeFloat(rotaion, axe.y);
                writer.writeFloat(rotaion, axe.z);
            }
            writer.rewindChunk(rotaion);
            BinaryFileWriter.addChunkSize(parent, rotaion);
        }
    }

    /**
     * Writes a color as three floats, r, g and b, in a 0x10 sub-chunk nested in parent.
     */
    private void writeColor(Color3 color, Chunk parent) throws IOException {
        Chunk chunk = new Chunk(0x10);
        writer.writeChunkHeader(chunk);
        writer.writeFloat(chunk, color.r);
        writer.writeFloat(chunk, color.g);
        writer.writeFloat(chunk, color.b);
        writer.rewindChunk(chunk);
        BinaryFileWriter.addChunkSize(parent, chunk);
    }

    /**
     * Writes three vertex indices per face, with each geometry's indices shifted by the vertex
     * counts of the geometries before it. With geometries of 4 and 6 vertices, index 2 of the
     * second geometry is written as 6. An index above 65535 throws after earlier faces have
     * already been written.
     */
    private void writeFaces(Mesh spatial, Chunk parent) throws IOException {
        Face face = new Face();
        int base = 0;
        for (GeometryData geometry : spatial.getGeometries()) {
            Faces faces = geometry.getFaceData().faces;
            int offset = base;
            // base counts positions of the previous vertex data, the same count writeMeshObject
            // uses to lay out vertices, so the shifted indices match the concatenated vertex list.
            base += geometry.getVertexDataRange().getPrevious().positions.length;
            for (int i = 0; i < faces.getNumFaces(); i++) {
                faces.get(i, face);
                for (int j = 0; j < 3; j++) {
                    int indice = face.getIndice(j) + offset;
                    if (indice > 65535) {
                        throw new RuntimeException("Too much faces. Contact support.");
                    }
                    writer.writeShort(parent, indice);
                }
                writer.writeShort(parent, 7);
            }
        }
    }

    /**
     * Writes one material-reference chunk per geometry. Only a material whose class is exactly
     * MaterialStandard is named; any other class, or null, writes an empty name. The face numbers
     * in i run across geometries: geometries with 3 and 2 faces list 0, 1, 2 and then 3, 4,
     * matching the order writeFaces uses.
     */
    private void writeMaterialRefs(Model model, Mesh spatial, Chunk objhdr) throws IOException {
        Face face = new Face();
        int i = 0;
        for (GeometryData geometry : spatial.getGeometries()) {
            Chunk mater = new Chunk(0x4130);
            writer.writeChunkHeader(mater);

            IMaterial mat = model.getMaterial(geometry.getMaterialKey());
            if (mat != null && mat.getClass() == MaterialStandard.class) {
                writer.writeString(mater, mat.getName());
            } else {
                writer.writeString(mater, "");
            }
            writer.writeShort(mater, geometry.getFaceData().faces.getNumFaces());
            Faces faces = geometry.getFaceData().faces;
            for (int j = 0; j < faces.getNumFaces(); j++, i++) {
                faces.get(j, face);
                writer.writeShort(mater, i);
            }
            writer.rewindChunk(mater);
            BinaryFileWriter.addChunkSize(objhdr, mater);
        }
    }

    /**
     * Fills rootChunk with the vertex list, an identity matrix, optional UVs, and faces with their
     * material references, in that order. The vertices of all geometries are concatenated in
     * geometry order, which the face offsets rely on.
     */
    private void writeMeshObject(Model model, Mesh spatial, boolean keepLocal, Mat4x4 parentWorld, Chunk rootChunk) throws IOException {
        Chunk objvert = new Chunk(0x4110);

        Vec3 temp = new Vec3();
        Vec3 last = new Vec3();
        Vec3 next = new Vec3();


        writer.writeChunkHeader(objvert);
        int numvertex = 0;
        int numTextCoord = 0;

        // A first pass counts vertices and texture coordinates, because the vertex count must
        // precede the vertex data.
        for (GeometryData geo : spatial.getGeometries()) {
            VertexData left = geo.getVertexDataRange().getPrevious();
            numvertex += left.positions.length;
            if (left.texCoords != null) {
                numTextCoord += left.texCoords.length;
            }
        }


        writer.writeShort(objvert, numvertex);
        for (GeometryData geo : spatial.getGeometries()) {
            KeyRange<VertexData> range = geo.getVertexDataRange();
            VertexData left = range.getPrevious();
            VertexData right = range.getNext();
            // Each vertex is blended from left towards right by weightRight; when there is no
            // right data, left is used unchanged.
            float weightRight = range.getT();


            for (int j = 0; j < left.positions.length; j++) {
                if (right != null) {
                    temp.interpolate(left.positions.get(j, last), right.positions.get(j, next), weightRight);
                } else {
                    left.positions.get(j, temp);
                }
                // Positions are baked into world space only when keepLocal is false. writeObjects
                // passes hasKeyFrames(model) for that flag, so keyframe-animated models keep local
                // positions.
                if (keepLocal == false && parentWorld != null) {
                    parentWorld.multiply(temp, temp);
                }

                // With the global swap option on, each position is written as (x, -z, y) instead
                // of (x, y, z).
                if (IxleDex.get().isWriter3dsSwapPosition()) {
                    writer.writeFloat(objvert, temp.x);
                    writer.writeFloat(objvert, -temp.z);
                    writer.writeFloat(objvert, temp.y);
                } else {
                    writer.writeFloat(objvert, temp.x);
                    writer.writeFloat(objvert, temp.y);
                    writer.writeFloat(objvert, temp.z);
                }
            }
        }
        writer.rewindChunk(objvert);
        BinaryFileWriter.addChunkSize(rootChunk, objvert);

        {
            Chunk dummyMatrix = new Chunk(0x4160);
            writer.writeChunkHeader(dummyMatrix);
            // Only the first three entries of each of the four groups of m are written, so 12
            // floats are written in all.
            Mat4x4 identity = Mat4x4.identity();
            for (int i = 0; i < 4; i++) {
                writer.writeFloat(dummyMatrix, identity.m[i * 4 + 0]);
                writer.writeFloat(dummyMatrix, identity.m[i * 4 + 1]);
                writer.writeFloat(dummyMatrix, identity.m[i * 4 + 2]);
            }
            writer.rewindChunk(dummyMatrix);
            BinaryFileWriter.addChunkSize(rootChunk, dummyMatrix);
        }

        // The UV chunk is written only when some geometry has texture coordinates, but its count
        // still covers every vertex of the mesh.
        if (numTextCoord > 0) {
            Chunk uvs = new Chunk(0x4140);
            Vec2 leftUV = new Vec2();
            Vec2 rightUV = new Vec2();
            Face currentFace = new Face();
            // Indexed by global vertex. Vertices that no face reaches, or that belong to a
            // geometry without texCoords, keep the initial contents of Vec2Array.
            Vec2Array finalTexARray = new Vec2Array(numvertex);
            int base = 0;
            for (GeometryData geo : spatial.getGeometries()) {
                KeyRange<VertexData> range = geo.getVertexDataRange();
                VertexData left = range.getPrevious();
                VertexData right = range.getNext();
                float weightRight = range.getT();
                int offset = base;
                base += left.positions.length;
                if (left.texCoords == null) {
                    continue;
                }

                Faces faces = geo.getFaceData().faces;
                for (int k = 0; k < faces.getNumFaces(); k++) {
                    faces.get(k, currentFace);
                    for (int j = 0; j < 3; j++) {
                        int indice = currentFace.getIndice(j);
                        Vec2 tcL = left.texCoords.get(indice, leftUV);

                        if (right != null) {
                            // Interpolates in place on tcL with the same weight used for the
                            // positions.
                            tcL.interpolate(tcL, right.texCoords.get(indice, rightUV), weightRight);
                        }
                        // A vertex shared by several faces is set once per use, each time with the
                        // same value.
                        finalTexARray.set(offset + indice, tcL);
                    }
                }
            }

            writer.writeChunkHeader(uvs);
            writer.writeShort(uvs, numvertex);
            for (int i = 0; i < numvertex; i++) {
                Vec2 value = finalTexARray.get(i, leftUV);
                writer.writeFloat(uvs, value.x);
                writer.writeFloat(uvs, value.y);
            }
            writer.rewindChunk(uvs);
            BinaryFileWriter.addChunkSize(rootChunk, uvs);
        }
        Chunk objhdr = new Chunk(0x4120);
        writer.writeChunkHeader(objhdr);
        // The face total comes first, then the indices, and the material references are nested
        // inside the same chunk after the faces.
        writer.writeShort(objhdr, countFaces(spatial));
        writeFaces(spatial, objhdr);
        writeMaterialRefs(model, spatial, objhdr);
        writer.rewindChunk(objhdr);
        BinaryFileWriter.addChunkSize(rootChunk, objhdr);
    }

    /**
     * Returns true as soon as any node has a parent mesh. A null or empty list gives false.
     */
    public static boolean hasNestedMeshes(Array<MeshNode> modelNode) {
        if (modelNode != null) {
            for (MeshNode cmp : modelNode) {
                if (cmp.parentId != -1) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Writes every material chunk, then every object chunk, into kfShape and returns the nodes for
     * writeKeyframes. It returns null rather than an empty list when no mesh was written.
     */
    public final Array<MeshNode> writeObjects(Model model, Chunk kfShape) throws IOException {

        for (int i = 0; i < model.getNumMaterials(); i++) {
            MaterialStandard material = model.getMaterial(i);
            Chunk matshape = new Chunk(0xAFFF);
            writer.writeChunkHeader(matshape);
            SurfaceStandard surface = material.getSurfaceDefault();
            {
                Chunk chunk = new Chunk(0xA000);
                writer.writeChunkHeader(chunk);
                writer.writeString(chunk, material.getName());
                writer.rewindChunk(chunk);
                BinaryFileWriter.addChunkSize(matshape, chunk);
            }
            {
                Chunk chunk = new Chunk(0xA010);
                writer.writeChunkHeader(chunk);
                writeColor(surface.ambient, chunk);
                writer.rewindChunk(chunk);
                BinaryFileWriter.addChunkSize(matshape, chunk);
            }
            {
                Chunk chunk = new Chunk(0xA020);
                writer.writeChunkHeader(chunk);
                writeColor(surface.diffuse, chunk);
                writer.rewindChunk(chunk);
                BinaryFileWriter.addChunkSize(matshape, chunk);
            }
            {
                Chunk chunk = new Chunk(0xA030);
                writer.writeChunkHeader(chunk);
                writeColor(surface.specular, chunk);
                writer.rewindChunk(chunk);
                BinaryFileWriter.addChunkSize(matshape, chunk);
            }
            {
                Chunk chunk = new Chunk(0xA040);
                writer.writeChunkHeader(chunk);
                // Shininess is scaled by 1/128, so 64 is written as 0.5.
                float shininess = surface.getShininess();
                writePercent(shininess / 128, chunk);
                writer.rewindChunk(chunk);
                BinaryFileWriter.addChunkSize(matshape, chunk);
            }
            {
                Chunk chunk1 = new Chunk(0xA050);
                writer.writeChunkHeader(chunk1);
                writePercent(surface.getTransparency(), chunk1);
                writer.rewindChunk(chunk1);
                BinaryFileWriter.addChunkSize(matshape, chunk1);
            }

            // Map types without a case in the switch leave type null and are skipped.
            for (Map map : surface.getMapList()) {
                Chunk type = null;
                switch (map.type) {
                    case Diffuse:
                        type = new Chunk(0xA200);
                        break;
                    case Diffuse2:
                        type = new Chunk(0xA33A);
                        break;
                    case Specular:
                        type = new Chunk(0xA204);
                        break;
                    case Height:
                        type = new Chunk(0xA230);
                        break;
                    case Opacity:
                        type = new Chunk(0xA210);
                        break;
                    case Reflect:
                        type = new Chunk(0xA220);
                        break;
                }

                if (type != null) {
                    writer.writeChunkHeader(type);
                    {
                        Chunk chunk1 = new Chunk(0x30);
                        writer.writeChunkHeader(chunk1);
                        writer.writeShort(chunk1, 100);
                        writer.rewindChunk(chunk1);
                        BinaryFileWriter.addChunkSize(type, chunk1);
                    }

                    Chunk textureName = new Chunk(0xA300);
                    writer.writeChunkHeader(textureName);
                    // A name longer than 12 characters aborts with an IOException after the map
                    // and name chunk headers have already been written.
                    if (map.getTextureName().length() > 12) {
                        throw new IOException("3DS: map must be 12 length");
                    }
                    writer.writeString(textureName, map.getTextureName());
                    writer.rewindChunk(textureName);
                    BinaryFileWriter.addChunkSize(type, textureName);

                    // A tile of 2 writes a scale of 0.5. A zero tile skips the chunk instead of
                    // writing 1/0.
                    if (map.uTile != 0f) {
                        Chunk uscale = new Chunk(0xA354);
                        writer.writeChunkHeader(uscale);
                        writer.writeFloat(uscale, 1f / map.uTile);
                        writer.rewindChunk(uscale);
                        BinaryFileWriter.addChunkSize(type, uscale);
                    }

                    if (map.vTile != 0f) {
                        Chunk vscale = new Chunk(0xA356);
                        writer.writeChunkHeader(vscale);
                        writer.writeFloat(vscale, 1f / map.vTile);
                        writer.rewindChunk(vscale);
                        BinaryFileWriter.addChunkSize(type, vscale);
                    }

                    Chunk uoffset = new Chunk(0xA358);
                    writer.writeChunkHeader(uoffset);
                    writer.writeFloat(uoffset, map.uOffset);
                    writer.rewindChunk(uoffset);
                    BinaryFileWriter.addChunkSize(type, uoffset);

                    Chunk voffset = new Chunk(0xA35A);
                    writer.writeChunkHeader(voffset);
                    writer.writeFloat(voffset, map.vOffset);
                    writer.rewindChunk(voffset);
                    BinaryFileWriter.addChunkSize(type, voffset);


                    writer.rewindChunk(type);
                    BinaryFileWriter.addChunkSize(matshape, type);
                }
            }
            writer.rewindChunk(matshape);
            BinaryFileWriter.addChunkSize(kfShape, matshape);
        }

        Array<MeshNode> nodeList = new Array<MeshNode>();
        // The keepLocal flag comes from hasKeyFrames. Ids start at 0, and the root has no parent
        // matrix.
        writeModelNode(model, hasKeyFrames(model), null, 0, nodeList, kfShape);
        if (nodeList.isEmpty()) {
            return null;
        }
        return nodeList;
    }

    /**
     * Writes the keyframe section for the nodes from writeObjects: a segment chunk, a current-time
     * chunk, then one node chunk per node in preorder.
     */
    public final void writeKeyframes(Model model, Array<MeshNode> nodeList, Chunk kfShape) throws IOException {
        Animation animation = model.getAnimationContext().getAnimation();
        TreeSet<Float> timesSet = new TreeSet<Float>();

        if (animation != null) {
            for (MeshNode nodeData : nodeList) {
                KeyFrame<Transform> transform = nodeData.mesh.getTransforms();
                if (transform != null) {
                    for (KeyData<Transform> keyData : transform) {
                        // The TreeSet sorts the times and drops duplicates. With no animation the
                        // set stays empty, so the segment end is 0.
                        timesSet.add(keyData.time);
                    }
                }
            }
        }

        float[] timeArray = MathFunc.timeSetToArray(timesSet);
        {
            Chunk kfseg = new Chunk(CHUNK_KF_SEG);
            writer.writeChunkHeader(kfseg);
            writer.writeInt(kfseg, 0);
            // The segment runs from 0 to the number of distinct key times.
            writer.writeInt(kfseg, timeArray.length);
            writer.rewindChunk(kfseg);
            BinaryFileWriter.addChunkSize(kfShape, kfseg);
        }

        {
            Chunk kfcur = new Chunk(CHUNK_CUR_TIME);
            writer.writeChunkHeader(kfcur);
            writer.writeInt(kfcur, 0);
            writer.rewindChunk(kfcur);
            BinaryFileWriter.addChunkSize(kfShape, kfcur);
        }

        for (MeshNode node : nodeList) {
            Chunk keyframeNodeTag = new Chunk(CHUNK_OBJECT_NODE_TAG);
            writer.writeChunkHeader(keyframeNodeTag);
            writeAnimationTrack(animation, node, timeArray, keyframeNodeTag);
            writer.rewindChunk(keyframeNodeTag);
            BinaryFileWriter.addChunkSize(kfShape, keyframeNodeTag);
        }

    }

    /**
     * Returns true only when the anim graph, its keyframe node and that node's track all exist,
     * model.md3 is false, and no child model returns true.
     */
    public final boolean hasKeyFrames(Model model) {
        AnimGraph graph = model.getAnimationContext().getAnimGraph();
        if (graph == null) {
            return false;
        }


        AnimNode node = graph.getKeyFrameNode();
        if (node == null) {
            return false;
        }

        if (node.getTrack() == null || model.md3) {
            return false;
        }

        for (Model child : model.getChilds()) {
            if (hasKeyFrames(child)) {
                return false;
            }
        }

        return true;
    }

    public static final boolean $assertionsOff = !Exporter3ds.class.desiredAssertionStatus();
    ;

}
