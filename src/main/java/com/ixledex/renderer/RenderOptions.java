/*
 * Holds the mutable settings for one render pass: a render-mode bitmask, boolean switches packed
 * into a flags word, bounding-volume options, clip planes, lights, light model and picker. The
 * constructor sets a box volume for visible objects, the surface name "surface" and root-only
 * picking. clone copies each field into a fresh instance, sharing every referenced object with the
 * source.
 */
package com.ixledex.renderer;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Plane;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.Collections;
import java.util.List;

public class RenderOptions
    implements Cloneable {
    /**
     * Every mode constant is a distinct power of two, so modes can be ORed together; setRenderMode
     * stores any int without checking it.
     */
    public static final int Solid = 1;
    public static final int Wired = 2;
    public static final int Point = 4;
    public static final int Transparent = 8;
    public static final int Outlining = 16;
    public static final int TBN = 4096;
    public static final int BVSolid = 256;
    public static final int BVWired = 512;
    public static final int BVTransparent = 1024;
    public static final int Bone = 8192;
    public static final int Joints = 16384;
    public static final int JointsOrient = 32768;
    public static final int JointsBv = 131072;
    public static final int SurfaceTransparent = 65536;

    private String surface;
    private int flags = 0;  // 1 == world axis, 2 == bounding volume, 8 == picking,
                            // 0x10 == picking root model only
    private int boundingVolumeOptions;
    /**
     * Starts as Solid only.
     */
    private int renderMode = RenderOptions.Solid;
    private float transparentAlpha = 0.2f;

    /**
     * The default is the immutable empty list, so callers must replace the list through
     * setClipPlanes rather than add to it.
     */
    private List<Plane> clipPlanes = Collections.emptyList();
    private LightModel lightModel;
    private Lights<?> lights;
    private Picker pickingPicker;

    public RenderOptions() {
        boundingVolumeOptions = VolumeOptions.orientedVisibleObjectOnly(VolumeType.BOX);
        setSurface("surface");
        // Sets bit 16 in flags, so a new instance picks the root model only.
        setPickingRootModelOnly(true);
    }

    @Override
    public RenderOptions clone() {
        // Built through the constructor and then overwritten field by field. Lists, lights, light
        // model and picker are shared by reference with the source, so changing one of them
        // affects both instances.
        RenderOptions that = new RenderOptions();
        that.flags = this.flags;
        that.renderMode = this.renderMode;
        that.transparentAlpha = this.transparentAlpha;
        that.boundingVolumeOptions = this.boundingVolumeOptions;
        that.pickingPicker = this.pickingPicker;
        that.surface = this.surface;
        that.lights = this.lights;
        that.lightModel = this.lightModel;
        that.clipPlanes = this.clipPlanes;
        return that;
    }

    public int getBoundingVolumeOptions() {
        return boundingVolumeOptions;
    }

    public List<Plane> getClipPlanes() {
        return clipPlanes;
    }

    public LightModel getLightModel() {
        return lightModel;
    }

    /**
     * Unchecked cast: the element type L is whatever the caller asks for and is not checked
     * against the stored lights.
     */
    public final <L extends ILight> Lights<L> getLights() {
        return (Lights<L>) lights;
    }

    public Picker getPickingPicker() {
        return pickingPicker;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public String getSurface() {
        return surface;
    }

    public float getTransparentAlpha() {
        return transparentAlpha;
    }

    public final boolean isDrawBoundingVolume() {
        return (flags & 2) != 0;
    }

    public final boolean isDrawWorldAxis() {
        return (flags & 1) != 0;
    }

    public boolean isPicking() {
        return (flags & 8) != 0;
    }

    public boolean isPickingRootModelOnly() {
        return (flags & 16) != 0;
    }

    public void setBoundingVolumeOptions(int boundingVolumeOptions) {
        this.boundingVolumeOptions = boundingVolumeOptions;
    }

    public void setClipPlanes(List<Plane> clipPlanes) {
        this.clipPlanes = clipPlanes;
    }

    public final void setDrawBoundingVolume(boolean drawBoundingVolume) {
        // Sets or clears bit 2 and leaves every other flag as it is; the other flag setters follow
        // the same pattern with their own bits.
        flags = drawBoundingVolume ? flags | 2 : flags & ~2;
    }

    public final void setDrawWorldAxis(boolean drawWorldAxis) {
        this.flags = drawWorldAxis ? flags | 1 : flags & ~1;
    }

    public void setLightModel(LightModel lightModel) {
        this.lightModel = lightModel;
    }

    public void setLights(Lights<?> lights) {
        this.lights = lights;
    }

    public void setPicking(boolean picking) {
        flags = picking ? flags | 8 : flags & ~8;
    }

    public void setPickingPicker(Picker pickingPicker) {
        this.pickingPicker = pickingPicker;
    }

    public void setPickingRootModelOnly(boolean pickingRootModelOnly) {
        flags = pickingRootModelOnly ? flags | 16 : flags & ~16;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public final void setSurface(String surface) {
        // Null falls back to "surface", so getSurface never returns null.
        this.surface = surface == null ? "surface" : surface;
    }

    public void setTransparentAlpha(float transparentAlpha) {
        this.transparentAlpha = transparentAlpha;
    }
}
