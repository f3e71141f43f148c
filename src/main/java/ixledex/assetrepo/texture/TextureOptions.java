/*
 * Keeps per-platform texture build options keyed by platform, plus one owned TextureParam of
 * sampling settings that can be compared with, or overwritten from, another TextureParam field by
 * field.
 */
package ixledex.assetrepo.texture;

import com.ixledex.texture.TextureParam;

import java.util.TreeMap;

public class TextureOptions {
	public final TreeMap<String, TextureBuildOptions> platformOptions=new TreeMap<String, TextureBuildOptions>();
	public final TextureParam textureParam=new TextureParam();
	
	public final TextureBuildOptions getPlatformOptions(String platform) {
		// Returns null for a platform with no entry.
		return platformOptions.get(platform);
	}
	
	public final boolean compareTextureParam(TextureParam p) {
		// True only when mipmap, both filters, anisotropic degree and LOD bias all match.
		return textureParam.isMipmap()==p.isMipmap()
		&&textureParam.getMinFilter()==p.getMinFilter()
		&&textureParam.getMagFilter()==p.getMagFilter()
		&&textureParam.getAnisotropicDegree()==p.getAnisotropicDegree()
		&&textureParam.getLodBias()==p.getLodBias();
	}
	
	public final void setTextureParam(TextureParam p) {
		// Copies values into the existing final instance rather than replacing it, so references
		// to textureParam stay valid.
		textureParam.setMipmap(p.isMipmap());
		textureParam.setMinFilter(p.getMinFilter());
		textureParam.setMagFilter(p.getMagFilter());
		textureParam.setAnisotropicDegree(p.getAnisotropicDegree());
		textureParam.setLodBias(p.getLodBias());
	}
}
