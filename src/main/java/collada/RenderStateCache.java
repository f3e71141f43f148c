/*
 * Mirrors the GL state the renderer touches in fields: blending, alpha mode, depth, culling,
 * polygon mode, per-unit texture bindings, clip planes, lighting and material. Each setter
 * compares the request with the cached value and issues a GL call only when the two differ.
 * initialize must run once before any setter: it reads the GL handles and capability flags,
 * fetches the per-context VAO and forces GL into the state the fields describe. The cache stays
 * correct only while every change to this state goes through this object. reset walks the setters
 * back to the defaults, and the capability flags decide which paths run.
 */
package collada;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;

// Tracks GL state so that redundant state changes are skipped.
public final class RenderStateCache {
	/**
	 * Current alpha, used by setColorWithAlpha, setDefaultColor and, when surfaceInit is set,
	 * setMaterial.
	 */
	public float alpha;
	int polygonMode;
	ISurface surface;
	public IGL gl;
	public IGLApi glApi;
	public HwVao vao;
	/**
	 * Holds only Additive, AdditiveMax or AlphaBlend; setAlphaMode stores every other mode as
	 * AlphaBlend.
	 */
	private TextureID.AlphaMode alphaMode;
	public boolean colorOverrideEnabled;
	float materialAlpha;
	/**
	 * Unit last made active; it is -1 after initialize, so the first setActiveTexture(0) issues
	 * glActiveTexture.
	 */
	private int activeTexture;
	boolean surfaceBound;
	boolean fixedPipeline;
	public boolean shaderSupported;
	boolean vaSupported;
	boolean vboMapSupported;
	boolean blendEnabled;
	boolean lightingEnabled;
	boolean lightModelDirty;
	/**
	 * When set, setAlphaTestEnabled toggles sample alpha-to-coverage instead of the alpha test.
	 */
	private boolean alphaToCoverage;
	private boolean multiTexturing;
	private boolean depthTest;
	private boolean depthWrite;
	/**
	 * True when setBlendEquation last set the equation to GL_MAX.
	 */
	private boolean blendEquationAdditive;
	private boolean alphaTestEnabled;
	private boolean cullEnabled;
	private boolean cullBack;
	private boolean colorMaterial;
	/**
	 * Per-unit cache of the bound target and texture id, indexed by texture unit; GL_TEXTURE_2D
	 * with id 0 counts as unbound.
	 */
	private final int[] textureTargets = new int[Map.MapType.size()];
	private final int[] textureIds = new int[Map.MapType.size()];
	/**
	 * Enable flags for the clip planes, indexed from GL_CLIP_PLANE0.
	 */
	private final boolean[] clipPlanesEnabled = new boolean[ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES];

	/**
	 * Looks up the VAO stored on the context. When there is none, it allocates one, falls back to
	 * HwVao.empty if alloc returns null, and stores it on the context.
	 */
	public static final HwVao getOrCreateVao(IGL gl) {
		GLc glc = gl.getGLc();
		HwVao vao = (HwVao) glc.getObjectByType(GLc.TYPE_CONTEXT_VAO);
		if(vao == null) {
			vao = HwVao.alloc(gl);
			if(vao == null) {
				vao = HwVao.empty(gl);
			}

			vao.nonCachabled();
			glc.setObjectByType(0, vao);
		}

		return vao;
	}

	private void cacheTexture(int unit, int target, int textureID) {
		// Binds on whichever unit is active, so callers select the unit with setActiveTexture
		// first.
		this.gl.glBindTexture(target, textureID);
		this.textureTargets[unit] = target;
		this.textureIds[unit] = textureID;
	}

	private void setBlendEquation(boolean additive) {
		// Without blendEq support nothing is sent, and the cache keeps its old value.
		if(this.gl.isSupported(GLApiExt.blendEq)) {
			if(this.blendEquationAdditive != additive) {
				this.gl.glBlendEquation(additive?IGL.GL_MAX:IGL.GL_FUNC_ADD);
				this.blendEquationAdditive = additive;
			}

		}
	}

	private void setActiveTexture(int unit) {
		// With no multitexturing only unit 0 exists, so the call is skipped and activeTexture is
		// left untouched.
		if(this.multiTexturing && this.activeTexture != unit) {
			this.gl.glActiveTexture(IGL.GL_TEXTURE0 + unit);
			this.activeTexture = unit;
		}

	}

	public final void reset() {
		// Each setter calls GL only where the cache differs from the default, so a reset when
		// already at the defaults sends nothing.
		this.setPolygonMode(IGL.GL_FILL);
		this.disableBlend();
		this.setAlphaMode(TextureID.AlphaMode.AlphaBlend);
		this.setAlphaTestEnabled(false);
		this.disableLighting();
		this.setCullMode(RenderState.Cull.NONE);
		this.setDepthTest(true);
		this.setDepthWrite(true);
		this.resetTextures();
		this.setActiveTexture(0);
		this.resetColor();
		this.setMaterial(false, false);
		this.setColorMaterial(false);

		for(int i = 0; i < this.clipPlanesEnabled.length; ++i) {
			this.disableClipPlane(i);
		}

	}

	final void setColor2(float r, float g, float b, float a) {
		// With the override off the color is ignored, which also makes resetColor and
		// setDefaultColor no-ops.
		if(this.colorOverrideEnabled) {
			this.gl.getGLc().setColor(r, g, b, a);
		}

	}

	public final void setPolygonMode(int mode) {
		if(this.polygonMode != mode) {
			this.polygonMode = mode;
			this.gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, mode);
		}

	}

	final void setColorWithAlpha(Color4 color, boolean useRenderStateAlpha) {
		// Example: alpha 0.5 and color.a 1 give 0.5 when useRenderStateAlpha is set, else 1.
		float alpha = useRenderStateAlpha?this.alpha:color.a;
		this.setColor2(color.r, color.g, color.b, alpha);
	}

	public final void initialize(IGLApi glApi) {
		// initialize may run only once per instance; every setter uses gl, so it must also run
		// first.
		Check.checkState(this.glApi == null);
		this.glApi = glApi;
		this.gl = glApi.getGL();
		this.vao = getOrCreateVao(this.gl);
		this.lightingEnabled = false;
		this.blendEnabled = false;
		this.alphaMode = TextureID.AlphaMode.AlphaBlend;
		this.blendEquationAdditive = false;
		this.alphaTestEnabled = false;
		this.depthTest = true;
		this.depthWrite = true;
		this.lightModelDirty = false;
		this.cullEnabled = false;
		this.cullBack = true;

		// Units start as GL_TEXTURE_2D with id 0, the same value unbindTexture tests for, so those units
		// are seen as already unbound.
		for(int i = 0; i < this.textureTargets.length; ++i) {
			this.textureTargets[i] = IGL.GL_TEXTURE_2D;
			this.textureIds[i] = 0;
		}

		// Forces unit 0 to be rebound on the next texture reset.
		this.textureTargets[0] = 0;
		this.activeTexture = -1;
		this.polygonMode = IGL.GL_FILL;
		this.colorMaterial = false;
		this.alphaToCoverage = IxleDex.get().isUseAlphaToCoverage() && this.gl.isSupported(GLApiExt.textureAlphaToCoverage);
		this.multiTexturing = this.gl.isSupported(GLApiExt.multiTexturing);
		this.fixedPipeline = this.gl.isSupported(GLApiExt.fixedPipeline);
		this.shaderSupported = this.gl.isSupported(GLApiExt.shader);
		this.vaSupported = this.gl.isSupported(GLApiExt.va);
		this.gl.isSupported(GLApiExt.vbo);
		this.vboMapSupported = this.gl.isSupported(GLApiExt.vboMap);
		if(this.fixedPipeline) {
			// Turns off the same capability that setColorMaterial toggles, matching colorMaterial
			// = false.
			this.gl.glDisable(2903);
			this.gl.glDisable(IGL.GL_LIGHTING);
			this.gl.glDisable(IGL.GL_ALPHA_TEST);
			this.gl.glAlphaFunc(IGL.GL_GEQUAL, 0.5F);
		}

		// These GL calls are made directly, not through the setters, so GL matches the fields
		// whatever state it was in before.
		this.gl.glDepthMask(true);
		// Marked dirty so that resetLightModel really sends the two-sided-off setting.
		this.lightModelDirty = true;
		this.resetLightModel();
		this.setMaterial(false, false);
		this.gl.glDisable(IGL.GL_BLEND);
		this.gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
		if(this.alphaToCoverage) {
			this.gl.glDisable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);
		}

		// activeTexture is -1 here, so with multitexturing this sends glActiveTexture for unit 0.
		this.setActiveTexture(0);
		// Only unit 0 differs from its cached unbound state at this point, so only unit 0 is
		// touched.
		this.resetTextures();
		this.gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, this.polygonMode);
		this.gl.glDisable(IGL.GL_CULL_FACE);
		this.gl.glCullFace(IGL.GL_BACK);
	}

	/**
	 * BOTH is rejected. NONE disables culling and leaves the cached face alone; the face is resent
	 * only if it differs once culling returns. Example: BACK, then NONE, then FRONT enables
	 * culling and sends glCullFace(GL_FRONT).
	 */
	public final void setCullMode(RenderState.Cull mode) {
		if(mode == RenderState.Cull.BOTH) {
			throw new IllegalStateException();
		} else {
			boolean enable = mode != RenderState.Cull.NONE;
			if(this.cullEnabled != enable) {
				this.cullEnabled = enable;
				if(enable) {
					this.gl.glEnable(IGL.GL_CULL_FACE);
				} else {
					this.gl.glDisable(IGL.GL_CULL_FACE);
				}
			}

			if(enable) {
				boolean back = mode == RenderState.Cull.BACK;
				if(this.cullBack != back) {
					this.cullBack = back;
					this.gl.glCullFace(back?IGL.GL_BACK:IGL.GL_FRONT);
				}
			}

		}
	}

	public final void setAlphaMode(TextureID.AlphaMode mode) {
		// Both additive modes blend with ONE, ONE, and AdditiveMax also switches the equation to
		// GL_MAX. Example: going from Additive to AdditiveMax resends the blend function and
		// changes the equation.
		if(mode == TextureID.AlphaMode.Additive || mode == TextureID.AlphaMode.AdditiveMax) {
			if(this.alphaMode != mode) {
				this.alphaMode = mode;
				this.gl.glBlendFunc(IGL.GL_ONE, IGL.GL_ONE);
				this.setBlendEquation(mode == TextureID.AlphaMode.AdditiveMax);
			}
		} else if(this.alphaMode != TextureID.AlphaMode.AlphaBlend) {
			this.alphaMode = TextureID.AlphaMode.AlphaBlend;
			this.gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
			this.setBlendEquation(false);
		}

	}

	/**
	 * Without multitexturing only unit 0 can hold a texture; requests for other units are ignored.
	 */
	final void setTexture(TextureID textureID, int unit) {
		int target;
		int id;
		if(this.multiTexturing) {
			target = textureID.target;
			id = textureID.id;
			if(this.textureTargets[unit] != target || this.textureIds[unit] != id) {
				this.setActiveTexture(unit);
				if(this.fixedPipeline) {
					// Fixed-function texturing also needs the target enabled on the unit.
					this.gl.glEnable(target);
				}

				this.cacheTexture(unit, target, id);
			}
		} else if(unit == 0) {
			target = textureID.target;
			id = textureID.id;
			if(this.textureTargets[0] != target || this.textureIds[0] != id) {
				if(this.fixedPipeline) {
					this.gl.glEnable(target);
				}

				this.cacheTexture(0, target, id);
			}
		}

	}

	// Uses alpha-to-coverage when available, else the fixed-pipeline alpha test.
	public final void setAlphaTestEnabled(boolean set) {
		// If neither alpha-to-coverage nor the fixed pipeline is available, the request is dropped
		// and the cached flag keeps its old value.
		if(this.alphaTestEnabled == set) {
			;
		} else if(this.alphaToCoverage) {
			if(this.alphaTestEnabled && !set) {
				this.alphaTestEnabled = false;
				this.gl.glDisable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);
			} else {
				if(!this.alphaTestEnabled && set) {
					this.alphaTestEnabled = true;
					this.gl.glEnable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);
				}

			}
		} else if(this.fixedPipeline) {
			if(this.alphaTestEnabled && !set) {
				this.alphaTestEnabled = false;
				this.gl.glDisable(IGL.GL_ALPHA_TEST);
			} else if(!this.alphaTestEnabled && set) {
				this.alphaTestEnabled = true;
				this.gl.glEnable(IGL.GL_ALPHA_TEST);
			}

		}
	}

	/**
	 * surfaceInit takes the current alpha, otherwise 1. toWhite sets white diffuse, ambient and
	 * specular; otherwise diffuse is 0.8, ambient 0.2 and specular black.
	 */
	final void setMaterial(boolean surfaceInit, boolean toWhite) {
		this.materialAlpha = surfaceInit?this.alpha:1.0F;
		GLc glc = this.gl.getGLc();
		glc.setMaterialAlpha(this.materialAlpha);
		if(toWhite) {
			glc.setMaterialDiffuse(1.0F, 1.0F, 1.0F);
			glc.setMaterialAmbient(1.0F, 1.0F, 1.0F);
			glc.setMaterialSpecular(1.0F, 1.0F, 1.0F);
		} else {
			glc.setMaterialDiffuse(0.8F, 0.8F, 0.8F);
			glc.setMaterialAmbient(0.2F, 0.2F, 0.2F);
			glc.setMaterialSpecular(0.0F, 0.0F, 0.0F);
		}

		glc.setMaterialEmission(0.0F, 0.0F, 0.0F);
		glc.setMaterialShininess(128.0F);
		// The material values were just overwritten, so the cached surface is cleared and
		// surfaceBound reset.
		this.surface = null;
		this.surfaceBound = false;
	}

	public final boolean isReady() {
		// && binds tighter than ||, so an invalid VAO means not ready only when vertex arrays are
		// unsupported; a null gl or vao is never ready.
		boolean notReady = this.gl == null || this.vao == null || !this.vao.isValid() && !this.vaSupported;
		return !notReady;
	}

	public final void clearSurface() {
		this.surface = null;
		this.surfaceBound = false;
	}

	final void enableClipPlane(int index) {
		// index must be below MAX_NUM_CLIP_PLANES, or the array access throws.
		if(!this.clipPlanesEnabled[index]) {
			this.gl.glEnable(IGL.GL_CLIP_PLANE0 + index);
			this.clipPlanesEnabled[index] = true;
		}

	}

	public final void setDepthTest(boolean enable) {
		if(this.depthTest != enable) {
			this.depthTest = enable;
			if(enable) {
				this.gl.glEnable(IGL.GL_DEPTH_TEST);
			} else {
				this.gl.glDisable(IGL.GL_DEPTH_TEST);
			}

		}
	}

	public final void disableLighting() {
		if(this.fixedPipeline) {
			if(this.lightingEnabled) {
				this.gl.glDisable(IGL.GL_LIGHTING);
			}
		}

		// The cache is cleared even without a fixed pipeline, where there is no GL lighting state
		// to change.
		this.lightingEnabled = false;
	}

	final void disableClipPlane(int index) {
		if(this.clipPlanesEnabled[index]) {
			this.gl.glDisable(IGL.GL_CLIP_PLANE0 + index);
			this.clipPlanesEnabled[index] = false;
		}

	}

	public final void setDepthWrite(boolean enable) {
		if(this.depthWrite != enable) {
			this.depthWrite = enable;
			this.gl.glDepthMask(enable);
		}

	}

	final void resetLightModel() {
		if(this.fixedPipeline) {
			// Sends the call only when marked dirty; the flag is cleared either way.
			if(this.lightModelDirty) {
				this.gl.glcLightModel(IGL.GL_LIGHT_MODEL_TWO_SIDE, 0.0F);
			}
		}

		this.lightModelDirty = false;
	}

	final void setColorIndex(int index) {
		// Unlike setColor2, this ignores colorOverrideEnabled.
		this.gl.getGLc().setColor(index);
	}

	final void setColorMaterial(boolean enabled) {
		if(this.fixedPipeline && this.colorMaterial != enabled) {
			if(enabled) {
				this.gl.glEnable(2903);
			} else {
				this.gl.glDisable(2903);
			}
		}

		// Cached even when there is no fixed pipeline, so the flag tracks the last request.
		this.colorMaterial = enabled;
	}

	public final void enableBlend() {
		if(!this.blendEnabled) {
			this.blendEnabled = true;
			this.gl.glEnable(IGL.GL_BLEND);
		}

	}

	final void unbindTexture(int unit) {
		if(this.multiTexturing) {
			// Unbound means GL_TEXTURE_2D with id 0; unit 0 starts with target 0, so its first
			// unbind is sent.
			if(this.textureTargets[unit] != IGL.GL_TEXTURE_2D || this.textureIds[unit] != 0) {
				this.setActiveTexture(unit);
				if(this.fixedPipeline) {
					this.gl.glDisable(IGL.GL_TEXTURE_2D);
				}

				this.cacheTexture(unit, IGL.GL_TEXTURE_2D, 0);
			}
		} else if(unit == 0 && (this.textureTargets[0] != IGL.GL_TEXTURE_2D || this.textureIds[0] != 0)) {
			if(this.fixedPipeline) {
				this.gl.glDisable(IGL.GL_TEXTURE_2D);
			}

			this.cacheTexture(0, IGL.GL_TEXTURE_2D, 0);
		}

	}

	public final void disableBlend() {
		if(this.blendEnabled) {
			this.blendEnabled = false;
			this.gl.glDisable(IGL.GL_BLEND);
		}

	}

	public final void resetColor() {
		this.setColor2(1.0F, 1.0F, 1.0F, 1.0F);
	}

	final void setDefaultColor() {
		this.setColor2(1.0F, 1.0F, 1.0F, this.alpha);
	}

	final void resetTextures() {
		if(this.multiTexturing) {
			// Walks from the highest unit down, so if unit 0 needs a change it is the last unit
			// activated.
			for(int i = Map.MapType.size() - 1; i >= 0; --i) {
				this.unbindTexture(i);
			}
		} else {
			this.unbindTexture(0);
		}

	}

	public final void resetTextureState() {
		// Resets lighting and unit 0 only, not the other texture units.
		this.disableLighting();
		this.unbindTexture(0);
	}
}
