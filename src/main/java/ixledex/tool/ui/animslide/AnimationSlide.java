package ixledex.tool.ui.animslide;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Slider;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Handles the slider for one animation, also display name and current frame and
 * transforms slider value to animation time and back. Also holds a reference to
 * the displayed animation.
 */
class AnimationSlide {
	private boolean initialized = false;
	private final AnimationSlides owner;
	private final Model model;
	private Animation animation;
	/**
	 * Defines which part of the time line in the model's animations are
	 * utilized.
	 */
	private float startTime;
	private float endTime;
	private float[] times;
	final ComboBox<Animation> animations;
	final Slider slider;
	final Label animationLabel;
	final Label reset;

	public AnimationSlide(AnimationSlides owner, Model model) {
		this.owner = owner;
		this.model = model;

		animations = new ComboBox<>();
		slider = new Slider();
		animationLabel = new Label();
		animationLabel.setInsets(2, 6, 2, 2);

		reset = new Label();
		reset.setStyle("labelWithButton-default");
		reset.setAutoPackWidth(true);
		
		animationLabel.setTextObject(TTxt.frame);
		reset.setTextObject(TTxt.reset);
	}

	/**
	 * Updates animation from model, updates slider's maximum value and sets
	 * the slider value from the animation time.
	 */
	public void update() {
		// Nothing is wired until onSetDisplay has run, so updates that arrive before the slide is
		// displayed are ignored.
		if (initialized == false) {
			return;
		}

		updateAnimation();
		updateSlideValue();
	}

	private void updateAnimation() {
		final Animation anim = model.getAnimationContext().getAnimation();
		if (anim == null) {
			this.animation = null;
			setDisplayAnimation(null); // No animation selected
			return;
		}

		/* Check if a new animation has been set */
		if (anim != animation || startTime != animation.start
				|| endTime != animation.end) {
			this.animation = anim;
			startTime = anim.start;
			endTime = anim.end;

			/* Save all animation key frame times */
			TreeSet<Float> animationKeys = new TreeSet<>();
			model.getAnimationKeys(animationKeys, animation);
			times = MathFunc.timeSetToArray(animationKeys);

			// The slider has one step per gap between key times, so 5 key times give a maximum of
			// 4; zero or one key time still gives 0 here.
			setMaxValue(MathFunc.max(0, times.length - 1));
			setDisplayAnimation(animation);
		}
	}

	private void updateSlideValue() {
		final AnimGraph graph = model.getAnimationContext().getAnimGraph();
		// Without an animation graph the time falls back to 0.
		final float animTime = graph == null ? 0 : graph.getKeyFrameTime();
		final float animPercent = getAnimationPercent(animTime);

		slider.setPercent(animPercent);
		updateDisplay(animPercent);
	}

	private void updateFrame(float animPercent) {
		model.getAnimationContext().setAnimationTime(getAnimationTime(animPercent));
		updateDisplay(animPercent);
	}

	private void updateDisplay(float animPercent) {
		final String frameString = String.format("%2.2f %%", animPercent * 100f);
		setDisplayFrame(frameString);
	}

	private float getAnimationPercent(float animationTime) {
		try {
			/* Find time index. */
			int index = Arrays.binarySearch(times, animationTime);
			if (index < 0) {
				// For a time between two keys, binarySearch returns -(insertionPoint)-1, so this
				// gives the index of the key just below. A time of 1.5 in {0,1,2} gives -3, which
				// becomes 1.
				index = -index - 2;
			}

			/* Calculate slider value. */
			float animPercent = index;
			if (index + 1 < times.length) {
				// Adds the linear fraction between the two surrounding keys. A time of 1.5 between
				// keys 1 and 2 at index 1 gives 1.5 steps.
				animPercent += (animationTime - times[index]) / (times[index + 1] - times[index]);
			}
			animPercent /= slider.getMaxValue();

			// At or past the last key there is no next key to interpolate towards, so the plain
			// start-to-end ratio is used if it is larger.
			if (index == times.length - 1) {
				float animPercent2;
				if (endTime == startTime) {
					animPercent2 = 0;
				} else{
					animPercent2 = (animationTime - startTime) / (endTime - startTime);
				}
				animPercent = MathFunc.max(animPercent2, animPercent);
			}

			return animPercent;
		} catch (Exception e) {
			/* Return percent interpolated between start and end times */
			return (endTime == startTime) ? 0f
					: (animationTime - startTime) / (endTime - startTime);
		}
	}

	private float getAnimationTime(float animPercent) {
		try {
			/* Find time index. */
			final float valueAsAnimationPos = animPercent * slider.getMaxValue();
			final int index = (int) valueAsAnimationPos;

			/* Calculate animation time. */
			float animFraction = valueAsAnimationPos - index;
			// Tiny fractions snap to the key itself, so float error after a round trip through
			// percent does not read times[index + 1] at the last key.
			animFraction = animFraction <= 0.001 ? 0 : animFraction;

			float animationTime = times[index];
			if (animFraction > 0) {
				animationTime += (times[index + 1] - times[index]) * animFraction;
			}

			return animationTime;
		} catch (Exception e) {
			/* Return time interpolated between start and end times. */
			return startTime + (endTime - startTime) * animPercent;
		}
	}

	public void onSetDisplay() {
		animations.setElements(Utils.getAnimations(model));
		animations.setSelectedElement(model.getAnimationContext().getAnimation());
		// Only user-driven changes react here; a programmatic setSelectedElement does not write
		// back to the model.
		animations.addChangeListener(event -> {
			if (animations.isValueAdjusting() == true) {
				final Animation newAnim = animations.getSelectedElement();
				model.getAnimationContext().setAnimation(newAnim);
				update();
				// Other listeners on the owning panel are told that the animation choice changed.
				owner.fireStateChanged();
			}
		});
		slider.addChangeListener(event -> {
			if (slider.isValueAdjusting() == true) {
				updateFrame(slider.getPercent());
			}
		});
		reset.addActionListener(event -> {
			slider.setValue(0f);
			updateFrame(0f);
		});

		updateAnimation();
		// The flag is set last, so update() never runs before the listeners and key times exist.
		initialized = true;
	}

	private void setMaxValue(int value) {
		// A maximum of 0 would make the percent division in getAnimationPercent divide by zero, so
		// it is clamped to 1.
		value = value == 0 ? 1 : value;
		slider.setMaxValue(value);
	}

	private void setDisplayAnimation(Animation animation) {
		animations.setSelectedElement(animation);

		// Enable the animation display
		final boolean enabled = animation != null;
		slider.setEnabled(enabled);
		animationLabel.setEnabled(enabled);
		reset.setEnabled(enabled);
	}

	private void setDisplayFrame(String frame) {
		animationLabel.setText(frame);
	}
}
