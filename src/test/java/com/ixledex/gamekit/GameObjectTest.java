/*
 * Checks the life cycle a GameObject drives on its components: init, start, activate, deactivate
 * and destroy. The calls come as a GameScreen's scene graph synchronizes, and as objects are made
 * inactive, gain or lose components, or are destroyed and added again. Rec and RecScript append
 * "name.call" entries to one shared list. take hands back what was logged since its last call and
 * clears the list, so each assertion sees the calls of one step only. The tests also check that
 * errors from a component go to the game's sandbox, and that world transforms compose a parent's
 * transform with the child's.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameObjectTest {

	/**
	 * Writes each life cycle call as "name.call".
	 */
	static class Rec implements IComponent {
		final String name;
		final List<String> log;
		GameObject gameObject;

		Rec(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		@Override
		public GameObject getGameObject() {
			return gameObject;
		}

		@Override
		public void init(GameObject gameObject) {
			this.gameObject = gameObject;
			log.add(name + ".init");
		}

		@Override
		public void start() {
			log.add(name + ".start");
		}

		@Override
		public void onActivate() {
			log.add(name + ".activate");
		}

		@Override
		public void onDeactivate() {
			log.add(name + ".deactivate");
		}

		@Override
		public void onDestroy() {
			log.add(name + ".destroy");
			gameObject = null;
		}
	}

	/**
	 * A script component: its init takes no object, so getGameObject comes from ScriptComponent,
	 * and onDestroy defers to it after logging.
	 */
	static class RecScript extends ScriptComponent {
		final String name;
		final List<String> log;

		RecScript(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		@Override
		public void init() {
			log.add(name + ".init");
		}

		@Override
		public void start() {
			log.add(name + ".start");
		}

		@Override
		public void onActivate() {
			log.add(name + ".activate");
		}

		@Override
		public void onDeactivate() {
			log.add(name + ".deactivate");
		}

		@Override
		public void onDestroy() {
			log.add(name + ".destroy");
			super.onDestroy();
		}
	}

	/**
	 * The list is copied first and then cleared, because the components hold the same list
	 * instance and keep writing to it.
	 */
	private static List<String> take(List<String> log) {
		final List<String> copy = new ArrayList<>(log);
		log.clear();
		return copy;
	}

	@Test
	public void componentsStartWhenTheObjectJoinsAGameScreen() {
		final List<String> log = new ArrayList<>();
		final GameObject parent = new GameObject();
		final GameObject child = new GameObject();
		parent.addChild(child);
		final RecScript s = new RecScript("s", log);
		parent.addComponent(s);
		parent.addComponent(new Rec("a", log));
		child.addComponent(new Rec("c", log));

		// outside a game screen (the edit view) components are left alone
		parent.synchronize();
		assertTrue(log.isEmpty());

		final GameScreen screen = new GameScreen("level", null);
		screen.getSceneGraph().addChild(parent);
		screen.getSceneGraph().synchronize();
		// all components of an object are initialized before any starts; scripts come last
		assertEquals(Arrays.asList("a.init", "s.init", "a.start", "s.start", "a.activate", "s.activate",
				"c.init", "c.start", "c.activate"), take(log));
		// The script reports its object even though its own init was given none.
		assertSame(parent, s.getGameObject());
		assertSame(screen, child.getGameScreen());
		assertTrue(child.isReady());

		// A second synchronize finds everything ready and calls nothing.
		screen.getSceneGraph().synchronize();
		assertTrue(log.isEmpty());
	}

	@Test
	public void activeStateComponentChangesAndDestroy() {
		final List<String> log = new ArrayList<>();
		final GameScreen screen = new GameScreen("level", null);
		final GameObject parent = new GameObject();
		final GameObject child = new GameObject();
		parent.addChild(child);
		screen.getSceneGraph().addChild(parent);
		parent.addComponent(new Rec("a", log));
		final RecScript s = new RecScript("s", log);
		parent.addComponent(s);
		child.addComponent(new Rec("c", log));
		screen.getSceneGraph().synchronize();
		// Drops the start-up calls so that the next assertion sees only the deactivations.
		take(log);

		// an inactive parent deactivates its children too, in reverse order per object
		parent.setNodeActive(false);
		assertFalse(child.isActive());
		// The child turns inactive at once, but the component calls come at the next synchronize.
		screen.getSceneGraph().synchronize();
		assertEquals(Arrays.asList("s.deactivate", "a.deactivate", "c.deactivate"), take(log));

		// a component added while running starts at once, and is activated only when active
		final Rec late = new Rec("late", log);
		parent.addComponent(late);
		assertEquals(Arrays.asList("late.init", "late.start"), take(log));
		parent.setNodeActive(true);
		screen.getSceneGraph().synchronize();
		// Plain components come before scripts, with late after a in the order they were added,
		// and the child's component comes last.
		assertEquals(Arrays.asList("a.activate", "late.activate", "s.activate", "c.activate"), take(log));

		parent.removeComponent(late);
		assertEquals(Arrays.asList("late.deactivate", "late.destroy"), take(log));
		// Removing a component that is no longer there does nothing.
		parent.removeComponent(late);
		assertTrue(log.isEmpty());

		// destroyNow calls the parent's components in reverse order, script first. It detaches
		// parent from its own parent but keeps the child under it.
		parent.destroyNow();
		assertEquals(Arrays.asList("s.deactivate", "s.destroy", "a.deactivate", "a.destroy"), take(log));
		assertNull(parent.getParent());
		assertSame(parent, child.getParent());
		assertFalse(parent.isReady());

		// it can be added and started again
		screen.getSceneGraph().addChild(parent);
		screen.getSceneGraph().synchronize();
		assertEquals(Arrays.asList("a.init", "s.init", "a.start", "s.start", "a.activate", "s.activate"), take(log));
		// After the restart the script is bound to parent again.
		assertSame(parent, s.getGameObject());
	}

	@Test
	public void componentErrorsAreReportedAndTheOthersGoOn() {
		final List<String> log = new ArrayList<>();
		final List<Throwable> errors = new ArrayList<>();
		final GameObject o = new GameObject();
		o.setName("crate");
		final RuntimeException boom = new RuntimeException("boom");
		// Only start throws, so init, activate and the other component's calls still run.
		o.addComponent(new Rec("bad", log) {
			@Override
			public void start() {
				throw boom;
			}
		});
		o.addComponent(new Rec("good", log));
		final GameScreen screen = new GameScreen("level", s -> s.getSceneGraph().addChild(o));
		final Game game = new Game(screen);
		// Errors go to the sandbox's list instead of out of update.
		game.setSandbox(new GameTest.Sandbox(errors));
		// This first update runs the screen's loader, which adds o, and brings its components up.
		game.update(null);

		// 'bad.start' is missing because it threw, yet bad is still activated.
		assertEquals(Arrays.asList("bad.init", "good.init", "good.start", "bad.activate", "good.activate"), log);
		assertEquals(1, errors.size());
		// The error arrives as a GameObjectException that names the object and carries the thrown
		// exception as its cause.
		final GameObjectException e = (GameObjectException) errors.get(0);
		assertSame(o, e.gameObject);
		assertSame(boom, e.getCause());
	}

	@Test
	public void worldTransformComposesTheParents() {
		final GameObject parent = new GameObject();
		final GameObject child = new GameObject();
		parent.addChild(child);
		// No transform has been set yet, so the world matrix is null.
		assertNull(child.getWorldMatrix(new Mat4x4()));

		// parent at (1, 0, 0), turned 90 degrees about z; child 1 along its parent's x
		final float h = (float) Math.sqrt(0.5);
		final Transform pt = new Transform();
		pt.setPosition(new Vec3(1, 0, 0));
		// (0, 0, h, h) is a 90 degree turn about z, with sin 45 and cos 45 on z and w.
		pt.setRotation(new Quat(0, 0, h, h));
		parent.setTransform(pt);
		final Transform ct = new Transform();
		ct.setPosition(new Vec3(1, 0, 0));
		child.setTransform(ct);
		// The child's (1, 0, 0) turns to (0, 1, 0) with the parent and is moved by (1, 0, 0),
		// giving (1, 1, 0).
		assertClose(new Vec3(1, 1, 0), child.getWorldTransform(new Transform()).getPosition(new Vec3()));
		assertClose(new Vec3(1, 1, 0), child.getWorldMatrix(new Mat4x4()).getTranslationWorld(new Vec3()));

		// placing the child in world space sets its local transform through the parent
		final Transform w = new Transform();
		w.setPosition(new Vec3(1, 3, 0));
		child.setWorldTransform(w);
		// (1, 3, 0) less the parent's (1, 0, 0) is (0, 3, 0). Turning that back 90 degrees about z
		// gives the local (3, 0, 0).
		assertClose(new Vec3(3, 0, 0), child.getTransform(new Transform()).getPosition(new Vec3()));
		assertClose(new Vec3(1, 3, 0), child.getWorldTransform(new Transform()).getPosition(new Vec3()));
	}

	static void assertClose(Vec3 expected, Vec3 actual) {
		// Compares within 1e-4 and names both vectors when the check fails.
		assertTrue(expected + " != " + actual, expected.distance(actual) < 1e-4f);
	}
}
