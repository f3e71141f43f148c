/*
 * Carries the target size and build flags for one texture build, with a field-by-field copy and a
 * mipmap request that only takes effect for compressed textures.
 */
package ixledex.assetrepo.texture;

import com.ixledex.math.Size;

public class TextureBuildOptions {
	public Size size;
	public boolean mipmap;
	public boolean normalMap;
	public boolean alphaTest;
	public boolean textureCompressed;
	public boolean openGLEs;
	public boolean lzma;
	public boolean forceGrey;
	public boolean removeAlpha;
	
	public final void set(TextureBuildOptions p) {
		// Only the reference is copied, so both objects share one Size instance.
		this.size				=p.size;
		this.mipmap				=p.mipmap;
		this.normalMap			=p.normalMap;
		this.alphaTest			=p.alphaTest;
		this.textureCompressed	=p.textureCompressed;
		this.openGLEs			=p.openGLEs;
		this.lzma				=p.lzma;
		this.forceGrey			=p.forceGrey;
		this.removeAlpha		=p.removeAlpha;
	}
	
	/**@return true if the mipmap flag changed*/
	public final boolean requestMipmap(boolean p) {
		// With textureCompressed false, requestMipmap(true) still sets mipmap false; the result is
		// true only if the stored flag changed.
		boolean value=p&&textureCompressed;
		boolean r=mipmap!=value;
		mipmap=value;
		return r;
	}
}
