/*
 * Component that loads a UI theme and a widget tree from streams when attached to a game object.
 * It registers the resulting UI with the game screen and unregisters it on destroy. Each update
 * resizes the root widget to the scene viewport before updating the UI, and render draws the UI
 * into that viewport. Both do nothing when no widget was loaded.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * UI component.
 */
public final class UiComponent implements IComponent {

    @SerializableField(value = "UI Stream", desc = "ui.xml or ui.json stream")
    public Stream uiStream;

    @SerializableField(value = "UI Theme", desc = "theme.xml or theme.json stream")
    public Stream uiThemeStream;

    private GameObject gameObject;

    private UI ui;

    private Widget widget;

    public UiComponent() {
        // Only the theme stream has a default; uiStream starts null and is meant to be set before
        // init.
        uiThemeStream = new Stream("/theme/niftygui/nifty.theme.xml");
    }

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    public final <T extends Widget> T getWidget() {
        // Unchecked cast: the caller picks T, and a wrong type fails with ClassCastException where
        // the result is used.
        return (T) widget;
    }

    @Override
    public final void init(final GameObject gameObject) {
        this.gameObject = gameObject;
        AssetManager assetManager = gameObject.getGameScreen().getUiAssets();

        Theme theme = new Theme();
        // Load failures are logged and swallowed. A failed theme leaves the empty Theme in use,
        // and a failed widget leaves widget null, which turns update and render into no-ops.
        try {
            ThemeIO.read(uiThemeStream, assetManager, theme);
        } catch (Throwable t) {
            gameObject.log(t);
        }

        // init UI
        ui = new UI(theme, assetManager);

        // init widget
        Widget widget = null;
        try {
            widget = UiIO.read(uiStream, assetManager);
        } catch (Throwable t) {
            gameObject.log(t);
        }

        ui.setContents(widget);
        this.widget = widget;

        // Undone by unregisterUi in onDestroy.
        gameObject.getGameScreen().registerUi(ui);
    }

    @Override
    public final void onActivate() {

    }

    @Override
    public final void onDeactivate() {

    }

    @Override
    public final void onDestroy() {
        gameObject.getGameScreen().unregisterUi(ui);
    }

    public final void render(IGLApi api, SceneView sceneView) {
        if (widget == null) {
            return;
        }

        ui.render(api, sceneView.getViewport());
    }

    @Override
    public final void start() {

    }

    public final void update(ISceneTarget sceneTarget, SceneView sceneView, long deltaTime) {
        if (widget == null) {
            return;
        }

        Viewport viewport = sceneView.getViewport();
        // Forces the root widget to the full viewport size every frame, so it follows viewport
        // changes.
        widget.forceSize(viewport.width, viewport.height);

        ui.update(sceneTarget, viewport, deltaTime);
    }
}
