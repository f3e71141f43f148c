package ixledex.tool.plugin.renderer.loading;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.ThemeTool;
import ixledex.tool.plugin.ui.loading.ProgressText;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.util.TimerSystem;

import java.util.function.Supplier;

/**
 * Tracks the progress of loading assets.
 * Renders a loading text and an optional logo.
 */
public final class LoadingProgress {

    /**
     * Owns the animated dot count and the progress string appended after the prefix.
     */
    private ProgressText progressText = new ProgressText();
    private Object loadingText = TTxt.loading;
    /**
     * Reused by getText to avoid allocating a builder on every frame; this makes the class
     * single-threaded.
     */
    private final StringBuilder sb = new StringBuilder();
    private final ThemeTool.LogoStyle splashScreen;
    private final boolean textAtBottom;

    private LoadingProgress(ThemeTool.LogoStyle splashScreen, boolean textAtBottom) {
        this.splashScreen = splashScreen;
        this.textAtBottom = textAtBottom;
    }

    /** @return Currently set "loading" prefix text. */
    public Object getLoadingText() {
        return loadingText;
    }

    /** Set the "loading" prefix text. This text is stamped in front of the progress text and a space separates them. */
    public void setLoadingText(Object loadingText) {
        this.loadingText = loadingText;
    }

    public LoadingProgress(boolean hasSplash, boolean textAtBottom) {
        // Without a splash the logo style stays null, which turns off every logo render path.
        this(hasSplash ? ThemeTool.LogoStyle.ColoredDark : null, textAtBottom);
    }

    public void setIsLoading(Supplier<Boolean> assets) {
        progressText.setIsLoading(assets);
    }

    /** Updates the progress. This method must be called within each render of the loading screen. */
    public final void update(TimerSystem timer) {
        progressText.update(timer.getTimePassedMillis());
    }

    /** Renders a progress panel. */
    public final void render(IGLApi api, Viewport viewport, UI ui) {
        SpriteRenderer sr = ui.getSpriteRenderer();
        // Starts and ends the sprite batch only if no caller already opened one, so it can be
        // nested in a larger pass.
        boolean begin = !sr.isRendering();
        if (begin) {
            sr.start(api, viewport);
        }

        renderLoadingText(ui, viewport, sr);
        if (splashScreen != null) {
            renderLogo(ui, viewport, sr, 1f);
        }

        if (begin) {
            sr.end();
        }
    }

    /** Renders only the logo with the given fade. Nothing is rendered if {@link #splashScreen} is <code>null</code>. */
    public final void renderFade(IGLApi api, Viewport viewport, UI ui, float fade) {
        if (splashScreen == null) {
            return;
        }

        SpriteRenderer sr = ui.getSpriteRenderer();
        boolean begin = !sr.isRendering();
        if (begin) {
            sr.start(api, viewport);
        }
        renderLogo(ui, viewport, sr, fade);
        if (begin) {
            sr.end();
        }
    }

    /** Renders a loading text in the center of the panel, or at its bottom left. */
    private void renderLoadingText(UI ui, Viewport viewport, SpriteRenderer sr) {
        int viewWidth = viewport.width;
        int viewHeight = viewport.height;
        // At the bottom the text sits 10 px from the left and bottom edges, otherwise at the
        // viewport centre.
        int x = viewport.x + (textAtBottom ? 10 : viewWidth/2);
        int y = viewport.y + (textAtBottom ? 10 : viewHeight/2);
        Anchor anchor = textAtBottom ? Anchor.Left : Anchor.Center;
        TextAlign align = TextAlign.OnLine;

        IFont font = ui.getTheme().getFontIfLoaded("default");
        if (font != null) {
            String text = getText();
            sr.renderText(font, UI.scale(font.getFontSize()), false, text, anchor, align, x, y, null, Color4.WHITE, 1f);
        } else {
            int size = UI.scale(4);
            // Example: at scale 1 each dot is 4 px with a 6 px gap, so the step is 10 px; the
            // first dot starts one step right of x.
            int dist = size+6;
            for (int i = 0; i < progressText.getLoadingNumPoints(); i++) {
                x += dist;
                sr.renderRect(x, y, size, size, Color4.WHITE, 1f);
            }
        }
    }

    public String getText() {
        sb.setLength(0);
        // A null prefix drops both the text and its separating space.
        if (loadingText != null) {
            sb.append(loadingText.toString());
            sb.append(' ');
        }
        sb.append(progressText.get());
        return sb.toString();
    }

    /**
     * Renders the logo as a splash screen.
     *
     * @param alpha Set to 1 to render with full opacity.
     */
    private void renderLogo(UI ui, Viewport viewport, SpriteRenderer sr, float alpha) {
        int viewWidth = viewport.width;
        int repWidth, repHeight;
        Sprite rep;
        // Uses the 128, 96 or 64 px logo by scale, dividing by the source density so the drawn
        // size matches the scale. Example: at SCALE 2 a 128 px sprite draws at 128 * 2 / 2 = 128
        // px.
        if (UI.SCALE >= 2) {
            rep = splashScreen.get(128).getSprite(ui.getAssets());
            repWidth = (int) (rep.getWidth() * UI.SCALE / 2f);
            repHeight = (int) (rep.getHeight() * UI.SCALE / 2f);
        } else if (UI.SCALE >= 1.5f) {
            rep = splashScreen.get(96).getSprite(ui.getAssets());
            repWidth = (int) (rep.getWidth() * UI.SCALE / 1.5f);
            repHeight = (int) (rep.getHeight() * UI.SCALE / 1.5f);
        } else {
            rep = splashScreen.get(64).getSprite(ui.getAssets());
            repWidth = UI.scale(rep.getWidth());
            repHeight = UI.scale(rep.getHeight());
        }
        // Anchored 20 px from the right and from the origin edge of the viewport.
        sr.renderSprite(viewWidth-repWidth-20, 20, repWidth, repHeight, rep, alpha);
    }
}
