/*
 * A per-thread renderer that draws models and vertex batches through a shared render-state cache.
 * Callers bracket drawing with start(context) and end(), which bind and later clear the GL handles
 * on that cache. Each render overload first checks that the cache is ready, resets the per-draw
 * and per-pass fields, and applies any pending render state. It then snapshots the top of the
 * modelview stack. Model drawing chooses its branches from render-mode bit flags and hands the
 * work to the pass renderer, its helper renderers and the debug drawer. Batch drawing goes
 * straight to the model renderer's renderBatch, with a transform pushed when one is given. The
 * public fields hold the current draw state that the helpers share; each helper is built with a
 * reference to this renderer.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IBoundable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import collada.RenderStateCache;
import collada.DebugDrawer;
import collada.MaterialSetup;
import collada.ModelRenderer;
import collada.ShaderBinder;
import collada.PassRenderer;

public final class Renderer {

    /**
     * Selects which branches of a model render run: All enables both the opaque-only and the
     * transparent-only branches in render(Model, RenderOptions, Pass).
     */
    public static enum Pass{
        All,
        Opaque,
        Transparent,
    }
    /**
     * Each thread lazily gets its own renderer on its first call to get(), so no instance is
     * shared between threads through that accessor.
     */
    private static final ThreadLocal<Renderer> renderers = ThreadLocal.withInitial(() -> new Renderer());
    /**
     * Public mutable statics, so a change here affects the renderer of every thread.
     */
    public static float POLYGON_OFFSET_SCALE = -0.5f;
    public static float POLYGON_OFFSET_UNITS = -1.0f;
    /**
     * Scratch matrix that the batch overloads fill through Transform.getMatrix, so applying a
     * transform allocates nothing per call.
     */
    private final Mat4x4 transformMatrix;
    public final SamplerState samplerState;
    private final RenderOptions defaultOptions;
    public final RenderStateCache stateManager;
    /**
     * Copy of the modelview top, taken at the start of each draw before any transform is pushed.
     */
    public final Mat4x4 modelviewMatrix = new Mat4x4();
    private final Batch batch;
    public final ShaderBinder shaderBinder;
    public final MaterialSetup materialSetup;
    private ModelRenderer modelRenderer;
    private PassRenderer<Model> passRenderer;
    /**
     * A single reused options object for the lights overload of batch rendering; each call
     * overwrites its lights.
     */
    private final RenderOptions lightOptions;
    public final DebugDrawer boundingRenderer;
    public Shader shader;
    public RenderOptions options;
    public ISurface surface;
    public Model model;
    public boolean standardSurface;
    public String materialName;
    public Shader lastShader;
    public boolean hasTexCoords;
    public boolean useTexCoords;
    public boolean useColors;
    public float uTile;
    public float vTile;
    public boolean scaledTransform;
    public boolean hasColors;
    public boolean useNormals;
    public boolean hasTexCoords2;
    public boolean useTexCoords2;
    public float offsetX;
    public float offsetY;
    public RenderState renderState;
    /**
     * Set by setRenderState and applied at the start of each later draw until it is replaced,
     * reset to the default state, or cleared by end().
     */
    private RenderState pendingRenderState;
    /**
     * Can be assigned only once per thread's renderer; see setRenderingContext.
     */
    private IGL renderingContext;
    public int modelDrawCount;
    public int boundingVolumeDrawCount;
    public int transparentBatchCount;
    public boolean skipBoundingVolumes;
    public int tangentOrientation;
    public Pass pass;
    public boolean contextActive;


    private Renderer() {
        this.transformMatrix = new Mat4x4();
        this.samplerState = new SamplerState();
        this.stateManager = new RenderStateCache();
        this.batch = Batch.newPersistent();
        this.batch.setDynamicHint(true);
        this.batch.reserve(65536, 8192, Batch.PolygonType.POINTS);
        this.batch.alloc(false, false, false);
        this.batch.free();
        this.defaultOptions = new RenderOptions();
        this.lightOptions = new RenderOptions();
        this.boundingRenderer = new DebugDrawer(this);
        this.modelRenderer = new ModelRenderer(this, false, false);
        this.materialSetup = new MaterialSetup(this);
        this.shaderBinder = new ShaderBinder(this);
        // Two further ModelRenderer variants, each with one of the boolean flags set, are handed
        // to the pass renderer together with the main renderer.
        final ModelRenderer bboxOnlyRenderer = new ModelRenderer(this, true, false);
        final ModelRenderer batchRenderer = new ModelRenderer(this, false, true);
        this.passRenderer = new PassRenderer<Model>(this, this.modelRenderer, bboxOnlyRenderer, batchRenderer);
    }

    /**
     * ByteBuffer.duplicate shares content but resets the byte order to big-endian, so the source
     * order is copied back onto the duplicate.
     */
    public static final ByteBuffer duplicateBuffer(final ByteBuffer buffer) {
        final ByteBuffer dup = buffer.duplicate();
        dup.order(buffer.order());
        return dup;
    }

    /**
     * Start and length are in bytes relative to the current position. For position 4, start 8 and
     * 16 elements, the limit becomes 28 and the position 12, so the slice covers bytes 12 to 27.
     * The limit is raised before the position moves, so a start past the old limit does not throw.
     * A range past the capacity does throw.
     */
    static final ByteBuffer sliceBuffer(final ByteBuffer buffer, final int start, final int elements) {
        final ByteBuffer result;
        final int pos = buffer.position();
        final int limit = buffer.limit();
        ((Buffer) buffer).limit(pos + start + elements);
        ((Buffer) buffer).position(pos + start);
        result = buffer.slice();
        result.order(buffer.order());
        ((Buffer) buffer).position(pos);
        ((Buffer) buffer).limit(limit);
        return result;
    }

    /**
     * Every render overload starts here. When the cache is not ready this returns false and leaves
     * all state untouched. resetState must run first because it nulls renderState, which
     * applyRenderState then sets from the pending state.
     */
    private boolean prepareRenderState() {
        if(!this.stateManager.isReady()) return false;

        resetState();
        this.resetPassState();
        this.applyRenderState();
        return true;
    }

    /**
     * The pending state is applied on every draw while it remains set. When it is
     * RENDERSTATE_DEFAULT it is applied once and then dropped, so renderState ends up null,
     * exactly as it does when nothing is pending.
     */
    private final void applyRenderState() {
        if (this.pendingRenderState != null) {
            this.stateManager.setDepthTest(this.pendingRenderState.depthTest);
            this.stateManager.setDepthWrite(this.pendingRenderState.depthWrite);
            // Additive, AdditiveMax and AlphaBlend enable blending in that mode with alpha test
            // off. AlphaTest turns blending off and alpha test on. Any other value turns both off.
            switch (this.pendingRenderState.blending) {
                case AdditiveMax:
                case Additive:
                case AlphaBlend: {
                    this.stateManager.enableBlend();
                    this.stateManager.setAlphaMode(this.pendingRenderState.blending);
                    this.stateManager.setAlphaTestEnabled(false);
                    break;
                }
                case AlphaTest: {
                    this.stateManager.disableBlend();
                    this.stateManager.setAlphaTestEnabled(true);
                    break;
                }
                default: {
                    this.stateManager.disableBlend();
                    this.stateManager.setAlphaTestEnabled(false);
                    break;
                }
            }
            this.stateManager.setCullMode(this.pendingRenderState.cull);
            if (this.pendingRenderState == RenderState.RENDERSTATE_DEFAULT) {
                this.pendingRenderState = null;
            }
        }
        this.renderState = this.pendingRenderState;
    }

    /**
     * Clears the per-draw material, shader, model and picking selection. Options fall back to
     * defaultOptions, so options is never null after a reset.
     */
    private final void resetState() {
        setMaterialName((String)null);
        this.surface = null;
        this.standardSurface = false;
        this.shader = null;
        this.lastShader = null;
        this.options = defaultOptions;
        this.model = null;
        this.renderState = null;
        this.stateManager.clearSurface();
        this.modelRenderer.picking = false;
        this.modelRenderer.picker = null;
    }

    /**
     * Because this also zeroes boundingVolumeDrawCount and skipBoundingVolumes, a skip flag raised
     * by setPass lasts only until the next draw call.
     */
    private final void resetPassState() {
        this.pass = Pass.All;
        this.hasTexCoords = false;
        this.hasTexCoords2 = false;
        this.hasColors = false;
        this.useNormals = false;
        this.useTexCoords2 = false;
        this.scaledTransform = false;
        this.useColors = false;
        this.stateManager.alpha = 1.0F;
        this.vTile = 1.0F;
        this.uTile = 1.0F;
        this.offsetX = 0F;
        this.offsetY = 0F;
        this.useTexCoords = false;
        this.modelDrawCount = 0;
        this.boundingVolumeDrawCount = 0;
        this.transparentBatchCount = 0;
        this.skipBoundingVolumes = false;
        this.tangentOrientation = 0;
    }

    /**
     * Returns the calling thread's renderer.
     */
    public static final Renderer get() {
        return renderers.get();
    }

    /**
     * Drops every GPU object reference held by the data and sets both update stamps to -1; null
     * data is ignored.
     */
    public static final void onContextLost(final HwData data) {
        if (data != null) {
            data.vao = null;
            data.attribBuffer = null;
            data.vertexBuffer = null;
            data.animBuffer = null;
            data.indexBuffer = null;
            data.lastVtxUpdate = -1;
            data.lastAnimUpdate = -1;            
        }
    }

    /**
     * One-shot convenience wrapper that runs start, render and end on the thread's renderer.
     */
    @Deprecated
    public static final void render(final IGLApi context, final Model model, final RenderOptions options) {
        final Renderer renderer = get();
        renderer.start(context);
        renderer.render(model, options);
        renderer.end();
    }
        
    /**
     * Ends the blend begun by setAlpha and restores full alpha; the BVTransparent branch uses the
     * two as a pair.
     */
    public final void resetPolygonOffset() {
        this.materialSetup.endBlend();
        this.stateManager.alpha = 1.0f;
    }

    /**
     * A negative alpha means opaque: -0.2 becomes 1.0, while 0.4 is kept as is.
     */
    public final void setAlpha(final float alpha) {
        this.materialSetup.beginBlend();
        this.stateManager.alpha = alpha >= 0 ? alpha : 1.0F;
    }

    /**
     * Rebinds the current options' surface, so options must be non-null. Once any bounding volume
     * has been drawn, later passes skip bounding volumes.
     */
    public final void setPass(final Pass pass2) {
        this.pass = pass2;
        this.modelDrawCount = 0;
        // Rereading the surface name also recomputes colorOverrideEnabled through setMaterialName.
        this.setMaterialName(this.options.getSurface());
        this.stateManager.alpha = 1.0f;
        if (this.boundingVolumeDrawCount > 0) {
            this.skipBoundingVolumes = true;
        }
    }
    
    /**
     * Color override is turned off only for the exact string "noMaterial"; a null name leaves it
     * on.
     */
    public final void setMaterialName(final String materialName) {
        this.materialName = materialName;
        this.stateManager.colorOverrideEnabled = !"noMaterial".equals(materialName);
    }

    /**
     * A null material clears the surface and succeeds. Otherwise the surface is looked up by the
     * current material name, and standardSurface is true only for the exact SurfaceStandard class.
     * Only an exact Material with no surface for that name reports failure; any other IMaterial
     * type always returns true.
     */
    public final boolean bindMaterial(final IMaterial material) {
        if (material != null) {
            this.surface = material.getSurface(this.materialName);
            this.standardSurface = (this.surface != null && this.surface.getClass() == SurfaceStandard.class);
            return (material.getClass() == Material.class) ? (this.surface != null) : true;
        }
        this.surface = null;
        this.standardSurface = false;
        return true;
    }

    /**
     * Clears the pending state and the GL handles, so getCurrentContext fails its check until
     * start is called again.
     */
    public final void end() {
        this.pendingRenderState = null;
        this.stateManager.reset();
        this.stateManager.vao = null;
        this.stateManager.gl = null;
        this.stateManager.glApi = null;
        this.resetState();
    }

    public final Batch getBatch() {
        return this.batch;
    }

    public final IGLApi getCurrentContext() {
        // Valid only between start and end, while the cache holds a GL API.
        Check.checkState(this.stateManager.glApi != null);
        return this.stateManager.glApi;
    }

    public final int getNumBatchForTransparentPass() {
        return this.transparentBatchCount;
    }

    public final SamplerState getSamplerState() {
        return this.samplerState;
    }

    /**
     * Compares by identity.
     */
    public final boolean isRenderingContext(final IGL context) {
        return this.renderingContext == context;
    }

    public final boolean isRenderingContextSet() {
        return this.renderingContext != null;
    }

    public final void render(final Model model, final RenderOptions options) {
        this.render(model, options, Pass.All);
    }

    /**
     * Returns before touching any state if the model is hidden or culled, or if the cache is not
     * ready; the model must not be null.
     */
    public final void render(final Model model, final RenderOptions options, final Pass pass) {
        if (!model.isVisibleAndNotCulled() || !this.prepareRenderState()) {
            return;
        }
        final MatrixStack modelView = this.stateManager.gl.getGLc().getModelview();
        this.modelviewMatrix.set(modelView.peek());
        // Null options fall back to the defaults.
        this.options = ((options != null) ? options : this.defaultOptions);
        this.setMaterialName(this.options.getSurface());
        this.modelRenderer.picking = this.options.isPicking();
        this.modelRenderer.picker = this.options.getPickingPicker();
        this.modelRenderer.colorPick = this.options.isPickingRootModelOnly();
        // The GL handles, cache and options are reached through the pass renderer's own renderer
        // reference.
        final IGLApi glApi = passRenderer.renderer.stateManager.glApi;
        final IGL gl = passRenderer.renderer.stateManager.gl;
        final RenderStateCache state = passRenderer.renderer.stateManager;
        final RenderOptions renderOptions = passRenderer.renderer.options;
        final int renderMode = renderOptions.getRenderMode();
        // Pass.Opaque runs only the opaque branches (world axis, bone debug, BV solid and wired,
        // TBN, bounding volume). Pass.Transparent runs only the transparent branches, and Pass.All
        // runs both.
        final boolean opaque = pass == Pass.All || pass == Pass.Opaque;
        final boolean transparent = pass == Pass.All || pass == Pass.Transparent;
        if (opaque && passRenderer.renderer.options.isDrawWorldAxis()) {
            state.resetTextureState();
            state.disableBlend();
            ShapeRenderer.renderShape(glApi, true, null, new Axis(10.0F));
            state.resetColor();
        }
        // Masks the bone and joint debug bits out of the mode; they are drawn only for models
        // whose class is exactly Model.
        final int debugFlags = (RenderOptions.Bone | RenderOptions.Joints | RenderOptions.JointsOrient) & renderMode;
        if (opaque && debugFlags != 0 && model.getClass() == Model.class) {
            passRenderer.renderer.boundingRenderer.drawModel(model, debugFlags);
        }
        // With none of Solid, Wired or Point set, the mode falls back to the Transparent,
        // Outlining or SurfaceTransparent handling.
        if ((renderMode & (RenderOptions.Solid | RenderOptions.Wired | RenderOptions.Point)) == 0) {
            if ((renderMode & RenderOptions.Transparent) != 0) {
                final float transparentAlpha = renderOptions.getTransparentAlpha();
                // An alpha of 1 or more draws a normal pass for the given pass value. An alpha of
                // 0 or less draws nothing. Values in between draw only in transparent passes, so
                // 0.5 with Pass.Opaque skips the model.
                if (transparentAlpha >= 1.0F) {
                    state.setPolygonMode(IGL.GL_FILL);
                    passRenderer.renderPass(model, renderMode, pass);
                } else if (transparent && transparentAlpha > 0.0F) {
                    state.setPolygonMode(IGL.GL_FILL);
                    passRenderer.renderWithOpacity(model, renderMode, transparentAlpha);
                }
            } else if ((RenderOptions.SurfaceTransparent & renderMode) == 0) {
                if ((renderMode & RenderOptions.Outlining) != 0) {
                    passRenderer.renderWithPolygonOffset(model);
                }
            } else {
                final float transparentAlpha = renderOptions.getTransparentAlpha();
                if (transparentAlpha >= 1.0F) {
                    state.setPolygonMode(IGL.GL_FILL);
                    passRenderer.renderPass(model, renderMode, pass);
                } else if (transparent && transparentAlpha > 0.0F) {
                    state.setPolygonMode(IGL.GL_FILL);
                    // depth-only prepass before the transparent draw
                    final IGL depthGl = passRenderer.renderer.stateManager.gl;
                    // With all color channels masked, the main renderer fills depth but leaves
                    // color unchanged. The mask must be restored before renderWithOpacity, or the
                    // visible draw would write no color.
                    passRenderer.renderer.setPass(Pass.All);
                    depthGl.glColorMask(false, false, false, false);
                    passRenderer.mainRenderer.render(model);
                    depthGl.glColorMask(true, true, true, true);
                    passRenderer.renderWithOpacity(model, renderMode, transparentAlpha);
                }
            }
        } else {
            // Wired takes precedence over Point, and Point over solid fill; for example,
            // Wired|Point gives GL_LINE.
            if ((renderMode & RenderOptions.Wired) != 0) {
                state.setPolygonMode(IGL.GL_LINE);
            } else if ((renderMode & RenderOptions.Point) != 0) {
                state.setPolygonMode(IGL.GL_POINT);
            } else {
                state.setPolygonMode(IGL.GL_FILL);
            }
            passRenderer.renderPass(model, renderMode, pass);
        }
        // With an alpha of 1 or more the BV draw runs only in opaque passes. Otherwise it runs in
        // transparent passes, wrapped in setAlpha and its matching reset.
        if ((renderMode & RenderOptions.BVTransparent) != 0) {
            final float transparentAlpha = renderOptions.getTransparentAlpha();
            if (opaque && transparentAlpha >= 1.0F) {
                state.setPolygonMode(IGL.GL_FILL);
                // Each setPass call here also raises skipBoundingVolumes once any bounding volume
                // has been drawn in this call.
                passRenderer.renderer.setPass(Pass.All);
                state.resetTextureState();
                passRenderer.fallbackRenderer.render(model);
            } else if (transparent && transparentAlpha > 0.0F) {
                state.setPolygonMode(IGL.GL_FILL);
                passRenderer.renderer.setPass(Pass.All);
                state.resetTextureState();
                passRenderer.renderer.setAlpha(transparentAlpha);
                passRenderer.fallbackRenderer.render(model);
                passRenderer.renderer.resetPolygonOffset();
            }
        }
        if (opaque) {
            if ((renderMode & RenderOptions.BVSolid) != 0) {
                state.setPolygonMode(IGL.GL_FILL);
                passRenderer.renderer.setPass(Pass.All);
                state.resetTextureState();
                passRenderer.fallbackRenderer.render(model);
            }
            if ((renderMode & RenderOptions.BVWired) != 0) {
                state.setPolygonMode(IGL.GL_LINE);
                passRenderer.renderer.setPass(Pass.All);
                state.resetTextureState();
                passRenderer.fallbackRenderer.render(model);
            }
            if ((renderMode & RenderOptions.TBN) != 0) {
                passRenderer.renderer.setPass(Pass.All);
                state.resetTextureState();
                passRenderer.tertiaryRenderer.render(model);
            }
            // The bounding volume is drawn in the model's own transform. The stack is pushed only
            // for a non-identity transform, and the pop is matched by the same flag.
            if (renderOptions.isDrawBoundingVolume() && model instanceof IBoundable) {
                final MatrixStack boundsModelView = gl.getGLc().getModelview();
                if (model instanceof ITransformable) {
                    ((ITransformable) model).getTransform(passRenderer.transform);
                } else {
                    // Models that are not transformable use identity, so nothing is pushed.
                    passRenderer.transform.setIdentity();
                }
                final boolean transformed = !passRenderer.transform.isIdentity();
                if (transformed) {
                    boundsModelView.push();
                    boundsModelView.multiply3x4(passRenderer.transform.getMatrix(passRenderer.matrix));
                }
                passRenderer.renderer.boundingRenderer.drawBoundable((IBoundable) model);
                if (transformed) {
                    boundsModelView.pop();
                }
            }
        }
    }
    
    /**
     * Options are the defaults here, since prepareRenderState reset them. If the material fails to
     * prepare, nothing is drawn but any pushed transform is still popped.
     */
    public final void render(final Batch batch, final Transform transform, final IMaterial material, final int num) {
        if (!this.prepareRenderState()) {
            return;
        }
        final MatrixStack modelView = this.stateManager.gl.getGLc().getModelview();
        this.modelviewMatrix.set(modelView.peek());
        this.setPass(Pass.All);
        // A null or identity transform draws with the current modelview and no push; otherwise the
        // transform fills the scratch matrix.
        final Mat4x4 mat = (transform != null && !transform.isIdentity()) ? transform.getMatrix(this.transformMatrix) : null;
        final boolean transformed = mat != null;
        if (transformed) {
            modelView.push();
            modelView.multiply3x4(mat);
        }
        final IGLApi glApi = this.modelRenderer.renderer.stateManager.glApi;
        if (this.modelRenderer.prepareMaterial(material, null)) {
            // When shaders are supported but none was chosen, the batch supplies one based on
            // whether a diffuse map exists and whether the surface is alpha-tested. Only a loaded
            // shader is adopted.
            if (this.modelRenderer.renderer.stateManager.shaderSupported && this.modelRenderer.renderer.shader == null) {
                final ISurface batchSurface = this.modelRenderer.renderer.surface;
                final Lights<?> lights = this.modelRenderer.renderer.options.getLights();
                final Shader batchShader = batch.getShader(glApi, batchSurface != null && batchSurface.getMapList().get(Map.MapType.Diffuse) != null,
                        batchSurface != null && batchSurface.getAlphaMode() == TextureID.AlphaMode.AlphaTest, false, lights);
                if (batchShader != null && batchShader.isLoaded()) {
                    this.modelRenderer.renderer.shader = batchShader;
                }
            }
            // lastShader is cleared before every batch draw.
            this.modelRenderer.renderer.lastShader = null;
            this.modelRenderer.renderBatch(batch, num);
        }
        if (transformed) {
            modelView.pop();
        }
    }
    
    public final void render(final Batch batch, final Transform transform, final Shader shader, final int numTri) {
        // Passes null options, which fall back to the defaults.
        this.render(batch, null, transform, shader, numTri);
    }

    public final void render(final Batch batch, final Transform transform, final boolean hasDiffuse, final boolean alphaTested, final Lights<?> lights, final int numTri) {
        // Returns before asking the batch for a shader when the cache is not ready.
        if(!this.stateManager.isReady()) return;
        
        final Shader shader = batch.getShader(this.stateManager.glApi, hasDiffuse, alphaTested, false, lights);
        // The shared lightOptions carries the lights, so a nested call on the same thread would
        // overwrite them.
        this.lightOptions.setLights(lights);
        this.render(batch, this.lightOptions, transform, shader, numTri);
    }

    public final void render(final Batch batch, final RenderOptions options, final Transform transform, final Shader shader, final int numTri) {
        // A triangle count of zero or less draws nothing.
        if (numTri <= 0 || !this.prepareRenderState()) {
            return;
        }
        final MatrixStack modelView = this.stateManager.gl.getGLc().getModelview();
        this.modelviewMatrix.set(modelView.peek());
        this.options = ((options != null) ? options : this.defaultOptions);
        this.setMaterialName("noMaterial");
        this.setPass(Pass.All);
        final Mat4x4 mat = (transform != null && !transform.isIdentity()) ? transform.getMatrix(this.transformMatrix) : null;
        final boolean transformed = mat != null;
        if (transformed) {
            modelView.push();
            modelView.multiply3x4(mat);
        }
        // The given shader is used only when shaders are supported and it is loaded; otherwise
        // shader is null.
        this.modelRenderer.renderer.shader = (!this.modelRenderer.renderer.stateManager.shaderSupported || shader == null || !shader.isLoaded()) ? null : shader;
        this.modelRenderer.renderer.lastShader = null;
        this.modelRenderer.renderBatch(batch, numTri);
        if (transformed) {
            modelView.pop();
        }
    }

    public final void setDefaultStates() {
        // Resets the whole state cache.
        this.stateManager.reset();
    }

    public final void setRenderState(final RenderState renderState) {
        // Takes effect at the start of the next draw, not immediately.
        this.pendingRenderState = renderState;
    }

    /**
     * Nothing in this class clears the field, so a second call on the same thread's renderer
     * always throws IllegalStateException.
     */
    public final void setRenderingContext(final IGL context) {
        if (this.renderingContext != null) {
            throw new IllegalStateException("Rendering context has already been set. Either disable multiple rendering context in IxleDex, or mark old context has terminated.");
        }
        this.renderingContext = context;
    }

    /**
     * contextActive is true only when the context's GL is the one registered through
     * setRenderingContext. The context's recycled resources are flushed after the cache is
     * initialized.
     */
    public final void start(final IGLApi context) {
        final IGL gl = context.getGL();
        this.stateManager.initialize(context);
        this.contextActive = this.isRenderingContext(gl);
        IxleDex.get().flushRecycle(context);
    }
    
}
