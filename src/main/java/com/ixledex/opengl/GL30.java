package com.ixledex.opengl;

/**
 * OpenGL 3.0 (and ARB_texture_float) enum values used by {@link GLEnums}, as given by the OpenGL
 * specification.
 */
final class GL30
{
	private GL30 ()
	{
	}

	static final int GL_DEPTH_COMPONENT16 = 0x81A5;
	static final int GL_DEPTH_COMPONENT24 = 0x81A6;
	static final int GL_DEPTH_COMPONENT32 = 0x81A7;

	static final int GL_RG = 0x8227;
	static final int GL_R8 = 0x8229;
	static final int GL_RG8 = 0x822B;
	static final int GL_R16F = 0x822D;
	static final int GL_R32F = 0x822E;
	static final int GL_RG16F = 0x822F;
	static final int GL_RG32F = 0x8230;

	static final int GL_RGBA32F = 0x8814;
	static final int GL_RGB32F = 0x8815;
	static final int GL_ALPHA32F_ARB = 0x8816;
	static final int GL_LUMINANCE32F_ARB = 0x8818;
	static final int GL_LUMINANCE_ALPHA32F_ARB = 0x8819;
	static final int GL_RGBA16F = 0x881A;
	static final int GL_RGB16F = 0x881B;
	static final int GL_ALPHA16F_ARB = 0x881C;
	static final int GL_LUMINANCE16F_ARB = 0x881E;
	static final int GL_LUMINANCE_ALPHA16F_ARB = 0x881F;

	static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
	static final int GL_COLOR_ATTACHMENT1 = 0x8CE1;
	static final int GL_COLOR_ATTACHMENT2 = 0x8CE2;
	static final int GL_COLOR_ATTACHMENT3 = 0x8CE3;
	static final int GL_COLOR_ATTACHMENT4 = 0x8CE4;
	static final int GL_COLOR_ATTACHMENT5 = 0x8CE5;
	static final int GL_COLOR_ATTACHMENT6 = 0x8CE6;
	static final int GL_COLOR_ATTACHMENT7 = 0x8CE7;
	static final int GL_DEPTH_ATTACHMENT = 0x8D00;
	static final int GL_STENCIL_ATTACHMENT = 0x8D20;
}
