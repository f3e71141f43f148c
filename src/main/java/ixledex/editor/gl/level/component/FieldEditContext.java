/*
 * Binds one editable field of a component on a game object to its editor widget. The live value is
 * read and written through the FieldEdit on a target object, and the editor-side value is kept in
 * the ComponentAsset under a path ID. Nested contexts chain through a parent: the target object is
 * the parent's current field value, and the ID, script-sandbox and bank checks all defer up to the
 * root context. Change notifications are forwarded to the ComponentPanel, and the single field-set
 * listener is called after each successful write.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.gamekit.component.IComponent;

class FieldEditContext<T> implements ChangeEventListener {

	final GameObjectAsset gameObject;
	final ComponentAsset component;
	/**
	 * When non-null, this field lives inside the value of the parent's field rather than directly
	 * on the component.
	 */
	private final FieldEditContext<?> parent;
	private final FieldEdit fieldEdit;

	private final ComponentPanel changeDispatch;

	private IFieldSetListener fieldSetListener;

	private IFieldEditor editor;

	@Inject
	private PluginTool tool;
	@Inject
	private WorldEditorModule worldEditorModule;

	/**
	 * The inject call fills the injected tool and worldEditorModule fields; the worldEditorModule
	 * parameter itself is not stored.
	 */
	FieldEditContext (WorldEditorModule worldEditorModule, ComponentPanel changeDispatch, GameObjectAsset gameObject, ComponentAsset component, FieldEditContext parent, FieldEdit fieldEdit) {
		worldEditorModule.getTool().inject(this);

		this.changeDispatch = changeDispatch;
		this.gameObject = gameObject;
		this.component = component;
		this.parent = parent;
		this.fieldEdit = fieldEdit;
	}

	public void register (IFieldEditor editor) {
		this.editor = editor;
	}

	public IFieldEditor getEditor () {
		return editor;
	}

	public FieldEdit getFieldInfo () {
		return fieldEdit;
	}

	/**
	 * Interface-typed fields report the runtime class of their current value, so the factory can
	 * pick a concrete editor; a null value keeps the declared interface type.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getFieldClass () {
		Class<T> c = (Class<T>)fieldEdit.getFieldType();
		if (c.isInterface()) {
			T o = getFieldValue();
			if (o != null) {
				c = (Class<T>)o.getClass();
			}
		}
		return c;
	}

	/**
	 * Any failure is shown on the HUD and turned into null, so callers must cope with a null
	 * result.
	 */
	public T getFieldValue () {
		Object object = getObject();
		try {
			return fieldEdit.getFieldValue(object);
		} catch (Throwable e) {
			tool.getHud().showError(e);
			return null;
		}
	}

	/**
	 * The listener is notified only when the write did not throw.
	 */
	public void setFieldValue (T value) {
		Object object = getObject();
		try {
			fieldEdit.setFieldValue(object, value);
		} catch (Throwable e) {
			tool.getHud().showError(e);
			return;
		}
		onFieldSet();
	}

	/**
	 * A nested field reads its parent's value as the target; a root field targets the component
	 * instance, except in a script sandbox, where every field other than className is redirected
	 * to the wrapped script object.
	 */
	private Object getObject () {
		if (parent != null) {
			return parent.getFieldValue();
		}
		IComponent c = gameObject.getComponent(component);
		if (isScriptSandbox()) {
			ScriptComponentSandbox sandbox = (ScriptComponentSandbox)c;
			if(!fieldEdit.getFieldName().equals("className")) { // class name needs to be in the sandbox
				c = sandbox.getScript();
			}
		}
		return c;
	}

	private boolean isScriptSandbox () {
		if (parent != null) {
			return parent.isScriptSandbox();
		}
		return component.getComponentClass() == ScriptComponentSandbox.class;
	}

	public void onFieldSet () {
		if (fieldSetListener != null) {
			fieldSetListener.onFieldSet(editor);
		}
	}

	public GameObjectAsset getGameObject() {
		return gameObject;
	}

	public boolean hasEditorFieldValue () {
		return component.contains(getFieldID());
	}

	@SuppressWarnings("unchecked")
	public <F> F getEditorFieldValue () {
		return (F)component.get(getFieldID());
	}

	public boolean isEditorFieldValueDefault () {
		return component.isDefault(getFieldID());
	}

	public void setEditorFieldValue (Object value) {
		component.set(getFieldID(), value);
	}

	/**
	 * Joins names from the root down with "/", e.g. a parent field "offset" with a child "x" gives
	 * "offset/x".
	 */
	String getFieldID () {
		return (parent != null ? parent.getFieldID() + "/" : "") + fieldEdit.getFieldName();
	}

	public void onChangeReset () {
		changeDispatch.onChangeReset();
	}

	@Override
	public void beforeChange () {
		changeDispatch.beforeChange();
	}

	@Override
	public void afterChange () {
		changeDispatch.afterChange();
	}

	public WorldEditorModule getWorldEditorModule () {
		return worldEditorModule;
	}

	/**
	 * Only the root context asks the world editor; nested contexts share their root's answer.
	 */
	public boolean isBank() {
		if(parent != null) {
			return parent.isBank();
		}
		return worldEditorModule.getActions().isGameObjectBank(gameObject);
	}

	/**
	 * Only one listener is allowed; a second registration throws IllegalStateException.
	 */
	public void addFieldSetListener(IFieldSetListener listener) {
		if(this.fieldSetListener != null) {
			throw new IllegalStateException();
		}
		this.fieldSetListener = listener;
	}
}
