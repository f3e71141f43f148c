/*
 * Shows a logo at the bottom-right of a panel, pulsing its opacity until startFade switches to a
 * timed fade-out that then hides the panel. postConstruct puts the single logo widget in a
 * grid-layout panel, picks one of three logo sprites by UI scale and records the matching factor
 * in spriteScale. While the panel is visible, each update advances the pulse or the fade from the
 * tool timer, applies the opacity and resizes the widget from its sprite.
 */
package ixledex.tool.plugin.ui.screen.impl;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.CyclicIntValue;
import com.ixledex.ui.anim.FadeValue;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

@SuppressWarnings("DesignForExtension")
public class LoadingScreen implements IScreen
{

	/* Attributes */

	private static final int FACE_DURATION = 3000;
	private static final int LOGO_BORDER = 10;

	/**
	 * Indexed by setBackgroundSprite through getSprite: 0 below UI scale 1.5, 1 from 1.5, 2 from
	 * 2.0.
	 */
	private static final Array<String> LOGOS = Array.of(
		"/ixledex/tool/plugin/ui/screen/impl/logo-64.tga",
		"/ixledex/tool/plugin/ui/screen/impl/logo-96.tga",
		"/ixledex/tool/plugin/ui/screen/impl/logo-128.tga");

	// caches the logo sprites by resource path

	private final SpriteAsyncLoader spriteAsyncLoader = new SpriteAsyncLoader();

	// fade for splash screen

	private final CyclicIntValue animator = new CyclicIntValue(50, 100, 500.0f);
	/**
	 * Null until startFade; while null, the cyclic animator drives the opacity instead.
	 */
	private FadeValue fade = null;

	// contents of the splash/loading screen

	private final Panel contents = new Panel();
	private final Widget widget = new Widget();

	// stores the scale of the logo. logos are designed for a normal screen resolution,
	// we use the result sprite size and the scale, to calculate the real available
	// rendering space

	private float spriteScale = 1.0f;

	/* Attributes */

	private final PluginTool tool;

	/* Constructor */

	public LoadingScreen(PluginTool tool) { this.tool = tool; }

	/* Access */

	@Override
	public PluginTool getTool() { return this.tool; }

	@PostConstruct
	private void postConstruct()
	{
		// surface

		this.widget.setName("loading-sprite");
		this.widget.setStyle(null);
		this.widget.setInsets(0, 0, 0, 0);
		this.widget.setLocation(-LoadingScreen.LOGO_BORDER, LoadingScreen.LOGO_BORDER);
		this.widget.setLocationAnchor(Anchor.BotRight);
		this.widget.setLocationRefAnchor(Anchor.BotRight);

		// Must run before the first update, since syncSprite reads the background and spriteScale
		// set here.
		this.setBackgroundSprite(this.widget);

		// contents

		this.contents.setName("loading-contents");
		this.contents.setInsets(0, 0, 0, 0);
		this.contents.setLayout(new GridLayout());

		this.contents.add(this.widget);
	}

	private void setBackgroundSprite(Widget widget)
	{
		final UI ui = this.tool.getUI();

		Sprite sprite;

		// E.g. UI.SCALE 1.75 fails the first test and passes the second, loading logo-96 with
		// spriteScale 1.5; any scale under 1.5 uses logo-64.
		if (UI.SCALE >= 2.0f) {
			sprite = this.getSprite(ui, 2);
			this.spriteScale = 2.0f;
		} else if (UI.SCALE >= 1.5f) {
			sprite = this.getSprite(ui, 1);
			this.spriteScale = 1.5f;
		} else {
			sprite = this.getSprite(ui, 0);
			this.spriteScale = 1.0f;
		}

		widget.setBackground(sprite);
	}

	private Sprite getSprite(UI ui, int index)
	{
		return this.spriteAsyncLoader.get(ui, LoadingScreen.LOGOS.get(index));
	}

	@Override
	public Widget getContents() { return this.contents; }

	@Override
	public void update(IGLApi api)
	{
		// When syncFade hides contents at the end of the fade, this check stops both the opacity
		// and size updates.
		if (this.contents.isVisibleHerited()) {
			this.syncFade();
			this.syncSprite();
		}
	}

	private void syncFade()
	{
		final FadeValue fade = this.fade;

		if (fade != null) {
			fade.update(this.tool.getTimer().getTimePassedMillis());

			if (fade.get() <= 0.0f) {
				this.contents.setVisible(false);
			}
		} else {
			this.animator.update(this.tool.getTimer().getTimePassedMillis());
		}

		// The animator value is divided by 100, so 75 gives opacity 0.75; the fade value is used
		// unchanged.
		final float opacity = fade != null ? fade.get() : this.animator.get() / 100.0f;
		this.widget.setOpacity(opacity);
	}

	private void syncSprite()
	{
		final Sprite background = this.widget.getBackground();

		// Dividing by spriteScale undoes the step picked in setBackgroundSprite, e.g. a scaled
		// width of 192 at spriteScale 1.5 gives 128.
		final int width = (int) (UI.scale(background.getWidth()) / this.spriteScale);
		final int height = (int) (UI.scale(background.getHeight()) / this.spriteScale);

		this.widget.setSize(width, height);
	}

	public void startFade()
	{
		// Each call builds a new FadeValue, restarting the fade; visibility is forced on so update
		// keeps running until the fade reaches zero.
		this.fade = new FadeValue(0, LoadingScreen.FACE_DURATION, true);
		this.contents.setVisible(true);
	}

	@Override
	public void onStateChanged(ScreenState screenState)
	{
		// nop
	}

	@Override
	public boolean onEscape()
	{
		return false;
	}

	@Override
	public void destroy(IGLApi api)
	{
		// nop
	}

}
