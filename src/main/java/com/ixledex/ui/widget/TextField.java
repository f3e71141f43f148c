/*
 * A text field that keeps the edited text in a `StringBuilder` with a caret index into it. Key
 * presses and clicks become caret moves and edits, and every change reaches the change listeners
 * either through `setText` or through `fireEdit`. The displayed string is always prepender + text
 * + appender, so all caret positions on screen are offset by the prepender's length. The flags
 * `pendingChange`, `valueAdjusting` and `textDeferred` work together to support delayed reporting
 * and text set during a notification. `finishEdit`, called on Enter or on losing focus, flushes
 * both.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;

/**
 * A one-line text the user can edit once the field has the focus. A fixed prepender and appender
 * may be shown around the edited text; they are not part of getText.
 * <p>
 * Text set by code notifies the change listeners, with isValueAdjusting false, when it differs
 * from the text shown. A user edit notifies them with isValueAdjusting true: at once on every
 * edit, or, with delayEvents, when the edit is finished by Enter or by leaving the field. Text
 * that the listeners set while they are told of an edit does not replace what the user is typing;
 * it is shown once the edit is finished.
 */
public class TextField extends Label {

	private static final int KEY_BACKSPACE = 8;
	private static final int KEY_ENTER = 10;
	private static final int KEY_END = 35;
	private static final int KEY_HOME = 36;
	private static final int KEY_LEFT = 37;
	private static final int KEY_RIGHT = 39;
	private static final int KEY_DELETE = 127;
	/** The width the field asks for, in unscaled pixels: a short number shows whole. */
	private static final int MIN_WIDTH = 40;

	private final StringBuilder text = new StringBuilder();
	/**
	 * An index into `text`, kept between 0 and `text.length()`; it is clamped again before every
	 * insert and before drawing.
	 */
	private int caret;
	private String prepender;
	private String appender;
	private boolean editable = true;
	private boolean lowerCase;
	private boolean delayEvents;
	/** A delayed edit not yet reported to the change listeners. */
	private boolean pendingChange;
	/**
	 * True only while `fireEdit` is running, including when a listener throws.
	 */
	private boolean valueAdjusting;
	/** Text set by code while an edit was told, shown when the edit is finished. */
	private String deferredText;
	/**
	 * Kept apart from `deferredText` because the deferred value may legitimately be null, which
	 * empties the field.
	 */
	private boolean textDeferred;

	public TextField() {
		super();
		setStyle("textField-default");
		setFocusable(true);
		// Enter finishes an edit, it does not press the field like a button.
		keyActionEnabled = false;
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	/**
	 * The edited text, without prepender and appender.
	 */
	@Override
	public String getText() {
		return text.toString();
	}

	/**
	 * Replaces the text and puts the caret at its end; null empties the field. The change listeners
	 * are notified when the text changes, so a listener that sets the same text back does not loop.
	 * While they are told of an edit, the text is kept for the end of the edit.
	 */
	@Override
	public void setText(String text) {
		if (valueAdjusting) {
			// When a listener sets text several times during one notification, the last value
			// wins.
			deferredText = text;
			textDeferred = true;
			return;
		}
		// A direct set supersedes any older deferred value.
		textDeferred = false;
		final String old = this.text.toString();
		this.text.setLength(0);
		if (text != null) {
			this.text.append(text);
		}
		caret = this.text.length();
		// A delayed user edit that code overwrites is never reported as a user edit.
		pendingChange = false;
		// Calling the `Label` setter directly avoids this class's `setTextObject`, which would
		// call back into `setText`.
		super.setTextObject(this.text.toString());
		// Example: `setText("5")` on a field already showing "5" fires nothing, so a listener that
		// writes back the same value cannot loop.
		if (!old.contentEquals(this.text)) {
			fireChange();
		}
	}

	/**
	 * Shows the string form of the object as the text.
	 */
	@Override
	public void setTextObject(Object textObject) {
		setText(textObject != null ? textObject.toString() : null);
	}

	/**
	 * The prepender, the text and the appender together.
	 */
	public final String getFullText() {
		final StringBuilder sb = new StringBuilder();
		if (prepender != null) {
			sb.append(prepender);
		}
		sb.append(text);
		if (appender != null) {
			sb.append(appender);
		}
		return sb.toString();
	}

	public final String getPrepender() {
		return prepender;
	}

	/**
	 * A fixed text shown before the edited text; null shows none.
	 */
	public final void setPrepender(String prepender) {
		this.prepender = prepender;
	}

	/**
	 * A fixed text shown after the edited text; null shows none.
	 */
	public final void setAppender(String appender) {
		this.appender = appender;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * When set, typed letters are entered in lower case.
	 */
	public final void setLowerCase(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}

	public final boolean isDelayEvents() {
		return delayEvents;
	}

	/**
	 * When set, the change listeners hear of an edit only when it is finished, by Enter or by
	 * leaving the field.
	 */
	public final void setDelayEvents(boolean delayEvents) {
		this.delayEvents = delayEvents;
	}

	/**
	 * True while the change listeners are told of an edit made by the user.
	 */
	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}

	/**
	 * The text as a float; text that does not parse is replaced by the fallback, which is
	 * returned.
	 */
	public final float getTextAsFloatOrSet(float fallback) {
		try {
			// Surrounding spaces are ignored, so " 2.5 " gives 2.5. Text such as "abc" is replaced
			// by the fallback, which through `setText` notifies the listeners when it differs from
			// the field's text.
			return Float.parseFloat(text.toString().trim());
		} catch (NumberFormatException e) {
			setText(Float.toString(fallback));
			return fallback;
		}
	}

	/**
	 * The text as an int; text that does not parse is replaced by the fallback, which is returned.
	 */
	public final int getTextAsIntOrSet(int fallback) {
		try {
			return Integer.parseInt(text.toString().trim());
		} catch (NumberFormatException e) {
			setText(Integer.toString(fallback));
			return fallback;
		}
	}

	/**
	 * The text as a double; text that does not parse is replaced by the fallback, which is
	 * returned. A null fallback empties the field.
	 */
	public final Double getTextAsDoubleOrSet(Double fallback) {
		try {
			return Double.valueOf(text.toString().trim());
		} catch (NumberFormatException e) {
			setText(fallback != null ? fallback.toString() : null);
			return fallback;
		}
	}

	/**
	 * The field asks its parent for a fixed width, whatever its text: a long text does not widen
	 * its row, it is cut at the field's edge.
	 */
	@Override
	protected void updateMinViewport(Viewport vp) {
		super.updateMinViewport(vp);
		// The width from the parent class is discarded and replaced by the scaled `MIN_WIDTH`;
		// only the height is kept.
		vp.set(0, 0, UI.scale(MIN_WIDTH), vp.height);
	}

	@Override
	protected String getDisplayText() {
		return getFullText();
	}

	/**
	 * Tells the change listeners of a user edit, with isValueAdjusting true.
	 */
	private final void fireEdit() {
		// Older pending and deferred states are cleared before firing, so only text set by
		// listeners during this call is kept for `finishEdit`.
		pendingChange = false;
		textDeferred = false;
		valueAdjusting = true;
		try {
			fireChange();
		} finally {
			valueAdjusting = false;
		}
	}

	/**
	 * Enter or leaving the field: a delayed edit is told, then the text that code set meanwhile is
	 * shown.
	 */
	private final void finishEdit() {
		if (pendingChange) {
			// The user's edit is reported first and the deferred text is applied second, so code's
			// answer to the edit replaces the typed text. That `setText` notifies again, with
			// `isValueAdjusting` false.
			fireEdit();
		}
		if (textDeferred) {
			setText(deferredText);
		}
	}

	private final void onEdited() {
		// The display is updated without going through `setText`, so the caret stays where it is
		// and no deferral applies.
		super.setTextObject(text.toString());
		if (delayEvents) {
			pendingChange = true;
		} else {
			fireEdit();
		}
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		// The parent class sees the key first; its result is returned only for keys this field
		// does not handle.
		boolean consumed = super.onKeyPressed(ui, event);
		if (!editable) {
			// A read-only field neither moves the caret nor accepts typing.
			return consumed;
		}
		switch (event.getKeyCode()) {
		case KEY_ENTER:
			// Enter is always consumed, even when no edit is pending.
			finishEdit();
			return true;
		case KEY_BACKSPACE:
			if (caret > 0) {
				// The pre-decrement removes the character before the caret. Example: with caret 3
				// in "abcd", 'c' at index 2 is deleted and the caret becomes 2.
				text.deleteCharAt(--caret);
				onEdited();
			}
			return true;
		case KEY_DELETE:
			if (caret < text.length()) {
				// Delete removes the character after the caret, and the caret stays put.
				text.deleteCharAt(caret);
				onEdited();
			}
			return true;
		case KEY_LEFT:
			caret = MathFunc.max(caret - 1, 0);
			return true;
		case KEY_RIGHT:
			caret = MathFunc.min(caret + 1, text.length());
			return true;
		case KEY_HOME:
			caret = 0;
			return true;
		case KEY_END:
			caret = text.length();
			return true;
		default:
			break;
		}
		char ch = event.getKeyChar();
		// Control characters and the undefined char of non-character keys are not typed.
		if (ch >= 32 && ch != KEY_DELETE && ch != Character.MAX_VALUE && !event.isControlDown()) {
			if (lowerCase) {
				ch = Character.toLowerCase(ch);
			}
			caret = MathFunc.clamp(caret, 0, text.length());
			// The character is inserted at the caret, then the caret moves past it.
			text.insert(caret++, ch);
			onEdited();
			return true;
		}
		return consumed;
	}

	/**
	 * A click puts the caret at the clicked character.
	 */
	@Override
	protected boolean onMousePressed(UI ui, MouseEvent event) {
		final boolean consumed = super.onMousePressed(ui, event);
		if (event.getButton() == 1) {
			final IFont font = getFont();
			final String display = getDisplayText();
			if (font != null && display != null) {
				// This is the click's x relative to where the displayed text starts.
				final int textX = event.getX() - getTextStartX(display);
				final int start = prepender != null ? prepender.length() : 0;
				final int index = Math.round(font.trim(display, getFontSizeForRender(font), textX));
				// `font.trim` gives a position within the displayed string; subtracting the
				// prepender's length maps it into `text`. Example: with prepender "$", display
				// position 3 gives caret 2. Clicks on the prepender clamp to 0, and clicks on the
				// appender clamp to the text's length.
				caret = MathFunc.clamp(index - start, 0, text.length());
			} else {
				caret = text.length();
			}
		}
		return consumed;
	}

	@Override
	protected void onFocusChanged(UI ui, FocusEvent event) {
		super.onFocusChanged(ui, event);
		final boolean gained = event.isFocusGained();
		final UiListener listener = ui != null ? ui.getUiListener() : null;
		if (gained) {
			// Gaining focus always puts the caret at the end of the text.
			caret = text.length();
			if (editable && listener != null) {
				listener.showKeyboard();
			}
		} else {
			if (listener != null) {
				listener.hideKeyboard();
			}
			// Leaving the field finishes the edit.
			finishEdit();
		}
	}

	/**
	 * Draws the caret after the text while the field has the focus and can be edited.
	 */
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		if (!RENDER_FOREGROUND || !editable || !hasFocus()) {
			return;
		}
		final IFont font = getFont();
		if (font == null) {
			return;
		}
		final String display = getDisplayText();
		final int start = prepender != null ? prepender.length() : 0;
		// The caret index is counted in display positions, so the prepender's length is added
		// before measuring the text up to it.
		final int caretIndex = start + MathFunc.clamp(caret, 0, text.length());
		final int x = getTextStartX(display) + measureTextWidth(display.substring(0, caretIndex));
		final Viewport inner = getViewportInternal();
		// The caret is as tall as a line of the font, capped at the inner height, and vertically
		// centred. It is at least one pixel wide.
		final int height = MathFunc.min((int) Math.ceil(font.getLineHeight(getFontSizeForRender(font))), inner.height);
		final int y = inner.y + (inner.height - height) / 2;
		ui.getSpriteRenderer().renderRect(x, y, MathFunc.max(UI.scale(1), 1), height, getCurrentColor(), 1f);
	}
}
