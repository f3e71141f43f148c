/*
 * Draws a tree of models, meshes and geometries with OpenGL. renderModel and renderMesh recurse
 * through children and push each node's matrix on the modelview stack; renderGeometry sets up the
 * material and shader, and dispatchGeometry then picks one of four draw paths: shader-side
 * keyframe blending, morph targets, packetised hardware skinning, or a CPU-filled vertex buffer.
 * Index, vertex and skin buffers and bone matrices are created on first use and cached in HwData
 * objects attached to face data, geometry and vertex data. They are refilled when their stored
 * update stamps no longer match the source stamps. Most per-draw state lives in the shared
 * Renderer, whose lastShader, use-flags and model fields are set by earlier steps and read by
 * later ones, so the calls must run in that order. In batch mode each geometry is drawn as
 * coloured normal and tangent lines instead, and in bounding-volume mode only mesh volumes are
 * drawn.
 */
package collada;

import com.ixledex.animation.KeyRange;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Проводит рендеринг графических элементов 3D-модели.
 */
public final class ModelRenderer implements IRenderer {
    /**
     * Supplies colour ids for models or geometries while picking; it is only consulted when
     * picking is true and this field is non-null.
     */
    public Picker picker;
    /**
     * While true, renderModel forces Pass.All, suppresses bounding volumes, switches to the
     * noMaterial surface and resets texture state before drawing each model.
     */
    public boolean picking;
    /**
     * Chooses the picking granularity: true sets one colour id in renderModel while modelDrawCount
     * is still zero, false sets a colour id per geometry in renderGeometries.
     */
    public boolean colorPick = true;
    /**
     * Chunk length, in indices, of the temporary short array used when narrowing int indices to
     * shorts.
     */
    private static final int INDEX_BUF_SIZE = 1024;
    /**
     * Length in floats of scratch; writeVertices stages texture coordinates in chunks of half this
     * length, two floats per vertex.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Up to four morph target vertex sets filled by MorphTargets.getHwTargets; a null slot means
     * that slot carries no target.
     */
    private final VertexData[] morphVertices = new VertexData[4];
    /**
     * GPU buffers matching morphVertices slot by slot; the draw paths clear the array after each
     * draw so it holds no buffer beyond that draw.
     */
    private final VertexBuffer[] morphBuffers = new VertexBuffer[4];
    /**
     * Weights written by getHwTargets alongside morphVertices and passed to the shader binder
     * together with morphBuffers.
     */
    private final float[] morphWeights = new float[4];
    /**
     * Staging area shared by interpolateVertices and writeVertices; its contents are only
     * meaningful within one call.
     */
    private final float[] scratch = new float[BUFFER_SIZE];
    /**
     * Receives the three vertex indices of the current triangle from Faces.get.
     */
    private final int[] faceIndices = new int[3];
    /**
     * Reusable vectors filled by the Vec3Array and Vec2Array get calls, so reading vertices
     * allocates nothing. When blending, the first of each pair holds the previous key and the
     * second the next key. putTangentLine reads tmpVertex, tmpTangent and tmpNormal as its callers
     * left them.
     */
    private final Vec3 tmpPosition = new Vec3();
    private final Vec3 tmpPosition2 = new Vec3();
    private final Vec2 tmpTexCoord = new Vec2();
    private final Vec2 tmpTexCoord2 = new Vec2();
    private final Vec3 tmpNormal = new Vec3();
    private final Vec3 tmpNormal2 = new Vec3();
    private final Vec3 tmpTangent = new Vec3();
    private final Vec3 tmpTangent2 = new Vec3();
    private final Vec3 tmpVertex = new Vec3();
    private final Vec3 tmpVertex2 = new Vec3();
    private final Vec3 tmpCross = new Vec3();
    public final Renderer renderer;
    /**
     * When true, renderMesh draws each mesh's bounding volume in place of its geometries, culling
     * is set to NONE, and the default colour is set once at the start of renderModel rather than
     * before the meshes.
     */
    private final boolean boundingVolumesOnly;
    /**
     * When true, geometries are drawn as normal and tangent line batches through drawBatch,
     * bounding volumes are never drawn, culling is set to NONE, and the colour is reset after each
     * model subtree.
     */
    private final boolean useBatches;

    /**
     * Stores the shared renderer and the two drawing modes; all three fields are final, so the
     * modes are fixed for the life of this instance.
     */
    public ModelRenderer(final Renderer rendererArg, final boolean bboxOnly, final boolean useBatchesArg) {
        this.renderer = rendererArg;
        this.boundingVolumesOnly = bboxOnly;
        this.useBatches = useBatchesArg;
    }

    /**
     * Copies every index starting at the destination's current position, then rewinds it to
     * position zero so the draw call reads from the start, and returns source.length. The
     * destination must have room for all indices, otherwise NIO throws BufferOverflowException.
     */
    private static int writeIndices(int[] source, final IntBuffer dest) {
        dest.put(source);
        ((Buffer) dest).rewind();
        return source.length;
    }

    /**
     * Narrows each int index to a short by keeping its low 16 bits, which GL_UNSIGNED_SHORT reads
     * back as 0..65535, so indices must stay below 65536. Returns the number written: for 2500
     * indices, two full chunks of 1024 are flushed inside the loop and the remaining 452 after it,
     * giving 2500.
     */
    private static int writeIndices(int[] src, final ShortBuffer dest) {
        short[] buf = new short[INDEX_BUF_SIZE];
        int cnt = 0;
        int bufIdx = 0;
        int written = 0;

        // Индексы копируются порциями через промежуточный массив short.
        for (int index : src) {
            buf[bufIdx++] = (short)index;
            if (++cnt == INDEX_BUF_SIZE) {
                dest.put(buf, 0, INDEX_BUF_SIZE);
                written += INDEX_BUF_SIZE;
                cnt = 0;
                bufIdx = 0;
            }
        }

        // Flushes the last partial chunk; it is skipped when the count is an exact multiple of
        // INDEX_BUF_SIZE, which includes an empty source.
        if (cnt != 0) {
            dest.put(buf, 0, cnt);
            written += cnt;
        }

        ((Buffer) dest).rewind();
        return written;
    }

    /**
     * Builds a line batch showing the normal at each triangle corner, or the whole tangent frame
     * when tangents exist, and returns null when there are no normals. Geometry whose vertex range
     * spans two keys goes to buildInterpolatedLines instead. The batch comes from Renderer.get(),
     * and drawBatch frees it after use.
     */
    private Batch buildNormalLines(final GeometryData geometry) {
        if (!geometry.getVertexDataRange().isSingleValue()) {
            return this.buildInterpolatedLines(geometry);
        }

        // Called before getPrevious is read, as drawMesh also does before it reads the range.
        geometry.onVerticesAccess(true, true);

        final VertexData vertices = geometry.getVertexDataRange().getPrevious();
        if (vertices.normals == null) {
            return null;
        }

        final Faces faces = geometry.getFaceData().faces;
        final int numFaces = faces.getNumFaces();
        // Vertices to reserve: each corner draws one two-vertex line, or three lines when tangents
        // exist, and each face has three corners. For 10 faces that gives 2*10*3 = 60, or 6*10*3 =
        // 180 with tangents.
        int maxVertices = vertices.tangents == null ? numFaces * 2 : numFaces * 6;
        maxVertices *= 3;

        Batch batch = Renderer.get().getBatch();
        batch.reserve(maxVertices, maxVertices, Batch.PolygonType.LINES);
        batch.alloc(false, false, true);

        int tangentOrientation;
        int i;
        int v;
        if (vertices.tangents == null) {
            // Corners are visited per face, so a vertex shared by several triangles gets one line
            // per triangle.
            for(i = 0; i < numFaces; ++i) {
                faces.get(i, this.faceIndices);

                for(v = 0; v < 3; ++v) {
                    int vertIdx = this.faceIndices[v];
                    this.tmpVertex.set(vertices.positions.get(vertIdx, this.tmpVertex));
                    this.tmpNormal.set(vertices.normals.get(vertIdx, this.tmpNormal));
                    putNormalLine(batch, this.tmpVertex, this.tmpNormal);
                }
            }
        } else {
            // Passed to putTangentLine as the scale of the bitangent line.
            tangentOrientation = geometry.getFaceData().tangentOrientation;

            for(i = 0; i < numFaces; ++i) {
                faces.get(i, this.faceIndices);

                for(v = 0; v < 3; ++v) {
                    int vertIdx = this.faceIndices[v];
                    this.tmpVertex.set(vertices.positions.get(vertIdx, this.tmpVertex));
                    this.tmpTangent.set(vertices.tangents.get(vertIdx, this.tmpTangent));
                    this.tmpNormal.set(vertices.normals.get(vertIdx, this.tmpNormal));
                    this.putTangentLine(batch, (float)tangentOrientation);
                }
            }
        }

        batch.putLines();
        return batch;
    }

    /**
     * Returns the face data's cached HwData, creating and attaching an empty one on first use so
     * later calls share it.
     */
    private static HwData getHwData(final FaceData faceData) {
        return faceData.rendererData != null ? faceData.rendererData : (faceData.rendererData = new HwData());
    }

    /**
     * Same lazy creation for the geometry's HwData, which holds the CPU-path vertex buffer, the
     * VAO, bone matrices and the single-bone skin.
     */
    private static HwData getHwData(final GeometryData geometry) {
        return geometry.rendererData != null ? geometry.rendererData : (geometry.rendererData = new HwData());
    }

    /**
     * Same lazy creation for vertex data; getVertexBuffer keeps the buffer for one key frame or
     * one morph target here.
     */
    private static HwData getHwData(final VertexData vertexData) {
        return vertexData.rendererData != null ? vertexData.rendererData : (vertexData.rendererData = new HwData());
    }

    /**
     * Uses the state manager's shared VAO unless a context is active and the HwData returns its
     * own VAO for this GL, in which case that one is used.
     */
    private HwVao selectVao(final IGL gl, final HwData hwData) {
        HwVao vao = this.renderer.stateManager.vao;
        if (this.renderer.contextActive) {
            HwVao hwVao = hwData.getVao(gl);
            if (hwVao != null) {
                vao = hwVao;
            }
        }

        return vao;
    }

    /**
     * The index buffer is created and filled only on the first call for this face data; later
     * calls return it unchanged, so changed faces are not re-uploaded here. count is set before
     * uploadIndices because allocate sizes the storage from it.
     */
    private IndexBuffer getIndexBuffer(final FaceData faceData) {
        final boolean hwDataCreated = ensureIndexBuffer(this.renderer, getHwData(faceData));
        final IndexBuffer indexBuffer = faceData.rendererData.indexBuffer;
        if (hwDataCreated) {
            indexBuffer.count = faceData.faces.getNumIndices();
            this.uploadIndices(indexBuffer, faceData);
        }

        return indexBuffer;
    }

    /**
     * Lays out the packets' ranges with buildSkinRanges, then creates the GL buffer for them.
     */
    private SkinBuffers createSkinSet(final Array<SkinBatchSplitter.SkinPacket> packets) {
        return this.createSkinSet(buildSkinRanges(packets));
    }

    /**
     * Only the GL buffer is created here; its contents are written later by uploadSkinIndices and
     * uploadSkinWeights, or by uploadSkinWeights alone for the single-bone skin.
     */
    private SkinBuffers createSkinSet(final SkinAttribs[] attribs) {
        final SkinBuffers set = new SkinBuffers(attribs);
        set.createGlBuffer(this.renderer.stateManager.gl);
        return set;
    }

    /**
     * Returns the vertex buffer cached on this vertex data and refills it when the buffer was just
     * created, when a needed attribute has no slot, or when its stamp lags the HwData's stamp.
     * Passing null as the next key with t = 0 makes chooseVertexUpload write this single key
     * directly, in bind pose when the data is skinned.
     */
    private VertexBuffer getVertexBuffer(final VertexData vertexData) {
        final boolean created = ensureVertexBuffer(this.renderer, getHwData(vertexData), true);
        final HwData hwData = vertexData.rendererData;
        VertexBuffer buffer = hwData.vertexBuffer;
        final boolean invalidated = this.needsVertexUpdate(vertexData, buffer);
        boolean varyingChanged = created || invalidated || buffer.lastVtxUpdate != hwData.lastVtxUpdate;
        // The single | evaluates both operands. For skinned data, the buffer is also refilled
        // whenever it does not hold the bind pose, even if nothing else changed.
        if (vertexData.hasSkinning() ? varyingChanged | !buffer.bindPose : varyingChanged) {
            // The stamp is recorded before the upload, so repeated calls with unchanged data skip
            // the refill.
            buffer.lastVtxUpdate = hwData.lastVtxUpdate;
            allocVertexBuffer(buffer, vertexData);
            uploadVertices(buffer, vertexData, null, 0.0F, vertexData.hasSkinning());
        }

        return buffer;
    }

    /**
     * Fallback used when prepareMaterial left no shader. It fetches the context's standard
     * material, creating it on first use with a lit default surface and a shader generator
     * allowing one clip plane, and stores it in the context for later calls. The surface is looked
     * up by the renderer's material name, or noMaterial while picking with a picker. Sets
     * renderer.surface, standardSurface and shader; shader stays null when loading fails.
     */
    private void updateMaterial(final GeometryData geometry) {
        GLc glc = this.renderer.stateManager.gl.getGLc();
        IGLApi api = this.renderer.stateManager.glApi;
        String materialName = this.renderer.materialName;
        if (this.picking && this.picker != null) {
            materialName = "noMaterial";
        }

        MaterialStandard materialStandard = (MaterialStandard)glc.getObjectByType(GLc.TYPE_MATERIAL_STANDARD);
        Shader shader = null;
        if (materialStandard == null) {
            materialStandard = new MaterialStandard();
            materialStandard.getSurfaceDefault().setReceiveLight(true);
            ShaderGeneratorConfig shaderGeneratorConfig = new ShaderGeneratorConfig();
            shaderGeneratorConfig.maxNumClipPlanes = 1;
            ShaderGenerator shaderGenerator = new ShaderGenerator(shaderGeneratorConfig);
            shaderGenerator.generate(null, materialStandard);
            glc.setObjectByType(16, materialStandard);
        }

        ISurface surface = materialStandard.getSurface(materialName);
        Lights lights = this.renderer.options.getLights();
        Shader surfaceShader = surface.getSurfaceShader(geometry, lights != null ? lights.getNumActiveLights() : 0, this.renderer.options.getClipPlanes().size());
        // A null or already loaded shader takes the else branch unchanged; an unloaded one is kept
        // only if load succeeds.
        if (surfaceShader != null && !surfaceShader.isLoaded()) {
            // После загрузки исходный код шейдера больше не нужен.
            if (surfaceShader.load(api)) {
                surfaceShader.setVertexCode(null);
                surfaceShader.setFragmentCode(null);
                shader = surfaceShader;
            }
        } else {
            shader = surfaceShader;
        }

        this.renderer.surface = surface;
        // Compares exact classes, so a subclass of SurfaceStandard counts as non-standard;
        // prepareMaterial reads this flag.
        this.renderer.standardSurface = surface.getClass() == SurfaceStandard.class;
        this.renderer.shader = shader;
    }

    /**
     * Morph-target path without skinning: draws the base vertex buffer plus up to four target
     * buffers with their weights through drawIndexed, then empties morphBuffers.
     */
    private void drawMorphed(GeometryData data, FaceData faceData, VertexData vertexData, HwData hwData) {
        IndexBuffer indexBuffer = this.getIndexBuffer(faceData);
        VertexBuffer vertexBuffer = this.getVertexBuffer(vertexData);
        this.updateMorphTargets(data, vertexData.morphTargets);
        this.drawIndexed(hwData, indexBuffer, vertexBuffer, null, this.morphBuffers, this.morphWeights);
        Arrays.fill(this.morphBuffers, null);
    }

    /**
     * Hardware skinning path. Skin buffers are built once per face data by splitting its faces
     * into packets, each with its own bone set. Bone matrices live on the geometry's HwData and
     * are reallocated when the skin buffers were just built or when none exist yet. The matrices
     * are re-uploaded only when the model's animation stamp has moved, and then the packets are
     * drawn with optional morph targets.
     */
    private void drawAnimated(GeometryData data, FaceData faceData, VertexData vertexData, HwData hwData, boolean hasMorphTargets) {
        VertexBuffer vertexBuffer = this.getVertexBuffer(vertexData);
        HwData faceHwData = getHwData(faceData);
        boolean skinningChanged = faceHwData.skinBuffers == null;
        if (skinningChanged) {
            Array<SkinBatchSplitter.SkinPacket> packets = SkinBatchSplitter.split(faceData);
            SkinBuffers skinBuffers = this.createSkinSet(packets);
            this.uploadSkinIndices(skinBuffers, packets);
            this.uploadSkinWeights(skinBuffers, packets);
            faceHwData.skinBuffers = skinBuffers;
        }

        SkinBuffers skinBuffers = faceHwData.skinBuffers;
        if (skinningChanged || hwData.boneMatrices == null) {
            // The previous matrix buffer is cleared before a new one, sized to the skin set's
            // matrix count, replaces it.
            if (hwData.boneMatrices != null) {
                hwData.boneMatrices.clear();
            }

            hwData.boneMatrices = new BoneMatrixBuffer();
            hwData.boneMatrices.allocate(skinBuffers.matrixCount);
        }

        BoneMatrixBuffer boneMatrices = hwData.boneMatrices;
        // Reads model.rendererData, which renderModel creates for every model with a skeleton;
        // this path is reached only when a skeleton exists.
        if (boneMatrices.lastAnimUpdate != this.renderer.model.rendererData.lastAnimUpdate) {
            boneMatrices.lastAnimUpdate = this.renderer.model.rendererData.lastAnimUpdate;
            uploadBoneMatrices(skinBuffers, boneMatrices, this.renderer.model.skinMatrices);
        }

        if (hasMorphTargets) {
            this.updateMorphTargets(data, vertexData.morphTargets);
            this.drawSkinned(hwData, vertexBuffer, skinBuffers, boneMatrices, this.morphBuffers, this.morphWeights);
            Arrays.fill(this.morphBuffers, null);
        } else {
            this.drawSkinned(hwData, vertexBuffer, skinBuffers, boneMatrices, null, null);
        }

    }

    /**
     * CPU path used when no shader capability takes over: one vertex buffer on the geometry's
     * HwData is filled from the previous and next keys blended at t, never in bind pose. It
     * returns at once, before any buffer is created, when there is neither a last shader nor the
     * fixed pipeline.
     */
    private void drawMesh(GeometryData data, FaceData faceData, VertexData vertexData, HwData hwData, boolean hasMorphing, boolean hasMorphTargets, boolean hasSkinning) {
        boolean recreateVbo;
        if (this.renderer.lastShader == null && !this.renderer.stateManager.fixedPipeline) {
            return;
        }

        IndexBuffer indexBuffer = this.getIndexBuffer(faceData);
        // The buffer is created static only when nothing animates the data; the flag takes effect
        // only on creation, because ensureVertexBuffer keeps an existing buffer.
        recreateVbo = !vertexData.customAnimated && !hasSkinning && !hasMorphing && !hasMorphTargets;
        ensureVertexBuffer(this.renderer, hwData, recreateVbo);
        HwData rendererData = data.rendererData;
        VertexBuffer vertexBuffer = rendererData.vertexBuffer;
        // Refill triggers are a missing attribute slot or a vertex stamp change. Morphing adds the
        // geometry's animation stamp; skinning adds the model's animation stamp and a buffer that
        // still holds the bind pose.
        boolean varyingChanged = this.needsVertexUpdate(vertexData, vertexBuffer) || vertexBuffer.lastVtxUpdate != rendererData.lastVtxUpdate;
        if (hasMorphing || hasMorphTargets) {
            varyingChanged |= vertexBuffer.lastAnimUpdate != rendererData.lastAnimUpdate;
        }

        if (hasSkinning) {
            varyingChanged |= vertexBuffer.lastAnimUpdate != this.renderer.model.rendererData.lastAnimUpdate || vertexBuffer.bindPose;
        }

        if (varyingChanged) {
            vertexBuffer.lastVtxUpdate = rendererData.lastVtxUpdate;
            if (hasMorphing || hasMorphTargets) {
                vertexBuffer.lastAnimUpdate = rendererData.lastAnimUpdate;
            }

            if (hasSkinning) {
                vertexBuffer.lastAnimUpdate = this.renderer.model.rendererData.lastAnimUpdate;
            }

            data.onVerticesAccess(true, true);
            KeyRange<VertexData> vertexRange = data.getVertexDataRange();
            // The layout follows the previous key only. interpolateVertices reads the next key at
            // the same indices, so both keys must match in vertex count and attributes.
            allocVertexBuffer(vertexBuffer, vertexRange.getPrevious());
            uploadVertices(vertexBuffer, vertexRange.getPrevious(), vertexRange.getNext(), vertexRange.getT(), false);
        }

        this.drawIndexed(hwData, indexBuffer, vertexBuffer, null, null, null);
    }

    /**
     * Shader-side keyframe blending: each key gets its own cached buffer, t goes to the shader as
     * a float uniform, and the next key's buffer is bound as the second stream. When both keys
     * resolve to the same buffer, for instance because they are the same VertexData, null is
     * passed so only one stream is bound.
     */
    private void drawInterpolated(GeometryData data, FaceData faceData, HwData hwData) {
        IGL gl = this.renderer.stateManager.gl;
        KeyRange<VertexData> vertexRange = data.getVertexDataRange();
        VertexData prev = vertexRange.getPrevious();
        VertexData next = vertexRange.getNext();
        float t = vertexRange.getT();
        IndexBuffer indexBuffer = this.getIndexBuffer(faceData);
        VertexBuffer prevBuffer = this.getVertexBuffer(prev);
        VertexBuffer nextBuffer = this.getVertexBuffer(next);
        ShaderBinder.setFloatUniform(gl, this.renderer.lastShader, t);
        VertexBuffer interBuf = prevBuffer != nextBuffer ? nextBuffer : null;
        this.drawIndexed(hwData, indexBuffer, prevBuffer, interBuf, null, null);
    }

    /**
     * Lets MorphTargets choose up to four weighted targets for this geometry, then maps each
     * chosen VertexData to its cached, refreshed vertex buffer; empty slots become null.
     */
    private void updateMorphTargets(final GeometryData data, final MorphTargets morphTargets) {
        morphTargets.getHwTargets(data, this.morphVertices, this.morphWeights);

        for(int i = 0; i < 4; ++i) {
            VertexData vertexData = this.morphVertices[i];
            VertexBuffer morphBuffer = vertexData != null ? this.getVertexBuffer(vertexData) : null;
            this.morphBuffers[i] = morphBuffer;
        }

    }

    /**
     * Draws one mesh and its children under the mesh's transform. An invisible or culled mesh
     * returns before its children, so the whole subtree is skipped. Both the pushed matrix and the
     * scaledTransform flag are restored only after the children and the mesh's own bounding volume
     * have been drawn.
     */
    private void renderMesh(final Mesh mesh) {
        if (!mesh.isVisibleAndNotCulled()) {
            return;
        }

        IGL gl = this.renderer.stateManager.gl;
        RenderStateCache state = this.renderer.stateManager;
        MatrixStack matrixModelview = gl.getGLc().getModelview();
        Transform transform = mesh.getTransform();
        // A null transform means the mesh draws in its parent's space, with no push and no pop.
        boolean applyTransform = transform != null;
        boolean scaledState = this.renderer.scaledTransform;
        if (applyTransform) {
            // scaledTransform is set while a scaled transform is active, and the previous
            // value is restored after children are drawn.
            boolean current = this.renderer.scaledTransform;
            this.renderer.scaledTransform = transform.hasScale() | current;
            matrixModelview.push();
            matrixModelview.multiply3x4(mesh.getMatrix());
        }

        if (this.boundingVolumesOnly) {
            int options = this.renderer.options.getBoundingVolumeOptions();
            // Bounding volumes follow the wireframe polygon mode.
            boolean wireframe = state.polygonMode == IGL.GL_LINE;
            this.renderer.boundingRenderer.drawVolume(mesh.getVolume(options), wireframe);
        } else {
            this.renderGeometries(mesh.getGeometries());
        }

        Array<Mesh> childMeshes = mesh.getChilds();

        // Child meshes recurse while the parent matrix is still on the stack.
        for(int i = 0; i < childMeshes.size(); ++i) {
            Mesh childMesh = childMeshes.get(i);
            this.renderMesh(childMesh);
        }

        // Debug volumes and skin display are drawn only in the normal mode, never while picking,
        // and only when the mesh asks for them.
        if (!this.picking && !this.boundingVolumesOnly && !this.useBatches && mesh.isDrawBoundingVolume() && !this.renderer.skipBoundingVolumes) {
            this.renderer.boundingRenderer.drawBoundable((IBoundable)mesh);
            this.renderer.boundingRenderer.drawMeshSkins(mesh);
        }

        if (applyTransform) {
            matrixModelview.pop();
            this.renderer.scaledTransform = scaledState;
        }

    }

    /**
     * Draws one model tree: sets picking state, makes the model current in the renderer, pushes
     * its transform, draws its meshes at the current LOD with the model's cull mode, recurses into
     * child models, and finally restores the matrix and the flag. An invisible or culled model
     * returns before anything else, including its children.
     */
    private void renderModel(final Model model) {
        if (!model.isVisibleAndNotCulled()) {
            return;
        }

        if (this.picking) {
            this.renderer.pass = Renderer.Pass.All;
            this.renderer.skipBoundingVolumes = true;
            this.renderer.setMaterialName("noMaterial");
            this.renderer.stateManager.resetTextureState();
            // With colorPick, the colour id is set only while modelDrawCount is zero. Child models
            // are reached after the increment below, so they do not set their own id here.
            if (this.picking && this.picker != null && this.colorPick && this.renderer.modelDrawCount == 0) {
                this.renderer.stateManager.setColorIndex(this.picker.getColorId(model));
            }
        }

        ++this.renderer.modelDrawCount;
        // Geometry drawing reads renderer.model for its skeleton and animation stamp, so it must
        // be set before meshes are drawn. Child models overwrite it, and it is not restored
        // afterwards.
        this.renderer.model = model;
        IGL gl = this.renderer.stateManager.gl;
        RenderStateCache state = this.renderer.stateManager;

        MatrixStack matrixModelview = gl.getGLc().getModelview();
        if (this.boundingVolumesOnly) {
            state.setDefaultColor();
        }

        // drawAnimated and drawMesh read model.rendererData.lastAnimUpdate for skinned data, so a
        // model with a skeleton needs this holder.
        if (model.skeleton != null && model.rendererData == null) {
            model.rendererData = new HwData();
        }

        Transform transform = model.getTransform();
        boolean applyTransform = transform != null;
        boolean scaledState = this.renderer.scaledTransform;
        if (applyTransform) {
            boolean current = this.renderer.scaledTransform;
            this.renderer.scaledTransform = transform.hasScale() | current;
            matrixModelview.push();
            matrixModelview.multiply3x4(model.getMatrix());
        }

        // Only meshes of the current LOD level are drawn; an empty list still lets child models
        // draw.
        Array<Mesh> meshes = model.getMeshes(model.getLodLevel());
        if (!meshes.isEmpty()) {
            state = this.renderer.stateManager;
            boolean useDefaultColor = this.boundingVolumesOnly || this.useBatches;
            if (!useDefaultColor) {
                state.setDefaultColor();
            }

            // Cull.BOTH skips every mesh of this model, but its child models are still drawn
            // below. In bounding-volume and batch modes, culling is set to NONE instead of the
            // model's mode.
            RenderState.Cull cullFace = model.getCullFace();
            if (cullFace != RenderState.Cull.BOTH) {
                if (useDefaultColor) {
                    state.setCullMode(RenderState.Cull.NONE);
                } else {
                    state.setCullMode(cullFace);
                }

                for(int i = 0; i < meshes.size(); ++i) {
                    Mesh mesh = meshes.get(i);
                    this.renderMesh(mesh);
                }
            }
        }

        Array<Model> childModels = model.getChilds();

        for(int i = 0; i < childModels.size(); ++i) {
            Model childModel = childModels.get(i);
            this.renderModel(childModel);
        }

        if (!this.picking && !this.boundingVolumesOnly && !this.useBatches && model.isDrawBoundingVolume() && !this.renderer.skipBoundingVolumes) {
            this.renderer.boundingRenderer.drawBoundable(model);
        }

        if (applyTransform) {
            matrixModelview.pop();
            this.renderer.scaledTransform = scaledState;
        }

        // In batch mode, the colour is reset once the model and its children are done, instead of
        // the default colour being set before the meshes.
        if (this.useBatches) {
            state.resetColor();
        }

    }

    /**
     * Appends three lines from tmpVertex: a red one to the tangent tip, a green one to the tip of
     * a cross product of normal and tangent multiplied by scale, and a blue one to the normal tip.
     * Each vector is turned into an end point in place, so the temporaries hold end points
     * afterwards. The cross product is taken before tmpTangent is offset, because add mutates it.
     */
    private void putTangentLine(Batch batch, float scale) {
        BatchUtil batchUtil = BatchUtil.get();
        this.tmpCross.set(this.tmpTangent);
        this.tmpCross.cross(this.tmpNormal, this.tmpCross);
        this.tmpCross.multiply(scale);
        this.tmpTangent.add(this.tmpVertex);
        this.tmpCross.add(this.tmpVertex);
        this.tmpNormal.add(this.tmpVertex);
        batch.putVertex(batchUtil.pos(this.tmpVertex), null, null, batchUtil.c(Color4.RED));
        batch.putVertex(batchUtil.pos(this.tmpTangent), null, null, batchUtil.c(Color4.RED));
        batch.putVertex(batchUtil.pos(this.tmpVertex), null, null, batchUtil.c(Color4.GREEN));
        batch.putVertex(batchUtil.pos(this.tmpCross), null, null, batchUtil.c(Color4.GREEN));
        batch.putVertex(batchUtil.pos(this.tmpVertex), null, null, batchUtil.c(Color4.BLUE));
        batch.putVertex(batchUtil.pos(this.tmpNormal), null, null, batchUtil.c(Color4.BLUE));
    }

    /**
     * Appends one blue line from the vertex to vertex + normal; normal is overwritten with that
     * end point.
     */
    private static void putNormalLine(final Batch batch, final Vec3 vertex, final Vec3 normal) {
        BatchUtil batchUtil = BatchUtil.get();
        normal.add(vertex);
        batch.putVertex(batchUtil.pos(vertex), null, null, batchUtil.c(Color4.BLUE));
        batch.putVertex(batchUtil.pos(normal), null, null, batchUtil.c(Color4.BLUE));
    }

    /**
     * Writes into the short storage for GL_UNSIGNED_SHORT buffers and into the int storage for any
     * other type; the return value of writeIndices is not needed here.
     */
    private static void fillIndexBuffer(final int[] indices, final IndexBuffer indexBuffer) {
        if (indexBuffer.type == IGL.GL_UNSIGNED_SHORT) {
            writeIndices(indices, indexBuffer._shortBuf);
            return;
        }
        writeIndices(indices, indexBuffer._intBuf);
    }

    /**
     * Проверяет, нужны ли атрибуты вершин, для которых в буфере ещё нет места.
     */
    private boolean needsVertexUpdate(final VertexData vertexData, final VertexBuffer vertexBuffer) {
        // An offset of -1 marks an attribute that is absent from the layout; a use-flag set with
        // data present but no slot means the layout is stale. Tangents count as wanted only while
        // the last shader has a tangent attribute, so a tangent-using shader forces a rebuild.
        return this.renderer.useTexCoords && vertexData.hasTexCoords() && vertexBuffer.texCoordOffset == -1
                || this.renderer.useNormals && vertexData.hasNormals() && vertexBuffer.normalOffset == -1
                || this.renderer.useTexCoords2 && vertexData.hasTexCoords2() && vertexBuffer.texCoord2Offset == -1
                || this.renderer.useColors && vertexData.hasColors() && vertexBuffer.colorOffset == -1
                || this.renderer.lastShader != null && this.renderer.lastShader.getAttributeLocation(ShaderIn.tangent) >= 0
                && vertexData.hasTangents() && vertexBuffer.tangentOffset == -1;
    }

    /**
     * Returns true only when it created the buffer, which tells the caller to fill it; an existing
     * buffer is left untouched.
     */
    private static boolean ensureIndexBuffer(final Renderer renderer, final HwData hwData) {
        if (hwData.indexBuffer != null) {
            return false;
        }
        hwData.indexBuffer = new IndexBuffer();
        hwData.indexBuffer.createGlBuffer(renderer.stateManager.gl);
        return true;
    }

    /**
     * Returns true only on creation; isStatic is handed to createGlBuffer and has no effect on an
     * existing buffer.
     */
    private static boolean ensureVertexBuffer(final Renderer renderer, final HwData hwData, final boolean isStatic) {
        if (hwData.vertexBuffer != null) {
            return false;
        }
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.createGlBuffer(renderer.stateManager.gl, isStatic);
        // Заведомо устаревшие метки, чтобы буфер заполнился при первой отрисовке.
        vertexBuffer.lastVtxUpdate = hwData.lastVtxUpdate - 1L;
        vertexBuffer.lastAnimUpdate = hwData.lastAnimUpdate - 1L;
        hwData.vertexBuffer = vertexBuffer;
        return true;
    }

    /**
     * Gives each skin packet consecutive ranges: indices in index units, matrices at 16 floats
     * each, and four units per vertex of matrix ids followed by four of weights, packet after
     * packet. For packets of (300 indices, 20 matrices, 100 vertices) and (150, 10, 50), the first
     * gets index 0, matrix 0, ids 0 and weights 400. The second gets index 300, matrix 320, ids
     * 800 and weights 1000, leaving the next id offset at 1200.
     */
    private static SkinAttribs[] buildSkinRanges(final Array<SkinBatchSplitter.SkinPacket> packets) {
        SkinAttribs[] attribs = new SkinAttribs[packets.size()];
        int indexOffset = 0;
        int matrixOffset = 0;
        int matrixIdOffset = 0;

        for(int i = 0; i < attribs.length; ++i) {
            SkinBatchSplitter.SkinPacket packet = packets.get(i);
            int numIndices = packet.faces.getNumIndices();
            int numMatrices = packet.matrixIndices.length;
            int numVertices = packet.skinVertices.length;
            SkinAttribs attr = new SkinAttribs(packet.matrixIndices);
            attr.count = numIndices;
            attr.matrixCount = numMatrices;
            attr.vertexCount = numVertices;
            attr.indexOffset = indexOffset;
            indexOffset += numIndices;
            attr.matrixOffset = matrixOffset;
            matrixOffset += numMatrices * 16;
            attr.matrixIdOffset = matrixIdOffset;
            int skinBytes = numVertices << 2;
            attr.weightOffset = matrixIdOffset + skinBytes;
            matrixIdOffset = attr.weightOffset + skinBytes;
            attribs[i] = attr;
        }

        return attribs;
    }

    /**
     * Line batch for a geometry between two keys: positions, normals and tangents are each blended
     * at t from the previous and next key before the lines are appended. Returns null unless both
     * keys have normals, and draws tangent frames only when both keys have tangents. The reserve
     * counts match buildNormalLines.
     */
    private Batch buildInterpolatedLines(final GeometryData geometry) {
        KeyRange<VertexData> vertexRange = geometry.getVertexDataRange();
        VertexData prev = vertexRange.getPrevious();
        VertexData next = vertexRange.getNext();
        float t = vertexRange.getT();
        if (prev.normals != null && next.normals != null) {
            Faces faces = geometry.getFaceData().faces;
            int numFaces = faces.getNumFaces();
            int maxVertices = prev.tangents != null && next.tangents != null ? numFaces * 6 : numFaces * 2;
            Batch batch;
            if (prev.tangents != null && next.tangents != null) {
                maxVertices *= 3;
                batch = Renderer.get().getBatch();
                batch.reserve(maxVertices, maxVertices, Batch.PolygonType.LINES);
                batch.alloc(false, false, true);
                int tangentOrientation = geometry.getFaceData().tangentOrientation;

                for(int i = 0; i < numFaces; ++i) {
                    faces.get(i, this.faceIndices);

                    for(int v = 0; v < 3; ++v) {
                        int faceIdx = this.faceIndices[v];
                        this.tmpVertex.interpolateNoCheck(prev.positions.get(faceIdx, this.tmpVertex), next.positions.get(faceIdx, this.tmpVertex2), t);
                        this.tmpTangent.interpolateNoCheck(prev.tangents.get(faceIdx, this.tmpTangent), next.tangents.get(faceIdx, this.tmpTangent2), t);
                        this.tmpNormal.interpolateNoCheck(prev.normals.get(faceIdx, this.tmpNormal), next.normals.get(faceIdx, this.tmpNormal2), t);
                        this.putTangentLine(batch, (float)tangentOrientation);
                    }
                }

                batch.putLines();
                return batch;
            } else {
                maxVertices *= 3;
                batch = Renderer.get().getBatch();
                batch.reserve(maxVertices, maxVertices, Batch.PolygonType.LINES);
                batch.alloc(false, false, true);

                for(int i = 0; i < numFaces; ++i) {
                    faces.get(i, this.faceIndices);

                    for(int v = 0; v < 3; ++v) {
                        int vertIdx = this.faceIndices[v];
                        this.tmpVertex.interpolateNoCheck(prev.positions.get(vertIdx, this.tmpVertex), next.positions.get(vertIdx, this.tmpVertex2), t);
                        this.tmpNormal.interpolateNoCheck(prev.normals.get(vertIdx, this.tmpNormal), next.normals.get(vertIdx, this.tmpNormal2), t);
                        putNormalLine(batch, this.tmpVertex, this.tmpNormal);
                    }
                }

                batch.putLines();
                return batch;
            }
        } else {
            return null;
        }
    }

    /**
     * Gives geometry drawn with a skinning shader through drawIndexed a trivial skin: one packet
     * and one identity matrix, with weight 1 on slot 0 for each vertex. It is rebuilt, after
     * hwData.release, when bone matrices or skin buffers are missing, when there is not exactly
     * one packet, or when the vertex count changed; otherwise the existing skin is reused.
     */
    private void setupSingleBoneSkin(final HwData hwData, final int vertexCount) {
        if (hwData.boneMatrices == null || hwData.skinBuffers == null || hwData.skinBuffers.attribs.length != 1 || hwData.skinBuffers.attribs[0].vertexCount != vertexCount) {
            hwData.release(this.renderer.stateManager.glApi);
            SkinAttribs attribs = new SkinAttribs(new int[]{0});
            attribs.vertexCount = vertexCount;
            attribs.matrixCount = 1;
            attribs.matrixOffset = 0;
            attribs.matrixIdOffset = 0;
            // Matrix ids start at 0, and weights follow after four units per vertex; for 3
            // vertices, weights start at 12.
            attribs.weightOffset = vertexCount << 2;
            SkinBuffers skinBuffers = this.createSkinSet(new SkinAttribs[]{attribs});
            Array<SkinBatchSplitter.SkinPacket> packets = new Array<>(1);
            SkinVertex skinVertex = new SkinVertex(1);
            skinVertex.weights[0] = 1.0F;
            SkinVertices skinVertices = new SkinVertices(vertexCount);
            skinVertices.set(0, skinVertex);

            for(int i = 1; i < vertexCount; ++i) {
                skinVertices.set(skinVertices, 0, i);
            }

            // Only matrix ids and weights are uploaded; the packet has no faces, because
            // drawIndexed draws with the geometry's own index buffer.
            packets.add(new SkinBatchSplitter.SkinPacket(null, skinVertices, null));
            this.uploadSkinWeights(skinBuffers, packets);
            BoneMatrixBuffer boneMatrices = new BoneMatrixBuffer();
            boneMatrices.allocate(attribs.matrixCount);
            uploadBoneMatrices(skinBuffers, boneMatrices, new Mat4x4[]{Mat4x4.identity()});
            hwData.boneMatrices = boneMatrices;
            hwData.skinBuffers = skinBuffers;
        }

    }

    /**
     * Draws one indexed triangle list and chooses among four routes by whether the index buffer
     * has a GL name and whether a shader is current. Client-side routes (name 0) need vertex array
     * support and pass Java buffers to glDrawElements, while GL buffer routes pass offsets. With
     * neither a shader nor the fixed pipeline, nothing happens. The shader route over GL buffers
     * draws only when binding reports a change and then returns; the other three record a
     * BatchProfile entry and unbind the VAO at the end.
     */
    private void drawIndexed(HwData hwData, IndexBuffer indexBuffer, VertexBuffer vertexBuffer, VertexBuffer interpolatedBuffer, VertexBuffer[] morphBuffers, float[] morphWeights) {
        IGL gl = this.renderer.stateManager.gl;
        RenderStateCache state = this.renderer.stateManager;
        Shader shader = this.renderer.lastShader;
        if (shader != null || state.fixedPipeline) {
            boolean flush;
            boolean useSkeleton;
            HwVao hwVao;
            // Index buffer name 0 means the indices are kept in client memory.
            if (indexBuffer._buf == 0) {
                if (!state.vaSupported) {
                    return;
                }

                // When the shader has the skin capability, setupSingleBoneSkin supplies skin data
                // before anything is bound.
                if (shader != null) {
                    useSkeleton = shader.isActive(ShaderCaps.Skin);
                    if (useSkeleton) {
                        this.setupSingleBoneSkin(hwData, vertexBuffer.vertexCount);
                    }

                    hwVao = this.selectVao(gl, hwData);
                    hwVao.bind(gl);
                    this.renderer.shaderBinder.bindVertexBuffers(hwVao, shader, vertexBuffer, interpolatedBuffer);
                    if (morphBuffers != null) {
                        this.renderer.shaderBinder.bindMorphTargets(hwVao, shader, morphBuffers, morphWeights);
                    }

                    if (useSkeleton) {
                        // The skin data buffer is bound as the array buffer before bindSkinning,
                        // so attribute pointers set there refer to it; a zero name keeps the
                        // current binding.
                        if (hwData.skinBuffers.glBuffer != 0) {
                            hwVao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, hwData.skinBuffers.glBuffer);
                        }

                        this.renderer.shaderBinder.bindSkinning(hwVao, shader, hwData.skinBuffers, hwData.boneMatrices, hwData.skinBuffers.attribs[0]);
                    }

                    hwVao.bindEnd(gl);
                    if (indexBuffer.type == IGL.GL_UNSIGNED_SHORT) {
                        gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, indexBuffer._shortBuf);
                    } else {
                        gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, indexBuffer._intBuf);
                    }
                } else {
                    // Fixed pipeline with client arrays: pending context state and lights are
                    // flushed first, then client arrays are pointed at views of each attribute
                    // block. Only positions, first texture coordinates, normals and colours are
                    // enabled, and colours are read as four unsigned bytes per vertex.
                    gl.getGLc().flush(gl, this.renderer.options.getLights());
                    hwVao = this.selectVao(gl, hwData);
                    hwVao.bind(gl);
                    hwVao.enableClientState(gl, IGL.GL_VERTEX_ARRAY, 3, IGL.GL_FLOAT, 0, vertexBuffer.floatView(vertexBuffer.positionOffset, 3));
                    if (vertexBuffer.texCoordOffset != -1) {
                        hwVao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, 2, IGL.GL_FLOAT, 0, vertexBuffer.floatView(vertexBuffer.texCoordOffset, 2));
                    }

                    if (vertexBuffer.normalOffset != -1) {
                        hwVao.enableClientState(gl, IGL.GL_NORMAL_ARRAY, 3, IGL.GL_FLOAT, 0, vertexBuffer.floatView(vertexBuffer.normalOffset, 3));
                    }

                    if (vertexBuffer.colorOffset != -1) {
                        hwVao.enableClientState(gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 0, vertexBuffer.byteView(vertexBuffer.colorOffset));
                    }

                    hwVao.bindEnd(gl);
                    if (indexBuffer.type == IGL.GL_UNSIGNED_SHORT) {
                        gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, indexBuffer._shortBuf);
                    } else {
                        gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, indexBuffer._intBuf);
                    }
                }
            } else if (shader != null) {
                useSkeleton = shader.isActive(ShaderCaps.Skin);
                if (useSkeleton) {
                    this.setupSingleBoneSkin(hwData, vertexBuffer.vertexCount);
                }

                hwVao = this.selectVao(gl, hwData);
                hwVao.bind(gl);
                // flush is true when either the vertex or the morph binding reports true; when
                // both report false, nothing is drawn and the VAO is only unbound.
                flush = this.renderer.shaderBinder.bindVertexBuffers(hwVao, shader, vertexBuffer, interpolatedBuffer);
                if (morphBuffers != null) {
                    flush |= this.renderer.shaderBinder.bindMorphTargets(hwVao, shader, morphBuffers, morphWeights);
                }

                if (flush) {
                    if (useSkeleton) {
                        if (hwData.skinBuffers.glBuffer != 0) {
                            hwVao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, hwData.skinBuffers.glBuffer);
                        }

                        this.renderer.shaderBinder.bindSkinning(hwVao, shader, hwData.skinBuffers, hwData.boneMatrices, hwData.skinBuffers.attribs[0]);
                    }

                    // The element buffer is bound after the attribute bindings and just before
                    // bindEnd, and glDrawElements then starts at byte offset 0 in it.
                    hwVao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer._buf);
                    hwVao.bindEnd(gl);
                    gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, 0);
                    BatchProfile.get().newBatch(indexBuffer.count, vertexBuffer.vertexCount, state.blendEnabled);
                }

                hwVao.unbind(gl);
                return;
            } else {
                // Fixed pipeline over a GL vertex buffer: offsets are stored in floats, so << 2
                // turns them into byte offsets; a colour offset of 500 floats becomes byte 2000.
                gl.getGLc().flush(gl, this.renderer.options.getLights());
                hwVao = this.selectVao(gl, hwData);
                hwVao.bind(gl);
                hwVao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, vertexBuffer.bufferId);
                hwVao.enableClientState(gl, IGL.GL_VERTEX_ARRAY, 3, IGL.GL_FLOAT, 0, vertexBuffer.positionOffset << 2);
                if (vertexBuffer.texCoordOffset != -1) {
                    hwVao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, 2, IGL.GL_FLOAT, 0, vertexBuffer.texCoordOffset << 2);
                }

                if (vertexBuffer.normalOffset != -1) {
                    hwVao.enableClientState(gl, IGL.GL_NORMAL_ARRAY, 3, IGL.GL_FLOAT, 0, vertexBuffer.normalOffset << 2);
                }

                if (vertexBuffer.colorOffset != -1) {
                    hwVao.enableClientState(gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 0, vertexBuffer.colorOffset << 2);
                }

                hwVao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer._buf);
                hwVao.bindEnd(gl);
                gl.glDrawElements(IGL.GL_TRIANGLES, indexBuffer.count, indexBuffer.type, 0);
            }

            BatchProfile.get().newBatch(indexBuffer.count, vertexBuffer.vertexCount, state.blendEnabled);
            hwVao.unbind(gl);
        }
    }

    /**
     * Draws skinned geometry packet by packet over one set of vertex bindings. Each packet binds
     * its own bone matrix range through bindSkinning and is drawn only when that call returns
     * true. Nothing is drawn when the vertex and morph bindings both report false, and the
     * client-index route also requires vertex array support.
     */
    private void drawSkinned(HwData hwData, VertexBuffer vertexBuffer, SkinBuffers skinBuffers, BoneMatrixBuffer boneMatrixBuffer, VertexBuffer[] morphBuffers, float[] morphWeights) {
        IGL gl = this.renderer.stateManager.gl;
        RenderStateCache state = this.renderer.stateManager;
        Shader shader = this.renderer.lastShader;
        HwVao hwVao = this.selectVao(gl, hwData);
        hwVao.bind(gl);
        boolean flush = this.renderer.shaderBinder.bindVertexBuffers(hwVao, shader, vertexBuffer, null);
        if (morphBuffers != null) {
            flush |= this.renderer.shaderBinder.bindMorphTargets(hwVao, shader, morphBuffers, morphWeights);
        }

        if (flush) {
            // Client-side skin indices: each packet draws from a view covering indexOffset up to
            // indexOffset + count in the shared index storage.
            if (skinBuffers.indices._buf == 0) {
                if (!state.vaSupported) {
                    hwVao.unbind(gl);
                    return;
                }

                for (SkinAttribs attribute : skinBuffers.attribs) {
                    if (this.renderer.shaderBinder.bindSkinning(hwVao, shader, skinBuffers, boneMatrixBuffer, attribute)) {
                        hwVao.bindEnd(gl);
                        int indexType = skinBuffers.indices.type;
                        int count = attribute.count;
                        int offset = attribute.indexOffset;
                        int size = attribute.count;
                        if (indexType == IGL.GL_UNSIGNED_SHORT) {
                            gl.glDrawElements(IGL.GL_TRIANGLES, count, indexType, skinBuffers.indexShortView(offset, size));
                        } else {
                            gl.glDrawElements(IGL.GL_TRIANGLES, count, indexType, skinBuffers.indexIntView(offset, size));
                        }

                        BatchProfile.get().newBatch(attribute.count, vertexBuffer.vertexCount, state.blendEnabled);
                    }
                }
            } else {
                // GL buffer route: indices and skin data are bound once for all packets, and each
                // packet's index offset is converted to bytes, two per short and four per int. A
                // packet starting at index 300 begins at byte 600 for shorts.
                hwVao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, skinBuffers.indices._buf);
                hwVao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, skinBuffers.glBuffer);

                for (SkinAttribs attribute : skinBuffers.attribs) {
                    if (this.renderer.shaderBinder.bindSkinning(hwVao, shader, skinBuffers, boneMatrixBuffer, attribute)) {
                        hwVao.bindEnd(gl);
                        if (skinBuffers.indices.type == IGL.GL_UNSIGNED_SHORT) {
                            gl.glDrawElements(IGL.GL_TRIANGLES, attribute.count, IGL.GL_UNSIGNED_SHORT, attribute.indexOffset << 1);
                        } else {
                            gl.glDrawElements(IGL.GL_TRIANGLES, attribute.count, IGL.GL_UNSIGNED_INT, attribute.indexOffset << 2);
                        }

                        BatchProfile.get().newBatch(attribute.count, vertexBuffer.vertexCount, state.blendEnabled);
                    }
                }
            }
        }

        hwVao.unbind(gl);
    }

    /**
     * Draws the visible geometries of one mesh. Normally each one goes through renderGeometry,
     * with a per-geometry picking colour when colorPick is off. In batch mode, only geometries
     * with a visible surface are drawn, as debug line batches. Outside bounding-only and batch
     * modes, bounding volumes and skin bones follow any geometry that asks for them.
     */
    private void renderGeometries(final Array<GeometryData> geometries) {
        for(int i = 0; i < geometries.size(); ++i) {
            GeometryData geometry = geometries.get(i);
            if (geometry.isVisibleAndNotCulled()) {
                if (!this.useBatches) {
                    if (this.picking && this.picker != null && !this.colorPick) {
                        this.renderer.stateManager.setColorIndex(this.picker.getColorId(geometry));
                    }

                    this.renderGeometry(geometry);
                } else if (this.renderer.materialSetup.hasVisibleSurface(geometry)) {
                    this.drawBatch(geometry);
                }

                if (!this.boundingVolumesOnly && !this.useBatches && geometry.isDrawBoundingVolume() && !this.renderer.skipBoundingVolumes) {
                    this.renderer.boundingRenderer.drawBoundable((IBoundable)geometry);
                    this.renderer.boundingRenderer.drawSkinBones(geometry);
                }
            }
        }

    }

    /**
     * Sizes the index storage from the stored count and the face data's vertex count, writes the
     * raw face indices into it, and sends them to GL; getIndexBuffer calls this once per buffer.
     */
    private void uploadIndices(final IndexBuffer indexBuffer, final FaceData faceData) {
        Faces allFaces = faceData.faces;
        indexBuffer.allocate(indexBuffer.count, faceData.getNumVertices());
        fillIndexBuffer(allFaces.raw(), indexBuffer);
        indexBuffer.upload(this.renderer.stateManager.gl);
    }

    /**
     * Writes each packet's raw face indices into its own range of the shared index storage through
     * a short view, then uploads the whole storage once. allocate receives the index buffer's
     * count and the first packet's vertex count.
     */
    private void uploadSkinIndices(final SkinBuffers skinBuffers, final Array<SkinBatchSplitter.SkinPacket> packets) {
        skinBuffers.indices.allocate(skinBuffers.indices.count, skinBuffers.attribs[0].vertexCount);

        for(int i = 0; i < skinBuffers.attribs.length; ++i) {
            SkinAttribs attribs = skinBuffers.attribs[i];
            SkinBatchSplitter.SkinPacket packet = packets.get(i);
            writeIndices(packet.faces.raw(), skinBuffers.indexShortView(attribs.indexOffset, attribs.count));
        }

        skinBuffers.indices.upload(this.renderer.stateManager.gl);
    }

    /**
     * Allocates the skin data, writes each packet's matrix ids and weights into the ranges laid
     * out by buildSkinRanges, and uploads the whole block once.
     */
    private void uploadSkinWeights(final SkinBuffers skinBuffers, final Array<SkinBatchSplitter.SkinPacket> packets) {
        skinBuffers.allocateData();

        for(int i = 0; i < skinBuffers.attribs.length; ++i) {
            SkinAttribs attribs = skinBuffers.attribs[i];
            SkinBatchSplitter.SkinPacket packet = packets.get(i);
            ByteBuffer matrixIdView = skinBuffers.byteView(attribs.matrixIdOffset, attribs.vertexCount);
            ByteBuffer weightView = skinBuffers.byteViewCopy(attribs.weightOffset, attribs.vertexCount);
            SkinVertices skinVertices = packet.skinVertices;
            skinVertices.getMatrixIDs(matrixIdView);
            skinVertices.getWeights(weightView);
        }

        skinBuffers.upload(this.renderer.stateManager.gl);
    }

    /**
     * Writes, for each packet, the model matrices it uses in packet order: boneIndices maps packet
     * slot i to a model matrix, so a packet with boneIndices {5, 2} stores matrix 5 and then
     * matrix 2 at its matrixOffset. Each index must lie within boneMatrices.
     */
    private static void uploadBoneMatrices(final SkinBuffers skinBuffers, final BoneMatrixBuffer matrixBuffer, final Mat4x4[] boneMatrices) {
        for (SkinAttribs attribute : skinBuffers.attribs) {
            FloatBuffer matricesView = matrixBuffer.getMatrices(attribute.matrixOffset, attribute.matrixCount);
            int[] matrixIndices = attribute.boneIndices;

            for(int i = 0; i < matrixIndices.length; ++i) {
                Mat4x4 matrix = boneMatrices[matrixIndices[i]];
                matricesView.put(matrix.m);
            }
        }

    }

    /**
     * Lays attributes out as separate blocks rather than interleaved: positions, texture
     * coordinates, second texture coordinates, normals, tangents, then colours, with offsets in
     * floats. Colours take one float slot per vertex holding four bytes. For 100 vertices with
     * texture coordinates and normals, positions sit at 0, texture coordinates at 300 and normals
     * at 500, giving 800 floats, floatsPerVertex 8 and byteSize 3200.
     */
    private static void allocVertexLayout(VertexBuffer vertexBuffer, int numVertices, boolean normals, boolean texCoords, boolean texCoords2, boolean tangents, boolean colors) {
        short fpv = 3;
        vertexBuffer.vertexCount = numVertices;
        // Offsets of attributes not enabled below keep whatever reset leaves; the rest of the
        // class treats -1 as absent.
        vertexBuffer.reset();
        vertexBuffer.positionOffset = 0;
        int nextOffset = numVertices * 3 + 0;
        if (texCoords) {
            vertexBuffer.texCoordOffset = nextOffset;
            nextOffset += numVertices << 1;
            fpv += 2;
        }

        if (texCoords2) {
            vertexBuffer.texCoord2Offset = nextOffset;
            nextOffset += numVertices << 1;
            fpv += 2;
        }

        if (normals) {
            vertexBuffer.normalOffset = nextOffset;
            nextOffset += numVertices * 3;
            fpv += 3;
        }

        if (tangents) {
            vertexBuffer.tangentOffset = nextOffset;
            nextOffset += numVertices * 3;
            fpv += 3;
        }

        if (colors) {
            vertexBuffer.colorOffset = nextOffset;
            nextOffset += numVertices;
            ++fpv;
        }

        vertexBuffer.floatsPerVertex = fpv;
        vertexBuffer.byteSize = nextOffset << 2;
    }

    /**
     * An attribute gets a slot only when the renderer uses it and the data has it. Tangents also
     * require normals and a tangent attribute in the last shader.
     */
    private void allocVertexBuffer(final VertexBuffer vertexBuffer, final VertexData vertexData) {
        int numVertices = vertexData.getNumVertices();
        boolean texCoords = this.renderer.useTexCoords && vertexData.hasTexCoords();
        boolean normals = this.renderer.useNormals && vertexData.hasNormals();
        boolean texCoords2 = this.renderer.useTexCoords2 && vertexData.hasTexCoords2();
        boolean tangents = normals && this.renderer.lastShader != null && this.renderer.lastShader.getAttributeLocation(ShaderIn.tangent) >= 0 && vertexData.hasTangents();
        boolean colors = this.renderer.useColors && vertexData.hasColors();
        allocVertexLayout(vertexBuffer, numVertices, normals, texCoords, texCoords2, tangents, colors);
    }

    /**
     * Интерполирует вершины между двумя ключами; данные собираются порциями
     * в рабочем массиве, где каждый атрибут занимает свою область.
     */
    private void interpolateVertices(VertexBuffer vertexBuffer, VertexData prevVertexData, VertexData nextVertexData, float t) {
        Vec2Array prevTexCoords = prevVertexData.texCoords;
        Vec2Array nextTexCoords = nextVertexData.texCoords;
        // When both keys share one texture coordinate array, the values are copied rather than
        // blended.
        boolean useNextTexCoords = prevTexCoords != nextTexCoords;
        Vec2Array prevTexCoords2 = prevVertexData.texCoords2;
        Vec2Array nextTexCoords2 = nextVertexData.texCoords2;
        boolean useNextTexCoords2 = prevTexCoords2 != nextTexCoords2;
        Vec3Array prevNormals = prevVertexData.normals;
        Vec3Array nextNormals = nextVertexData.normals;
        Vec3Array prevTangents = prevVertexData.tangents;
        Vec3Array nextTangents = nextVertexData.tangents;
        Vec3Array prevPositions = prevVertexData.positions;
        Vec3Array nextPositions = nextVertexData.positions;
        float uTile = this.renderer.uTile;
        float vTile = this.renderer.vTile;
        float offsetX = this.renderer.offsetX;
        float offsetY = this.renderer.offsetY;
        // uTile/vTile act as a UV scale and offsetX/offsetY as a UV offset. They are only
        // applied when useTexCoords gates texture coordinates into the layout and the transform is
        // not the identity.
        boolean transformTexCoords = this.renderer.useTexCoords && (uTile != 1.0F || vTile != 1.0F || offsetX != 0.0F || offsetY != 0.0F);
        boolean hasTexCoords = vertexBuffer.texCoordOffset != -1;
        boolean hasNormals = vertexBuffer.normalOffset != -1;
        boolean hasTexCoords2 = vertexBuffer.texCoord2Offset != -1;
        boolean hasTangents = vertexBuffer.tangentOffset != -1;
        // Vertices per chunk, sized so every attribute region fits in scratch. With
        // floatsPerVertex 8 (positions, texture coordinates, normals) this is 2048, putting
        // regions at 0, 6144 and 10240, and 5000 vertices are written as chunks of 2048, 2048 and
        // 904.
        int vertsPerBuffer = 16384 / vertexBuffer.floatsPerVertex;
        int posBase = 0;
        int texBase = posBase + 3 * vertsPerBuffer;
        int tex2Base = texBase + (hasTexCoords ? 2 : 0) * vertsPerBuffer;
        int normalBase = tex2Base + (hasTexCoords2 ? 2 : 0) * vertsPerBuffer;
        int tangentBase = normalBase + (hasNormals ? 3 : 0) * vertsPerBuffer;
        int texWriteIdx = texBase;
        int tex2WriteIdx = tex2Base;
        int normalWriteIdx = normalBase;
        int tangentWriteIdx = tangentBase;
        int localCount = 0;
        int writeBase = 0;

        for(int i = 0; i < prevPositions.length; ++i) {
            // Positions are written one after another from 0; the other attributes use their own
            // write cursors inside their regions.
            prevPositions.get(i, this.tmpPosition).interpolateNoCheck(nextPositions.get(i, this.tmpPosition2), t, this.scratch, posBase);
            posBase += 3;
            Vec2 prevUv;
            Vec2 nextUv;
            float u;
            if (hasTexCoords) {
                if (useNextTexCoords) {
                    prevUv = prevTexCoords.get(i, this.tmpTexCoord);
                    nextUv = nextTexCoords.get(i, this.tmpTexCoord2);
                    if (transformTexCoords) {
                        prevUv.interpolateScaleAddNoCheck(nextUv, t, uTile, vTile, offsetX, offsetY, this.scratch, texWriteIdx);
                    } else {
                        prevUv.interpolateNoCheck(nextUv, t, this.scratch, texWriteIdx);
                    }

                    texWriteIdx += 2;
                } else {
                    prevUv = prevTexCoords.get(i, this.tmpTexCoord);
                    u = prevUv.x;
                    if (transformTexCoords) {
                        // Same tiling as the blended branch: u * uTile + offsetX and v * vTile +
                        // offsetY.
                        this.scratch[texWriteIdx++] = u * uTile + offsetX;
                        this.scratch[texWriteIdx++] = prevUv.y * vTile + offsetY;
                    } else {
                        this.scratch[texWriteIdx++] = u;
                        this.scratch[texWriteIdx++] = prevUv.y;
                    }
                }
            }

            // Second texture coordinates are blended or copied, but never tiled.
            if (hasTexCoords2) {
                if (useNextTexCoords2) {
                    prevUv = prevTexCoords2.get(i, this.tmpTexCoord);
                    nextUv = nextTexCoords2.get(i, this.tmpTexCoord2);
                    prevUv.interpolateNoCheck(nextUv, t, this.scratch, tex2WriteIdx);
                    tex2WriteIdx += 2;
                } else {
                    prevUv = prevTexCoords2.get(i, this.tmpTexCoord);
                    u = prevUv.x;
                    this.scratch[tex2WriteIdx++] = u;
                    this.scratch[tex2WriteIdx++] = prevUv.y;
                }
            }

            if (hasNormals) {
                prevNormals.get(i, this.tmpNormal).interpolateNoCheck(nextNormals.get(i, this.tmpNormal2), t, this.scratch, normalWriteIdx);
                normalWriteIdx += 3;
            }

            if (hasTangents) {
                prevTangents.get(i, this.tmpTangent).interpolateNoCheck(nextTangents.get(i, this.tmpTangent2), t, this.scratch, tangentWriteIdx);
                tangentWriteIdx += 3;
            }

            ++localCount;
            if (localCount == vertsPerBuffer) {
                // A full chunk is copied into each attribute's block at writeBase, and then every
                // cursor returns to the start of its region; posBase - localCount * 3 is 0 at this
                // point.
                vertexBuffer.floatsAt(vertexBuffer.positionOffset + writeBase * 3).put(this.scratch, posBase - localCount * 3, localCount * 3);
                if (hasTexCoords) {
                    vertexBuffer.floatsAt(vertexBuffer.texCoordOffset + (writeBase << 1)).put(this.scratch, texBase, localCount << 1);
                }

                if (hasTexCoords2) {
                    vertexBuffer.floatsAt(vertexBuffer.texCoord2Offset + (writeBase << 1)).put(this.scratch, tex2Base, localCount << 1);
                }

                if (hasNormals) {
                    vertexBuffer.floatsAt(vertexBuffer.normalOffset + writeBase * 3).put(this.scratch, normalBase, localCount * 3);
                }

                if (hasTangents) {
                    vertexBuffer.floatsAt(vertexBuffer.tangentOffset + writeBase * 3).put(this.scratch, tangentBase, localCount * 3);
                }

                writeBase += localCount;
                posBase = 0;
                texWriteIdx = texBase;
                tex2WriteIdx = tex2Base;
                normalWriteIdx = normalBase;
                tangentWriteIdx = tangentBase;
                localCount = 0;
            }
        }

        // Writes the final partial chunk; nothing remains when the vertex count is a multiple of
        // vertsPerBuffer.
        if (localCount != 0) {
            vertexBuffer.floatsAt(vertexBuffer.positionOffset + writeBase * 3).put(this.scratch, 0, localCount * 3);
            if (hasTexCoords) {
                vertexBuffer.floatsAt(vertexBuffer.texCoordOffset + (writeBase << 1)).put(this.scratch, texBase, localCount << 1);
            }

            if (hasTexCoords2) {
                vertexBuffer.floatsAt(vertexBuffer.texCoord2Offset + (writeBase << 1)).put(this.scratch, tex2Base, localCount << 1);
            }

            if (hasNormals) {
                vertexBuffer.floatsAt(vertexBuffer.normalOffset + writeBase * 3).put(this.scratch, normalBase, localCount * 3);
            }

            if (hasTangents) {
                vertexBuffer.floatsAt(vertexBuffer.tangentOffset + writeBase * 3).put(this.scratch, tangentBase, localCount * 3);
            }
        }

    }

    /**
     * Fills a vertex buffer from one key, or from a blend of two, and hands it to GL. With no GL
     * name, the data stays in client memory and is written only when vertex arrays are supported.
     * Dynamic buffers are resized when needed and filled through a mapping or through a client
     * copy sent with glBufferSubData. Static buffers are filled in a client copy that is sent with
     * glBufferData and then dropped, so allocate recreates it on the next upload.
     */
    private void uploadVertices(VertexBuffer vertexBuffer, VertexData prevVertexData, VertexData nextVertexData, float t, boolean bindPose) {
        int requiredBytes = vertexBuffer.byteSize;
        // For GL_STATIC_DRAW the client-side copy is dropped before being written again.
        if (vertexBuffer.usage == IGL.GL_STATIC_DRAW) {
            vertexBuffer.allocate();
        }

        IGL gl;
        ByteBuffer offsetView;
        if (vertexBuffer.bufferId == 0) {
            if (this.renderer.stateManager.vaSupported) {
                this.chooseVertexUpload(vertexBuffer, prevVertexData, nextVertexData, t, bindPose);
                return;
            }
        } else {
            gl = this.renderer.stateManager.gl;
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, vertexBuffer.bufferId);
            if (vertexBuffer.usage == IGL.GL_DYNAMIC_DRAW) {
                // GL storage is reallocated with glBufferData when there is no client copy or its
                // capacity is below byteSize; otherwise the existing storage is overwritten.
                boolean bufferResized = vertexBuffer.bytes != null && vertexBuffer.bytes.capacity() >= requiredBytes;
                if (!bufferResized) {
                    gl.glBufferData(IGL.GL_ARRAY_BUFFER, requiredBytes, null, vertexBuffer.usage);
                }

                if (this.renderer.stateManager.vboMapSupported) {
                    // The mapped memory must be in native order before
                    // floats are written through views into it, and it is unmapped straight after
                    // filling.
                    offsetView = gl.glMapBuffer(IGL.GL_ARRAY_BUFFER, IGL.GL_WRITE_ONLY);
                    offsetView.order(ByteOrder.nativeOrder());
                    vertexBuffer.setBytes(offsetView);
                    this.chooseVertexUpload(vertexBuffer, prevVertexData, nextVertexData, t, bindPose);
                    gl.glUnmapBuffer(IGL.GL_ARRAY_BUFFER);
                } else {
                    vertexBuffer.allocate();
                    this.chooseVertexUpload(vertexBuffer, prevVertexData, nextVertexData, t, bindPose);
                    gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, 0, vertexBuffer.bytes);
                }
            } else {
                this.chooseVertexUpload(vertexBuffer, prevVertexData, nextVertexData, t, bindPose);
                gl.glBufferData(IGL.GL_ARRAY_BUFFER, vertexBuffer.bytes.remaining(), vertexBuffer.bytes, vertexBuffer.usage);
                vertexBuffer.setBytes(null);
            }

            // Leaves no array buffer bound; GL would otherwise read later client-array pointers as
            // offsets into this buffer.
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
        }

    }

    /**
     * Copies one key's attributes straight into the buffer's blocks. useBindPose selects bind-pose
     * positions and normals and is stored on the buffer, where getVertexBuffer and drawMesh check
     * it. Texture coordinates are tiled per vertex through scratch when any transform is set:
     * (0.5, 0.25) with uTile 2, vTile 4 and offset (0.1, 0) becomes (1.1, 1.0). Otherwise they are
     * copied raw.
     */
    private void writeVertices(final VertexBuffer vertexBuffer, final VertexData vertexData, final boolean useBindPose) {
        Vec3Array positions;
        Vec3Array normals;
        FloatBuffer uv;
        float u;
        float v;
        if (useBindPose) {
            positions = vertexData.getBindPosePos();
            normals = vertexData.getBindPoseNrm();
        } else {
            positions = vertexData.positions;
            normals = vertexData.normals;
        }

        vertexBuffer.bindPose = useBindPose;
        boolean hasTexCoords = vertexBuffer.texCoordOffset != -1;
        boolean hasNormals = vertexBuffer.normalOffset != -1;
        boolean hasTexCoords2 = vertexBuffer.texCoord2Offset != -1;
        boolean hasColors = vertexBuffer.colorOffset != -1;
        boolean hasTangents = vertexBuffer.tangentOffset != -1;
        // Here the transform depends on the buffer having a texture coordinate slot, not on
        // useTexCoords.
        boolean transformTexCoords = hasTexCoords && (this.renderer.uTile != 1.0F || this.renderer.vTile != 1.0F || this.renderer.offsetX != 0.0F || this.renderer.offsetY != 0.0F);
        Vec2 coord;
        int pos;
        if (transformTexCoords) {
            pos = 0;
            int written = 0;
            int uvBase = 0;

            for(int index = 0; index < positions.length; ++index) {
                coord = vertexData.texCoords.get(index, this.tmpTexCoord);
                u = coord.x;
                v = coord.y;
                this.scratch[uvBase++] = u * this.renderer.uTile + this.renderer.offsetX;
                this.scratch[uvBase++] = v * this.renderer.vTile + this.renderer.offsetY;
                ++pos;
                // Две координаты на вершину: рабочий массив заполнен.
                if (pos == BUFFER_SIZE / 2) {
                    uv = vertexBuffer.floatsAt(vertexBuffer.texCoordOffset + (written << 1));
                    uv.put(this.scratch, 0, pos << 1);
                    written += pos;
                    pos = 0;
                    uvBase = 0;
                }
            }

            if (pos != 0) {
                uv = vertexBuffer.floatsAt(vertexBuffer.texCoordOffset + (written << 1));
                uv.put(this.scratch, 0, pos << 1);
            }
        } else if (hasTexCoords) {
            uv = vertexBuffer.floatView(vertexBuffer.texCoordOffset, 2);
            uv.put(vertexData.texCoords.raw());
        }

        // Positions are always written; each other block is written only when the layout gave it a
        // slot.
        uv = vertexBuffer.floatView(vertexBuffer.positionOffset, 3);
        uv.put(positions.raw());
        if (hasNormals) {
            uv = vertexBuffer.floatView(vertexBuffer.normalOffset, 3);
            uv.put(normals.raw());
        }

        if (hasTexCoords2) {
            uv = vertexBuffer.floatView(vertexBuffer.texCoord2Offset, 4);
            uv.put(vertexData.texCoords2.raw());
        }

        if (hasColors) {
            ByteBuffer colorBuffer = vertexBuffer.byteView(vertexBuffer.colorOffset);
            colorBuffer.put(vertexData.colors.raw());
        }

        if (hasTangents) {
            FloatBuffer tangentBuffer = vertexBuffer.floatView(vertexBuffer.tangentOffset, 3);
            tangentBuffer.put(vertexData.tangents.raw());
        }

    }

    /**
     * Skips blending when it adds nothing. Identical keys or t = 0 write the previous key and keep
     * bindPose, t = 1 writes the next key without bind pose, and any other t blends, which never
     * uses bind-pose data.
     */
    private void chooseVertexUpload(final VertexBuffer vertexBuffer, final VertexData prevVertexData, final VertexData nextVertexData, final float t, final boolean bindPose) {
        if (prevVertexData == nextVertexData || t == 0.0F) {
            this.writeVertices(vertexBuffer, prevVertexData, bindPose);
        } else if (t == 1.0F) {
            this.writeVertices(vertexBuffer, nextVertexData, false);
        } else {
            this.interpolateVertices(vertexBuffer, prevVertexData, nextVertexData, t);
        }

    }

    /**
     * Picks the draw path for one geometry, in this order. Shader-side keyframe blending applies
     * when the data morphs and the shader has a vertex2 attribute. Morph targets apply when the
     * shader has the target capability and skinning is not active. Skinning applies when the model
     * has a skeleton and the shader has the skin capability, with targets folded in. Otherwise the
     * CPU path is used. Data with both targets and skinning under a shader with both capabilities
     * goes to drawAnimated with targets on. Faces with no indices are skipped.
     */
    private void dispatchGeometry(final GeometryData geometry) {
        FaceData faceData = geometry.getFaceData();
        if (faceData.getNumIndices() == 0) {
            return;
        }

        VertexData vertexData = faceData.getVertices();
        Shader shader = this.renderer.lastShader;
        boolean hasMorphing = vertexData.hasMorphing();
        boolean vertShader2 = hasMorphing && shader != null && shader.getAttributeLocation(ShaderIn.vertex2) >= 0;
        boolean hasMorphTargets = vertexData.hasMorphTargets();
        boolean targetsActive = hasMorphTargets && shader != null && shader.isActive(ShaderCaps.Target);
        // Skinning also needs a skeleton on the model that renderModel made current; without one,
        // drawMesh receives hasSkinning false.
        boolean hasSkinning = vertexData.hasSkinning() && this.renderer.model.skeleton != null;
        boolean useSkeleton = hasSkinning && shader != null && shader.isActive(ShaderCaps.Skin);
        HwData hwData = getHwData(geometry);
        if (vertShader2) {
            this.drawInterpolated(geometry, faceData, hwData);
        } else if (targetsActive && !useSkeleton) {
            this.drawMorphed(geometry, faceData, vertexData, hwData);
        } else if (useSkeleton) {
            this.drawAnimated(geometry, faceData, vertexData, hwData, targetsActive);
        } else {
            this.drawMesh(geometry, faceData, vertexData, hwData, hasMorphing, hasMorphTargets, hasSkinning);
        }

    }

    /**
     * Builds the debug lines for the geometry, renders them only when rewind returns true, and
     * frees the batch whenever one was built.
     */
    private void drawBatch(final GeometryData geometry) {
        Batch batch = this.buildNormalLines(geometry);
        if (batch != null) {
            IGLApi api = this.renderer.stateManager.glApi;
            if (batch.rewind()) {
                batch.render(api, false, false);
            }

            batch.free();
        }

    }

    /**
     * Draws an external batch with the current material. The has-flags describe the batch, second
     * texture coordinates are marked absent, and every use-flag starts false. The same surface,
     * binding and unbinding sequence as renderGeometry runs only when the material is visible in
     * the current pass.
     */
    public final void renderBatch(Batch batch, int flags) {
        IGL gl = this.renderer.stateManager.gl;
        this.renderer.hasTexCoords = batch.hasTexCoords();
        this.renderer.useTexCoords = false;
        this.renderer.hasTexCoords2 = false;
        this.renderer.useTexCoords2 = false;
        this.renderer.hasColors = batch.hasColors();
        this.renderer.useColors = false;
        this.renderer.useNormals = false;
        if (this.renderer.materialSetup.isVisibleInPass()) {
            this.renderer.materialSetup.applySurface();
            this.renderer.shaderBinder.bindMaterial();
            // Colour material is enabled only when lighting is on and a scaled transform is active
            // somewhere up the tree.
            this.renderer.stateManager.setColorMaterial(this.renderer.stateManager.lightingEnabled && this.renderer.scaledTransform);
            batch.draw(gl, this.renderer.lastShader, flags, false, this.renderer.options.getLights());
            this.renderer.shaderBinder.unbindShader();
            this.renderer.materialSetup.checkBlendState();
        }
    }

    /**
     * Binds the material and picks a shader for it, returning false when the geometry should not
     * be drawn now. A shader that is not yet loaded rejects the draw. Without a shader, only a
     * standard surface under the material names surface or noMaterial passes, leaving
     * renderer.shader null for the fallback in renderGeometry. A standard surface named wood with
     * no shader is rejected. Without shader support, the result is true once the material binds.
     */
    public final boolean prepareMaterial(final IMaterial material, final GeometryData geometry) {
        if (!this.renderer.bindMaterial(material)) {
            return false;
        }

        // Cleared first, so a failed or shaderless lookup never leaves the previous geometry's
        // shader in place.
        this.renderer.shader = null;
        Shader shader = null;
        if (this.renderer.stateManager.shaderSupported) {
            Lights lights = this.renderer.options.getLights();
            int numLights = lights != null ? lights.getNumActiveLights() : 0;
            int numClipPlanes = this.renderer.options.getClipPlanes().size();
            ISurface surface = this.renderer.surface;
            if (surface != null) {
                shader = surface.getSurfaceShader(geometry, numLights, numClipPlanes);
            }

            if (shader != null && !shader.isLoaded()) {
                return false;
            }

            this.renderer.shader = shader;
            if (shader == null && surface != null) {
                if (!this.renderer.standardSurface || !"surface".equals(this.renderer.materialName) && !"noMaterial".equals(this.renderer.materialName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Per-geometry sequence: prepare the material, fill in the standard fallback shader if none
     * was found, and reset lastShader and the attribute flags. Then, when visible in this pass, it
     * applies the surface, binds the material, draws and unbinds. dispatchGeometry reads
     * lastShader and the use-flags as these earlier calls leave them, so the order matters.
     */
    private void renderGeometry(GeometryData geometry) {
        if (!this.prepareMaterial(geometry.getMaterial(), geometry)) {
            return;
        }

        if (this.renderer.stateManager.shaderSupported && this.renderer.shader == null) {
            this.updateMaterial(geometry);
        }

        // Cleared so the draw paths do not see the previous geometry's shader unless the binding
        // calls below set one again.
        this.renderer.lastShader = null;
        MaterialSetup materialSetup = this.renderer.materialSetup;
        FaceData faceData = geometry.getFaceData();
        VertexData vertexData = faceData.getVertices();
        this.renderer.tangentOrientation = faceData.tangentOrientation;
        this.renderer.hasTexCoords = vertexData.hasTexCoords();
        this.renderer.useTexCoords = false;
        this.renderer.hasTexCoords2 = vertexData.hasTexCoords2();
        this.renderer.useTexCoords2 = false;
        this.renderer.hasColors = vertexData.hasColors();
        this.renderer.useColors = false;
        this.renderer.useNormals = false;
        if (materialSetup.isVisibleInPass()) {
            materialSetup.applySurface();
            this.renderer.shaderBinder.bindMaterial();
            this.renderer.stateManager.setColorMaterial(this.renderer.stateManager.lightingEnabled && this.renderer.scaledTransform);
            this.dispatchGeometry(geometry);
            this.renderer.shaderBinder.unbindShader();
            materialSetup.checkBlendState();
        }
    }

    @Override
    public final void render(Object target) {
        this.renderModel((Model)target);
    }
}
