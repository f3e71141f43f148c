/*
 * Filters a shared set of clip planes per object: for each cullable, only the planes its
 * axis-aligned box straddles are kept, and a box wholly outside any plane marks the object culled.
 * The ModelInstance overloads store the kept planes in the instance's render options. reset stores
 * an empty list, and setClippingPlanes replaces the plane set.
 */
package com.ixledex.scene.clipping;

import com.ixledex.math.Plane;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Collections;
import java.util.List;

public class ClippingManager {

    private final Array<Plane> planes;

    public ClippingManager() {
        this.planes = new Array<>();
    }

    /**
     * Returns an empty list for objects already invisible or culled, or when no planes are set;
     * planes reporting Inside are skipped.
     */
    public final List<Plane> clip(ICullable cullable) {

        // should not be clipped
        if (!cullable.isVisible() || cullable.isCulled()) return Collections.emptyList();

        // no planes set
        if (planes.isEmpty()) return Collections.emptyList();

        // clip the instance
        Array<Plane> instancePlanes = null;

        // check if there are any relevant planes
        IVolume<?> cullVolume = cullable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));

        IVolume<?> aabb = Volumes.asBox(cullVolume);

        for (int i = 0; i < planes.size(); i++) {

            Plane plane = planes.get(i);

            IntersectTest planeTest = aabb.intersectTest(plane);

            if(planeTest == IntersectTest.Intersect) {
                // relevant plane, add the relevant plane (will be returned at the end)
                instancePlanes = instancePlanes != null ? instancePlanes : new Array(planes.size() - i);
                instancePlanes.add(plane);
            } else if(planeTest == IntersectTest.Outside) {
                // plane outside of box, instance is completely culled. Set culled true, no further plane intersect tests need to be performed
                cullable.setCulled(true);
                // Planes collected so far are dropped, so a culled object gets an empty list.
                // Because isCulled is checked first, later calls skip the object for as long as it
                // reports culled.
                instancePlanes = null;
                break;
            }

        }

        return instancePlanes != null ? instancePlanes : Collections.emptyList();
    }

    public final void clip(ModelInstance instance) {
        List<Plane> clipPlanes = clip((ICullable) instance);
        instance.renderOptions.setClipPlanes(clipPlanes);
    }

    public final void clip(List<ModelInstance> instances) {
        for(int i = 0; i < instances.size(); i++) {
            clip(instances.get(i));
        }
    }

    public final void clip(ModelInstance...instances)  {
        for(ModelInstance instance : instances) {
            clip(instance);
        }
    }

    public final void reset(ModelInstance instance)  {
        instance.renderOptions.setClipPlanes(Collections.emptyList());
    }

    public final void reset(final List<ModelInstance> instances) {
        for(int i = 0; i < instances.size(); i++) {
            reset(instances.get(i));
        }
    }

    public final void reset(ModelInstance...instances) {
        for(ModelInstance instance : instances) {
            reset(instance);
        }
    }

    /**
     * A null list clears all planes, which makes every clip call return an empty list.
     */
    public void setClippingPlanes(List<Plane> planes) {
        this.planes.clear();
        if(planes != null) {
            this.planes.addAll(planes);
        }
    }

}
