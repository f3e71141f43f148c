/*
 * Draws wireframe gizmos for lights: an arrow for a directional light, nested spheres for a
 * positional light and nested cones for a spot light. A sphere's radius and a cone's length are
 * the distances at which the light's attenuation reaches each sample fraction. Each public render
 * call installs this renderer's own RenderState, loads each light into the shared LightModel,
 * picks a shape by light type, and then resets the renderer to RENDERSTATE_DEFAULT. Meshes come
 * from a LightRenderData that either caches them or rebuilds and frees them on every draw. Scratch
 * vectors, the transform and the quaternion are fields reused on every draw, so draws on one
 * instance must not overlap.
 */
package com.ixledex.renderer;

import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Sphere;

public final class LightRenderer {
    /**
     * Owns the three wire meshes. When persistent, each getter builds its batch on first use and
     * keeps it until destroy. Otherwise every getter call builds a new batch, which the caller
     * must hand back to freeBatch after drawing.
     */
    public static class LightRenderData implements IDestroyable {
        private Batch spotBatch;
        private Batch pointBatch;
        private Batch directionalBatch;
        private boolean persistent = true;

        /**
         * Maps the persistence setting to the creation type that ShapeRenderer.toBatch builds
         * with.
         */
        private Batch.CreateType createType() {
            return persistent ? Batch.CreateType.PERSISTENT : Batch.CreateType.VOLATILE;
        }

        private static Batch createSpotBatch(Batch.CreateType ctype) {
            // The cone is built once at unit size; renderSpot scales it per sample to (radius,
            // distance, radius) and turns its Y axis onto the spot direction.
            final IShapeRepresentation cyl = (new Cone(1f, 0f, 1f, null, 10, false)).wired();
            return ShapeRenderer.toBatch(
                ctype,
                false,
                false,
                new IShapeRepresentation[] {
                    cyl
                }
            );
        }

        final Batch getSpotBatch() {
            // In non-persistent mode this replaces the field on every call, so the previous batch
            // is no longer held here and must already have been freed.
            if (!persistent || spotBatch == null) {
                spotBatch = createSpotBatch(createType());
            }
            return spotBatch;
        }

        /**
         * Frees only non-persistent batches; persistent ones stay cached until destroy.
         */
        final void freeBatch(Batch batch) {
            if(!persistent) {
                batch.free();
            }
        }

        static void renderBatch(Renderer master, Batch batch, Transform trafo) { 
            master.render(batch, trafo, false, false, null, 1);
        }

        private static Batch createPointBatch(Batch.CreateType ctype) {
            // Built at radius 1 so that renderPoint can scale it uniformly to each attenuation
            // distance.
            final IShapeRepresentation sphere = (new Sphere(1f, 6, 6, false, false)).wired();
            return ShapeRenderer.toBatch(
                ctype,
                false,
                false,
                new IShapeRepresentation[] {
                    sphere
                }
            );
        }

        final Batch getPointBatch() {
            if (!persistent || pointBatch == null) {
                pointBatch = createPointBatch(createType());
            }
            return pointBatch;
        }

        private static Batch createDirectionalBatch(Batch.CreateType ctype) {
            // The shaft runs from the origin to (0,1,0) and the small cone sits at its tip as the
            // arrowhead, so the arrow spans one unit along +Y before scaling.
            final IShapeRepresentation line =
                Lines.line(Vec3.AXIS_Y, Vec3.ZERO);
            final IShapeRepresentation cone = new Cone(0.25f, 0.25f, 0f, null, 4, false).wired().at(0f, 1f, 0f);
            return ShapeRenderer.toBatch(
                ctype,
                false,
                false,
                new IShapeRepresentation[] {
                    line,
                    cone
                }
            );
        }

        final Batch getDirectionalBatch() {
            if (!persistent || directionalBatch == null) {
                directionalBatch = createDirectionalBatch(createType());
            }
            return directionalBatch;
        }

        @Override
        public void destroy(IGLApi gl) {
            if (!persistent) {
                // no need destroying non-persistent objects
                return;
            }
            // Each batch is nulled after being destroyed so that a later getter call rebuilds it
            // instead of handing out a destroyed batch.
            if (spotBatch != null) {
                spotBatch.destroy(gl);
                spotBatch = null;
            }
            if (pointBatch != null) {
                pointBatch.destroy(gl);
                pointBatch = null;
            }
            if (directionalBatch != null) {
                directionalBatch.destroy(gl);
                directionalBatch = null;
            }
        }
    }

    /**
     * Handed to the master renderer once per render call; only its color changes from shape to
     * shape.
     */
    private final RenderState renderState = new RenderState();
    /**
     * Refilled from each light by setLightProperties before that light is drawn.
     */
    private final LightModel lightModel = new LightModel();

    private final Vec4 lightPosition = new Vec4();
    private final Vec3 scratchVector = new Vec3();
    private final Vec3 scaleVector = new Vec3();
    private final Vec3 spotDirection = new Vec3();
    private final Color3 diffuseColor = new Color3();

    private final Transform transform = new Transform();
    private final Quat rotation = new Quat();

    /**
     * Non-persistent fallback used whenever no render data has been set, so by default every mesh
     * is rebuilt and freed on each draw.
     */
    private final LightRenderData defaultRenderData = new LightRenderData();
    private LightRenderer.LightRenderData renderData;

    /**
     * Each fraction gives one shape, drawn at the distance where attenuation falls to that
     * fraction.
     */
    private float[] sampleFractions;

    /**
     * Stands in for any infinite attenuation distance and is also the length of the directional
     * arrow.
     */
    private float sizeAtInfinite;

    public LightRenderer() {
        defaultRenderData.persistent = false;
        sampleFractions = new float[] {0.1f, 0.5f, 0.9f};
        sizeAtInfinite = 1f;
    }

    /**
     * Asks the attenuation function for the distance at which attenuation equals fraction and
     * returns sizeAtInfinite in place of an infinite result.
     */
    private float distanceAtFraction(LightModel lightModel, final float fraction) {
        final float distance = lightModel.attenuationFunction.getDistanceAtAttenuation(fraction, lightModel.attenuation);
        return Float.isInfinite(distance) ? sizeAtInfinite : distance;
    }

    private void renderSpot(LightRenderData renderData, Renderer master, LightModel lightModel) {
        // one wired cone per sample fraction
        Vec4 lightPos = lightPosition.set(lightModel.positionOrDirection);
        Color3 diffColor = diffuseColor.set(lightModel.diffuse);
        final Batch spotBatch = renderData.getSpotBatch();
        // The -1 sentinels cannot match a real sample, so the first fraction is always drawn.
        float distance = -1f;
        float cutoff = -1f;
        for (float fraction : sampleFractions) {
            final float currentDistance = distanceAtFraction(lightModel, fraction);
            final float currentCutoff = effectiveSpotCutoff(lightModel, fraction);
            // With an infinite attenuation distance and spotExponent 0, all three fractions give
            // (sizeAtInfinite, spotCutoff), so only one cone is drawn.
            if (currentDistance == distance && currentCutoff == cutoff) {
                // equal values, also means no more distinct fractions...
                break;
            }
            distance = currentDistance;
            cutoff = currentCutoff;
            // Cone radius at the given distance for a half-angle equal to cutoff; for example, 45
            // degrees at distance 10 gives radius 10.
            final float scale = MathFunc.tan(MathFunc.toRadians(cutoff)) * distance;
            Transform trafo = transform;
            trafo.setIdentity();
            trafo.setPosition(scratchVector.set(lightPos));
            // The cone mesh lies along +Y, so this rotation turns +Y onto the spot direction.
            trafo.setRotation(rotation.setVectorRotation(Vec3.AXIS_Y, spotDirection.set(lightModel.spotDirection)));
            trafo.setScale(scratchVector.set(scale, distance, scale));
            // Brightness scales with the fraction, so the 0.1 cone is dim and the 0.9 cone is
            // nearly full diffuse color.
            renderState.color.set(diffColor.r * fraction, diffColor.g * fraction, diffColor.b * fraction, 1f);
            LightRenderData.renderBatch(master, spotBatch, trafo);
        }
        // Called only after the loop, because every cone drawn above uses the same batch.
        renderData.freeBatch(spotBatch);
    }

    /**
     * When spotExponent is 0, this returns spotCutoff for every fraction.
     */
    private static float effectiveSpotCutoff(LightModel lightModel, float fraction) {
        float cutoff = lightModel.spotCutoff;
        if (lightModel.spotExponent != 0f) {
            // Solves cos(a)^spotExponent = fraction as a = acos(e^(ln(fraction) / spotExponent)),
            // then caps it at spotCutoff. For example, exponent 1 and fraction 0.5
            // give acos(0.5) = 60 degrees.
            cutoff = MathFunc.min(cutoff, MathFunc.toDegrees(MathFunc.acos(MathFunc.pow(2.7182817f, MathFunc.log(fraction) / lightModel.spotExponent))));
        }
        return cutoff;
    }

    private void renderPoint(LightRenderData renderData, Renderer master, LightModel lightModel) {
        // one wired sphere per sample fraction
        final Vec4 lightPos = lightPosition.set(lightModel.positionOrDirection);
        final Color3 diffColor = diffuseColor.set(lightModel.diffuse);
        final Batch pointBatch = renderData.getPointBatch();
        float oldRadius = -1f;
        for (final float fraction : sampleFractions) {
            final float radius = distanceAtFraction(lightModel, fraction);
            // Brightness is the attenuation at the radius actually drawn, so a radius replaced by
            // sizeAtInfinite is shaded by the attenuation at that radius.
            final float attFactor =
                lightModel.attenuationFunction.getAttenuationAt(
                    radius,
                    lightModel.attenuation
                );
            // The attenuation above is computed before this check. Repeated radii, such as an
            // infinite distance at every fraction, stop the loop after the first sphere.
            if (radius == oldRadius) {
                break;
            }
            oldRadius = radius;
            Transform trafo = transform;
            trafo.setIdentity();
            trafo.setPosition(scratchVector.set(lightPos));
            trafo.setScale(scratchVector.set(radius, radius, radius));
            renderState.color.set(diffColor.r * attFactor, diffColor.g * attFactor, diffColor.b * attFactor, 1f);
            LightRenderData.renderBatch(master, pointBatch, trafo);
        }
        renderData.freeBatch(pointBatch);
    }

    private void renderDirectional(LightRenderData renderData, Renderer master, LightModel lightModel) {
        // arrow along the light direction
        final Vec3 lightPos = scratchVector.set(lightModel.positionOrDirection);
        // Normalized so that the rotation below is built from a unit direction.
        lightPos.normalize();
        final float scale = sizeAtInfinite;
        final Color3 diffColor = diffuseColor.set(lightModel.diffuse);
        {
            Transform trafo = transform;
            trafo.setIdentity();
            trafo.setScale(scaleVector.set(scale, scale, scale));
            // Maps -Y onto the light direction, so the arrow tip, which lies on +Y, points
            // opposite positionOrDirection.
            trafo.setRotation(rotation.setVectorRotation(scaleVector.set(0f, -1f, 0f), lightPos));
            renderState.color.set(diffColor, 1f);
            final Batch dirBatch = renderData.getDirectionalBatch();
            LightRenderData.renderBatch(master, dirBatch, trafo);
            renderData.freeBatch(dirBatch);
        }
    }

    private void renderLight(Renderer master, ILight light) {
        // Evaluation stops at the first failing test, so properties are loaded only for non-null
        // active lights. A false result from setLightProperties skips the light.
        if (light != null && light.isLightActive() && lightModel.setLightProperties(light, false)) {
            LightRenderData renderData = this.renderData;
            if (renderData == null) {
                renderData = defaultRenderData;
            }
            // No default branch: any other light type draws nothing.
            switch (light.getLightType()) {
                case Directional:
                    renderDirectional(renderData, master, lightModel);
                    break;
                case Positional:
                    renderPoint(renderData, master, lightModel);
                    break;
                case Spot:
                    renderSpot(renderData, master, lightModel);
                    break;
            }
        }
    }

    public final float getSizeAtInfinite() {
        return sizeAtInfinite;
    }

    /**
     * Afterwards the renderer is set to RENDERSTATE_DEFAULT, not back to whatever state it had
     * before the call.
     */
    public final void render(Renderer master, ILight light) {
        master.setRenderState(renderState);
        renderLight(master, light);
        master.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    /**
     * One state switch covers the whole collection; null entries are skipped by renderLight.
     */
    public final <L extends ILight> void render(Renderer master, Iterable<L> lights) {
        master.setRenderState(renderState);
        for (L light : lights) {
            renderLight(master, light);
        }
        master.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    /**
     * Passing null brings back the non-persistent default. Data passed in here is never destroyed
     * by this renderer.
     */
    public final void setRenderData(LightRenderData renderData) {
        this.renderData = renderData;
    }

    public final void setSizeAtInfinite(float sizeAtInfinite) {
        this.sizeAtInfinite = sizeAtInfinite;
    }
}
