/*
 * Groups enums that each wrap one OpenGL integer constant taken from the GL11 or GL30 holders,
 * fixed when the constant is built and read back with getGLEnum. Callers can pass these typed
 * values and convert them to the raw int only at the GL call.
 */
package com.ixledex.opengl;

public final class GLEnums
{
	/**
	 * The private constructor blocks instances, so the class only acts as a namespace for the
	 * nested enums.
	 */
	private GLEnums ()
	{
	}
	
	
	/**
	 * Texture internal formats.
	 */
	public enum InternalFormat
	{
		R8 (GL30.GL_R8),
		R16f (GL30.GL_R16F),
		R32f (GL30.GL_R32F),

		
		RG8 (GL30.GL_RG8),
		RG16f (GL30.GL_RG16F),
		RG32f (GL30.GL_RG32F),
		
		RGB4 (GL11.GL_RGB4),
		RGB8 (GL11.GL_RGB8),
		RGB16f (GL30.GL_RGB16F),
		RGB32f (GL30.GL_RGB32F),
		
		RGBA4 (GL11.GL_RGBA4),
		RGBA8 (GL11.GL_RGBA8),
		RGB5A1 (GL11.GL_RGB5_A1),
		RGBA16f (GL30.GL_RGBA16F),
		RGBA32f (GL30.GL_RGBA32F),
		
		/**
		 * Luminance and alpha formats depend on legacy or ARB constants; GLApiExt reports
		 * textureLuminanceAlpha as unavailable with a core profile.
		 */
		L4 (GL11.GL_LUMINANCE4),
		L8 (GL11.GL_LUMINANCE8),
		L16f (GL30.GL_LUMINANCE16F_ARB),
		L32f (GL30.GL_LUMINANCE32F_ARB),
		
		A4 (GL11.GL_ALPHA4),
		A8 (GL11.GL_ALPHA8),
		A16f (GL30.GL_ALPHA16F_ARB),
		A32f (GL30.GL_ALPHA32F_ARB),
		
		LA4 (GL11.GL_LUMINANCE4_ALPHA4),
		LA8 (GL11.GL_LUMINANCE8_ALPHA8),
		LA16f (GL30.GL_LUMINANCE_ALPHA16F_ARB),
		LA32f (GL30.GL_LUMINANCE_ALPHA32F_ARB),
			
		/**
		 * Depth formats pair with Format.Depth, while the sized color formats pair with Red, RG,
		 * RGB or RGBA.
		 */
		D16 (GL30.GL_DEPTH_COMPONENT16),
		D24 (GL30.GL_DEPTH_COMPONENT24),
		D32 (GL30.GL_DEPTH_COMPONENT32);
		
		/**
		 * The GL constant is final, so each enum value maps to exactly one GL integer.
		 */
		private final int glEnum;
		
		InternalFormat (int glEnum)
		{
			this.glEnum = glEnum;
		}
		
		public final int getGLEnum ()
		{
			return glEnum;
		}
	}
	
	public enum DataType
	{
		Byte (GL11.GL_BYTE),
		UByte (GL11.GL_UNSIGNED_BYTE),
		UShort (GL11.GL_UNSIGNED_SHORT),
		UInt (GL11.GL_UNSIGNED_INT),
		Float (GL11.GL_FLOAT);
		
		private final int glEnum;
		
		DataType (int glEnum)
		{
			this.glEnum = glEnum;
		}
		
		public final int getGLEnum ()
		{
			return glEnum;
		}
	}
	
	public enum Format
	{
		Red (GL11.GL_RED),
		RG (GL30.GL_RG),
		RGB (GL11.GL_RGB), 
		RGBA (GL11.GL_RGBA), 
		Alpha (GL11.GL_ALPHA), 
		Luminance (GL11.GL_LUMINANCE), 
		LuminanceAlpha (GL11.GL_LUMINANCE_ALPHA), 
		Depth (GL11.GL_DEPTH_COMPONENT);
		
		private final int glEnum;
		
		Format (int glEnum)
		{
			this.glEnum = glEnum;
		}
		
		public final int getGLEnum ()
		{
			return glEnum;
		}
	}
	
	public enum Attachment
	{
		Depth (GL30.GL_DEPTH_ATTACHMENT),
		Stencil (GL30.GL_STENCIL_ATTACHMENT),
		/**
		 * The eight color attachments run in order, so Color0 through Color7 match the GL color
		 * attachment constants 0 through 7.
		 */
		Color0 (GL30.GL_COLOR_ATTACHMENT0),
		Color1 (GL30.GL_COLOR_ATTACHMENT1),
		Color2 (GL30.GL_COLOR_ATTACHMENT2),
		Color3 (GL30.GL_COLOR_ATTACHMENT3),
		Color4 (GL30.GL_COLOR_ATTACHMENT4),
		Color5 (GL30.GL_COLOR_ATTACHMENT5),
		Color6 (GL30.GL_COLOR_ATTACHMENT6),
		Color7 (GL30.GL_COLOR_ATTACHMENT7);

		private final int glEnum;
		
		Attachment (int glEnum)
		{
			this.glEnum = glEnum;
		}
		
		public final int getGLEnum ()
		{
			return glEnum;
		}
	}
		
}
