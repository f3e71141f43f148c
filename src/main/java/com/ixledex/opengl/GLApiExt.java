package com.ixledex.opengl;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

/**
 * Features beyond the OpenGL basic core profile, each detected from the
 * OpenGL version and the available extensions.
 */

public enum GLApiExt
{
	/**
	 * The old non shader pipeline, not available with the core profile.
	 */
	fixedPipeline,
	/**
	 * Support is decided in checkOpenGLSupport; each constant needs a case there or that call
	 * throws.
	 */
	blendEq,
	textureCubeMap,	
	/**
	 * The deprecated clamp mode, not available with the core profile.
	 */
	textureClamp,
	textureClampToEdge,
	textureClampToBorder,
	textureNpod,
	/**
	 * Hardware mipmap generation
	 */
	textureHwMipmap,
	/**
	 * Hardware mipmap generation for compressed textures
	 */
	textureCompressedHwMipmap,	
	/**
	 * The legacy luminance texture formats, not available with the core profile.
	 */
	textureLuminanceAlpha,
	textureFloat,
	texture3D,
	textureCompressed,
	textureCompressedS3tc,
	textureCompressed3dc,
	textureCompressedLatc,
	textureCompressedRgtc,
	textureCompressedEtc1,
	/**
	 * Needs OpenGL 1.3.
	 */
	textureAlphaToCoverage,
	textureAnisotropic,
	textureLodBias,
	textureParamLodBias,
	multiTexturing,
	/**
	 * Not available with the core profile.
	 */
	va,
	vbo,
	vao,
	/**
	 * Allows to map the buffer directly.
	 */
	vboMap,
	fbo,
	/**
	 * The mixing attachment format in FBO
	 */
	fboMixed,
	targetMultisample,
	ubo,
	mrt,
	/**
	 * Needs GL_ARB_draw_instanced and GL_ARB_instanced_arrays.
	 */
	instancing,
	/**
	 * Needs the shader, GLSL 1.00, vertex and fragment shader extensions together.
	 */
	shader,
	/**
	 * Needs {@link #shader}
	 */
	shaderDerivative,
	shaderCompute,
	tesselationShader,
	/**
	 * Time elapsed query 
	 */
	queryTimer;

    /**
     * Check if the context support a version and a list of extension or fallback extension
	 * @param openGLProfile true for a core profile context, which needs OpenGL 3.0
	 * @return a list of boolean at the index of {@link GLApiExt#ordinal()}
     */
	public static boolean [] checkOpenGLSupport (IGL igl, boolean openGLProfile)
	{
		// The version is the release times ten, e.g. "2.1" gives 21.
		int version = findOpenGLVersion(igl);
		Log.printf("OpenGL version: %d\n", version);
		// A core profile below 3.0 throws before any feature is checked.
		if (openGLProfile && version < 30)
			throw new IllegalStateException();

		String extensions = igl.glGetString(GL11.GL_EXTENSIONS);
		// Indexed by ordinal, so reordering the constants changes the array layout callers read.
		boolean [] isSupported = new boolean[GLApiExt.values().length];

		for (GLApiExt ext : GLApiExt.values())
		{
			boolean supported;

			switch (ext)
			{
				case fixedPipeline:
				case textureClamp:
				case textureLuminanceAlpha:
				case va:
				{
					supported = !openGLProfile;
				}break;
				case blendEq:
				{
					supported = version >= 14 || extensions.contains("GL_EXT_blend_minmax");
				}break;
				case shader:
				{
					supported = extensions.contains("GL_ARB_shader_objects") &&
							extensions.contains("GL_ARB_shading_language_100") &&
							extensions.contains("GL_ARB_vertex_shader") &&
							extensions.contains("GL_ARB_fragment_shader");
				}break;
				// Reads the already filled shader slot; this works only because shader is declared
				// before shaderDerivative and the loop follows declaration order.
				case shaderDerivative:
				{
					supported = isSupported[shader.ordinal()];
				}break;
				case shaderCompute:
				{
					supported =  extensions.contains("GL_ARB_compute_shader") &&
							extensions.contains("GL_ARB_shader_image_load_store") &&
							extensions.contains("GL_ARB_shader_storage_buffer_object");
				}break;
				case tesselationShader:
				{
		    		supported =  extensions.contains("GL_ARB_tessellation_shader");
				}break;
				case multiTexturing:
				{
					supported =  version >= 13;
				}break;
				case textureAlphaToCoverage:
				{
					supported = version >= 13;
				}break;
				case textureAnisotropic:
				{
		    		supported =  extensions.contains("GL_EXT_texture_filter_anisotropic");
				}break;
				case textureCubeMap:	
				{
					supported =  version >= 13;
				}break;
				case textureLodBias:
				{
					supported =  !openGLProfile && (version >= 14 ||
							extensions.contains("GL_EXT_texture_lod_bias"));
				}break;
				case textureParamLodBias:
				{
					supported =  version >= 30;
				}break;
				case textureClampToEdge:
				{
					supported =  version >= 12;
				}break;
				case textureClampToBorder:
				{
					supported =  version >= 14;
				}break;
				case textureFloat:
				{
		    		supported =  extensions.contains("GL_ARB_texture_float");
				}break;
				case texture3D:	
				{
					supported =  version >= 12;
				}break;
				case textureCompressed:
				{
		    		supported =  extensions.contains("GL_ARB_texture_compression") ;
				}break;
				case textureCompressedS3tc:
		    	{
		    		supported =  extensions.contains("GL_EXT_texture_compression_s3tc");
		    	}break;
				case textureCompressed3dc:
		    	{
		    		supported =  extensions.contains("GL_ATI_texture_compression_3dc");
		    	}break;
				case textureCompressedLatc:
		    	{
		    		supported =  extensions.contains("GL_EXT_texture_compression_latc");
		    	}break;
				case textureCompressedRgtc:
		    	{
		    		supported =  (extensions.contains("GL_ARB_texture_compression_rgtc") ||
		    				extensions.contains("GL_EXT_texture_compression_rgtc"));
		    	}break;
				case textureCompressedEtc1:
		    	{
		    		supported =  extensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
		    	}break;
		    	
				// Hardware mipmap support for both plain and compressed textures is taken from the
				// framebuffer object extensions.
				case textureHwMipmap:
				case textureCompressedHwMipmap:
				case fbo:
				{
		    		supported =  extensions.contains("GL_ARB_framebuffer_object") ||
		    				extensions.contains("GL_EXT_framebuffer_object"); 
				}break;
				case fboMixed:
				{
					supported =  extensions.contains("GL_ARB_framebuffer_object") ||
		    				extensions.contains("GL_EXTX_framebuffer_mixed_formats");
				}break;
				case targetMultisample:
				{
					supported =  extensions.contains("GL_ARB_texture_multisample") &&
							(extensions.contains("GL_ARB_framebuffer_object") ||
									extensions.contains("GL_EXT_framebuffer_multisample"));
				}break;
				case ubo:
				{
		    		supported =  extensions.contains("GL_ARB_uniform_buffer_object");
				}break;
				case mrt:
				{
		    		supported =  extensions.contains("GL_ARB_draw_buffers");
				}break;
				case instancing:
				{
          			supported =  extensions.contains("GL_ARB_draw_instanced") &&
          					extensions.contains("GL_ARB_instanced_arrays");
				}break;
				case textureNpod:
				{
		    		supported =  extensions.contains("GL_ARB_texture_non_power_of_two");
				}break;
				case vbo:
				case vboMap:
		    	{
		    		supported =  extensions.contains("GL_ARB_vertex_buffer_object");
		    	}break;
				case vao:
		    	{
		    		supported =  extensions.contains("GL_ARB_vertex_array_object");
		    	}break;
				case queryTimer:
		    	{
		    		supported =  extensions.contains("GL_ARB_timer_query");
		    	}break;
				// Reached only by a constant with no case above, so adding a constant without a
				// case makes every support check throw.
				default:
					throw new RuntimeException();
			}

			isSupported[ext.ordinal()] = supported;
		}
		return isSupported;
	}

    /**
     * Return the OpenGL version times ten, or 11 if it cannot be parsed.
     */
    public static int findOpenGLVersion (IGL igl)
	{
		return parseOpenGLVersion(igl.glGetString(GL11.GL_VERSION));
	}

	/**
     * Return the available GLSL version, or -1 without shader support
     */
    public static int getGlslVersion (IGL igl)
	{
		int version = findOpenGLVersion(igl);

		if (!igl.isSupported(shader))
			return -1;

		// Maps the versions 2.0 to 3.2 to their GLSL numbers; from 3.3 the GLSL number is the
		// version times ten, e.g. 43 gives 430.
		switch (version)
		{
			case 20:
				return 110;// GLSL_VERSION_110;
			case 21:
				return 120;// GLSL_VERSION_120;
			case 30:
				return 130;// GLSL_VERSION_130;
			case 31:
				return 140;// GLSL_VERSION_140;
			case 32:
				return 150;// GLSL_VERSION_150;
			default:
			{
				if (version >= 33)
				{
					return version * 10;
				}
				else
				{
					// Versions below 2.0 that still report shader support are treated as GLSL
					// 1.10.
					return 110;
				}
			}
		}
	}

	/**
     * This method will parse the OpenGL version into its value times ten
	 */
    public static int parseOpenGLVersion (String openGlVersion)
	{
    	int intGlVersion;
		try
		{
			// Three characters are parsed from the first digit on, e.g. "4.6.0 ..." or "OpenGL ES
			// 2.0 ..." gives 4.6 or 2.0, then 46 or 20; a two digit minor number would be cut off.
			intGlVersion = (int)(ParserUtils.parseFloat(openGlVersion.replaceFirst("^\\D+", "").substring(0, 3).trim()) * 10);
		}
		catch (Throwable e)
		{
			//No version obtained, fall back to OpenGL 1.1
			intGlVersion = 11;
			Log.printStack(e);
		}
		return intGlVersion;
	}
}
