/*
 * Loads a texture in the background as an asset named after the texture. The constructor takes the
 * asset manager's worker and gives it a TextureLoadTask. That task reads the texture through the
 * manager's texture reader while the manager's parser context is set.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

public final class AsyncTexture extends AsyncAsset
{
	public AsyncTexture(AssetManager assets, Texture texture, TextureParam param)
	{
		super(texture.name);
		setWorker(assets.getWorker());
		setTask(new TextureLoadTask(assets, texture, param));
	}
	
 	@Override
	public final void notifyLoad(Object asset) 
	{
	}
	
	@Override
	public final String toString()
	{
		return "async-texture:" + getID();
	}

	static final class TextureLoadTask extends Task<Texture> 
	{
		private final Texture texture;
		
		TextureLoadTask(AssetManager assets, Texture texture, TextureParam param)
		{
			super(task -> loadTexture(assets, texture, param, task));
			
			this.texture = texture;
			setPriority(-1);
		}
		
		private static Texture loadTexture(AssetManager assets, Texture texture, TextureParam param, Task task) throws Throwable
		{
			ParserUtils.setContext(assets.context);
			try 
			{
				// A failed read yields null instead of the texture.
				if(!assets.textures.read(assets.getTextureFinder(), texture, param)) return null;
				return texture;
			}
			finally
			{
				// Reset in finally, so the context is cleared even when the read throws.
				ParserUtils.setContext(null);
			}
		}
		
		/**
		 * Tasks compare equal whenever their textures share a name, whatever the manager or
		 * parameters.
		 */
		@Override
		public final boolean equals(Object obj) 
		{
			if(this == obj) return true;
			if(obj == null || getClass() != obj.getClass()) return false;
			TextureLoadTask other = (TextureLoadTask) obj;
			return this.texture.name.equals(other.texture.name);
		}
		
		@Override
		public final int hashCode() 
		{
			return this.texture.name.hashCode();
		}
	}
}
