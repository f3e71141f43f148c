/*
 * Builds one row of animation controls for each model in a model tree that has at least one
 * animation, visiting a model before its children. init clears the panel, collects the slides,
 * lays out each slide's combo box, slider, frame label and reset label in a single grid row, and
 * then calls onSetDisplay on the slide. onSetDisplay wires the slide's listeners and enables its
 * update, so later updateTime calls refresh every slide from its model. When a slide's animation
 * is switched in its combo box, the slide calls fireStateChanged, which passes the change on
 * through the panel's fireChange.
 */
package ixledex.tool.ui.animslide;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

public class AnimationSlides extends Panel {
	private final Array<AnimationSlide> slides = new Array<>();

	public AnimationSlides() {
		setLayout(new GridLayout());
	}

	/**
	 * Initializes the model without any existing slider. If a sub model has no
	 * animation, is not displayed.
	 * 
	 * @param model
	 *            containing all animations it self or in sub model.
	 */
	public void init(Model model) {
		// Clearing both the panel and the list first means a second init call replaces the rows
		// instead of adding to them; a null model leaves the panel empty.
		removeAll();
		slides.clear();

		if (model != null) {
			buildSlides(slides, model);
		}
		initializeSlides();
	}

	/**
	 * Recursive method to build a list of animations.
	 */
	private void buildSlides(Array<AnimationSlide> animations, Model model) {
		final int numAnims = model.getNumAnimations();
		// A model without animations gets no slide, but its children are still searched.
		if (numAnims > 0) {
			AnimationSlide animation = new AnimationSlide(this, model);
			animations.add(animation);
		}
		for (Model child : model.getChilds()) {
			buildSlides(animations, child);
		}
	}
	
	public void updateTime() {
		for (AnimationSlide anim : slides) {
			anim.update();
		}
	}

	/**
	 * @return Number of displayed animations.
	 */
	public final int getNumAnims() {
		return slides.size();
	}

	/**
	 * Displays animations into panel.
	 */
	private void initializeSlides() {
		if (slides.isEmpty()) {
			return;
		}

		for (int i = 0; i < slides.size(); i++) {
			AnimationSlide animationSlide = slides.get(i);

			Constraint animationConstraint = animationSlide.animations.getConstraint();
			animationConstraint.fillWidth = true;
			animationConstraint.gridX = 0;
			// All four widgets of slide i share row index -i, so slide 0 sits in row 0, slide 1 in
			// row -1, and so on; the slider column alone has weightX 1 and takes the spare width.
			animationConstraint.gridY = -i;

			Constraint sliderConstraint = animationSlide.slider.getConstraint();
			sliderConstraint.fillWidth = true;
			sliderConstraint.gridX = 1;
			sliderConstraint.gridY = -i;
			sliderConstraint.weightX = 1.0f;
			
			Constraint labelConstraint = animationSlide.animationLabel.getConstraint();
			labelConstraint.gridX = 2;
			labelConstraint.gridY = -i;
			labelConstraint.anchor = Anchor.Right;

			Constraint resetConstraint = animationSlide.reset.getConstraint();
			resetConstraint.gridX = 3;
			resetConstraint.gridY = -i;
			resetConstraint.fillWidth = true;
			resetConstraint.fillHeight = true;

			add(animationSlide.animations);
			add(animationSlide.slider);
			add(animationSlide.animationLabel);
			add(animationSlide.reset);

			animationSlide.onSetDisplay();
		}
	}
	
	@Override
	public final boolean addChangeListener(ChangeListener changeListener) {
		return super.addChangeListener(changeListener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener changeListener) {
		return super.removeChangeListener(changeListener);
	}
	
	public final void fireStateChanged() {
		super.fireChange();
	}
}
