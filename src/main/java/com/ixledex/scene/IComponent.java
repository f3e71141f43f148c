/*
 * Gives a scene target the on-screen surface it draws on. For each kind of input (focus, key,
 * mouse, motion and wheel) listeners can be added, listed and removed. The surface reports where
 * it is on screen and how big it is, can be resized, and can ask for focus. Scene adds its input
 * gatherer through the add methods. SceneView reads the height from getSize to turn the pointer's
 * y so that it goes up.
 */
package com.ixledex.scene;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The on-screen component a scene target renders to: its input listeners, its place and its size.
 */
public interface IComponent {

	void addFocusListener(FocusListener l);

	void addKeyListener(KeyListener l);

	void addMouseListener(MouseListener l);

	void addMouseMotionListener(MouseMotionListener l);

	void addMouseWheelListener(MouseWheelListener l);

	/** @return the AWT canvas of the component, or null where there is none */
	Object getAwtCanvas();

	Iterable<FocusListener> getFocusListeners();

	Iterable<KeyListener> getKeyListeners();

	Point getLocationOnScreen();

	Iterable<MouseListener> getMouseListeners();

	Iterable<MouseMotionListener> getMouseMotionListeners();

	Iterable<MouseWheelListener> getMouseWheelListeners();

	Size getSize();

	void removeFocusListener(FocusListener l);

	void removeKeyListener(KeyListener l);

	void removeMouseListener(MouseListener l);

	void removeMouseMotionListener(MouseMotionListener l);

	void removeMouseWheelListener(MouseWheelListener l);

	void requestFocus();

	void setSize(int width, int height);
}
