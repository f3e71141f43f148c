/*
 * Edits the keys of one KeyFrame through a slider that picks a key index, a text field for that
 * key's time and a popup list of KeyFrameAction entries. Each edit runs between fireBeforeChange
 * and fireAfterChange. onSizeChange then resets the slider range and selection and ends in
 * onKeyChange, which refreshes the time field. The frame comes from the KeyFrameCallback given to
 * init: get fetches an existing frame, getOrCreate is used before a key is inserted, and onCleared
 * supplies the frame to show once a removal empties it. init needs the bound widgets, since it
 * reads and sets the slider.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

@WidgetXml("/ixledex/tool/ui/widget/keyframe-panel.ui.xml")
public class KeyFramePanel<T extends IData<T>> extends Panel{
	/**
	 * Each constant's toString returns the text of its LangString rather than the constant name.
	 */
	public static enum KeyFrameAction{
		add(TTxt.add),
		duplicate(TTxt.duplicate),
		insertAfter(TTxt.insertAfter),
		insertBefore(TTxt.insertBefore),
		removeSelected(TTxt.removeSelected),
		removeAllExcept(TTxt.removeAllExcept),
		removeAll(TTxt.removeAll)
		;
		private final LangString lang;
		private KeyFrameAction(LangString lang) {
			this.lang = lang;
		}
		
		@Override
		public final String toString() {
			return lang.toString();
		}
	}
	/**
	 * A frame is requested with get when none is shown, with getOrCreate before inserting, and
	 * with onCleared after the shown frame became empty.
	 */
	public static interface KeyFrameCallback<T extends IData<T>>{
		public KeyFrame<T> get();
		public KeyFrame<T> getOrCreate();
		public KeyFrame<T> onCleared();
	}
	@BindToName("keyframe-keyLabel")
	private Label keyLabel;
	@BindToName("keyframe-key")
	private Slider2 key;
	@BindToName("keyframe-keyTimeLabel")
	private Label keyTimeLabel;
	@BindToName("keyframe-keyTime")
	private TextField keyTime;
	@BindToName("keyframe-actionOk")
	private Label actionOk;
	@BindToName("keyframe-actions")
	private List<KeyFrameAction> actions;
	/**
	 * Frame being edited; null until setValues or the callback supplies one.
	 */
	private KeyFrame<T> keyFrame;
	/**
	 * Each listener gets beforeChange and afterChange around every edit of the frame, in
	 * registration order.
	 */
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();
	private Class<T> clazz;
	private PluginTool tool;
	private KeyFrameCallback<T> keyFrameAlloc;
	
	public final void init(PluginTool tool, Class<T> clazz, KeyFrameCallback<T> keyFrameAlloc){
		this.tool = tool;
		this.clazz = clazz;
		this.keyFrameAlloc = keyFrameAlloc;
		// Drops any earlier frame, then asks the callback for an existing frame only, so init
		// alone never creates one. Index -1 is one that getKeyData treats as no key.
		setValues(null);
		getKeyFrame();
		onSizeChange(-1);
	}
	
	public final void doAction(KeyFrameAction a){
		switch (a) {
		case add:
			addKey();
			return;
		case duplicate:
			// An existing but empty frame has nothing to copy, so a fresh key is added. With no
			// frame, duplicatedKey finds no KeyData and shows noTransformSelected.
			if(keyFrame!=null && keyFrame.isEmpty()) addKey();
			else duplicatedKey();
			return;
		case insertAfter:
			insertAfterKey();
			return;
		case insertBefore:
			insertBeforeKey();
			return;
		case removeSelected:
			removeSelectedKey();
			return;
		case removeAllExcept:
			removeAllExceptSelectedKey();
			return;
		case removeAll:
			removeAllKeys();
			return;
		}
		return;
	}
	
	public final void setPopupLocationRef(Widget w){
		actionOk.getPopup().setLocationRefWidget(w);
	}
	
	@BindAutoInit
	public final void widgetAutoInit(){
		bindTo(this);
		keyLabel.setTextObject(TTxt.keys);
		keyTimeLabel.setTextObject(TTxt.time);
		actions.setElements(KeyFrameAction.values());
		actions.setSelectedElement(KeyFrameAction.duplicate);
		setPopupLocationRef(actionOk);
		key.addChangeListener(c->	onKeyChange());
		// Only changes reported while the field is adjusting reach onKeyTimeSet.
		keyTime.addChangeListener(c->{
			if(!keyTime.isValueAdjusting()) return;
			onKeyTimeSet();
		});
		// The popup is forced to the panel's viewport width before it is shown.
		actionOk.addActionListener(a->{
			int width = getViewportInternal().width;
			Widget popup = actionOk.getPopup();
			popup.forceSize(width, 0);
			popup.setVisible(true);
		});
		// Picking an entry is itself the trigger: the popup closes and the chosen action runs at
		// once.
		actions.addActionListener(c->{
			if(!actions.isValueAdjusting()) return;
			actionOk.getPopup().setVisible(false);
			doAction(actions.getSelectedElement());
		});
	}
	
	public final Slider2 getSlider(){
		return key;
	}
	
	private void addKey(){
		fireBeforeChange();
		// genLastTime places the key after the current end, e.g. an end time of 5 gives 6. The new
		// key is then selected as the last index.
		getOrCreateKeyFrame().insert(genLastTime(), newValue());
		fireAfterChange();
		onSizeChange(keyFrame.size()-1);
	}
	
	private void duplicatedKey(){
		KeyData<T> kd = getKeyData();
		if(kd==null){
			tool.getHud().show(TTxt.noTransformSelected);
			return;
		}
		fireBeforeChange();
		getOrCreateKeyFrame().insert(genLastTime(), kd.value.clone());
		fireAfterChange();
		onSizeChange(keyFrame.size()-1);
	}
	
	private void insertAfterKey(){
		// idx becomes the slot after the selected key. Between keys at times 2 and 5 the new time
		// is 3.5. If the selected key is last, only the earlier index is in range and the time is
		// its time plus 1.
		int idx = getSelectedIndex();
		idx++;
		fireBeforeChange();
		getOrCreateKeyFrame().insert(genInterpolatedTime(idx-1, idx), newValue());
		fireAfterChange();
		onSizeChange(idx);
	}
	
	private void insertBeforeKey(){
		// Interpolates between the previous key and the selected one. With the first key selected
		// at time 0, only the later index is in range and the new time is -1.
		int idx = getSelectedIndex();
		fireBeforeChange();
		getOrCreateKeyFrame().insert(genInterpolatedTime(idx-1, idx), newValue());
		fireAfterChange();
		onSizeChange(idx);
	}
	
	private void removeSelectedKey(){
		if(keyFrame==null) return;
		if(keyFrame.isEmpty()){
			tool.getHud().show(TTxt.noTransformToRemove);
			return;
		}
		fireBeforeChange();
		// checkEmpty runs before afterChange, so listeners already see the frame from onCleared if
		// this removal emptied the frame.
		keyFrame.removeIndex(getSelectedIndex());
		checkEmpty();
		fireAfterChange();
		// The selection keeps the same index number after the removal.
		onSizeChange(getSelectedIndex());
	}
	
	private void removeAllExceptSelectedKey(){
		if(keyFrame==null) return;
		KeyData<T> kd = getKeyData();
		if(kd==null){
			tool.getHud().show(TTxt.noTransformSelected);
			return;
		}
		fireBeforeChange();
		// The selected KeyData is inserted again as the only key and keeps its time.
		keyFrame.clear();
		keyFrame.insert(kd);
		fireAfterChange();
		onSizeChange(getSelectedIndex());
	}
	
	private void removeAllKeys(){
		// No events are fired when there is nothing to remove.
		if(keyFrame==null || keyFrame.isEmpty()) return;
		fireBeforeChange();
		keyFrame.clear();
		checkEmpty();
		fireAfterChange();
		onSizeChange(-1);
	}
	
	public final void setValues(KeyFrame<T> kf){
		// Frames are compared by identity, so passing the frame already shown does not refresh the
		// slider range.
		if(keyFrame!=kf){
			keyFrame = kf;
			refreshMaxValue();
			onKeyChange();
		}
	}
	
	private void refreshMaxValue(){
		// The maximum index is size-1, e.g. 4 keys give 3. An empty frame gives -1 and no frame
		// gives 0.
		int max = keyFrame!=null? keyFrame.size()-1: 0;
		key.setMaxValue(max);
		int idx = (int) key.getValue();
		setSelectedIndex(idx);
	}
	
	/**
	 * Returns null when there is no frame or the slider index is outside 0 to size-1. Callers here
	 * treat that as no key selected.
	 */
	public final KeyData<T> getKeyData(){
		int idx = getSelectedIndex();
		if(keyFrame==null || idx<0 || idx>=keyFrame.size()) return null;
		return keyFrame.getIndex(idx);
	}
	
	private float genInterpolatedTime(int indexBefore, int indexAfter){
		int size = keyFrame.size();
		boolean before = indexBefore>=0 && indexBefore<size;
		boolean after = indexAfter>=0 && indexAfter<size;
		// With neither index in range, as on an empty frame, the time is that of a new last key.
		if(!before && !after) return genLastTime();
		// Both neighbours exist, so the new time is their midpoint.
		if(before && after) return (keyFrame.getTimeAt(indexBefore)+keyFrame.getTimeAt(indexAfter))/2;
		if(before){
			float t = keyFrame.getTimeAt(indexBefore);
			return t+1;
		}
		float t = keyFrame.getTimeAt(indexAfter);
		return t-1;
	}
	
	/**
	 * Starts from the selected key's time, or 0 if none is selected. It returns that time only
	 * when it lies past the frame's end time; otherwise it returns the end time plus 1. With no
	 * keys it returns 0.
	 */
	private float genLastTime(){
		float newTime = 0;
		KeyData<T> kd = getKeyData();
		if(kd!=null) newTime = kd.time;
		if(keyFrame!=null && keyFrame.size()>0){
			float tMax = keyFrame.getEndTime();
			if(newTime>tMax) return newTime;
			return tMax+1;
		}
		return newTime;
	}
	
	/**
	 * Builds a value through clazz's no-argument constructor. Any failure is shown on the HUD and
	 * then rethrown unchecked, which ends the current action.
	 */
	private T newValue(){
		try {
			return clazz.newInstance();
		} catch (Throwable e) {
			tool.getHud().showError(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only fetches an existing frame; getOrCreateKeyFrame is the variant that may create one.
	 */
	private KeyFrame<T> getKeyFrame(){
		if(keyFrame==null && keyFrameAlloc!=null) {
			setValues(keyFrameAlloc.get());
		}
		return keyFrame;
	}
	
	private KeyFrame<T> getOrCreateKeyFrame(){
		if(keyFrame==null && keyFrameAlloc!=null) {
			setValues(keyFrameAlloc.getOrCreate());
		}
		return keyFrame;
	}
	
	/**
	 * Asks onCleared for a replacement only when a frame exists and is now empty; otherwise it
	 * returns the frame unchanged.
	 */
	private KeyFrame<T> checkEmpty(){
		if(keyFrame==null || !keyFrame.isEmpty()) return keyFrame;
		if(keyFrameAlloc!=null) setValues(keyFrameAlloc.onCleared());
		return keyFrame;
	}
	
	public final int getSelectedIndex(){
		return (int) key.getValue();
	}
	
	public final void setSelectedIndex(int index){
		key.setValue(index);
	}
	
	public final void setSelectedPercent(float p){
		key.setPercent(p);
	}
	
	private void onSizeChange(int idx){
		// The range is refreshed first so the requested index is applied against the new maximum.
		// onKeyChange then updates the field and fires the change.
		refreshMaxValue();
		setSelectedIndex(idx);
		onKeyChange();
	}
	
	private void onKeyChange(){
		KeyData<T> kd = getKeyData();
		// With no selected key, the field is blanked, and both field and slider are disabled.
		boolean visible = keyFrame != null && kd != null;
		String text = visible ? Float.toString(kd.time) : "";
		keyTime.setText(text);
		keyTime.setEnabled(visible);
		key.setEnabled(visible);
		fireChange();
	}
	
	private void onKeyTimeSet(){
		KeyData<T> kd = getKeyData();
		boolean visible = keyFrame != null && kd != null;
		if(!visible) return;
		if(keyTime == null) return;
		// kd.time is passed as the fallback value. An unchanged time ends here without any events.
		float t = keyTime.getTextAsFloatOrSet(kd.time);
		if(t == kd.time) return;
		
		fireBeforeChange();
		// following keys that would not come after the new time are pushed back
		Array<Float[]> afters = new Array<>();
		int selectedIndex = getSelectedIndex();
		float nextTime = t;
		for(int i=selectedIndex+1; i<keyFrame.size(); i++){
			float time = keyFrame.getTimeAt(i);
			if(time>nextTime) break;
			nextTime++;
			afters.add(0, new Float[]{(float) i, nextTime});
		}
		for(Float[] data: afters){
			int index = (int) data[0].floatValue();
			float time = data[1].floatValue();
			T value = keyFrame.getValueAt(index);
			keyFrame.setIndex(index, new KeyData<T>(time, value));
		}
		
		// The selected key keeps its value and gets the new time.
		keyFrame.setIndex(selectedIndex, new KeyData<>(t, kd.value));
		fireChange();
		fireAfterChange();
	}
	
	@Override
	public final boolean addChangeListener(ChangeListener c) {
		return super.addChangeListener(c);
	}
	
	@Override
	public final boolean removeChangeListener(ChangeListener c) {
		return super.removeChangeListener(c);
	}
	
	public synchronized void addKeyFrameListener(ChangeEventListener listener){
		changeEventListeners.add(listener);
	}
	public synchronized void removeKeyFrameListener(ChangeEventListener listener){
		changeEventListeners.remove(listener);
	}
	
	private void fireBeforeChange(){
		for(ChangeEventListener l : changeEventListeners){
			l.beforeChange();
		}
	}
	
	private void fireAfterChange(){
		for(ChangeEventListener l : changeEventListeners){
			l.afterChange();
		}
	}
}
