/*
 * Holds one platform's material build settings as public mutable fields: a material graph id, its
 * texture maps, an alpha mode, or a redirect to another platform.
 */
package ixledex.assetrepo.material;

import com.ixledex.material.MapList;
import com.ixledex.texture.TextureID;

public class MaterialBuildOptions {
	/** When set, this platform uses the options of the named platform and its own are unused. */
	public String copyOfPlatform;
	/** Id of the material graph that shades the material, or null for none. */
	public String materialGraph;
	public final MapList maps=new MapList();
	/**
	 * New options start with no alpha mode.
	 */
	public TextureID.AlphaMode alphaMode=TextureID.AlphaMode.No;
}
