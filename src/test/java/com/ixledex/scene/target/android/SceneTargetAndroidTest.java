/*
 * Runs SceneTarget_android under Robolectric on a GLSurfaceView. The tests check how Android
 * touches become pointer input and picking events, and how the surface callbacks start the scene,
 * run queued GL actions and reinitialize it after a new surface. They also check how a loader loop
 * moves loading onto its own thread. The scene subclass logs init and contextLost, so a test can
 * see the order in which the target calls them.
 */
package com.ixledex.scene.target.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.opengl.helper.AsyncGL;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.opengl.helper.LoaderGL;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneTargetAndroidTest {

	/**
	 * Robolectric supplies the application context the view needs.
	 */
	private final GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
	private final SceneTarget_android target = new SceneTarget_android(view);
	private final List<String> log = new ArrayList<>();

	/** A scene that notes what its target calls. */
	private final Scene scene = new Scene(target) {
		@Override
		public void init(IGLApi gl) {
			log.add("init");
			super.init(gl);
		}

		@Override
		public void onContextLost(IGLApi gl) {
			log.add("contextLost");
			super.onContextLost(gl);
		}
	};

	private void touch(int action, long time, int x, int y) {
		// Down time 0, then the event time, action and position with no meta state; the event
		// times tell a quick second tap from a later one.
		target.getEvents().onTouch(view, MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/** Starts the target as the activities and the GL thread do, on a 320x200 surface. */
	private void start() {
		target.init(scene, null, null);
		// The viewport becomes 320 × 200, so a touch at y 50 from the top is at y 150 from the
		// bottom in GL.
		target.onSurfaceChanged(null, 320, 200);
		target.onSurfaceCreated(null, null);
	}

	@Test
	public void touchInputBecomesPickingEvents() {
		start();
		RecordingGL fake = new RecordingGL();
		IGLApi api = fake.api(target);
		Object a = "a", b = "b";
		List<String> picks = new ArrayList<>();
		// Filled with the colour ids the picker gives a and b while it draws the objects; the
		// pixel callback below writes them back.
		int[] colors = new int[2];
		Picker picker = new Picker(new Pickable() {
			// Each callback appends a line to picks, so the order of events and results is checked
			// at the end.
			public boolean pickEvent(IGLApi gl, PickingEvent event, Area area) {
				picks.add(event + " " + area.x + "," + area.y + " " + area.width + "x" + area.height);
				return true;
			}

			public void renderObjects(IGLApi gl, SceneView sceneView, Picker p) {
				colors[0] = p.getColorId(a);
				colors[1] = p.getColorId(b);
			}

			public void processPicked(IGLApi gl, PickingEvent event, Area area, Object picked, Set<Object> all) {
				picks.add("picked " + picked + " of " + all);
			}

			public void pickMissed(IGLApi gl, PickingEvent event, Area area) {
				picks.add("missed");
			}
		});
		scene.getSceneView().addPicker(picker);
		// the read pixels show b in the first and a in the second pixel
		fake.pixels = buffer -> {
			for (int i = 0; i < 3; ++i) {
				// Writes each id's bytes from bits 16, 8 and 0 as red, green and blue of RGBA
				// pixel 0 (b) and pixel 1 (a).
				buffer.put(i, (byte) (colors[1] >> (16 - 8 * i)));
				buffer.put(4 + i, (byte) (colors[0] >> (16 - 8 * i)));
			}
		};

		// a tap: pointer y turned upwards, a 3x3 pixel point read
		touch(MotionEvent.ACTION_DOWN, 1000, 100, 50);
		touch(MotionEvent.ACTION_UP, 1050, 100, 50);
		scene.render(api);
		// 6408 and 5121 are GL_RGBA and GL_UNSIGNED_BYTE; the 3 × 3 read centred on (100, 150)
		// starts at (99, 149).
		assertTrue(fake.calls.contains("glReadPixels 99 149 3 3 6408 5121 buf"));
		scene.render(api);
		// a second tap soon after: a double click
		touch(MotionEvent.ACTION_DOWN, 1200, 100, 50);
		touch(MotionEvent.ACTION_UP, 1250, 100, 50);
		// Soon after the first tap, this tap reports a DoubleLeftClick.
		scene.render(api);
		// a drag: press, move, release give the dragged rectangle
		touch(MotionEvent.ACTION_DOWN, 5000, 100, 50);
		scene.render(api);
		touch(MotionEvent.ACTION_MOVE, 5100, 140, 80);
		scene.render(api);
		touch(MotionEvent.ACTION_UP, 5200, 140, 80);
		scene.render(api);
		// The drag from (100, 50) to (140, 80), with y flipped, becomes the rectangle from (100,
		// 120) of 40 × 30 pixels.
		assertTrue(fake.calls.contains("glReadPixels 100 120 40 30 6408 5121 buf"));
		// nothing drawn where read
		fake.pixels = null;
		// (10, 10) is (10, 190) with y flipped; with no pixels written the read holds no id, so
		// the pick misses.
		touch(MotionEvent.ACTION_DOWN, 9000, 10, 10);
		touch(MotionEvent.ACTION_UP, 9050, 10, 10);
		// In the 3 × 3 read the centre is pixel (1, 1): a's pixel (1, 0) is 1 away and b's pixel
		// (0, 0) about 1.4, so a is picked. In the rectangle, b's pixel is at the corner.
		scene.render(api);

		// the object nearest to the point or the rectangle's corner is picked; a press has the
		// hover pick at its point first
		assertEquals(List.of("LeftClick 100,150 0x0", "picked a of [b, a]",
				"DoubleLeftClick 100,150 0x0", "picked a of [b, a]",
				"Move 100,150 0x0", "picked a of [b, a]", "LeftPress 100,150 0x0", "picked a of [b, a]",
				"Drag 100,120 40x30", "picked b of [b, a]",
				"Area 100,120 40x30", "picked b of [b, a]",
				"LeftClick 10,190 0x0", "missed"), picks);
	}

	@Test
	public void aFingerPutDownElsewhereHasNotDragged() {
		start();
		IGLApi api = new RecordingGL().api(target);
		touch(MotionEvent.ACTION_DOWN, 1000, 10, 10);
		touch(MotionEvent.ACTION_UP, 1050, 10, 10);
		scene.render(api);
		touch(MotionEvent.ACTION_DOWN, 3000, 200, 150);
		scene.render(api);
		// Putting the finger down far from where it was lifted is not a drag from the old
		// position.
		assertEquals(new Point(0, 0), scene.getInput().getPointerDrag(0));
		// moved while held, it has
		touch(MotionEvent.ACTION_MOVE, 3100, 230, 140);
		scene.render(api);
		// The drag is in touch coordinates, y not flipped: (230 - 200, 140 - 150).
		assertEquals(new Point(30, -10), scene.getInput().getPointerDrag(0));
	}

	@Test
	public void surfaceCallbacksRunTheSceneAndItsQueuedActions() {
		// Only init here, so the surface callbacks below come one at a time.
		target.init(scene, null, null);
		AsyncGL async = new AsyncGL();
		List<IGLApi> rendered = new ArrayList<>();
		// Every frame records the GL api it got and runs the actions posted to async.
		scene.getSceneView().setRenderable((gl, sceneView) -> {
			rendered.add(gl);
			async.update(gl);
		});
		// Both actions are posted before any surface exists, so they wait for the first frame.
		async.runInGLContext(gl -> log.add("action 1"));
		async.runInGLContext(gl -> {
			log.add("action 2");
			async.runInGLContext(g -> log.add("action 3"));
		});

		// Before onSurfaceChanged and onSurfaceCreated a frame renders nothing.
		target.onDrawFrame(null);
		assertTrue("no frame before the surface", rendered.isEmpty());
		target.onSurfaceChanged(null, 320, 200);
		assertEquals(new Viewport(0, 0, 320, 200), scene.getSceneView().getViewport());
		// The target's component takes the surface size too.
		assertEquals(320, target.getComponent().getSize().width);
		target.onSurfaceCreated(null, null);
		assertTrue(target.getRenderLoop().isStarted());
		target.onDrawFrame(null);
		// one posted on the GL thread runs at once, so that the thread may wait for it
		assertEquals(List.of("init", "action 1", "action 2", "action 3"), log);
		// The renderable gets the target's own GL api.
		assertSame(target.getGLApi(), rendered.get(0));
		target.onDrawFrame(null);
		// a new surface: the scene is told the context was lost, then initialized again
		target.onSurfaceCreated(null, null);
		// A second onSurfaceCreated logs contextLost then init and renders nothing, so only two
		// frames are recorded.
		assertEquals(List.of("contextLost", "init"), log.subList(log.size() - 2, log.size()));
		assertEquals(2, rendered.size());
	}

	@Test
	public void loaderLoopRunsLoadingOnItsOwnThread() throws Exception {
		target.init(scene, null, null);
		IGLApi api = target.getGLApi();
		// a loader context as EglLoaderContext makes one, its EGL part left out
		List<String> loopLog = Collections.synchronizedList(new ArrayList<>());
		// onStart and onEnd run on the loop's thread, as the logged isCurrentThread values show;
		// onStart returns the api the loop runs actions with.
		LoaderLoop loop = new LoaderLoop(new LoaderLoop.ILoopable() {
			public IGLApi onStart() {
				loopLog.add("start " + LoaderLoop.isCurrentThread());
				return api;
			}

			public void onEnd() {
				loopLog.add("end " + LoaderLoop.isCurrentThread());
			}
		});
		// Forwards every call to the loop.
		IGLLoaderContext loader = new IGLLoaderContext() {
			public boolean isRunning() { return loop.isRunning(); }
			public void runInGLContext(GLAction action) { loop.runInGLContext(action); }
			public void start() { loop.start(); }
			public void stop() { loop.stop(); }
		};
		// Once installed, LoaderGL hands loads to this context instead of running them at once.
		SceneTarget_android.setLoaderContext(target, loader);
		loader.start();

		LinkedBlockingQueue<Object[]> ran = new LinkedBlockingQueue<>();
		// The first load throws; the loop still runs the second one.
		LoaderGL.loadInGLContext(api, gl -> {
			throw new IllegalStateException("a failing load is logged");
		});
		LoaderGL.loadInGLContext(api, gl -> ran.add(new Object[] { Thread.currentThread(), gl.getGL(), LoaderLoop.isCurrentThread() }));
		// Waits up to 10 seconds for the loader thread; a null result fails the next line.
		Object[] loaded = ran.poll(10, TimeUnit.SECONDS);
		assertNotSame(Thread.currentThread(), loaded[0]);
		// The action's gl wraps a different GL object than api, though onStart returned api.
		assertNotSame("the loader thread has its own GL", api.getGL(), loaded[1]);
		assertEquals(Boolean.TRUE, loaded[2]);
		assertFalse(LoaderLoop.isCurrentThread());

		// the context goes as SceneContextFactory.destroyContext ends it
		SceneTarget_android.setLoaderContext(target, null);
		// Stopping runs onEnd on the loop thread and ends the loop.
		loader.stop();
		assertFalse(loader.isRunning());
		assertEquals(List.of("start true", "end true"), loopLog);
		// without a loader, loading runs at once
		LoaderGL.loadInGLContext(api, gl -> ran.add(new Object[] { Thread.currentThread(), gl.getGL() }));
		// poll() needs no wait, as the action has already run on this thread.
		loaded = ran.poll();
		assertSame(Thread.currentThread(), loaded[0]);
		assertSame(api.getGL(), loaded[1]);
	}
}
