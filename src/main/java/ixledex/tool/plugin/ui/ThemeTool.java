/*
 * Holds shared UI theme values for the tool: font sizes, split size, font and style names, and
 * split colours, plus two enums that choose and lazily load logo sprites. LogoStyle.get maps a
 * style and an exact size of 64, 96 or 128 to a Logo constant, and returns null for any other
 * size. Logo.getSprite builds a Sprite from the texture at that constant's resource path on its
 * first call and returns the same Sprite on later calls.
 */
package ixledex.tool.plugin.ui;

import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;

public final class ThemeTool {

	public static final int FONT_SIZE = 20;
	public static final int FONT_SIZE_SMALL = 16;
	public static final int SPLIT_SIZE = 5;
	// font standards
	public static final String fontDefaultI = "defaultI";
	public static final String fontDefaultB = "defaultB";
	// standard colors
	public static final Color4 SPLIT_BACK = new Color4(0.5f, 0.5f, 0.5f, 0.6f);
	public static final Color4 SPLIT_FOCUS = new Color4(0.6f, 0.6f, 0.6f, 0.6f);
	// styled widgetRenderers
	public static final String stylePanelWithBackgroundOpaque1 = "panelWithBackground-opaque1";
	public static final String stylePanelWithBackgroundOpaque3 = "panelWithBackground-opaque3";
	public static final String stylePanelWithBackgroundAlpha1 = "panelWithBackground-alpha1";
	public static final String stylePanelWithBackgroundAlpha2 = "panelWithBackground-alpha2";
	public static final String stylePanelWithBackgroundAlpha3 = "panelWithBackground-alpha3";
	public static final String styleLabelWithBackgroundOpaque1 = "labelWithBackground-opaque1";
	public static final String styleLabelWithBackgroundOpaque3 = "labelWithBackground-opaque3";
	public static final String styleLabelWithBackgroundAlpha1 = "labelWithBackground-alpha1";
	public static final String styleLabelWithBackgroundAlpha2 = "labelWithBackground-alpha2";
	public static final String styleLabelWithBackgroundAlpha3 = "labelWithBackground-alpha3";
	public static final String styleFileLabelList = "fileLabelList";
	public static final String styleFileLabelListSelected = "fileLabelListSelected";
	public static final String styleFileLabelListPreSelected = "fileLabelListPreSelected";

	public enum LogoStyle {
		BlackAndWhiteLight, BlackAndWhiteDark, ColoredLight, ColoredDark;

		/**
		 * Only exact sizes match. For example, ColoredDark.get(96) returns ColoredDark96, while
		 * get(100) falls through to break and returns null, so callers must handle null.
		 */
		public Logo get(final int size) {
			switch (this) {
			case BlackAndWhiteLight: {
				if (size == 64)
					return Logo.BlackAndWhiteLight64;
				else if (size == 96)
					return Logo.BlackAndWhiteLight96;
				else if (size == 128)
					return Logo.BlackAndWhiteLight128;
				break;
			}
			case BlackAndWhiteDark: {
				if (size == 64)
					return Logo.BlackAndWhiteDark64;
				else if (size == 96)
					return Logo.BlackAndWhiteDark96;
				else if (size == 128)
					return Logo.BlackAndWhiteDark128;
				break;
			}
			case ColoredLight: {
				if (size == 64)
					return Logo.ColoredLight64;
				else if (size == 96)
					return Logo.ColoredLight96;
				else if (size == 128)
					return Logo.ColoredLight128;
				break;
			}
			case ColoredDark: {
				if (size == 64)
					return Logo.ColoredDark64;
				else if (size == 96)
					return Logo.ColoredDark96;
				else if (size == 128)
					return Logo.ColoredDark128;
				break;
			}
			default: {
				break;
			}
			}
			// Reached for any size other than 64, 96 or 128.
			return null;
		}
	}

	/**
	 * Each constant pairs one colour and brightness variant with one of the three sizes, giving
	 * twelve constants.
	 */
	public enum Logo {
		ColoredDark64("ixledex-colored-dark-64.tga"), ColoredLight64("ixledex-colored-light-64.tga"), BlackAndWhiteDark64(
				"ixledex-blackwhite-dark-64.tga"), BlackAndWhiteLight64(
						"ixledex-blackwhite-light-64.tga"), ColoredDark96(
								"ixledex-colored-dark-96.tga"), ColoredLight96("ixledex-colored-light-96.tga"), BlackAndWhiteDark96(
										"ixledex-blackwhite-dark-96.tga"), BlackAndWhiteLight96(
												"ixledex-blackwhite-light-96.tga"), ColoredDark128(
														"ixledex-colored-dark-128.tga"), ColoredLight128(
																"ixledex-colored-light-128.tga"), BlackAndWhiteDark128(
																		"ixledex-blackwhite-dark-128.tga"), BlackAndWhiteLight128(
																				"ixledex-blackwhite-light-128.tga");

		private final String path;
		/**
		 * Cached on the enum constant, so every caller that asks for the same Logo shares one
		 * Sprite.
		 */
		private Sprite sprite;

		Logo(final String path) {
			// File names are relative to the logo resource folder. For example, ColoredDark64
			// resolves to /ixledex/tool/logo/ixledex-colored-dark-64.tga.
			this.path = "/ixledex/tool/logo/" + path;
		}

		/**
		 * Only the first call reads from the given AssetManager. Later calls ignore it and return
		 * the cached Sprite, even when a different manager is passed.
		 */
		public final Sprite getSprite(final AssetManager a) {
			if (sprite == null) {
				sprite = new Sprite(a.textures.get(path));
			}
			return sprite;
		}
	}

}
