/*
 * Runs Game through whole updates and renders with a recording Sandbox that collects reported
 * exceptions and counts exit calls. screen builds a GameScreen whose loader logs the load and adds
 * one object holding a Rec, so the log shows when a screen is loaded, started and ended. The tests
 * follow screen switching and exit, and the order of tasks, inputs and script updates within one
 * update. They also cover services granted through RequireService, and messages that call receiver
 * methods by name.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.gamekit.GameObjectTest.Rec;
import com.ixledex.gamekit.GameObjectTest.RecScript;
import com.ixledex.gamekit.annotation.RequireService;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.util.Reflection;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameTest {

	/**
	 * Both flags answer true. onException keeps each error and exit only counts its calls, so a
	 * test can check that the game exits exactly once.
	 */
	static final class Sandbox implements IGameSandbox {
		final List<Throwable> errors;
		int exits;

		Sandbox(List<Throwable> errors) {
			this.errors = errors;
		}

		@Override
		public boolean isClearBuffers() {
			return true;
		}

		@Override
		public boolean isUseCamera() {
			return true;
		}

		@Override
		public void onException(Throwable t) {
			errors.add(t);
		}

		@Override
		public void exit() {
			exits++;
		}
	}

	private static GameScreen screen(String name, List<String> log) {
		return new GameScreen(name, s -> {
			log.add("load " + name);
			final GameObject o = new GameObject();
			o.addComponent(new Rec(name, log));
			s.getSceneGraph().addChild(o);
		});
	}

	private static List<String> take(List<String> log) {
		final List<String> copy = new ArrayList<>(log);
		log.clear();
		return copy;
	}

	@Test
	public void gameSwitchesScreensAndEndsThem() {
		final List<String> log = new ArrayList<>();
		final GameScreen a = screen("a", log);
		final GameScreen b = screen("b", log);
		final Sandbox sandbox = new Sandbox(new ArrayList<>());
		final Game game = new Game(a);
		game.init(null);
		game.setSandbox(sandbox);

		// The first update loads a and starts its object's component.
		game.update(null);
		assertEquals(Arrays.asList("load a", "a.init", "a.start", "a.activate"), take(log));
		assertSame(game, a.getGame());

		// The next screen is loaded and started at the following update, while a stays alive until
		// a render.
		game.setNextScreen(b);
		game.update(null);
		assertEquals(Arrays.asList("load b", "b.init", "b.start", "b.activate"), take(log));
		// the screen left is ended at the next render, where the GL api is at hand
		game.render(null);
		assertEquals(Arrays.asList("a.deactivate", "a.destroy"), take(log));
		assertNull(a.getGame());
		// Ending a also empties its scene graph and detaches it from the game.
		assertEquals(0, a.getSceneGraph().getNumChilds());

		game.update(null);
		assertTrue(log.isEmpty());

		// After an exit request, update does no more screen work. The first render ends b, and
		// exit is called only once over the two renders.
		game.requestExit();
		game.update(null);
		assertTrue(log.isEmpty());
		game.render(null);
		game.render(null);
		assertEquals(Arrays.asList("b.deactivate", "b.destroy"), take(log));
		assertEquals(1, sandbox.exits);
		assertTrue(sandbox.errors.isEmpty());
	}

	@Test
	public void updateRunsTasksThenScriptsInOrder() {
		final List<String> log = new ArrayList<>();
		// Every method of this IInput returns null; processInputs checks only its identity.
		final IInput input = (IInput) Proxy.newProxyInstance(IInput.class.getClassLoader(), new Class<?>[] {IInput.class},
				(proxy, method, args) -> null);
		final GameObject on = new GameObject();
		final GameObject off = new GameObject();
		// off is inactive before the screen loads, so its components are initialized and started
		// but never activated or updated.
		off.setNodeActive(false);
		final RecScript disabled = new RecScript("disabled", log);
		// A disabled script still goes through init, start and activate, but gets no input or
		// update calls.
		disabled.setEnabled(false);
		on.addComponent(disabled);
		final GameScreen screen = new GameScreen("level", s -> {
			s.getSceneGraph().addChild(on);
			s.getSceneGraph().addChild(off);
		});
		for (GameObject o : new GameObject[] {on, off}) {
			final String name = o == on ? "on" : "off";
			o.addComponent(new RecScript(name, log) {
				@Override
				public void start() {
					super.start();
					// Tasks queued while starting run after the synchronize, in order, and before
					// any script input.
					screen.invokeAfterSynchronize(() -> log.add(name + ".task"));
				}

				@Override
				public void processInputs(IInput in) {
					assertSame(input, in);
					log.add(name + ".input");
				}

				@Override
				public void update(long deltaTime) {
					log.add(name + ".update");
				}

				@Override
				public void updateEnd(long deltaTime) {
					log.add(name + ".updateEnd");
				}
			});
		}
		final Game game = new Game(screen);
		game.setSandbox(new Sandbox(new ArrayList<>()));
		game.init(null);
		game.update(input);
		assertEquals(Arrays.asList("disabled.init", "on.init", "disabled.start", "on.start", "disabled.activate", "on.activate",
				"off.init", "off.start", "on.task", "off.task", "on.input", "on.update", "on.updateEnd"), take(log));
		game.update(input);
		// The second update starts nothing and runs no task again. Only the per-frame calls of the
		// enabled script on the active object remain.
		assertEquals(Arrays.asList("on.input", "on.update", "on.updateEnd"), take(log));
	}

	static class Score implements IService {
	}

	static class Sound implements IService {
	}

	/**
	 * Score is the only service ScoreScript may fetch.
	 */
	@RequireService(Score.class)
	static class ScoreScript extends ScriptComponent {
		Score score;
		Throwable unlisted;

		@Override
		public void start() {
			score = getService(Score.class);
			// Sound is registered with the game but not listed here, so getService throws
			// IllegalArgumentException, which is kept for the check.
			try {
				getService(Sound.class);
			} catch (IllegalArgumentException e) {
				unlisted = e;
			}
		}
	}

	static class BonusScript extends ScoreScript {
	}

	static class PlainScript extends ScriptComponent {
		@Override
		public void start() {
			// Without RequireService this call throws. The game reports it through the sandbox,
			// with the IllegalArgumentException as its cause.
			getService(Score.class);
		}
	}

	@Test
	public void scriptsGetTheServicesTheirAnnotationLists() {
		final ScoreScript script = new ScoreScript();
		final BonusScript bonus = new BonusScript();
		final GameObject o = new GameObject();
		o.addComponent(script);
		o.addComponent(bonus);
		o.addComponent(new PlainScript());
		final GameScreen screen = new GameScreen("level", s -> s.getSceneGraph().addChild(o));
		final List<Throwable> errors = new ArrayList<>();
		final Game game = new Game(screen);
		game.setSandbox(new Sandbox(errors));
		final Score score = new Score();
		// The services are added before the first update, which is when start runs.
		game.addService(score);
		game.addService(new Sound());
		game.update(null);

		assertSame(score, script.score);
		assertTrue(script.unlisted != null);
		// the annotation is inherited
		assertSame(score, bonus.score);
		// a script without the annotation gets none
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getCause() instanceof IllegalArgumentException);
	}

	static class Door {
		final List<String> log = new ArrayList<>();

		// the world editor offers every method without parameters, of any access
		void open() {
			log.add("open");
		}

		/**
		 * This one-argument overload is the method that send("key") reaches.
		 */
		public void open(String by) {
			log.add("open by " + by);
		}

		public void fail() {
			throw new IllegalStateException("stuck");
		}
	}

	@Test
	public void messagesCallTheirReceiversByName() throws Exception {
		final Door door = new Door();
		final Door other = new Door();
		// as the message editor checks a receiver before it makes one
		Reflection.getMethod(Door.class, "open");
		final Message message = new Message(new MessageReceiver[] {new MessageReceiver(door, "open"), new MessageReceiver(other, "open")});
		// send() calls open() on every receiver in the array, and send("key") calls open("key").
		message.send();
		message.send("key");
		assertEquals(Arrays.asList("open", "open by key"), door.log);
		assertEquals(Arrays.asList("open", "open by key"), other.log);

		try {
			// An exception from the receiver's method comes out of send as an
			// IllegalStateException with the message "stuck".
			new Message(new MessageReceiver[] {new MessageReceiver(door, "fail")}).send();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("stuck", e.getMessage());
		}
		try {
			// A receiver that names a method Door lacks is made without error, and fails only when
			// receive is called, also with IllegalStateException.
			new MessageReceiver(door, "close").receive();
			fail();
		} catch (IllegalStateException e) {
			// no such method
		}
	}
}
