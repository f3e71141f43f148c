/*
 * Callback that FieldEditContext.onFieldSet invokes with the context's registered editor.
 */
package ixledex.editor.gl.level.component;

interface IFieldSetListener {
	void onFieldSet(IFieldEditor editor);
}
