/*
 * Draws a small orientation gizmo, made of a set of axes and a textured cube, both turned by the
 * assigned camera's look-at and centred on this widget in an orthographic UI projection.
 * postConstruct sizes the widget and attaches its tooltip. renderGL then draws on each frame once
 * setCamera has supplied a camera. The cube texture is loaded on the first draw and kept in
 * sprite, and the Z-up setting from the component configuration chooses how the cube is oriented.
 */
package ixledex.tool.plugin.ui.component.camera;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginUiResources;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Component;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Cubemap2d;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;

@Component
public class CameraOrientationComponent extends Widget {

    private static final String CAMERA_CUBEMAP = "/ixledex/tool/plugin/ui/component/camera/cubemap_text.png";
    /**
     * Base extent of 40 units for the axes and the cube; only the cube is multiplied by UI.SCALE,
     * so the axes keep this length at any UI scale.
     */
    private static final float CAMERA_TOOL_SIZE = 4f * 10f;

    @Inject
    private PluginTool tool;
    @Inject
    private ComponentConfiguration componentConfiguration;
    @Inject
    private PluginUiResources pluginUiResources;

    /**
     * Must be set through setCamera before the first rendered frame, because renderGL calls
     * getLookAt on it with no null check.
     */
    private ICamera camera;
    /**
     * Created on the first getTexture call and reused afterwards, so the texture file is read once
     * per widget.
     */
    private Sprite sprite;

    public void setCamera(ICamera camera) {
        this.camera = camera;
    }

    @PostConstruct
    private void postConstruct() {
        // The widget is a square with a side of 75 after UI scaling.
        final int size = UI.scale(75);
        setSize(size, size);
        attachDefaultTooltip();
    }

    private void attachDefaultTooltip() {
        final Label label = new Label();
        label.setTextObject(TTxt.cameraBoxTip);
        label.setStyle("labelWithBorder-default");
        setTooltip(label);
    }

    @Override
    protected void renderGL(UI ui) {
        // Nothing is drawn while any dialog is open, or while the widget is not rendering or not
        // enabled.
        if (!isRender(ui)) {
            return;
        }

        super.renderGL(ui);

        final SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
        final IGLApi glApi = spriteRenderer.getGLApi();
        final IGL gl = glApi.getGL();
        final MatrixStack modelView = gl.getGLc().getModelview();

        final LocalMemory memory = LocalMemory.get();
        final Viewport viewport = getViewportInternal();
        final int x = viewport.x;
        final int y = viewport.y;
        final int sizeX = viewport.width;
        final int sizeY = viewport.height;
        final boolean zup = componentConfiguration.isZUp();

        // Every draw below happens in an orthographic projection over the UI area with depth from
        // -100 to 100, and it must stay paired with endOrtho at the end.
        ViewHelper.beginOrtho(glApi, spriteRenderer.getUiArea(), -100f, 100f);

        // The camera's look-at is loaded into the top modelview matrix for the rotation, and its
        // translation is then replaced by the widget centre. For example, a viewport at (10, 20)
        // of size 75x75 puts the origin at (47.5, 57.5, 0).
        final Mat4x4 matrix = modelView.peek();
        camera.getLookAt(matrix);
        matrix.setTranslationWorld(memory.vec_1.set(x+sizeX/2f, y+sizeY/2f, 0));

        // Axes are drawn with thicker lines, and the width is put back to 1 so later UI drawing is
        // unaffected.
        gl.glLineWidth(2f);
        ShapeRenderer.renderShape(glApi, true, null, new Axis(CAMERA_TOOL_SIZE));
        gl.glLineWidth(1f);

        final TextureID textureID = getTexture();
        if (textureID != null) {
            // The cube runs from -sys/2 to sys/2 on each axis, so at a scale of 1 it is a 40-unit
            // cube centred on the look-at origin.
            float sys = UI.SCALE * CAMERA_TOOL_SIZE;
            ShapeRenderer.renderShape(glApi, textureID, 2,
                    null,
                    new IShapeRepresentation[]{new Cubemap2d(new Vec3(-sys / 2f, -sys / 2f, -sys / 2f), new Vec3(sys, sys, sys)).at(Vec3.ZERO, zup ? Orientation.AXIS_Z : Quat.IDENTITY)});
        }

        ViewHelper.endOrtho(glApi);
    }

    /**
     * Lazily creates the sprite and asks the UI assets to read its texture on the first call;
     * later calls only return the cached sprite's texture ID.
     */
    private TextureID getTexture() {
        if (sprite == null) {
            sprite = pluginUiResources.createSprite(CAMERA_CUBEMAP);
            tool.getUI().getAssets().readTexture(sprite.texture, null);
        }
        return sprite.getTextureID();
    }

    private boolean isRender(UI ui) {
        return ui.getNumDialogs() == 0 && isRenderingAndEnabled();
    }
}
