package com.ixledex.material;

import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.TextureID;

import java.util.Objects;

import collada.MaterialSurface;

public final class SurfaceStandard extends MaterialSurface
{	public final Color3 ambient;
	public final Color3 diffuse;
	public final Color3 emission;
	public final Color3 specular;
	private float shininess;
	private float transparency;	 // 0 -> opaque     1 -> transparent
	protected int flags;

	private final static boolean isNearBlack(Color3 c)
	{	float eps = 1f/255f;
		return c.r<=eps&&c.g<=eps&&c.b<=eps;
	}
	
	SurfaceStandard()
	{	super();
		this.ambient = new Color3();
		this.diffuse = new Color3(1f, 1f, 1f);
		this.emission = new Color3();
		this.specular = new Color3();
		shininess = 128.0f;
		transparency = 0.0f;
		// Flag bit values: 1 use diffuse alpha, 2 force alpha test, 4 two sided, 8 receive light.
		// These match the accessors below.
		flags = 0;//bit 1: useDiffuseAlpha
				  //bit 2: forceAlphaTest
				  //bit 3: twoSided
				  //bit 4: receiveLight
	}

	@Override
	public final SurfaceStandard clone()
	{	SurfaceStandard material = new SurfaceStandard();
		material.set(this);
		return material;
	}
	
	@Override
	public final boolean equals(Object other)
	{	if (this == other) return true;
		if (other==null || getClass()!=other.getClass()) return false;
		SurfaceStandard mat = (SurfaceStandard)other;
		return ambient.equals(mat.ambient) &&
			   diffuse.equals(mat.diffuse)&&
			   specular.equals(mat.specular) &&
			   emission.equals(mat.emission) &&
			   shininess == mat.shininess &&
			   transparency == mat.transparency &&
			   flags == mat.flags &&
			   Objects.equals(mapList, mat.mapList);
	}

	/**
	 * <font color=#999999>Tells, if this surface and another are close enough to be merged into one.
	 *
	 * <blockquote><dl><dt><b>Example:</b></dt><br>
	 * <dd><code>SurfaceStandard surface0 = (...);  // some surface
	 * <br><br>SurfaceStandard surface1 = (...);  // another surface
	 * <br><br><font color=#999999>// can these surfaces be merged into one:
	 * <br>boolean mergeOrNot = surface0.equalsForMerge(surface1);</font></code></dd>
	 * </dl></blockquote></font>
	 *
	 * @param other the other
	 * @return true, if colors, shininess and transparency differ only by small tolerances and flags and maps
	 * are equal
	 */
	public final boolean equalsForMerge(SurfaceStandard other)
	{	if (this == other)	return true;
		Color3 temp = new Color3();
		
		float shininessDiff = MathFunc.abs(shininess-other.shininess);
		float transparencyDiff = MathFunc.abs(transparency - other.transparency);
		
		// Each color channel may differ by at most 1/255. Shininess may differ by 1 and
		// transparency by 0.01.
		return  // small differ allowed in colors
				isNearBlack(temp.distance(ambient, other.ambient)) &&
				isNearBlack(temp.distance(diffuse, other.diffuse))  &&
				isNearBlack(temp.distance(specular, other.specular)) &&
				isNearBlack(temp.distance(emission, other.emission)) &&
				
				// differ allowed in shininess
				shininessDiff <= 1.f &&
				
				// differ allowed in transparency
				transparencyDiff <= 0.01f &&
				
				flags==other.flags &&
				
				Objects.equals(mapList, other.mapList);
	}
	
	@Override
	public final TextureID.AlphaMode getAlphaMode()
	{	return getMapAlphaMode(true);
	}
	
	/**
	 * <font color=#999999>Tells what alpha mode the maps of this surface result in.</font><br>
	 *
	 * @param texOnly whether the opacity map is checked first
	 * @return the AlphaMode
	 */
	public final TextureID.AlphaMode getMapAlphaMode(boolean texOnly)
	{	if (texOnly)
		{	Map map = mapList.get(Map.MapType.Opacity);
			if (map != null)
			{	TextureID texDesc = map.getTextureID();
				if (texDesc != null)
				{	switch (texDesc.getRgbChannelMode())
					{	case BlackWhite:	 return TextureID.AlphaMode.AlphaTest;
						case Rgb:
						case Grey:			 return	isForceAlphaTest() ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.AlphaBlend;
						case No:			 return TextureID.AlphaMode.No;
						default:				break;
		}	}	}	}
		
		if (isUseDiffuseAlpha())
		{	// simply the diffuse texture alpha channel is used:
			Map map = mapList.get(Map.MapType.Diffuse);
			if (map!=null)
			{	TextureID t = map.getTextureID();
				if(t!=null)
				{	switch(t.getAlphaChannelMode())
					{	case AlphaTest:  return TextureID.AlphaMode.AlphaTest;
						case AlphaBlend: return isForceAlphaTest() ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.AlphaBlend;
						default:			break;
		}	}	}	}
		return TextureID.AlphaMode.No;
	}
	
	public final float getShininess()
	{	return shininess;
	}

	/**
	 * the transparency of this surface
	 *
	 * @return 0 -> opaque     1 -> transparent
	 */
	public final float getTransparency()
	{	return transparency;
	}

	public final boolean hasAlpha()
	{	return this.transparency > 0.0f;
	}
	
	/**
	 * If force alpha test.
	 *
	 * @return true, if force alpha test
	 */
	public final boolean isForceAlphaTest()
	{	return (flags & 2) != 0;
	}
	
	public final boolean isReceiveLight()
	{	return (flags & 8) != 0;
	}

	/**
	 * Checks if this object is turned on for two-sided triangles.
	 *
	 * @return true, if is two sided
	 */
	public final boolean isTwoSided()
	{	return (flags & 4) != 0;
	}

	/**
	 * is only set, if diffuse color can use the value of a diffuse map.
	 *
	 * @return true:use alpha of dif False not
	 */
	public final boolean isUseDiffuseAlpha()
	{	return (flags & 1) != 0;
	}
	
	/**
	 * <font color=#999999>Copies all the parameters of the given {@link SurfaceStandard} to this one.</font>
	 *
	 * @param other {@link SurfaceStandard} to copy parameters from
	 */
	public final void set(SurfaceStandard other)
	{	super.copyFrom(other);
		this.ambient.set(other.ambient);
		this.diffuse.set(other.diffuse);
		this.emission.set(other.emission);
		this.specular.set(other.specular);
		this.shininess = other.shininess;
		this.transparency = other.transparency;
		this.flags = other.flags;
	}
	
	/**
	 *
	 * @param b
	 */
	public final void setForceAlphaTest(boolean b)
	{	flags = b?(flags|2):(flags&~2);
	}
	
	public final void setReceiveLight(boolean b)
	{	flags = b?(flags|8):(flags&~8);
	}

	/**
	 *
	 * @param shininess clamped to 0..128
	 */
	public final void setShininess(float shininess)
	{	this.shininess = MathFunc.clamp(shininess, 0.0f, 128.0f);
	}

	/**
	 * sets the transparency of the surface
	 *
	 * @param value 0 ->opaque	   1 -> transparent
	 */
	public final void setTransparency(float value)
	{	// clamp values
		// Values within 0.02 of either end snap to fully opaque or fully transparent, so hasAlpha
		// is false for near-opaque input.
		if(value>0.98f) value=1.0f;
		if(value<0.02f) value=0f;

		this.transparency = value;
	}

	/**
	 * Sets the object to be a one-sided or a two-sided triangle.
	 * <p></p>
	 * /param true two-sided
	 */
	public final void setTwoSided(boolean b)
	{	flags = b?(flags|4):(flags&~4);
	}

	/**
	 * Is only set, if diffuse color can use the value of a diffuse map.
	 * <p></p>
	 * /param true : use alpha of dif
	 */
	public final void setUseDiffuseAlpha(boolean b)
	{	flags = b?(flags|1):(flags&~1);
	}
}
