/*
 * Holds the named fonts, sprites and styles that a UI draws with. Fonts live in a plain map
 * guarded by its own lock, and sprites and styles in concurrent maps, so a loader thread can add
 * entries while the UI thread looks them up. Adding a font or a style bumps a volatile counter,
 * and widgets compare it with the value they last saw to know when to look again. Font lookups
 * also start loading through isLoadedOrLoad, so the first request for a font can return null and a
 * later one the font.
 */
package com.ixledex.ui;

import com.ixledex.font.IFont;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fonts, sprites and styles that widgets look up by name, usually read from a theme file by
 * ThemeIO. A theme may be filled by a loading thread while the UI thread reads it.
 * <p>
 * Two counters tell widgets when to look again: the style counter moves with each added style and
 * the font counter with each added font. Both start at 1, since a widget keeps 0 to mean "not
 * applied yet".
 */
public class Theme {

	/** The font that asyncLoadDefaultFont starts to load, and that labels use when no other is set. */
	public static final String DEFAULT_FONT = "default";

	// A font name may be registered without a font, so this map must accept null values.
	private final Map<String, IFont> fonts = new HashMap<String, IFont>();
	/**
	 * Concurrent maps take no null keys, which is why getSprite and getStyle check the name before
	 * reading.
	 */
	private final Map<String, Sprite> sprites = new ConcurrentHashMap<String, Sprite>();
	private final Map<String, Style> styles = new ConcurrentHashMap<String, Style>();
	private volatile int fontChangeId = 1;
	private volatile int styleChangeId = 1;

	/**
	 * Registers the font under the name, replacing any earlier one; null is allowed and leaves the
	 * name without a font.
	 */
	public final void addFont(String name, IFont font) {
		synchronized (fonts) {
			fonts.put(name, font);
		}
		++fontChangeId;
	}

	public final void addSprite(String name, Sprite sprite) {
		sprites.put(name, sprite);
	}

	/**
	 * Registers the style under its name, replacing any earlier one, so widgets using that name
	 * apply it again on their next update.
	 */
	public final void addStyle(Style style) {
		styles.put(style.getName(), style);
		++styleChangeId;
	}

	/**
	 * Starts loading the font named "default" in the background, if there is one.
	 */
	public final void asyncLoadDefaultFont() {
		final IFont font;
		synchronized (fonts) {
			font = fonts.get(DEFAULT_FONT);
		}
		// isLoadedOrLoad runs after the lock is released, so other threads can use the map while a
		// load starts.
		if (font != null) {
			font.isLoadedOrLoad();
		}
	}

	public final int getFontChangeId() {
		return fontChangeId;
	}

	/**
	 * Returns the named font once it is loaded. A font that is not loaded yet gets its load started
	 * and null is returned, so callers ask again later.
	 */
	public final IFont getFontIfLoaded(String name) {
		final IFont font;
		synchronized (fonts) {
			font = fonts.get(name);
		}
		if (font != null && font.isLoadedOrLoad()) {
			return font;
		}
		return null;
	}

	/**
	 * @return the named sprite, or null when the theme has none of that name.
	 */
	public final Sprite getSprite(String name) {
		return name != null ? sprites.get(name) : null;
	}

	/**
	 * @return the named style, or null when the theme has none of that name.
	 */
	public final Style getStyle(String name) {
		return name != null ? styles.get(name) : null;
	}

	public final int getStyleChangeId() {
		return styleChangeId;
	}
}
