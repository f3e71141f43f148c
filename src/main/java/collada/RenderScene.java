/*
 * Collects, per frame, the render items and lights that pass visibility culling. CullPredicate is
 * tested for each game object: a visible renderable gets a pooled RenderItem that is kept in items
 * only when culling reports Visible. Visible lights from light components and containers go into
 * lights. clearItems returns every item to itemPool and empties lights, so the next collection
 * starts empty.
 */
package collada;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.container.ILightContainer;
import com.ixledex.light.ILight;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.ObjectPool;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Predicate;

/** Object for organizing and updating a scene to be rendered. */
public final class RenderScene {
    // Static inner classes
    public static final class LightComparator implements Comparator<ILight> {
        /**
         * Must hold an entry for every compared light; a missing entry gives a null Float, and
         * compareTo then throws NullPointerException.
         */
        public HashMap<ILight, Float> lightIntensities = new HashMap<>();

        private LightComparator() {}

        // Inherited Callback
        @Override
        public int compare(ILight first, ILight second) {
            // Directional lights first
            int priorityCompare = Boolean.compare(second.getLightType() == LightType.Directional, first.getLightType() == LightType.Directional);
            // The arguments are swapped, so a directional first light against a non-directional
            // second gives -1 and sorts first.
            if (priorityCompare != 0) return priorityCompare;
            // Sort by mapped value, descending
            Float intensity1 = lightIntensities.get(second);
            Float intensity2 = lightIntensities.get(first);
            // Comparing second's value to first's gives descending order. For example, a first
            // light at 0.8 and a second at 0.5 compare 0.5 to 0.8, which gives -1 and puts the
            // brighter light first.
            return intensity1.compareTo(intensity2);
        }
    }

    public final class CullPredicate implements Predicate<GameObject> {
        // Scratch components
        private final Array<?> scratchComponents = new Array();
        // Private Members
        private RenderScene scene = RenderScene.this;

        private CullPredicate() {}

        // Private Methods
        private void addLights(Iterable<? extends ILight> lights) {
            // Each visible light is updated to the scene view before it is culled. It joins the
            // frame lights only if it is still active after the cull.
            for (ILight light : lights) {
                if (!light.isVisible()) continue;
                light.updateToView(scene.view);
                scene.visibility.cull(light);
                if (light.isLightActive()) scene.lights.addLight(light);
            }
        }

        @Override
        public final boolean test(GameObject object) {
            // The result is the node's own visibility flag, so a visible object that is not ready
            // still returns true but adds no item or light.
            boolean visible = object.isNodeVisible();
            if (visible && object.isReady()) {
                // Add to render queue
                RenderableComponent renderableComponent = object.renderable;
                if (renderableComponent != null) {
                    ICullableNode allocation = renderableComponent.getRenderable();
                    if (allocation.isVisible()) {// Check visible
                        // Each borrowed item ends up either stored in items or released back to
                        // the pool below.
                        RenderItem item = scene.itemPool.use();
                        Mat4x4 worldMatrix = object.getWorldMatrix(item.worldBuffer);
                        Mat4x4 allocationMatrix = allocation.getMatrix(item.matrixBuffer);
                        item.cullable = allocation;
                        item.worldMatrix = worldMatrix;
                        // item.matrix starts as the node's own matrix. When a world matrix exists,
                        // it is replaced by their product, written into matrixBuffer.
                        item.matrix = allocationMatrix;
                        // Combine with the world matrix
                        if (item.worldMatrix != null)
                            item.matrix = item.matrixBuffer.multiply(item.worldMatrix, item.matrixBuffer);
                        // On a failed cull the item is reset and returned to the pool rather than
                        // kept for the frame.
                        if (scene.visibility.cull(renderableComponent) == CullTest.Visible) {
                            scene.items.add(item);
                        } else {// Clean up
                            scene.releaseItem(item);
                        }
                    }
                }
                // One scratch array serves both component searches and is cleared after each, so
                // the container search starts empty and no components are held between objects.
                Class<? extends ILightComponent> lightComponentInterface = ILightComponent.class;
                Array components = scratchComponents;
                object.getComponents(lightComponentInterface, components);
                addLights(components);
                components.clear();
                Class<? extends ILightContainer> lightContainerInterface = ILightContainer.class;
                components = scratchComponents;
                object.getComponentsFromInterface(lightContainerInterface, components);
                // Each container's lights pass the same visibility and activity checks as single
                // light components.
                for (int i = 0; i < components.size(); i++) {
                    ILightContainer lightContainerComponent = (ILightContainer) components.get(i);
                    addLights(lightContainerComponent.getLights());
                }
                components.clear();
            }
            return visible;
        }
    }

    /**
     * Pooled per-frame entry that pairs a cullable node with its world matrix, its combined matrix
     * and its own light set. Its two matrix buffers are reused each time the item is reused.
     */
    public static final class RenderItem implements IBoundable {
        // Public Members
        public ICullable cullable;
        public Mat4x4 worldMatrix;
        // Private Members
        Mat4x4 matrix;
        // Buffers
        final Mat4x4 worldBuffer = new Mat4x4();
        final Mat4x4 matrixBuffer = new Mat4x4();
        public final Lights<ILight> lights = new Lights<>();

        private RenderItem() {}

        // Public Methods
        public void reset() {
            // The matrices are not cleared here; test overwrites them on reuse.
            cullable = null;
            lights.removeAll();
        }

        // Inherited Methods
        @SuppressWarnings("unchecked")
        @Override
        public IVolume<?> getVolume(int options) {
            // The node's volume is always requested with the oriented flag. A caller who also set
            // that flag gets the volume as is; otherwise it is wrapped with the combined matrix.
            IVolume volume = cullable.getVolume(VolumeOptions.withOrientedFlag(options));
            if (VolumeOptions.hasOrientedFlag(options)) return volume;
            return OrientedVolume.of(volume, matrix);
        }
    }


    // Public Members
    public View view;
    final ObjectPool<RenderItem> itemPool = new ObjectPool<>(16, () -> newItem());
    // Lights for the frame
    public final Lights<ILight> lights = new Lights<>();
    public final LightComparator lightSorter = new LightComparator();
    // List of render items
    public final Array<RenderItem> items = new Array<>(128);
    // Stateful traversal objects
    public final CullPredicate cullPredicate = new CullPredicate();
    public final Visibility visibility = new Visibility();
    public boolean enabled;
    public RenderOptions renderOptions;
    final RenderOptions pickingOptions;

    // Private Methods
    private static RenderItem newItem() {
        return new RenderItem();
    }

    // Public Methods
    public final void clearItems() {
        // Removes items from the end, resetting each one and returning it to the pool, then clears
        // the frame lights.
        while (!items.isEmpty()) {
            RenderItem item = items.removeLast();
            releaseItem(item);
        }
        lights.removeAll();
    }

    // Constructors
    public RenderScene() {
        this.visibility.setFrustumCullingMaxDepth(0);
        this.enabled = true;
        this.renderOptions = new RenderOptions();
        // The pipeline copies the render mode and bounding volume options from renderOptions into
        // these before it uses them.
        this.pickingOptions = new RenderOptions();
        this.pickingOptions.setPicking(true);
    }

    // Package-Protected Methods
    final void releaseItem(RenderItem item) {
        // Dropping the cullable and lights keeps a pooled item from holding the previous frame's
        // node.
        item.reset();
        itemPool.release(item);
    }
}
