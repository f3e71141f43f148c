/*
 * Editor for one field: applies the stored value, builds a widget, and refreshes it.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

interface IFieldEditor extends IDestroyable {

	void initField ();

	Widget createWidget ();

	void onExternalSet ();

}
