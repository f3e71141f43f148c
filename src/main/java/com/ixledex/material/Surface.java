package com.ixledex.material;

import com.ixledex.texture.TextureID;

import collada.MaterialSurface;

/**
 * This class contains extended concrete implementation of MaterialSurface base class.<br>
 */
public class Surface extends MaterialSurface
{	private TextureID.AlphaMode alphaMode;

	/**
	 * Default Constructor
	 */
	public Surface()
	{	this.alphaMode = TextureID.AlphaMode.No;
	}

	@Override
	public final Surface clone()
	{	Surface s = new Surface();
		s.set(this);
		return s;
	}

	/**
	 * Return the current Alpha Mode
	 */
	@Override
	public TextureID.AlphaMode getAlphaMode()
	{	return this.alphaMode;
	}

	/**
	 * Copies the content of the given Surface.
	 * @param other Surface to be copied
	 */
	public final void set(Surface other)
	{	super.copyFrom(other);
		this.alphaMode = other.alphaMode;
	}

	/**
	 * Set the current Alpha Mode
	 */
	public void setAlphaMode(TextureID.AlphaMode alphaMode)
	{	this.alphaMode = alphaMode;
	}
}
