/*
 * Builds a FieldEditContext for a field and picks an IFieldEditor for it from the field's class,
 * then registers that editor in the context. The public overloads cover three cases: a panel-less
 * build that returns just the editor, a top-level field of a component, and a nested field that
 * inherits its game object and component from a parent context. All of them end in the private
 * create, where the class checks run in order and the first match wins; anything unmatched gets an
 * UnknownField.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ClassAsset;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.Message;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.Stream;
import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.physics.CollisionShape;

final class FieldFactory {

	@SuppressWarnings("unchecked")
	public static <F extends IFieldEditor> F create ( WorldEditorModule worldEditorModule
													, GameObjectAsset gameObject
													, ComponentAsset component
													, FieldEdit fieldEdit ) {

		// Builds with no ComponentPanel and no parent, and returns only the chosen editor, cast to
		// whatever editor type the caller expects.
		return (F)create(null, worldEditorModule, gameObject, component, fieldEdit).getEditor();
	}

	public static <T> FieldEditContext<T> create ( ComponentPanel changeDispatch
												 , WorldEditorModule worldEditorModule
												 , GameObjectAsset gameObject
												 , ComponentAsset component
												 , FieldEdit fieldEdit ) {

		return create(changeDispatch, worldEditorModule, gameObject, component, null, fieldEdit);
	}

	public static <T> FieldEditContext<T> create ( ComponentPanel changeDispatch
	                                             , FieldEditContext<?> fieldEditContext
	                                             , FieldEdit fieldEdit) {
		
		// The world editor module comes from the panel, and the game object and component from the
		// parent context; passing the parent makes the new context's ID and target object chain
		// through it.
		return create ( changeDispatch
					  , changeDispatch.worldEditorModule
					  , fieldEditContext.gameObject
					  , fieldEditContext.component
					  , fieldEditContext
					  , fieldEdit );
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> FieldEditContext<T> create ( ComponentPanel changeDispatch
												  , WorldEditorModule worldEditorModule
												  , GameObjectAsset gameObject
												  , ComponentAsset component
												  , FieldEditContext<?> parent
												  , FieldEdit fieldEdit ) {
		// The context must exist before the editor is chosen, because getFieldClass may read the
		// current value to resolve an interface type.
		FieldEditContext<T> fieldEditContext = new FieldEditContext<>(worldEditorModule, changeDispatch, gameObject, component, parent, fieldEdit);
		IFieldEditor editor;
		Class<T> fieldClass = fieldEditContext.getFieldClass();

		// PRIMITIVES
		if (fieldClass == boolean.class) {
			editor = new BooleanField((FieldEditContext<Boolean>)fieldEditContext);
		} else if (fieldClass == boolean[].class) {
			editor = new FixedBooleanArrayField((FieldEditContext<boolean[]>)fieldEditContext);
		} else if (fieldClass == int.class || fieldClass == Integer.class) {
			editor = new IntField((FieldEditContext<Integer>)fieldEditContext);
		} else if (fieldClass == float.class || fieldClass == Float.class) {
			// A float with a Range annotation gets a slider bounded by that range; without one it
			// gets a plain text field.
			Range annotation = fieldEdit.getAnnotation(Range.class);
			if (annotation != null) {
				editor = new FloatRangeField((FieldEditContext<Float>)fieldEditContext, annotation);
			} else {
				editor = new FloatField((FieldEditContext<Float>)fieldEditContext);
			}

		} else if (fieldClass == Vec3i.class) {
			editor = new Vec3iField((FieldEditContext<Vec3i>) fieldEditContext);
		} else if (fieldClass == Vec3.class) {
			editor = new Vec3Field((FieldEditContext<Vec3>) fieldEditContext);
		} else if (fieldClass == Color3.class) {
			editor = new Color3Field((FieldEditContext<Color3>) fieldEditContext);
		} else if (fieldClass == Color4.class) {
			editor = new Color4Field((FieldEditContext<Color4>)fieldEditContext);
		} else if (fieldClass == String.class) {
			editor = new StringField((FieldEditContext<String>) fieldEditContext);
		} else if (fieldClass == Stream.class) {
			editor = new StreamField((FieldEditContext<Stream>) fieldEditContext);
		} else if (fieldClass == ModelInstance.class) {
			editor = new ModelInstanceField((FieldEditContext<ModelInstance>) fieldEditContext);
		} else if (fieldClass == AsyncMotion[].class) {
			editor = new AsyncMotionsField((FieldEditContext<AsyncMotion[]>) fieldEditContext);
		} else if (fieldClass == CollisionShape.class) {
			editor = new CollisionShapeField((FieldEditContext<CollisionShape>) fieldEditContext);
		} else if (fieldClass == GameObject.class) {
			editor = new GameObjectField((FieldEditContext<GameObject>)fieldEditContext);
		} else if (fieldClass == Message.class) {
			editor = new MessageField((FieldEditContext<Message>)fieldEditContext);
		} else if (IComponent.class.isAssignableFrom(fieldClass)) {
			editor = new ComponentField((FieldEditContext<IComponent>)fieldEditContext);

		} else if (fieldClass == ClassAsset.class) {
			editor = new ClassAssetField((FieldEditContext<ClassAsset>)fieldEditContext);
		} else if (fieldClass.isEnum()) {
			// Raw types are needed here because the enum type is only known at runtime.
			editor = new EnumField<>((FieldEditContext)fieldEditContext, (Class)fieldClass);

		} else if (ILight.class.isAssignableFrom(fieldClass)) {
			editor = new LightField(changeDispatch, (FieldEditContext<ILight>)fieldEditContext);

		} else {
			editor = new UnknownField();
		}

		// Registering makes the editor reachable through getEditor, which the panel-less overload
		// and FieldPanel rely on.
		fieldEditContext.register(editor);
		return fieldEditContext;
	}

}
