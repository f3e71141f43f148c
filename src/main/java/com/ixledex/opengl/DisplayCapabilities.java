/*
 * Holds the settings requested for a display and its OpenGL context: bit counts for color, alpha,
 * depth, stencil and accumulation buffers, the multisample count, VSync flags, and which API and
 * version to use. The constructor sets desktop-style defaults. Each setter stores its value as
 * given, with no range check, so zero or negative counts are kept unchanged. Two methods change
 * several fields at once: setDefaultOpenGLEs lowers the color and depth sizes, and setVSyncMode
 * ties the VSync value to the forced flag.
 */
package com.ixledex.opengl;

public final class DisplayCapabilities
{
	private boolean glesApi = false;
	private boolean autoDetectGLApiVersion, forceVSync, createLoaderContext, vSync, useNvCsaa;
	/**
	 * glApiVersion starts at 0, and autoDetectGLApiVersion starts false unless
	 * setGLApiVersionAutoDetect is called.
	 */
	private int glApiVersion = 0, numDepthBits, numStencilBits, numRedBits, numGreenBits, numBlueBits;
	private int numAlphaBits, numAccumRedBits, numAccumGreenBits, numAccumBlueBits, numAccumAlphaBits;
	private boolean hardwareAcceleration, opaque;
	private int numSamples;

	/**
	 * Defaults are 24 depth bits, 8 bits each for red, green and blue, and no alpha, stencil,
	 * accumulation bits or samples. VSync, forced VSync, opaque and hardware acceleration are on;
	 * the other boolean flags keep Java's false.
	 */
	public DisplayCapabilities()
	{
		numDepthBits = 24;
		numStencilBits = 0;
		numRedBits = 8;
		numGreenBits = 8;
		numBlueBits = 8;
		numAlphaBits = 0;
		numAccumRedBits = 0;
		numAccumGreenBits = 0;
		numAccumBlueBits = 0;
		numAccumAlphaBits = 0;
		numSamples = 0;
		vSync = forceVSync = true;
		opaque = hardwareAcceleration = true;
	}
	public final int getGLApiVersion ()
	{
		return glApiVersion;
	}
	public final int getNumAccumAlphaBits ()
	{
		return numAccumAlphaBits;
	}
	public final int getNumAccumBlueBits ()
	{
		return numAccumBlueBits;
	}
	public final int getNumAccumGreenBits ()
	{
		return numAccumGreenBits;
	}
	public final int getNumAccumRedBits ()
	{
		return numAccumRedBits;
	}
	public final int getNumAlphaBits ()
	{
		return numAlphaBits;
	}
	public final int getNumBlueBits ()
	{
		return numBlueBits;
	}
	public final int getNumDepthBits ()
	{
		return numDepthBits;
	}
	public final int getNumGreenBits ()
	{
		return numGreenBits;
	}
	public final int getNumRedBits ()
	{
		return numRedBits;
	}
	public final int getNumSamples ()
	{
		return numSamples;
	}
	public final int getNumStencilBits ()
	{
		return numStencilBits;
	}
	public final boolean isCreateLoaderContext ()
	{
		return createLoaderContext;
	}
	public final boolean isForceVSync ()
	{
		return forceVSync;
	}
	public final boolean isGLApiVersionAutoDetect ()
	{
		return autoDetectGLApiVersion;
	}
	public final boolean isGLEsApi () 
	{
		return glesApi;
	}
	public final boolean isHardwareAcceleration ()
	{
		return hardwareAcceleration;
	}
	public final boolean isOpaque ()
	{
		return opaque;
	}
	public final boolean isUseNvCsaa ()
	{
		return useNvCsaa;
	}
	public final boolean isVSync ()
	{
		return vSync;
	}
	public final void setCreateLoaderContext (boolean createLoaderContext)
	{
		this.createLoaderContext = createLoaderContext;
	}
	/**
	 * Sets only the color channels to 5/6/5 bits (16 bits per pixel) and depth to 16. It does not
	 * call setGLEsApi, and it leaves alpha, stencil and samples as they were.
	 */
	public final void setDefaultOpenGLEs()
	{
		numRedBits = 5;
		numGreenBits = 6;
		numBlueBits = 5;
		numDepthBits = 16;
	}
	/**
	 * Changes only the forced flag and leaves the stored vSync value as it is, unlike
	 * setVSyncMode.
	 */
	public final void setForceVSync (boolean forceVSync)
	{
		this.forceVSync = forceVSync;
	}
	public final void setGLApiVersion (int glApiVersion)
	{
		this.glApiVersion = glApiVersion;
	}
	public final void setGLApiVersionAutoDetect (boolean autoDetectGLApiVersion)
	{
		this.autoDetectGLApiVersion = autoDetectGLApiVersion;
	}
	/**
	 * Selects an OpenGL ES context (default is OpenGL).
	 */
	public final void setGLEsApi (boolean glesApi)
	{
		this.glesApi = glesApi;
	}
	/**
	 * change hardwareAcceleration state
	 */
	public final void setHardwareAcceleration (boolean hardwareAcceleration)
	{
		this.hardwareAcceleration = hardwareAcceleration;
	}

	public final void setNumAccumAlphaBits (int numAccumAlphaBits)
	{
		this.numAccumAlphaBits = numAccumAlphaBits;
	}

	public final void setNumAccumBlueBits (int numAccumBlueBits)
	{
		this.numAccumBlueBits = numAccumBlueBits;
	}

	public final void setNumAccumGreenBits (int numAccumGreenBits)
	{
		this.numAccumGreenBits = numAccumGreenBits;
	}

	public final void setNumAccumRedBits (int numAccumRedBits)
	{
		this.numAccumRedBits = numAccumRedBits;
	}

	public final void setNumAlphaBits (int numAlphaBits)
	{
		this.numAlphaBits = numAlphaBits;
	}

	public final void setNumBlueBits (int numBlueBits)
	{
		this.numBlueBits = numBlueBits;
	}

	public final void setNumDepthBits (int numDepthBits)
	{
		this.numDepthBits = numDepthBits;
	}

	public final void setNumGreenBits (int numGreenBits)
	{
		this.numGreenBits = numGreenBits;
	}

	public final void setNumRedBits (int numRedBits)
	{
		this.numRedBits = numRedBits;
	}

	/**
	 * Zero is the constructor default. Any other int is stored as given.
	 */
	public final void setNumSamples (int numSamples)
	{
		this.numSamples = numSamples;
	}

	public final void setNumStencilBits (int numStencilBits)
	{
		this.numStencilBits = numStencilBits;
	}

	public final void setOpaque (boolean opaque)
	{
		this.opaque = opaque;
	}
	/**
	 * Opt in to use nVidia coverage sample anti aliasing.
	 */
	public final void setUseNvCsaa (boolean useNvCsaa)
	{
		this.useNvCsaa = useNvCsaa;
	}
	/**
	 * Writes vSync whatever the forced flag is. setVSyncMode only writes it when the forced flag
	 * is true.
	 */
	public final void setVSync (boolean vSync)
	{
		this.vSync = vSync;
	}
	/**
	 * Sets whether VSync is forced; the VSync state is only applied when it is forced.
	 */
	public final void setVSyncMode (boolean forceVSync, boolean vSync)
	{
		// Example: on a fresh instance, setVSyncMode(false, false) makes forceVSync false, but
		// vSync stays true from the constructor.
		this.forceVSync = forceVSync;
		if (forceVSync )
			this.vSync = vSync;
	}
}
