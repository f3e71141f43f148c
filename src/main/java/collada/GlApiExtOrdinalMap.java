/*
 * Assigns each listed GLApiExt feature constant a case number from 1 to 38, in a package-private
 * table indexed by the constant's ordinal(). The static initialiser runs once, when the class is
 * first initialised, and writes one entry per listed constant. The numbers come only from the
 * order of the statements, not from the enum's declaration order.
 */
package collada;

import com.ixledex.opengl.GLApiExt;

final class GlApiExtOrdinalMap {

	/**
	 * The length equals the number of GLApiExt constants, so any ordinal() is a valid index. An
	 * entry that no statement sets stays 0, a value that no listed constant maps to.
	 */
	static final int[] GL_API_EXT_CASES = new int[GLApiExt.values().length];

	static {
		// If a constant is absent from the GLApiExt loaded at run time, this line throws
		// NoSuchFieldError. Catching it skips only that entry and leaves the other assignments in
		// place.
		try {
			GL_API_EXT_CASES[GLApiExt.fixedPipeline.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.blendEq.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.shader.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.shaderDerivative.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.shaderCompute.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.tesselationShader.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.multiTexturing.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureAlphaToCoverage.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureAnisotropic.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureLodBias.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureParamLodBias.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureClamp.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureClampToEdge.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureClampToBorder.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureLuminanceAlpha.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureFloat.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.texture3D.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressed.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			// The compressed texture formats take the consecutive run 19 to 23, just after the
			// general textureCompressed at 18.
			GL_API_EXT_CASES[GLApiExt.textureCompressedS3tc.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressed3dc.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressedLatc.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressedRgtc.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressedEtc1.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCubeMap.ordinal()] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureHwMipmap.ordinal()] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureCompressedHwMipmap.ordinal()] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.fbo.ordinal()] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.fboMixed.ordinal()] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.targetMultisample.ordinal()] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.mrt.ordinal()] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.ubo.ordinal()] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.instancing.ordinal()] = 32;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.textureNpod.ordinal()] = 33;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.va.ordinal()] = 34;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.vbo.ordinal()] = 35;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.vboMap.ordinal()] = 36;
		} catch (NoSuchFieldError e) {}
		try {
			GL_API_EXT_CASES[GLApiExt.vao.ordinal()] = 37;
		} catch (NoSuchFieldError e) {}
		try {
			// queryTimer is the last entry, so 38 is the highest value the table holds. A constant
			// added to GLApiExt needs its own try block here, or it reads 0.
			GL_API_EXT_CASES[GLApiExt.queryTimer.ordinal()] = 38;
		} catch (NoSuchFieldError e) {}
	}
}
