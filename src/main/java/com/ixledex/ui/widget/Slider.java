/*
 * Implements a slider or scroll bar whose state is one percent between 0 and 1. That percent maps
 * to a value from minValue up to maxValue minus visiblePortion. A horizontal or vertical
 * LinearLayout holds a decrement button, the draggable Slide and an increment button. The buttons,
 * arrow and page keys and the mouse wheel change the value through setValue and setPercent, while
 * pressing, clicking and dragging on the Slide write the percent directly through updatePercent.
 * The Slide's renderGL stores the handle's last drawn position and size, so the mouse handlers
 * test and measure against the previous frame's geometry. Each real change runs onSet and then
 * notifies change listeners.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;

/**
 * onSet, onMinSet and onMaxSet are empty hooks for subclasses; Slider2 overrides onSet and
 * onMaxSet to keep its texts current.
 */
public class Slider extends Panel {
	
	/**
	 * Track and handle: renderGL first lets the Button render, then draws the handle sprite at the
	 * current percent and records where it went.
	 */
	class Slide extends Button {
		/**
		 * Minimum handle track size computed by updateMinViewport; updateVisibility adds these to
		 * the button sizes to decide whether the buttons fit.
		 */
		int minSlideWidth;
		int minSlideHeight;
		/**
		 * Top-left corner and size of the handle as last drawn by renderGL; onMousePressed tests
		 * presses against them and dispatchMouseMotionListeners uses the size to find the travel
		 * length.
		 */
		private int slideX, slideY;
		private int slideWidth, slideHeight;
		/**
		 * Distance from the handle center to the press point along the slide axis, kept so a
		 * grabbed handle does not jump while dragged; zero when the press missed the handle.
		 */
		private int dragOffsetX;
		private int dragOffsetY;
		
		/**
		 * Turns a pointer position into a percent along the track. Travel is the viewport length
		 * minus the handle length, and the pointer is measured from where the handle center sits
		 * at percent 0. Example: viewport x 10, width 200, handle 20 gives travel 180 and origin
		 * 20; a pointer at x 110 with no drag offset gives (110 - 20) / 180 = 0.5. Reversed
		 * orientations use 1 minus that value, and the result is clamped to 0..1.
		 */
		private final void dispatchMouseMotionListeners (MouseEvent event) {
			// Without a handle sprite nothing is drawn, so there is no handle to position.
			if(getCurrentSlide() == null) return;
			// valueAdjusting is true only during this update, so listeners can tell a user change
			// from a programmatic one.
			slider.valueAdjusting = true;
			Viewport viewport = getViewportInternal();

			int areaLength;
			int mousePos;
			int dragOffset;
			int inverse = 1;
					
			switch (slider.getOrientation()) {
				// Falls through after setting inverse, so both horizontal orientations share the
				// measuring code.
				case horizontalLeft: { // Right to Left
					inverse = -1;
				}
				default: // horizontal
				case horizontal: {
					int halfWidth = slideWidth / 2;
					int slidePos = viewport.x + halfWidth;
					areaLength = viewport.width - slideWidth;
					mousePos = event.getX() - slidePos;
					dragOffset = dragOffsetX;
				} break;
					
				// Same fall-through for the vertical pair.
				case verticalDown: {
					inverse = -1;
				} 
				case vertical: {
					int halfHeight = slideHeight / 2;
					int slidePos = viewport.y + halfHeight;
					areaLength = viewport.height - slideHeight;
					mousePos = event.getY() - slidePos;
					dragOffset = dragOffsetY;
				} break;	
			}
			
			float percent = (float) (mousePos - dragOffset) / (float) areaLength;

			if(inverse == -1){
				percent = 1f-percent;
			}
			
			// Calls updatePercent directly, so unlike setPercent a drag is not held back by
			// lockOnAdjusting.
			slider.updatePercent(MathFunc.clamp(percent, 0, 1));
			
			slider.valueAdjusting = false;
		}
		
		/**
		 * Focus sprite while focused, else mouse-over sprite while hovered, else the default; a
		 * missing state sprite falls back to the default, which may itself be null.
		 */
		protected Sprite getCurrentSlide () {
			Sprite currentSlide = slider.slide; // use default
			
			if (hasFocus() && slider.slideFocus != null) { // use focused sprite
				currentSlide = slider.slideFocus;
			}
			else if (isMouseOver() && slider.slideOver != null) { // use mouseover sprite
				currentSlide = slider.slideOver;
			}
			
			return currentSlide;
		}
		
		private Slider slider;
		
		/**
		 * Focus is owned by the enclosing slider, whose onKeyPressed handles the arrow and page
		 * keys.
		 */
		public Slide () {
			slider = Slider.this;
			setStyle(null);
			
			setFocusOwner(slider);
		}
		
		@Override
		protected boolean onMouseClicked (UI ui, MouseEvent event) {
			boolean processed = super.onMouseClicked(ui, event);
			
			if(slider.editable) {
				// A left click on the focused track jumps the handle so its center lands under the
				// pointer, minus the drag offset recorded at the press.
				if(hasFocus() && event.getButton() == 1) {
					// jump to position
					dispatchMouseMotionListeners(event);
					processed = true;
				}
			}
			
			return processed;
		}
		
		@Override
		protected boolean onMouseDragged (UI ui, MouseEvent event) {
			boolean processed = super.onMouseDragged(ui, event);

			
			if(!slider.editable) {
				return processed;
			}
			
			// Moves only while a left press started a drag that has not yet ended by a release or
			// by leaving the widget.
			if(slider.dragging){
				dispatchMouseMotionListeners(event);
				
				processed = true;
			}
			
			return processed;
		}
		
		@Override
		protected void onMouseExited (UI ui, MouseEvent event) {
			super.onMouseExited(ui, event);
			if(!slider.editable) {
				return;
			}
			// Leaving the widget ends the drag, so later drag events do not move the handle.
			slider.dragging = false;
		}
		
		@Override
		protected boolean onMousePressed (UI ui, MouseEvent event) {
			boolean processed = super.onMousePressed(ui, event);

			if(!slider.editable) {
				return processed;
			}
			
			// Only a left press starts a drag.
			if (event.getButton() == 1) { // start dragging
				slider.dragging = true;
				
				boolean outside = true; // outside of the slide
				// Only a scroll bar keeps the grab offset; a plain slider always resets it below,
				// so the handle center snaps to the pointer.
				if(slider.scroll) {
					if(slider.getOrientation().isHorizontal()) {
						
						int halfWidth = slideWidth / 2;
						int slidePos = slideX + halfWidth; // position of the sprite
						
						dragOffsetX = (event.getX() - slidePos); // how far is from center
						
						// The test reduces to slideX <= x <= slideX + slideWidth, using the bounds
						// from the last renderGL.
						if((event.getX() >= slideX) && (event.getX() <= (slidePos - halfWidth) + slideWidth)) {
							outside = false;
						}
						
					}else{
						int halfHeight = slideHeight / 2;
						int slidePos = slideY + halfHeight; // position of the sprite
						
						dragOffsetY = (event.getY() - slidePos); // how far is from center
						
						if((event.getY() >= slideY) && (event.getY() <= (slidePos - halfHeight) + slideHeight)) {
							outside = false;
						}
						
					}
				}
				
				// Zeroing both offsets also clears the one for the other axis, which the branch
				// above leaves untouched.
				if(outside){
					dragOffsetX = 0;
					dragOffsetY = 0;
				}
				
			}

			return processed;
		}
		
		@Override
		protected boolean onMouseReleased (UI ui, MouseEvent event) {
			boolean processed = super.onMouseReleased(ui, event);
			
			// A release of any button ends the drag.
			slider.dragging = false;
			
			return processed;
		}
		
		/**
		 * Sizes and places the handle, stores its bounds for the mouse handlers, then draws it at
		 * full opacity or with the disable fade when it or a parent is disabled.
		 */
		@Override
		protected void renderGL (UI ui) {
			super.renderGL(ui);
			
			if (RENDER_FOREGROUND == false) {
				return;
			}

			Sprite sprite = getCurrentSlide(); // focused, mouseover or default sprite
			
			Sprite extra = slider.slideExtra;
			
			if (sprite == null) {
				return;
			}

			final int xSign;
			final int ySign;

			int slideWidth = sprite.getWidth();
			int slideHeight = sprite.getHeight();

			if (extra != null) {
				// With an extra sprite the handle grows to fit it inside the main sprite's scale9
				// borders.
				slideWidth = MathFunc.max(slideWidth, sprite.getScale9Width() + extra.getWidth());
				slideHeight = MathFunc.max(slideHeight, sprite.getScale9Height() + extra.getHeight());
			}
			
			SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

			Orientation orientation = slider.getOrientation();
			
			// xSign and ySign pick the slide axis and its direction; the other sign is zero, which
			// drops the terms for the unused axis below.
			switch (orientation) {
				default:
				case horizontal: {
					xSign = 1;
					ySign = 0;
				} break;
				case horizontalLeft: { // Right to Left
					xSign = -1;
					ySign = 0;
				} break;
				case vertical: {
					xSign = 0;
					ySign = 1;
				} break;
				case verticalDown: {
					xSign = 0;
					ySign = -1;
				} break;
			}

			final Viewport viewport = getViewportInternal();

			final int width = viewport.width;
			final int height = viewport.height;

			// The handle never exceeds the viewport on either axis.
			int widthClamped = MathFunc.min(slideWidth, width);
			int heightClamped = MathFunc.min(slideHeight, height);

			// Along the slide axis the handle is at least the visible share of the track. Example:
			// width 200 with visiblePortion 25 over a range of 100 gives a handle at least 50
			// wide; the zero sign leaves the cross axis unchanged.
			if(slider.visiblePortion > 0) {
				// enlarge the handle according to the visible portion
				float percent = (float) slider.visiblePortion / (float) (slider.maxValue - slider.minValue);
				
				widthClamped = MathFunc.max(widthClamped, (int)(MathFunc.abs(xSign) * width * percent));
				heightClamped = MathFunc.max(heightClamped, (int)(MathFunc.abs(ySign) * height * percent));
			}
			
			this.slideWidth = widthClamped;
			this.slideHeight = heightClamped;

			// The steps below reduce, for horizontal, to x = viewport.x + (int)(travel * percent),
			// travel being width minus handle width; horizontalLeft gives viewport.x + travel -
			// (int)(travel * percent), so percent 0 sits at the right end. Example: width 200,
			// handle 20, percent 0.25 gives viewport.x + 45. The half handle added here is
			// subtracted again below.
			final int centerX = viewport.x + xSign * widthClamped / 2; // x center pos
			final int centerY = viewport.y + ySign * heightClamped / 2; // y center pos
			
			int deltaX = width + (-MathFunc.abs(xSign) * widthClamped);
			int deltaY = height + (-MathFunc.abs(ySign) * heightClamped);
			
			int posX = 0;
			int posY = 0;
			
			posX += (int)(deltaX * slider.percent) * xSign;
			posY += (int)(deltaY * slider.percent) * ySign;
			
			if(orientation == Orientation.horizontalLeft){
				posX += deltaX;
			}else if(orientation == Orientation.verticalDown){
				posY += deltaY;
			}

			posX += -xSign * widthClamped / 2;
			posY += -ySign * heightClamped / 2;
	
			// Cross-axis centering: for a horizontal slider deltaY equals the full height, so this
			// adds (height - handle height) / 2, rounded and never negative.
			posX += (MathFunc.abs(ySign) * MathFunc.max(0, Math.round((deltaX - widthClamped) / 2f)));
			posY += (MathFunc.abs(xSign) * MathFunc.max(0, Math.round((deltaY - heightClamped) / 2f)));
			
			posX += centerX;
			posY += centerY;
			
			// Saved for the hit test in onMousePressed.
			slideX = posX;
			slideY = posY;
			
			// draw main slide
			spriteRenderer.renderSprite(posX, posY, widthClamped, heightClamped, sprite, isEnabledHerited() ? 1.0F : getDisableFade());
			
			// The extra sprite is drawn at its own size, centered on the handle.
			if(extra != null) {
				int extraWidth = extra.getWidth();
				int extraHeight = extra.getHeight();
				
				posX = posX + widthClamped / 2 - extraWidth / 2;
				posY = posY + heightClamped / 2 - extraHeight / 2;			
				
				// draw extra slide
				spriteRenderer.renderSprite(posX, posY, extra.getWidth(), extra.getHeight(), extra, isEnabledHerited() ? 1.0F : getDisableFade());
			}
		}
		
		/**
		 * Records the minimum handle track size and reports the minimum viewport. With a
		 * background, ww/wh are its size without the scale9 borders, and setSize gets the
		 * background's height (horizontal) or width (vertical) across the axis and 0 along it.
		 */
		@Override
		protected void updateMinViewport (Viewport viewport) {
			Sprite sprite;
			Sprite extra = slider.slideExtra;
			
			final boolean isHorizontal = slider.getOrientation().isHorizontal();
			
			int ww;
			int wh;
			
			// width and height of the background
			int outer_ww;
			int outer_wh;
			
			Sprite background = getRefBackground();
			
			if(background != null){
				outer_ww = background.getWidth();
				outer_wh = background.getHeight();
				
				ww = outer_ww - background.getScale9Width();
				wh = outer_wh - background.getScale9Height();
				
				// update the setSize of the Widget, so we can click it.
				if(isHorizontal){
					setSize(0, outer_wh);
				}else{
					setSize(outer_ww, 0);
				}
			}else{
				ww = wh = 0;
			}
			
			sprite = getCurrentSlide();
			
			// Horizontal: the minimum length is twice the handle's left and right scale9 borders
			// plus the extra sprite's width, e.g. borders 4 and 4 with an extra 8 wide give 32;
			// the height is the largest of the handle's vertical borders, the extra's scale9
			// height and the background's inner height.
			if (isHorizontal) { // Horizontal
				int maxWidth = 0;
				int maxHeight = 0;
				
				if (sprite != null) {
					maxWidth += sprite.getScale9Left() + sprite.getScale9Right();
					maxHeight = MathFunc.max(0, sprite.getScale9Bottom() + sprite.getScale9Top());
				}
				
				if(extra != null) { // space for the extra sprite
					maxWidth += extra.getWidth();
					maxHeight = MathFunc.max(maxHeight, extra.getScale9Height());
				}
				
				minSlideWidth = (maxWidth << 1);
				minSlideHeight = MathFunc.max(maxHeight, wh);
				
				// While either button is shown the reported minimum is zero; minSlideWidth/Height
				// are still kept for updateVisibility.
				if ((this.slider.decrementButton.isVisible() || this.slider.incrementButton.isVisible())) {
					viewport.set(0, 0, 0, 0);
				}
				else {
					viewport.set(0, 0, minSlideWidth, minSlideHeight);
				}
			}
			else { // Vertical
				// Mirrors the horizontal case with the axes swapped.
				int maxWidth = 0;
				int maxHeight = 0;
				
				if (sprite != null) {
					maxWidth = MathFunc.max(0, sprite.getScale9Left() + sprite.getScale9Right());
					maxHeight += sprite.getScale9Bottom() + sprite.getScale9Top();
				}
				
				if(extra != null) { // space for the extra sprite
					maxWidth = MathFunc.max(maxWidth, extra.getScale9Width());
					maxHeight += extra.getHeight();
				}
				
				minSlideWidth = MathFunc.max(maxWidth, ww);
				minSlideHeight = (maxHeight << 1);	
				
				if ((this.slider.decrementButton.isVisible() || this.slider.incrementButton.isVisible())) {
					viewport.set(0, 0, 0, 0);
				}
				else {
					viewport.set(0, 0, minSlideWidth, minSlideHeight);
				}
			}			
		}
	}

	/**
	 * Arrow button that acts on press rather than release; its key actions are off and focus goes
	 * to the slider.
	 */
	class SlideButton extends Button {
		
		private Slider slider;
		private int direction;

		public SlideButton (int direction) {
			slider = Slider.this;
			
			this.direction = direction;
			
			keyActionEnabled = false;
			setFocusOwner(slider);
			setActionOnPress(true);
		}
		
		@Override
		protected boolean onActionPerformed (UI ui, ActionEvent event) {

			// Goes through setValue, so the new value is clamped to the slider's range.
			slider.valueAdjusting = true;
			slider.setValue(slider.getValue() + direction * slider.step);
			slider.valueAdjusting = false;
			return true;
		}
	}
	
	/** Style properties */
	private Sprite slide;
	private Sprite slideOver;
	private Sprite slideFocus;
	private Sprite slideExtra;
	
	/** State flags. */
	boolean valueAdjusting;
	/**
	 * When set, setPercent ignores changes while the handle is being dragged.
	 */
	private boolean lockOnAdjusting;
	/**
	 * True from a left press on the track until a release or leaving it.
	 */
	private boolean dragging;
	
	/** Min und max values. */
	private int minValue = 0;
	private int maxValue = 100;
	
	/** Current "percent" value. (Ranging between 0.00 and 1.00) */
	private float percent = 0f;
	
	/** How fast the slider increases its position when clicking the scroll-buttons or when using the keyboard. */
	private int step = 1;
	
	/** How big is the visible portion of the Slider. (The larger the "handle" of the slider is). */
	private int visiblePortion = 0;
	
	/** Flags that specifies if the scroll buttons should be shown or not. */
	private boolean useAdjustableButton = true;
	
	/**
	 * Set for scroll bars: setOrientation reads it to choose the style, so a change shows on the
	 * next setOrientation call; the handle press also keeps the grab offset only when it is set.
	 */
	protected boolean scroll;
	
	/**
	 * When false, mouse, key and wheel input leave the value unchanged; setValue and setPercent
	 * still work.
	 */
	private boolean editable = true;
	
	/** Slider Components. */
	private final Slide slideControl;
	private final SlideButton incrementButton;
	private final SlideButton decrementButton;
	
	/**
	 * Children are added in the order decrement, slide, increment; setOrientation runs after they
	 * exist because it styles the buttons and sets the slide's constraint.
	 */
	public Slider () {
		decrementButton = new SlideButton(-1);
		decrementButton.setInsets(0, 0, 0, 0);
		decrementButton.getConstraint().anchor = Anchor.Center;
		
		slideControl = new Slide();
		slideControl.setAutoPack(true);
		slideControl.setInsets(0, 0, 0, 0);
		slideControl.getConstraint().anchor = Anchor.Center;
		
		incrementButton = new SlideButton(+1);
		incrementButton.setInsets(0, 0, 0, 0);
		incrementButton.getConstraint().anchor = Anchor.Center;
		
		setFocusable(true);
		setCatchChildEvents(true);
		
		setLayout(new LinearLayout(Orientation.horizontal));
		
		add(decrementButton);
		add(slideControl);
		add(incrementButton);
		
		setOrientation(Orientation.horizontal);
		updateVisibility();
	}
	
	/**
	 * Shows both buttons only if enabled and the viewport along the axis is strictly longer than
	 * both buttons plus the minimum handle track. Example: width 100 with buttons 16 wide and
	 * minSlideWidth 32 needs 64, so they show. It reads the sizes from the last updateMinViewport.
	 */
	private final void updateVisibility () {
		
		boolean showButtons = useAdjustableButton;
		
		if (showButtons) { // check if there is enough space for the buttons
			int available = 0;
			int necessary = 0;
			
			Viewport viewport = getViewportInternal();
			
			switch (getOrientation()) {
				case horizontal:
				case horizontalLeft: {
					available = viewport.width;
					necessary  = 
							decrementButton.getWidthOnScreen() + 
							slideControl.minSlideWidth+ 
							incrementButton.getWidthOnScreen();
				} break;
				case vertical:
				case verticalDown: {
					available = viewport.height;
					necessary  = 
							decrementButton.getHeightOnScreen() +
							slideControl.minSlideHeight + 
							incrementButton.getHeightOnScreen();
				} break;
			}
			
			showButtons = (available > necessary);
		}
		
		decrementButton.setVisible(showButtons);
		incrementButton.setVisible(showButtons);
	}
	
	protected int getVisiblePortion () {
		return visiblePortion;
	}
	
	/**
	 * An equal percent changes nothing and fires nothing; otherwise onSet runs before listeners
	 * are told, so subclass state is current when they look.
	 */
	private final void updatePercent (float percent) {
		if (this.percent != percent) {
			this.percent = percent;
			onSet();
			
			fireChange();
		}
	}
	
	@Override
	public final boolean addChangeListener (ChangeListener changeListener) {
		return super.addChangeListener(changeListener);
	}
	
	public final boolean getLockOnAdjusting () {
		return lockOnAdjusting;
	}
	
	public final int getMaxValue () {
		return maxValue;
	}
	
	public final int getMinValue () {
		return minValue;
	}
	
	/**
	 * Relies on the layout being the LinearLayout set in the constructor.
	 */
	public final Orientation getOrientation () {
		return ((LinearLayout)getLayout()).getOrientation();
	}
	
	public final float getPercent () {
		return percent;
	}
	
	public final Sprite getSlide () {
		return slide;
	}
	
	public final Sprite getSlideBackground () {
		return slideControl.getBackground();
	}
	
	public final Sprite getSlideBackgroundFocus () {
		return slideControl.getBackgroundFocus();
	}
	
	public final Sprite getSlideBackgroundPress () {
		return slideControl.getBackgroundPress();
	}
	
	public final Sprite getSlideExtra () {
		return slideExtra;
	}
	
	public final Sprite getSlideFocus () {
		return slideFocus;
	}
	
	public final Sprite getSlideOver () {
		return slideOver;
	}
	
	public final int getStep () {
		return step;
	}
	
	/**
	 * Maps the percent onto min to max minus visiblePortion, so with a portion the top value is
	 * below max. Example: min 0, max 100, visiblePortion 20, percent 0.5 gives 40; percent 1 gives
	 * 80.
	 */
	public final float getValue () {
		float mx = maxValue;
		float mn = minValue;
		float veryvalue = getPercent() * (mx - mn - visiblePortion);
		return mn + veryvalue;
	}
	
	@Override
	protected void notifyEvent (UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);
		
		// A resize changes the space left for the buttons.
		if (event == NotifyEvent.resized) {
			updateVisibility();
		}
	}
	
	/**
	 * Left/right move horizontal sliders and down/up vertical ones by step, and page down/up move
	 * vertical ones by visiblePortion; reversed orientations flip the sign through the case
	 * fall-through. The superclass result is replaced by whether one of those keys was handled for
	 * the current orientation.
	 */
	@Override
	protected boolean onKeyPressed (UI ui, KeyEvent event) {
		boolean consumed = super.onKeyPressed(ui, event);
		
		if (!editable) {
			return consumed;
		}
		
		boolean lesser = event.getKeyCode() == 37; // left
		boolean greater = event.getKeyCode() == 39; // right
		boolean less = event.getKeyCode() == 38; // up
		boolean more = event.getKeyCode() == 40; // down
		
		boolean next = event.getKeyCode() == 33; // page up
		boolean prev = event.getKeyCode() == 34; // page down
		
		int direction = 1;
		
		int step = this.step;
		
		valueAdjusting = true;
		
		switch (getOrientation()) {
			case horizontalLeft: { // Right to Left
				direction *= -1;
			}
			case horizontal: {
				// only left / right
				if (lesser) {
					setValue(getValue() - step * direction);
				}
				else if (greater) {
					setValue(getValue() + step * direction);
				}
				
				consumed = lesser || greater;
			} break;
			case verticalDown: {
				direction *= -1;
			}
			case vertical: {
				if(more) {
					setValue(getValue() - step * direction);
				}
				else if (less) {
					setValue(getValue() + step * direction);
				}
				else if (prev) { // same direction as down, by the visible portion
					setValue(getValue() - visiblePortion * direction);
				}
				else if (next) { // same direction as up, by the visible portion
					setValue(getValue() + visiblePortion * direction);
				}
				
				consumed = less || more || next || prev;
			} break;
		}
		
		valueAdjusting = false;
		
		return consumed;
	}
	
	protected void onMaxSet () {
		
	}
	
	protected void onMinSet () {
		
	}
	
	/**
	 * A positive rotation lowers the value on normal orientations and raises it on reversed ones,
	 * by step per notch, or by one visiblePortion in that direction whatever the rotation size
	 * while Control is held. Example: rotation 2, horizontal, step 5 gives -10. Any wheel event
	 * reaching an editable visible slider is consumed.
	 */
	@Override
	protected boolean onMouseWheelMoved (UI ui, MouseWheelEvent event) {
		boolean consumed = super.onMouseWheelMoved(ui, event);
		
		if (!editable || !isVisibleHerited()) {
			return consumed;
		}
		
		Orientation orientation = getOrientation();
		
		boolean reverse = (orientation == Orientation.verticalDown || orientation == Orientation.horizontalLeft);
		
		int direction = event.getWheelRotation() * (reverse ?  1 : -1);

		int adjust;
		
		if (event.isControlDown()) { // control
			adjust = (direction > 0 ? visiblePortion : -visiblePortion);
		}
		else {
			adjust = (direction * step);
		}
		
		valueAdjusting = true;
		setValue(getValue() + adjust);
		valueAdjusting = false;
		
		consumed = true;
		
		return consumed;
	}
	
	protected void onSet () {
		
	}
	
	@Override
	public final boolean removeChangeListener (ChangeListener changeListener) {
		return super.removeChangeListener(changeListener);
	}
	
	/**
	 * Passed to the Slide as well, since its renderGL draws the handle with its own fade.
	 */
	@Override
	public void setDisableFade (float fade) {
		super.setDisableFade(fade);
		slideControl.setDisableFade(fade);
	}
	
	/**
	 * Hides the buttons for a read-only slider and allows them again once editable.
	 */
	public final void setEditable (boolean editable) {
		this.editable = editable;
		
		// only change if needed
		setUseAdjustableButton(editable);
	}
	
	public final void setLockOnAdjusting (boolean lockOnAdjusting) {
		this.lockOnAdjusting = lockOnAdjusting;
	}
	
	/**
	 * Keeps the current value and recomputes the percent against the new range: value 50 with max
	 * going from 100 to 200 moves the percent from 0.5 to 0.25. A value outside the new range is
	 * clamped. onSet and a change event follow even if setValue has just fired them.
	 */
	public final void setMaxValue (int maxValue) {
		if (this.maxValue != maxValue) {
			float value = getValue();
			this.maxValue = maxValue;
			
			setValue(value); // calculates percent with the new maxvalue
			
			onMaxSet();
			onSet();
			
			fireChange();
		}
	}
	
	/**
	 * Same as setMaxValue for the lower bound, calling onMinSet.
	 */
	public final void setMinValue (int minValue) {
		if (this.minValue != minValue) {
			float value = getValue();
			this.minValue = minValue;
			
			setValue(value); // calculates percent with the new minvalue
			
			onMinSet();
			onSet();
			
			fireChange();
		}
	}
	
	/**
	 * Besides switching the layout axis, picks the panel style from scroll and the axis, gives
	 * reversed orientations swapped arrow styles through the case fall-through, and lets the slide
	 * take all extra space along the axis only.
	 */
	public void setOrientation (Orientation orientation) {
		((LinearLayout)getLayout()).setOrientation(orientation);
		
		String styleLeft = "buttonLeft-default";
		String styleRight = "buttonRight-default";
		String styleUp = "buttonUp-default";
		String styleDown = "buttonDown-default";
		
		switch (orientation) {
			case horizontalLeft: {
				styleLeft = "buttonRight-default";
				styleRight = "buttonLeft-default";
			}
			case horizontal: {
				setStyle(scroll ? "scrollBarH-default" : "sliderHorizontal-default");
				
				decrementButton.setStyle(styleLeft);
				incrementButton.setStyle(styleRight);
			} break;
			case verticalDown: {
				styleUp = "buttonDown-default";
				styleDown = "buttonUp-default";
			}
			case vertical: {
				setStyle(scroll ? "scrollBarV-default" : "sliderVertical-default");
				
				decrementButton.setStyle(styleDown);
				incrementButton.setStyle(styleUp);
			} break;
		}
		
		Constraint constraint = slideControl.getConstraint();
		
		if(orientation.isHorizontal()) {
			constraint.weightX = 1;
			constraint.fillWidth = true;
			
			constraint.weightY = 0;
			constraint.fillHeight = false;
		}
		else {
			constraint.weightX = 0;
			constraint.fillWidth = false;
			
			constraint.weightY = 1;
			constraint.fillHeight = true;
		}
	}
	
	/**
	 * Skipped only when a drag is in progress and lockOnAdjusting is set; values outside 0 to 1
	 * are stored as given, while setValue clamps before calling this.
	 */
	public final void setPercent (float percent) {
		if (!dragging || !lockOnAdjusting) {
			updatePercent(percent);
		}
	}
	
	public final void setSlide (Sprite slide) {
		this.slide = slide;
	}
	
	public final void setSlideBackground (Sprite slideBackground) {
		slideControl.setBackground(slideBackground);
	}
	
	public final void setSlideBackgroundFocus (Sprite slideBackgroundFocus) {
		slideControl.setBackgroundFocus(slideBackgroundFocus);
	}
	
	public final void setSlideBackgroundPress (Sprite slideBackgroundPress) {
		slideControl.setBackgroundPress(slideBackgroundPress);
	}
	
	public final void setSlideExtra (Sprite slideExtra) {
		this.slideExtra = slideExtra;
	}
	
	public final void setSlideFocus (Sprite slideFocus) {
		this.slideFocus = slideFocus;
	}
	
	public final void setSlideOver (Sprite slideOver) {
		this.slideOver = slideOver;
	}
	
	/**
	 * Steps below 1 become 1, e.g. 0 or -3 give 1.
	 */
	public final void setStep (int step) {
		this.step = MathFunc.max(step, 1);
	}
	
	/**
	 * Only a real change triggers a visibility update.
	 */
	public final void setUseAdjustableButton (boolean useAdjustableButton) {
		if (this.useAdjustableButton != useAdjustableButton) {
			this.useAdjustableButton = useAdjustableButton;
			
			updateVisibility();
		}
	}
	
	/**
	 * Inverse of getValue, clamped to 0..1. Example: min 0, max 100, visiblePortion 20, value 40
	 * gives 40 / 80 = 0.5; value 90 gives 1.125, clamped to 1.
	 */
	public final void setValue (float value) {
		int mn = minValue;
		int mx = maxValue;
		
		float percentValue = (value - mn) / (float)(mx - mn - visiblePortion);
		
		setPercent(MathFunc.clamp(percentValue, 0.0F, 1.0F));
	}
	
	/**
	 * Stored as given with the percent unchanged, so getValue reads back a shifted value and the
	 * handle size follows on the next render.
	 */
	protected void setVisiblePortion (int portion) {
		visiblePortion = portion;
	}
	
	public final boolean isEditable () {
		return editable;
	}
	
	public final boolean isUseAdjustableButton () {
		return useAdjustableButton;
	}
	
	/**
	 * True only while a drag, click, key, wheel, arrow button or Slider2 text edit is applying a
	 * value, so change listeners can check it.
	 */
	public final boolean isValueAdjusting () {
		return valueAdjusting;
	}
}
