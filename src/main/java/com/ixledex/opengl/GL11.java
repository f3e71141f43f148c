package com.ixledex.opengl;

/**
 * OpenGL 1.1 enum values used by {@link GLEnums} and {@link GLApiExt}, as given by the OpenGL
 * specification.
 */
final class GL11
{
	private GL11 ()
	{
	}

	static final int GL_BYTE = 0x1400;
	static final int GL_UNSIGNED_BYTE = 0x1401;
	static final int GL_UNSIGNED_SHORT = 0x1403;
	static final int GL_UNSIGNED_INT = 0x1405;
	static final int GL_FLOAT = 0x1406;

	static final int GL_DEPTH_COMPONENT = 0x1902;
	static final int GL_RED = 0x1903;
	static final int GL_ALPHA = 0x1906;
	static final int GL_RGB = 0x1907;
	static final int GL_RGBA = 0x1908;
	static final int GL_LUMINANCE = 0x1909;
	static final int GL_LUMINANCE_ALPHA = 0x190A;

	static final int GL_VERSION = 0x1F02;
	static final int GL_EXTENSIONS = 0x1F03;

	static final int GL_ALPHA4 = 0x803B;
	static final int GL_ALPHA8 = 0x803C;
	static final int GL_LUMINANCE4 = 0x803F;
	static final int GL_LUMINANCE8 = 0x8040;
	static final int GL_LUMINANCE4_ALPHA4 = 0x8043;
	static final int GL_LUMINANCE8_ALPHA8 = 0x8045;
	static final int GL_RGB4 = 0x804F;
	static final int GL_RGB8 = 0x8051;
	static final int GL_RGBA4 = 0x8056;
	static final int GL_RGB5_A1 = 0x8057;
	static final int GL_RGBA8 = 0x8058;
}
