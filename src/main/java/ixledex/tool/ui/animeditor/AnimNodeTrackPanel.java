/*
 * Editor row for one animation node's track. create reads the panel from its UI XML,
 * widgetAutoInit binds the named child widgets, and init stores the editor and node and fills the
 * fields from the track. Speed and weight key editors reach the track through callbacks. Edits to
 * offset, pause, loop or keys are written straight to the track and followed by syncTimeline,
 * which redraws the timeline with the editor's duration. updateTime refreshes the slider and the
 * current value fields from the node's live state and moves the timeline cursor.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.font.Anchor;
import com.ixledex.math.Percent;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/animeditor/animnode-track.ui.xml")
public class AnimNodeTrackPanel extends Panel {	
	private PluginTool tool;
	private AnimNode node;
	@BindToName("animtrack-nodename") private Label nodename;
	@BindToName("animtrack-button") private Label button;
	@BindToName("animtrack-offset") private TextField offset;
	@BindToName("animtrack-offsetLabel") private Label offsetLabel;
	@BindToName("animtrack-pause") private TextField pause;
	@BindToName("animtrack-pauseLabel") private Label pauseLabel;
	@BindToName("animtrack-timeline") private AnimNodeTimelinePanel timeline;
	@BindToName("animtrack-slider") private Slider slider;
	@BindToName("animtrack-speed") private PercentKeysPanel speed;	
	@BindToName("animtrack-speedtoogle") private Label speedtoogle;
	@BindToName("animtrack-speedLabel") private Label speedLabel;
	@BindToName("animtrack-curspeed") private TextField curspeed;
	@BindToName("animtrack-weight") private PercentKeysPanel weight;
	@BindToName("animtrack-weighttoogle") private Label weighttoogle;
	@BindToName("animtrack-weightLabel") private Label weightLabel;
	@BindToName("animtrack-curweight") private TextField curweight;
	@BindToName("animtrack-loopLabel") private Label loopLabel;
	@BindToName("animtrack-loop") private CheckButton loop;
	private TrackEditorPanel trackEditor;

	/**
	 * Returns null when the UI could not be read; init runs only on a panel that was created.
	 */
	static AnimNodeTrackPanel create (TrackEditorPanel trackEditor, AnimNode node) {
		AnimNodeTrackPanel panel = UiReader.uiRead(trackEditor.getTool(), AnimNodeTrackPanel.class, false);
		if (panel != null) {
			panel.init(trackEditor, node);
		}
		return panel;
	}
	
	private void init (TrackEditorPanel trackEditor, AnimNode node) {
		this.tool = trackEditor.getTool();
		this.trackEditor = trackEditor;
		this.node = node;
		nodename.setTextObject(node.getAnimationName());
		updateTrack();
	}
	
	private void updateTrack () {
		// Without a node, every field is cleared and disabled, and both key panels get a null
		// callback.
		boolean hasTrack = node != null;
		if (hasTrack) {
			final AnimationTrack track = node.getTrack();
			offset.setText(Float.toString(track.getTimeOffset()));
			pause.setText(Float.toString(track.getLoopPause()));
			curweight.setText(Float.toString(node.getCurrentWeight()));
			loop.setSelected(track.isLoop());
			
			// Gives the key panel access to the track's speed keys. getOrCreate adds an empty key
			// set on first use, and onCleared sets it back to null. A track without keys therefore
			// holds null, which the timeline's null checks skip.
			speed.init(tool, new KeyFramePanel.KeyFrameCallback<Percent>() {
				public KeyFrame<Percent> get () {
					return track.getSpeed();
				}

				public KeyFrame<Percent> getOrCreate () {
					if (track.getSpeed() == null) {
						track.setSpeed(new KeyFrame<Percent>());
					}
					return get();
				}

				public KeyFrame<Percent> onCleared () {
					track.setSpeed(null);
					return get();
				}
			});
			weight.init(tool, new KeyFramePanel.KeyFrameCallback<Percent>() {
				public KeyFrame<Percent> get () {
					return track.getWeight();
				}

				public KeyFrame<Percent> getOrCreate () {
					if (track.getWeight() == null) {
						track.setWeight(new KeyFrame<Percent>());
					}
					return get();
				}

				public KeyFrame<Percent> onCleared () {
					track.setWeight(null);
					return get();
				}
			});
			
			syncTimeline();
		} else {
			offset.setText(null);
			pause.setText(null);
			curspeed.setText(null);
			curweight.setText(null);
			loop.setSelected(false);
			speed.init(tool, null);
			weight.init(tool, null);
		}
		offset.setEnabled(hasTrack);
		pause.setEnabled(hasTrack);
		loop.setEnabled(hasTrack);
		speed.setEnabled(hasTrack);
		weight.setEnabled(hasTrack);
	}

	/**
	 * The time argument only places the timeline cursor. The slider shows the node's own current
	 * time, or 0 while the node is inactive.
	 */
	final public void updateTime (double time) {
		float maxTime = 0;
		float levelTime = 0;
		float weight = 0;
		float speed = 0;
		if (node != null) {
			Animation anim = node.getCurrentAnimation();
			maxTime = anim == null ? 0 : anim.getLength();
			levelTime = node.isActive() ? (float) node.getCurrentTime() : 0f;
			weight = node.getCurrentWeight();
			speed = node.getCurrentSpeed();
		}
		// The slider counts thousandths: a length of 2.5 gives a maximum of 2500, and a length of
		// zero disables the slider.
		slider.setEnabled(maxTime > 0);
		slider.setMaxValue((int) (maxTime * 1000));
		slider.setValue((int) (levelTime * 1000));
		curweight.setText(Float.toString(weight));
		curspeed.setText(Float.toString(speed));
		timeline.setTime((float) time);
	}
	
	void syncTimeline () {
		timeline.set(node, (float) trackEditor.getDuration());
	}

	public AnimNode getNode () {
		return node;
	}
	
	@BindAutoInit
	public final void widgetAutoInit () {
		bindTo(this);
		offsetLabel.setTextObject(TTxt.startOffset);
		pauseLabel.setTextObject(TTxt.loopPause);
		speedLabel.setTextObject(TTxt.speed);
		loopLabel.setTextObject(TTxt.loop);
		weightLabel.setTextObject(TTxt.weight);
		
		speed.setPopupLocationRef(this);
		weight.setPopupLocationRef(this);
		
		weight.addChangeListener(event -> syncTimeline());
		speed.addChangeListener(event -> syncTimeline());
		// The track is changed only while the check button reports an adjusting value; after the
		// change, the timeline is redrawn.
		loop.addChangeListener(event -> {
			if (loop.isValueAdjusting()) {
				node.getTrack().setLoop(loop.isSelected());
				syncTimeline();
			}
		});
		offset.addChangeListener(event -> {
			if (offset.isValueAdjusting()) {
				// The track's current offset is passed as the fallback value for the text field.
				node.getTrack().setTimeOffset(offset.getTextAsFloatOrSet(node.getTrack().getTimeOffset()));
				syncTimeline();
			}
		});
		pause.addChangeListener(event -> {
			if (pause.isValueAdjusting()) {
				node.getTrack().setLoopPause(pause.getTextAsFloatOrSet(node.getTrack().getLoopPause()));
				syncTimeline();
			}
		});		
		speedtoogle.addActionListener(event -> {
			// Flips the key panel's visibility; the toggle label shows "-" while the panel is
			// shown and "+" while it is hidden.
			boolean visible = !speed.isVisible();
			speed.setVisible(visible);
			speedtoogle.setText(visible ? "-" : "+");
		});
		weighttoogle.addActionListener(event -> {
			boolean visible = !weight.isVisible();
			weight.setVisible(visible);
			weighttoogle.setText(visible ? "-" : "+");
		});
		button.addActionListener(event -> {
			// Sizes the popup to this panel's viewport width and pops it at the screen point just
			// below this panel, anchored bottom left.
			int width = getViewportInternal().width;
			Widget popupPanel = getPopup();
			popupPanel.forceSize(width, 0);
			popupPanel.setVisible(true);
			tool.getUI().getPopupLayout().popAtPoint(popupPanel,getLocationXOnScreen(),getLocationYOnScreen() + getHeightOnScreen(),
					Anchor.BotLeft, new Insets(0, 0, getHeightOnScreen(), 0));
		});
	}
}
