/*
 * Draws a rotating solid that morphs in a loop from cube to pyramid to cone to cylinder and back
 * to cube, using the renderer's shared batch. All state is static, so every caller shares one
 * animation clock, rotation and step. Each frame, render narrows the projection, pushes a
 * translated and rotated modelview matrix, advances the clock in updateAnim, then calls the draw
 * method for the current step. Each draw method checks elapsed time and moves to the next step
 * through nextTransformation, which resets the clock for the following frame.
 */
package ixledex.tool.plugin.renderer.loading;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * Renders a splash screen...
 */
public class MorphAnim {

    private static final float DEMI_WIDTH = 1f;
    /**
     * Number of points on each ring of the round shapes, so a ring is one vertex every 18 degrees.
     */
    private static final int PRECISION = 20;
    private static final int TIME = 3000;	// ms for each step
    private static final float Z_OFFSET = -7.5f;

    private static Steps step = Steps.CUBE_PYRAMID;
    /**
     * Distance from the vertical axis to a square corner, so the circle passes through the corners
     * of the cube's 2x2 cross-section.
     */
    private static final float RADIUS = MathFunc.sqrt(2f) * DEMI_WIDTH;
    private static float MAX_ZNEAR = 5.5f;
    private static float MIN_ZFAR = 9.5f;

    private static float yRot = 0f;

    private static final Color4b colorTop = new Color4b().set((byte) 82, (byte) 194, (byte) 52, (byte) 255),
            colorBottom = new Color4b().set((byte) 6, (byte) 20, (byte) 0, (byte) 255);

    private static long startTime = -1;
    private static long timePassed = 0;
    private static float timeRatio = 0f;

    private static int renderMode = IGL.GL_FILL;
    private static boolean renderLine = false;

    public static void render(IGLApi api, SceneView view, long tpf) {
        IGL gl = api.getGL();
        MatrixStack ms = gl.getGLc().getModelview();

        setProjection(gl, view);

        Vec3 tmp = MemoryStack.useVec3();

        // The matrix pushed here must be popped at the end of render, or the modelview stack grows
        // by one every frame.
        Mat4x4 mat = ms.push();
        mat.setTranslationWorld(tmp.set(0, 0, Z_OFFSET));
        mat.setAxisAngle(Vec3.AXIS_Y, MathFunc.toRadians(yRot));

        // The temporary vector is only needed for the translation, so it is returned to the memory
        // stack right away.
        MemoryStack.freeVec3(tmp);

        // GL_FRONT_AND_BACK
        gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, renderMode);

        // The clock is advanced before drawing, so the draw methods read this frame's timePassed
        // and timeRatio.
        updateAnim(tpf);

        switch (step) {
            case CUBE_PYRAMID:
                drawCubeToPyramid(api, true);
                break;
            case PYRAMID_CONE:
                drawPyramidToCone(api, true);
                break;
            case CONE_CYLINDER:
                drawConeToCylinder(api, true);
                break;
            case CYLINDER_CUBE:
                drawCylinderToCube(api, true);
                break;
        }

        // GL_FRONT_AND_BACK, GL_FILL
        gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, IGL.GL_FILL);
        // Polygon mode is reset to fill before the pop, which also undoes the outline pass's line
        // mode.
        ms.pop();
    }

    private static void setProjection(IGL gl, SceneView view) {
        PerspectiveProjection pers = view.getProjection().getPerspective();

        Float backupNear = null;
        // A null backup means the value already matched and needs no restore afterwards.
        if (pers.getZNear() != MAX_ZNEAR) {
            backupNear = pers.getZNear();
            pers.setZNear(MAX_ZNEAR);
        }
        Float backupFar = null;
        if (pers.getZFar() != MIN_ZFAR) {
            backupFar = pers.getZFar();
            pers.setZFar(MIN_ZFAR);
        }

        // The near and far planes (5.5 and 9.5) bracket the shape drawn at depth 7.5, and the
        // originals are restored right after, so the scene's own projection is left as it was.
        view.getView().setProjection(gl);

        if (backupNear != null) {
            pers.setZNear(backupNear);
        }
        if (backupFar != null) {
            pers.setZFar(backupFar);
        }
    }

    private static void updateAnim(long tpf) {
        // rotate logo, one turn in 7.5 seconds
        yRot += (tpf * 360f / 7500f);

        // morph logo
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        timePassed = System.currentTimeMillis() - startTime;
        // timeRatio is clamped at 1, so once a step's time is up the shape holds its final form.
        timeRatio = MathFunc.min(timePassed / (float) TIME, 1f);
    }

    private static void drawCubeToPyramid(IGLApi api, boolean mode) {
        // Switching here still draws this frame at timeRatio 1. The next shape starts from the
        // same geometry, so the change does not show.
        if (timePassed >= TIME) {
            nextTransformation(Steps.PYRAMID_CONE);
        }

        BatchUtil n = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        batch.reserve(8, 24, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, mode);

        // The top corners shrink toward the axis. At timeRatio 0.5 they sit at ±0.5, and at 1 they
        // meet at (0, 1, 0), the pyramid's apex.
        float current = DEMI_WIDTH * (1f - timeRatio), reverse = -current;
        batch.putVertex(n.pos(reverse, DEMI_WIDTH, current), null, null, n.c(colorTop));
        batch.putVertex(n.pos(-DEMI_WIDTH, -DEMI_WIDTH, DEMI_WIDTH), null, null, n.c(colorBottom));
        batch.putVertex(n.pos(current, DEMI_WIDTH, current), null, null, n.c(colorTop));
        batch.putVertex(n.pos(DEMI_WIDTH, -DEMI_WIDTH, DEMI_WIDTH), null, null, n.c(colorBottom));
        batch.putVertex(n.pos(current, DEMI_WIDTH, reverse), null, null, n.c(colorTop));
        batch.putVertex(n.pos(DEMI_WIDTH, -DEMI_WIDTH, -DEMI_WIDTH), null, null, n.c(colorBottom));
        batch.putVertex(n.pos(reverse, DEMI_WIDTH, reverse), null, null, n.c(colorTop));
        batch.putVertex(n.pos(-DEMI_WIDTH, -DEMI_WIDTH, -DEMI_WIDTH), null, null, n.c(colorBottom));
        // Vertices alternate top and bottom around the square, so each triangle (i, i+1, i+2)
        // wrapping mod 8 forms one strip of the four side walls.
        for (int i = 0; i < 8; ++i) {
            batch.putTriangle(i, (i + 1) % 8, (i + 2) % 8);
        }
        renderBatch(api, batch);
    }

    private static void drawPyramidToCone(IGLApi api, boolean mode) {
        if (timePassed >= TIME) {
            nextTransformation(Steps.CONE_CYLINDER);
        }

        BatchUtil n = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        batch.reserve(2 + PRECISION, 60, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, mode);

        float bottomX=0, bottomZ=0;
        batch.putVertex(n.pos(0, DEMI_WIDTH, 0), null, null, n.c(colorTop));
        for (int i = 0; i < PRECISION; ++i) {
            float angle = MathFunc.toRadians(45f + i * (360f / PRECISION));
            float length;
            // The thresholds are 45, 135, 225 and 315 degrees in radians. They pick whether x or z
            // reaches the square's edge first. Angles pass 2π, up to 387 degrees, and fall in the
            // last range.
            if ((angle <= 0.7853982f) || (angle >= 2.3561945f && angle <= 3.926991f)
                    || (angle >= 5.4977875f)) {
                // Gives the distance from the center to the square's edge along this angle. Since
                // DEMI_WIDTH is 1, at 45 degrees this is 1/cos 45° = √2, equal to RADIUS.
                length = MathFunc.abs(1f / MathFunc.cos(angle));
            } else {
                length = MathFunc.abs(1f / MathFunc.sin(angle));
            }
            // Blends from the square's edge (timeRatio 0) to the circle (timeRatio 1).
            float x = length + (RADIUS - length) * timeRatio, z = length + (RADIUS - length) * timeRatio;
            if (i == 0) {
                bottomX = MathFunc.cos(angle) * x;
                bottomZ = z * MathFunc.sin(angle);
                batch.putVertex(n.pos(bottomX, -DEMI_WIDTH, bottomZ), null, null, n.c(colorBottom));
            } else {
                batch.putVertex(n.pos(MathFunc.cos(angle) * x, -DEMI_WIDTH, z * MathFunc.sin(angle)), null, null,
                        n.c(colorBottom));
            }
        }
        // Repeating the first ring point closes the fan around the apex.
        batch.putVertex(n.pos(bottomX, -DEMI_WIDTH, bottomZ), null, null, n.c(colorBottom));
        batch.putTriangleFan();
        renderBatch(api, batch);
    }

    private static void drawConeToCylinder(IGLApi api, boolean mode) {
        // The top ring grows from a point (the cone's apex) to the full RADIUS circle.
        float width = RADIUS * timeRatio;
        if (timePassed >= TIME) {
            nextTransformation(Steps.CYLINDER_CUBE);
        }

        BatchUtil n = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        batch.reserve(2 + (PRECISION * 2), 120, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, mode);

        for (int i = 0; i < PRECISION; ++i) {
            float rad = MathFunc.toRadians(45f + i * (360f / PRECISION));
            batch.putVertex(n.pos(MathFunc.cos(rad) * width, DEMI_WIDTH, MathFunc.sin(rad) * width), null, null, n.c(colorTop));
            batch.putVertex(n.pos(RADIUS * MathFunc.cos(rad), -DEMI_WIDTH, RADIUS * MathFunc.sin(rad)), null, null, n.c(colorBottom));
        }
        // The 45-degree top and bottom pair is repeated so the strip closes the side wall.
        batch.putVertex(n.pos(MathFunc.cos(0.7853982f) * width, DEMI_WIDTH, width * MathFunc.sin(0.7853982f)),
                null, null, n.c(colorTop));
        batch.putVertex(n.pos(RADIUS * MathFunc.cos(0.7853982f), -DEMI_WIDTH, RADIUS
                * MathFunc.sin(0.7853982f)), null, null, n.c(colorBottom));
        batch.putTriangleStrip();

        renderBatch(api, batch);
    }

    private static void drawCylinderToCube(IGLApi api, boolean mode) {
        // This step waits twice TIME. Since timeRatio is clamped, the finished cube stays still
        // for the second interval.
        if (timePassed >= 2 * TIME) {
            if (!PluginTool.ANDROID) {
                // switch between GL_FILL and GL_LINE
                if (renderMode == IGL.GL_FILL) {
                    renderMode = IGL.GL_LINE;
                    // Across cycles this goes plain fill, wireframe, fill with outline, wireframe,
                    // then repeats. It is skipped on Android, where the mode stays fill.
                    renderLine = !renderLine;
                } else {
                    renderMode = IGL.GL_FILL;
                }
            }
            nextTransformation(Steps.CUBE_PYRAMID);
        }

        BatchUtil n = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        batch.reserve(2 + (PRECISION * 2), 120, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, mode);

        float x, z, bottomX = 0, bottomZ = 0;
        for (int i = 0; i < PRECISION; ++i) {
            float angle = MathFunc.toRadians(45f + i * (360f / PRECISION));
            float length;
            if ((angle <= 0.7853982f) || (angle >= 2.3561945f && angle <= 3.926991f)
                    || (angle >= 5.4977875f)) {
                length = MathFunc.abs(1f / MathFunc.cos(angle));
            } else {
                length = MathFunc.abs(1f / MathFunc.sin(angle));
            }
            // The reverse of the pyramid-to-cone blend: both rings go from the circle back to the
            // square's edge, giving the cube.
            x = RADIUS - (RADIUS - length) * timeRatio;
            z = RADIUS - (RADIUS - length) * timeRatio;
            if (i == 0) {
                bottomX = MathFunc.cos(angle) * x;
                bottomZ = MathFunc.sin(angle) * z;
            }
            batch.putVertex(n.pos(MathFunc.cos(angle) * x, DEMI_WIDTH, MathFunc.sin(angle) * z), null, null, n.c(colorTop));
            batch.putVertex(n.pos(MathFunc.cos(angle) * x, -DEMI_WIDTH, z * MathFunc.sin(angle)), null, null, n.c(colorBottom));
        }
        batch.putVertex(n.pos(bottomX, DEMI_WIDTH, bottomZ), null, null, n.c(colorTop));
        batch.putVertex(n.pos(bottomX, -DEMI_WIDTH, bottomZ), null, null, n.c(colorBottom));
        batch.putTriangleStrip();

        renderBatch(api, batch);
    }

    private static void renderBatch(IGLApi api, Batch batch) {
        // Nothing is drawn if rewind reports false, but the batch is still freed.
        if (batch.rewind()) {
            if (!renderLine) {
                batch.render(api, false, false);
            } else {
                batch.render(api, false, false);
                if (renderMode != IGL.GL_LINE) {
                    // draw the outline over the filled shape: GL_FRONT_AND_BACK, GL_LINE, GL_POLYGON_OFFSET_LINE
                    IGL gl = api.getGL();
                    gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, IGL.GL_LINE);
                    gl.glEnable(IGL.GL_POLYGON_OFFSET_LINE);
                    // The negative offset pulls the lines toward the viewer, so the fill drawn
                    // before does not hide them in the depth test.
                    gl.glPolygonOffset(-0.5f, -1f);
                    // The outline is drawn without the vertex colors.
                    batch.disableColors();
                    batch.render(api, false, false);
                    gl.glDisable(IGL.GL_POLYGON_OFFSET_LINE);
                }
            }
        }
        batch.free();
    }

    private static void nextTransformation(Steps step) {
        MorphAnim.step = step;
        // The clock is restarted on the next updateAnim call, so the new step begins at timeRatio
        // 0.
        startTime = -1;
    }

    enum Steps {
        CUBE_PYRAMID, PYRAMID_CONE, CONE_CYLINDER, CYLINDER_CUBE
    }
}
