/*
 * Shows a plain red widget for a field whose type has no editor. It reads and writes nothing, so
 * every callback is empty.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

/**
 * field editor to visualize unknown type
 */
public class UnknownField implements IFieldEditor {
	
	@Override
	public void initField() {
		
	}
	
	@Override
	public Widget createWidget() {
		Widget widget = new Widget();
		widget.setBackgroundColor(Color4.RED);
		
		onExternalSet();
		
		return widget;
	}
	
	@Override
	public void onExternalSet() {

	}
	
	@Override
	public void destroy(IGLApi api) {
		
	}
}
