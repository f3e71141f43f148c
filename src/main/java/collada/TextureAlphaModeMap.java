package collada;

import com.ixledex.texture.TextureID;

/**
 * Lookup table from an alpha mode's ordinal to a case number; array length follows the enum, so
 * new modes get slot 0.
 */
public final class TextureAlphaModeMap {

	/** Case index per alpha mode ordinal; modes not listed map to 0. */
	public static final int[] ALPHA_MODE_CASES = new int[TextureID.AlphaMode.values().length];

	static {
		ALPHA_MODE_CASES[TextureID.AlphaMode.No.ordinal()] = 1;
		ALPHA_MODE_CASES[TextureID.AlphaMode.AdditiveMax.ordinal()] = 2;
		ALPHA_MODE_CASES[TextureID.AlphaMode.Additive.ordinal()] = 3;
		ALPHA_MODE_CASES[TextureID.AlphaMode.AlphaBlend.ordinal()] = 4;
		ALPHA_MODE_CASES[TextureID.AlphaMode.AlphaTest.ordinal()] = 5;
	}

}
