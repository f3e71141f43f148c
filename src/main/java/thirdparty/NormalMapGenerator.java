/*
 * Computes a normal map from a height map in two passes: each texel's luminance is first cached in
 * a flat array, then each texel reads its 3x3 neighbourhood with wraparound, takes Sobel slopes,
 * normalises (-dx, -dy, 1) and packs each component into a byte. Only the static convertToDot3 is
 * public, and the class cannot be instantiated.
 */
package thirdparty;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/**
 * Turns a height map into a DOT3 normal map: each texel's normal, taken from the slopes of the
 * heights around it, is stored as RGB = (normal + 1) / 2.
 */
public final class NormalMapGenerator {
	private NormalMapGenerator() {}
	
	
	/**
	 * Returns the height of a texel, from 0 to 1: the luminance of its color.
	 */
	private static float height(ITexture texture, int t, int x, int y) {
		// Red is taken from the low byte, then green, then blue; with these weights white gives 1
		// and black gives 0.
		int rgba = texture.getColor(t, 0, x, y, 0);
		int r = rgba & 0xff;
		int g = (rgba >> 8) & 0xff;
		int b = (rgba >> 16) & 0xff;
		return (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
	}
	
	private static byte toByte(float n) {
		// Maps -1..1 onto 0..255: 0 gives 128 (127.5 rounded up), 1 gives 255, -1 gives 0; the
		// clamp bounds values the rounding could push outside a byte.
		return (byte) MathFunc.clamp(Math.round((n * 0.5f + 0.5f) * 255f), 0, 255);
	}
	
	/**
	 * Builds the normal map of a height map, with Sobel filters over the 8 neighbours of each
	 * texel.
	 * 
	 * @param heightMap
	 * 		the texture whose luminance gives the heights; its first level is read
	 * @param textureIndex
	 * 		the texture of the height map to read (the face of a cube map)
	 * @param invertY
	 * 		{@code true} to point the green channel down the texture instead of up
	 * 
	 * @return a new RGB texture of one level, of the height map's size
	 */
	public static ITexture convertToDot3(ITexture heightMap, int textureIndex, boolean invertY) {
		final int width = heightMap.getWidth();
		final int height = heightMap.getHeight();
		TextureByte result = new TextureByte(3, width, height, 1, false, 1, 1);
		
		// each texel's height is read once; the texture wraps around at its edges
		float[] heights = new float[width * height];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				heights[y * width + x] = height(heightMap, textureIndex, x, y);
			}
		}
		float[] h = new float[9];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				for (int j = 0; j < 3; ++j) {
					for (int i = 0; i < 3; ++i) {
						// floorMod wraps negative offsets, so at x = 0 the left neighbour is x =
						// width - 1; h is row-major with h[4] as the centre.
						h[j * 3 + i] = heights[Math.floorMod(y + j - 1, height) * width + Math.floorMod(x + i - 1, width)];
					}
				}
				// Sobel: slopes along x and y
				float dx = (h[2] + 2f * h[5] + h[8]) - (h[0] + 2f * h[3] + h[6]);
				float dy = (h[6] + 2f * h[7] + h[8]) - (h[0] + 2f * h[1] + h[2]);
				if (invertY) {
					dy = -dy;
				}
				// The normal leans away from the rise: dx = 1 gives (-1, 0, 1) over sqrt(2),
				// stored as bytes (37, 128, 218).
				float nx = -dx;
				float ny = -dy;
				float nz = 1f;
				// With nz fixed at 1 the length is at least 1, so the division never divides by
				// zero.
				float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				result.setChannel(0, 0, 0, x, y, 0, toByte(nx / length));
				result.setChannel(0, 0, 1, x, y, 0, toByte(ny / length));
				result.setChannel(0, 0, 2, x, y, 0, toByte(nz / length));
			}
		}
		return result;
	}
}
