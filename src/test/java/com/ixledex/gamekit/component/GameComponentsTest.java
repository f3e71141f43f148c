/*
 * Checks the game-kit components against the editor, the asset loader and a running game. Every
 * field of the listed components that carries SerializableField must be a public instance field
 * that the serializer exposes. A camera places its game object from a look-at matrix, and a light
 * follows its object through Game.update. A UI component adds its input listeners to the scene
 * target and removes them again. A renderable gives its volume in world space unless the oriented
 * flag is asked for.
 */
package com.ixledex.gamekit.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixledex.assetrepo.gameobject.ComponentAsset;

import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class GameComponentsTest {

	/**
	 * The component classes whose annotated fields are checked below; a component class missing
	 * from this array is not covered by that test.
	 */
	private static final Class<?>[] COMPONENTS = {AnimationComponent.class, CameraComponent.class, CharacterControllerComponent.class,
			CollisionShapeComponent.class, DefaultPipelineComponent.class, DeferredPipelineComponent.class, Dof6ConstraintComponent.class,
			HingeConstraintComponent.class, ModelComponent.class, OmniLightComponent.class, RigidBodyComponent.class};

	/**
	 * The fields the world editor lists for a component class, by name, with their shown names: the
	 * public fields of the serializer that carry {@link SerializableField}.
	 */
	private static TreeMap<String, SerializableField> editorFields(Class<?> componentClass) {
		final FieldExtractor<?> extractor = new FieldExtractor<>(componentClass);
		final ISerializer<?> serializer = extractor.getSerializer();
		final TreeMap<String, SerializableField> fields = new TreeMap<>();
		for (int i = 0; i < serializer.getNumFields(); i++) {
			final String name = serializer.getFieldName(i);
			// The serializer only gives names, so each name is mapped back to the extractor's
			// reflective field to read the annotation; fields without SerializableField are left
			// out, as the editor leaves them out.
			final SerializableField a = extractor.getField(extractor.getFieldIndex(name)).getAnnotation(SerializableField.class);
			if (a != null) {
				fields.put(name, a);
			}
		}
		// A TreeMap keeps the names in alphabetical order, so keySet().toString() does not depend
		// on the order in which the fields are declared.
		return fields;
	}

	@Test
	public void editorAndAssetsReadTheAnnotatedFields() throws Exception {
		final TreeMap<String, SerializableField> camera = editorFields(CameraComponent.class);
		// Alphabetical order, not declaration order: fov, then zFar, then zNear.
		assertEquals("[fov, zFar, zNear]", camera.keySet().toString());
		assertEquals("Field of view", camera.get("fov").value());
		final Range range = CameraComponent.class.getField("fov").getAnnotation(Range.class);
		assertEquals(1, range.min());
		assertEquals(179, range.max());

		// values stored in a component asset are set through the serializer into a fresh component
		final ComponentAsset asset = new ComponentAsset(CameraComponent.class.getName());
		final CameraComponent c = (CameraComponent) asset.alloc();
		// Sets the value by name through the serializer, the path stored asset values take, then
		// reads the public field directly to show that both reach the same storage.
		FieldExtractor.serializerOf(CameraComponent.class).setField(c, "fov", 60f);
		assertEquals(60f, c.fov, 0f);

		for (Class<?> cls : COMPONENTS) {
			// every annotated field is one the editor and the asset can reach
			final TreeMap<String, SerializableField> declared = new TreeMap<>();
			// Walks up to Object so that annotated fields inherited from superclasses count too;
			// the serializer of the subclass must also report those fields.
			for (Class<?> k = cls; k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					final SerializableField a = f.getAnnotation(SerializableField.class);
					if (a != null) {
						// An annotated field that is not public, or is static or final, fails here
						// with the field's signature as the message, because the serializer could
						// not set it on each instance.
						assertTrue(f.toString(), Modifier.isPublic(f.getModifiers()) && (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0);
						declared.put(f.getName(), a);
					}
				}
			}
			// Compares whole maps, so an extra name, a missing name or a differing annotation
			// value all fail, and the message names the class.
			assertEquals(cls.getName(), declared, editorFields(cls));
			if (!Modifier.isAbstract(cls.getModifiers())) {
				// Each concrete component must be creatable from its class name alone, as an asset
				// creates it.
				assertNotNull(cls.getName(), new ComponentAsset(cls.getName()).alloc());
			}
		}
	}

	@Test
	public void cameraIsPlacedByItsGameObject() {
		final GameObject parent = new GameObject();
		final GameObject o = new GameObject();
		parent.addChild(o);
		final Transform pt = new Transform();
		pt.setPosition(new Vec3(0, 2, 0));
		// Rotates the parent a quarter turn about y (y and w both sqrt(0.5)) and lifts it by 2 in
		// y, so the child's local and world values differ.
		pt.setRotation(new Quat(0, (float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5)));
		parent.setTransform(pt);
		final CameraComponent camera = new CameraComponent();
		o.addComponent(camera);
		camera.init(o);

		final Transform eye = new Transform();
		eye.setPosition(new Vec3(5, 1, -3));
		final Mat4x4 view = eye.getLookAtMatrix(new Mat4x4());
		// setLookAt must undo the parent's translation and rotation: the child's world position
		// then lands on the eye (5, 1, -3), and reading the look-at back returns the same matrix
		// within 1e-4.
		camera.setLookAt(view);
		assertClose(new Vec3(5, 1, -3), o.getWorldTransform(new Transform()).getPosition(new Vec3()));
		assertArrayEquals(view.m, camera.getLookAt(new Mat4x4()).m, 1e-4f);
	}

	@Test
	public void lightFollowsItsRunningGameObject() {
		final OmniLightComponent light = new OmniLightComponent();
		final GameObject o = new GameObject();
		final Transform t = new Transform();
		t.setPosition(new Vec3(1, 2, 3));
		o.setTransform(t);
		o.addComponent(light);
		// The loader adds the object to the scene graph when the game loads the screen, so the
		// light is placed by the update that follows.
		final GameScreen screen = new GameScreen("level", s -> s.getSceneGraph().addChild(o));
		final Game game = new Game(screen);
		// A null input is allowed: the screen skips input processing but still updates the lights
		// of the running objects, giving a point position with w 1.
		game.update(null);
		assertEquals(new Vec4(1, 2, 3, 1), light.light.getPositionOrDirection());

		t.setPosition(new Vec3(4, 0, 0));
		o.setTransform(t);
		game.update(null);
		assertEquals(new Vec4(4, 0, 0, 1), light.light.getPositionOrDirection());

		o.destroyNow();
		// After destruction the light is expected back at the origin, still with w 1.
		assertEquals(new Vec4(0, 0, 0, 1), light.light.getPositionOrDirection());
	}

	@Test
	public void uiStopsTakingTheGamesInputWhenItsObjectIsDestroyed() {
		final List<Object> listeners = new ArrayList<>();
		// A scene component that records listeners: calls whose name starts with add store their
		// first argument, and calls starting with remove take it out again.
		final Object component = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {com.ixledex.scene.IComponent.class},
				(p, m, a) -> m.getName().startsWith("add") ? listeners.add(a[0]) : m.getName().startsWith("remove") && listeners.remove(a[0]));
		// The scene target only answers getComponent, with the recording component; every other
		// method returns null.
		final ISceneTarget target = (ISceneTarget) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISceneTarget.class},
				(p, m, a) -> m.getName().equals("getComponent") ? component : null);
		final GameObject hud = new GameObject();
		hud.addComponent(new UiComponent());
		final GameScreen screen = new GameScreen("level", s -> s.getSceneGraph().addChild(hud));
		final Game game = new Game(screen);
		// The target is set before the first update, so the UI finds a scene component to register
		// with.
		game.init(target);
		game.update(null);
		assertEquals("key, mouse, motion, wheel and focus", 5, listeners.size());

		// the screen goes on without the object and its UI
		hud.destroyNow();
		game.update(null);
		// Destroying the object must take out all five listeners, not only some of them.
		assertEquals(Collections.emptyList(), listeners);
	}

	/**
	 * A unit sphere at the origin, drawn 2 along z of its game object.
	 */
	static final class Ball implements ICullableNode {
		@Override
		public IVolume<?> getVolume(int options) {
			final IVolume<?> sphere = new Sphere(new Vec3(), 1);
			// With the oriented flag the bare unit sphere is returned; otherwise the sphere is
			// wrapped with the matrix that moves it 2 along z, so the two volumes in the test
			// below have different centres.
			return VolumeOptions.hasOrientedFlag(options) ? sphere : OrientedVolume.of(sphere, getMatrix(new Mat4x4()));
		}

		@Override
		public Mat4x4 getMatrix(Mat4x4 out) {
			final Transform t = new Transform();
			t.setPosition(new Vec3(0, 0, 2));
			return t.getMatrix(out);
		}

		@Override
		public Iterable<? extends ICullable> getCullableNodes() {
			return Collections.emptyList();
		}

		@Override
		public boolean isCulled() {
			return false;
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public void setCulled(boolean culled) {
		}
	}

	@Test
	public void renderableVolumeIsInWorldSpaceUnlessOriented() {
		final RenderableComponent renderable = new RenderableComponent() {
			final Ball ball = new Ball();

			@Override
			public ICullableNode getRenderable() {
				return ball;
			}

			@Override
			public void update(long deltaTime) {
			}
		};
		final GameObject parent = new GameObject();
		final GameObject o = new GameObject();
		parent.addChild(o);
		final Transform t = new Transform();
		t.setPosition(new Vec3(10, 0, 0));
		// a quarter turn about y takes z to x
		t.setRotation(new Quat(0, (float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5)));
		parent.setTransform(t);
		o.addComponent(renderable);
		renderable.init(o);

		final int sphere = VolumeOptions.axisAligned(VolumeType.SPHERE);
		// Axis-aligned: the ball's offset (0, 0, 2) turned a quarter about y becomes (2, 0, 0),
		// and the parent's translation of 10 in x gives (12, 0, 0).
		assertClose(new Vec3(12, 0, 0), center(renderable.getVolume(sphere)));
		// With the oriented flag the game object's transform is left out, so only the ball's own
		// offset (0, 0, 2) shows.
		assertClose(new Vec3(0, 0, 2), center(renderable.getVolume(VolumeOptions.withOrientedFlag(sphere))));

		assertTrue(renderable.isVisible());
		parent.setNodeVisible(false);
		// Visibility follows the node visibility of an ancestor, not only of the object itself.
		assertFalse(renderable.isVisible());
	}

	private static Vec3 center(IVolume<?> volume) {
		// Both volumes are expected to be an OrientedVolume around a Sphere; any other volume type
		// fails here with a ClassCastException.
		return ((Sphere) ((OrientedVolume<?>) volume).getAxisAlignedVolume()).getCenter(new Vec3());
	}

	static void assertClose(Vec3 expected, Vec3 actual) {
		// Compares by distance within 1e-4, so rounding from the quaternion's square roots does
		// not fail the check.
		assertTrue(expected + " != " + actual, expected.distance(actual) < 1e-4f);
	}
}
