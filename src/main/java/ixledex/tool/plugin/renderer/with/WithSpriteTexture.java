package ixledex.tool.plugin.renderer.with;

import ixledex.tool.plugin.ui.widget.ImageLayout;

import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Widget;

import java.nio.file.Path;

/**
 * Holds a background texture and its sprite, and resizes both to the view each update by the
 * chosen ImageLayout.
 */
public class WithSpriteTexture implements IDestroyable
{
	private Sprite sprite;

	/** The texture, which is painted as background image for the renderer. */
	private Texture texture;

	private ImageLayout ratio = ImageLayout.FitWithRatio;

	private final Size size = new Size();

	private final Vec3 offset = new Vec3();

	private int moveX;

	private int moveY;

	/**
	 * Get the background sprite of the current texture.
	 * 
	 * @return May be <code>null</code>.
	 */
	public Sprite getSprite()
	{
		return sprite;
	}

	/**
	 * Get the image ratio option.
	 * 
	 * @return The ImageRatio as {@link ImageLayout}
	 */
	public ImageLayout getRatio()
	{
		return ratio;
	}

	/**
	 * Set the image ratio option.
	 * 
	 * @param imageRatio
	 *            The ImageRatio as {@link ImageLayout}.
	 */
	public void setRatio(ImageLayout imageRatio)
	{
		this.ratio = imageRatio;
	}

	/**
	 * Get the size of the {@link #texture}.
	 * 
	 * @return The texture size, which is currently needed.
	 */
	public Size getSize()
	{
		return size;
	}

	/**
	 * Get the texture offset, which may change every {@link #update(SceneView, Widget)} call.
	 * 
	 * @return Texture-Offset needed by the {@link #texture}.
	 */
	public Vec3 getOffset()
	{
		return offset;
	}

	/**
	 * Set the texture-path.
	 * 
	 * @param manager
	 *            The {@link AssetManager} retrieving texture information.
	 * @param image
	 *            The image-path of the texture to display.
	 */
	public void setTexture(AssetManager manager, Path image)
	{
		// use() and the release() below balance, so the reference taken here is released once
		// setTexture() has taken its own.
		Texture texture = manager.textures.use(image.toFile().getPath());
		manager.readTexture(texture, null);
		setTexture(texture);
		texture.release();
	}

	/**
	 * Set the texture.
	 * 
	 * @param texture
	 *            May be <code>null</code> to disable the display of the texture image.
	 */
	public void setTexture(Texture texture)
	{
		// Returning on the same texture avoids a release and use pair that could free it in
		// between.
		if (this.texture == texture)
			return;

		if (this.texture != null)
			this.texture.release();

		this.texture = texture;

		// A reference is kept for as long as the texture is held, and released on replacement or
		// destroy.
		if (texture != null)
			texture.use();

		this.sprite = texture == null ? null : new Sprite(texture, 1, 1, new Insets());
	}

	/**
	 * Update the offset and render-position of the background texture-image and the texture-image-widget.
	 * 
	 * @param view
	 *            The view rendering the texture.
	 * @param texWidget
	 *            The widget containing the texture-image.
	 */
	public void update(SceneView view, Widget texWidget)
	{
		TextureID texId = texture != null ? texture.get() : null;

		// Without loaded texture data the size becomes 0x0 so callers draw nothing; sprite and
		// widget keep their old size.
		if (texId == null)
		{
			this.size.set(0, 0);
			return;
		}

		/* Calculate ratio / offset of the image on this update call. */
		ratio.getSizeAndOffset(view, texId, moveX, moveY, size, offset);
		// sprite is not null here since a non-null texture always comes with a sprite from
		// setTexture().
		sprite.resize(size.width, size.height);

		if (texWidget != null)
			texWidget.setSize(size.width, size.height);
	}

	/**
	 * We set the texture to null.
	 */
	@Override
	public void destroy(IGLApi gl)
	{
		// Releases the held texture reference and clears the sprite.
		setTexture(null);
	}

	public boolean isLoaded()
	{
		return texture != null && texture.get() != null;
	}
}
