/*
 * Callback for unloading a model, or a texture given together with a TextureLoader.
 */
package ixledex.assetrepo;

import com.ixledex.model.Model;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

public interface IAssetUnloader
    {
    public void unload(Model model);

    public void unload(TextureLoader textureLoader, TextureID texture);
    }
