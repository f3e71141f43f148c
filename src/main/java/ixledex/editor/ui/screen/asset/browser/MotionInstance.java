/*
 * Previews an asynchronously loaded motion as an animated skeleton. Each update polls the async
 * load, and the first time a motion is available it builds a biped model from it and sets the
 * motion's animation on that model's animation context. From then on, update advances the model,
 * and `progression` records how far the animation has played. `render` and `getVolume` do nothing
 * until that model exists, and `setProgression` seeks the animation by converting a progression
 * back into a time.
 */
package ixledex.editor.ui.screen.asset.browser;

import com.ixledex.animation.Animation;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

class MotionInstance implements IBoundable {
    private final AsyncMotion asyncMotion;
    private Motion motion;
    private Model wrapper;

    private final RenderOptions skeletonRenderOptions;
    private boolean active;

    /**
     * Normalized playback position: 0 while the motion is still loading, otherwise recomputed on
     * every update from the context time. The owning panel reads it directly to position its
     * slider.
     */
    float progression;

    MotionInstance(AsyncMotion asyncMotion) {
        this.asyncMotion = asyncMotion;
        skeletonRenderOptions = new RenderOptions();
        // Combines the bone and joint flags so that only the skeleton is drawn.
        skeletonRenderOptions.setRenderMode(RenderOptions.Bone | RenderOptions.Joints);
        active = true;
    }

    public boolean isLoaded() {
        return asyncMotion.get() != null;
    }

    public boolean isLoadingFailed() {
        return asyncMotion.isFailed();
    }

    public void update(long delta) {
        // Builds the wrapper model lazily on the first update where the async load returns a
        // motion. After that `motion` is non-null, so the wrapper is never rebuilt.
        if (motion == null) {
            motion = asyncMotion.get();
            if (motion != null) {
                wrapper = Biped.motionToModel(motion);

                Animation animation = motion.animation;
                AnimationContext animationContext = wrapper.getAnimationContext();

                animationContext.setAnimation(animation);
            }
        }

        // Still loading, so progression is reset rather than left at a stale value.
        if (motion == null) {
            progression = 0f;
            return;
        }

        wrapper.update(delta);

        AnimationContext animationContext = wrapper.getAnimationContext();
        float time = (float) animationContext.getAnimationContextTime();
        Animation animation = animationContext.getAnimation();
        progression = animation.getProgression(time);
    }

    public void render(IGLApi gl) {
        if (wrapper == null) return;
        Renderer.render(gl, wrapper, skeletonRenderOptions);
    }

    @Override
    public IVolume getVolume(int transformFlags) {
        return wrapper == null
                ? null
                : wrapper.getVolume(transformFlags);
    }

    void setProgression(float progression) {
        // Seeking before the motion has loaded is ignored. Once `motion` is set, `wrapper` is set
        // in the same step, so it is non-null below.
        if (motion == null) return;

        AnimationContext animationContext = wrapper.getAnimationContext();
        Animation animation = animationContext.getAnimation();

        float time = animation.getTime(progression);

        animationContext.setAnimationTime(time);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }
}
