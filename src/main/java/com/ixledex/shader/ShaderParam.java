/*
 * Derives, from a surface and a few caller flags, a fixed set of settings used to pick shader
 * features. Four static factories supply different flag combinations to one private constructor.
 * That constructor reads the surface-specific values and forces some of them off when there is no
 * material.
 */
package com.ixledex.shader;

import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.texture.TextureID;

public final class ShaderParam {
	
	/**
	 * These two flags are public and mutable; the constructor sets none of the other fields
	 * through them.
	 */
	public boolean mrt = false;
	public boolean mrtDerivatives = false;

	final boolean noMaterial;
	final boolean twoSided;
	final Color3 color;
	final boolean fog;
	final boolean hasTransparency;
	final boolean alphaTest;
	final boolean receiveLight;
	final MapList mapList;
	final boolean useDiffuseAlpha;
	
	/**
	 * A null surface is not a SurfaceStandard, so no cast happens and it gets a new empty MapList.
	 * twoSided, receiveLight and hasTransparency are forced false when noMaterial is set, but
	 * useDiffuseAlpha is still read from a SurfaceStandard.
	 */
	private ShaderParam(ISurface surface, boolean noMaterial, boolean fog, boolean hasTransparency, boolean alphaTest, Color3 color){
		final boolean isStandard = surface instanceof SurfaceStandard;
		this.noMaterial = noMaterial;
		this.twoSided = noMaterial || !isStandard ? false : ((SurfaceStandard)surface).isTwoSided();
		this.color = color;
		this.fog = fog;
		this.hasTransparency = !noMaterial && hasTransparency;
		this.alphaTest = alphaTest;
		this.receiveLight = noMaterial || !isStandard ? false : ((SurfaceStandard)surface).isReceiveLight();
		this.mapList = surface != null ? surface.getMapList() : new MapList();
		this.useDiffuseAlpha = isStandard ? ((SurfaceStandard)surface).isUseDiffuseAlpha() : false;
	}

	/**
	 * A null surface counts as no alpha test.
	 */
	private static final boolean isAlphaTest(ISurface surface){
		return surface != null && surface.getAlphaMode() == TextureID.AlphaMode.AlphaTest;
	}

	public static final ShaderParam colored(ISurface surface, Color3 color){
		return new ShaderParam(surface, false, false, false, isAlphaTest(surface), color);
	}

	public static final ShaderParam noMaterial(ISurface surface){
		return new ShaderParam(surface, true, false, false, isAlphaTest(surface), null);
	}

	/**
	 * This is the only factory that takes fog, transparency and alpha test from the caller rather
	 * than from the surface.
	 */
	public static final ShaderParam of(ISurface surface, boolean fog, boolean hasTransparency, boolean alphaTest){
		return new ShaderParam(surface, false, fog, hasTransparency, alphaTest, null);
	}

	public static final ShaderParam standard(ISurface surface){
		return new ShaderParam(surface, false, false, false, isAlphaTest(surface), null);
	}
}
