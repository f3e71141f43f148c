/*
 * Extends Slider with a TextField that shows and edits the value and a Label showing "/" plus the
 * maximum or a given text object. onSet rewrites the field after each value change and onMaxSet
 * rewrites the label; typed text goes back through setValue with valueAdjusting set.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;

import java.util.Locale;

public class Slider2 extends Slider {
	
	private final TextField textField = new TextField();
	private final Label label;
	
	private String displayFormat;

	private boolean hasTextObject;

	public Slider2 () {
		super();
		
		textField.setAutoPack(true);
		
		textField.setFocusOwner(this);
		
		textField.addChangeListener(this::onTextChanged);
		
		textField.getConstraint().anchor = Anchor.Center;
		
		label = new Label();
		label.setAutoPack(true);
		
		label.getConstraint().anchor = Anchor.Center;
		
		add(textField);
		add(label);
		
		setShowText(false); // hidden by default
		
		// Fills both texts once, since no value or maximum change has happened yet.
		onSet();
		onMaxSet();
	}
	
	/**
	 * Only edits the field marks as adjusting are applied; setValue clamps the number to the
	 * slider's range.
	 */
	private void onTextChanged (ChangeEvent event) {
		if(textField.isValueAdjusting()) {
			// text has been edited, now set the value
			// as the user's change, as a drag is, for the listeners that take only those
			valueAdjusting = true;
			setValue(textField.getTextAsFloatOrSet(0.0F));
			valueAdjusting = false;
		}
	}
	
	public String getDisplayFormat () {
		return displayFormat;
	}
	
	public final boolean isShowText () {
		return label.isVisible();
	}
	
	@Override
	protected void onMaxSet () {
		super.onMaxSet(); // call parent
		
		if(!hasTextObject) {
			
			int max = getMaxValue();
			
			label.setText(max < 0 ? "/-" :"/"+Integer.toString(max));
		}
	}
	
	@Override
	protected void onSet () {
		super.onSet(); // call parent
		
		// update the Textfield
		
		float value = getValue();
		
		if(displayFormat == null) {
			// Without a format the value is truncated to an int, and any negative value shows "-".
			textField.setText(value < 0 ? "-" : Integer.toString((int)value));
		}
		else {
			// use the custom display format
			
			textField.setText(String.format(Locale.US, displayFormat, value));
		}
	}
	
	public void setDisplayFormat (String displayFormat) {
		this.displayFormat = displayFormat;
	}
	
	/**
	 * Only the label is hidden; the text field stays visible.
	 */
	public final void setShowText (boolean visible) {
		label.setVisible(visible);
	}
	
	public final void setTextObject (Object textObject) {
		label.setTextObject(textObject);
		
		this.hasTextObject = (textObject != null);
	}
}
