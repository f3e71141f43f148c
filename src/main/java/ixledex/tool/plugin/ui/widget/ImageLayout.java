/*
 * Computes where a texture is drawn in a scene view's viewport, writing size and offset into the
 * caller's objects. Fit covers the viewport at offset 0,0, RealSize uses the texture's own size at
 * the given x, y, and FitWithRatio takes the largest size with the texture's aspect ratio and
 * centers it.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.TextureID;

public enum ImageLayout
{
	Fit,
	FitWithRatio,
	RealSize;

	public void getSizeAndOffset(SceneView view, TextureID id, int x, int y, Size size, Vec3 offset)
	{
		final Viewport vp = view.getViewport();

		int vpWidth = vp.width;
		int vpHeight = vp.height;

		final int width = id.getWidth();
		final int height = id.getHeight();
		final float ratio = (float) width / height;

		switch (this) {
			case Fit:
				// just fill the available space
				x = 0;
				y = 0;
				break;
			case RealSize:
				// use the real size
				vpHeight = height;
				vpWidth = width;
				break;
			default:
				// fill the available space, but keep the ratio
				final float fittedWidth = vpHeight * ratio;

				int newWidth;
				int newHeight;

				// E.g. viewport 800x600 and texture 400x200 (ratio 2): fittedWidth 1200 is not
				// under 800, so height becomes 400 and the offset is 0, 100.
				if (fittedWidth < vpWidth) {
					newWidth = (int) fittedWidth;
					newHeight = vpHeight;
				} else {
					// fitted height
					newHeight = (int) ((float) vpWidth / ratio);
					newWidth = vpWidth;
				}

				x = (vpWidth - newWidth) / 2;
				y = (vpHeight - newHeight) / 2;

				vpWidth = newWidth;
				vpHeight = newHeight;
				break;
		}

		size.set(vpWidth, vpHeight);
		offset.set(x, y, 0.0f);
	}

}
