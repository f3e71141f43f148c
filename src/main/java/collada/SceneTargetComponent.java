/*
 * Adapts an Android scene target to the IComponent interface. Every listener add, remove and get
 * call goes to the event processor fetched from the target through
 * SceneTarget_android.eventsProcessor. Location and size map to the target's app location and app
 * size. getAwtCanvas returns null and requestFocus does nothing.
 */
package collada;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.target.android.SceneTarget_android;

public final class SceneTargetComponent implements IComponent {
	/**
	 * The only state held; every call reads from or writes to this target.
	 */
	private SceneTarget_android target;
	
    public SceneTargetComponent(SceneTarget_android t) {
    	target = t;
    }
	
    @Override
    public final void addFocusListener(FocusListener l) {
    	// The processor is looked up on each call rather than cached, so the component always uses
    	// whichever processor the target holds at that moment.
    	SceneTarget_android.eventsProcessor(target).addFocusListener(l);
    }

    @Override
    public final void addKeyListener(KeyListener l) {
    	SceneTarget_android.eventsProcessor(target).addKeyListener(l);
    }

    @Override
    public final void addMouseListener(MouseListener l) {
    	SceneTarget_android.eventsProcessor(target).addMouseListener(l);
    }

    @Override
    public final void addMouseMotionListener(MouseMotionListener l) {
    	SceneTarget_android.eventsProcessor(target).addMouseMotionListener(l);
    }

    @Override
    public final void addMouseWheelListener(MouseWheelListener l) {
    	SceneTarget_android.eventsProcessor(target).addMouseWheelListener(l);
    }
    
    @Override
    public final Object getAwtCanvas() {
    	// No AWT canvas is available for this target, so callers get null.
    	return null;
    }

    @Override
    public final Iterable<FocusListener> getFocusListeners() {
    	// The listener lists are whatever the processor returns; nothing is filtered or added
    	// here.
    	return SceneTarget_android.eventsProcessor(target).getFocusListeners();
    }

    @Override
    public final Iterable<KeyListener> getKeyListeners() {
    	return SceneTarget_android.eventsProcessor(target).getKeyListeners();
    }
    
    @Override
    public final Point getLocationOnScreen() {
    	// The reported screen location is the target's app location, passed through without any
    	// conversion.
    	return target.getAppLocation();
    }

    @Override
    public final Iterable<MouseListener> getMouseListeners() {
    	return SceneTarget_android.eventsProcessor(target).getMouseListeners();
    }

    @Override
    public final Iterable<MouseMotionListener> getMouseMotionListeners() {
    	return SceneTarget_android.eventsProcessor(target).getMouseMotionListeners();
    }

    @Override
    public final Iterable<MouseWheelListener> getMouseWheelListeners() {
    	return SceneTarget_android.eventsProcessor(target).getMouseWheelListeners();
    }
    
    @Override
    public final Size getSize() {
    	// Returns the target's app size directly; setSize below writes the same property.
    	return target.getAppSize();
    }

    @Override
    public final void removeFocusListener(FocusListener l) {
    	// Removal, like addition, goes to the processor as it is fetched now, so listeners added
    	// before the target's processor changed are not reached here.
    	SceneTarget_android.eventsProcessor(target).removeFocusListener(l);
    }

    @Override
    public final void removeKeyListener(KeyListener l) {
    	SceneTarget_android.eventsProcessor(target).removeKeyListener(l);
    }

    @Override
    public final void removeMouseListener(MouseListener l) {
    	SceneTarget_android.eventsProcessor(target).removeMouseListener(l);
    }

    @Override
    public final void removeMouseMotionListener(MouseMotionListener l) {
    	SceneTarget_android.eventsProcessor(target).removeMouseMotionListener(l);
    }

    @Override
    public final void removeMouseWheelListener(MouseWheelListener l) {
    	SceneTarget_android.eventsProcessor(target).removeMouseWheelListener(l);
    }

    /**
     * Does nothing; focus is never requested from the target through this component.
     */
    @Override
    public final void requestFocus() {
    }

    @Override
    public final void setSize(int w, int h) {
    	// Wraps the width and height in a new Size and stores it as the target's app size; no
    	// range check is made here.
    	target.setAppSize(new Size(w, h));
    }
}
