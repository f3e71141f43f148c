package collada;

import com.ixledex.opengl.GLApiExt;

/**
 * Maps each GLApiExt constant's ordinal to a fixed case number from 1 to 38. A switch over
 * GLApiExt indexes this array instead of using ordinal() directly, so its cases stay right even if
 * the enum's constants are reordered.
 */
final class GlApiExtOrdinalMap {

	/**
	 * Sized from values() at class load, so every runtime ordinal is a valid index. Slots no entry
	 * writes stay 0, and a switch sends 0 to its default branch.
	 */
	static final int[] $SwitchMap$com$ixledex$opengl$GLApiExt = new int[GLApiExt.values().length];

	static {
		// Each entry has its own try so a constant missing from the loaded GLApiExt
		// (NoSuchFieldError) skips only that entry and leaves its slot at 0. The other entries are
		// still filled.
		try {
			// Case numbers must stay unique and match the switch that reads them. Adding a
			// constant means adding an entry with a new number here and a case at the switch site.
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.fixedPipeline.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.blendEq.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.shader.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.shaderDerivative.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.shaderCompute.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.tesselationShader.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.multiTexturing.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureAlphaToCoverage.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureAnisotropic.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureLodBias.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureParamLodBias.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureClamp.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureClampToEdge.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureClampToBorder.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureLuminanceAlpha.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureFloat.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.texture3D.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressed.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressedS3tc.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressed3dc.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressedLatc.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressedRgtc.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressedEtc1.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCubeMap.ordinal()] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureHwMipmap.ordinal()] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureCompressedHwMipmap.ordinal()] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.fbo.ordinal()] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.fboMixed.ordinal()] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.targetMultisample.ordinal()] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.mrt.ordinal()] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.ubo.ordinal()] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.instancing.ordinal()] = 32;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.textureNpod.ordinal()] = 33;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.va.ordinal()] = 34;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.vbo.ordinal()] = 35;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.vboMap.ordinal()] = 36;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.vao.ordinal()] = 37;
		} catch (NoSuchFieldError e) {}
		try {
			// The last entry sets the highest case number, 38. A new constant appended after it
			// would take 39.
			$SwitchMap$com$ixledex$opengl$GLApiExt[GLApiExt.queryTimer.ordinal()] = 38;
		} catch (NoSuchFieldError e) {}
	}
}
