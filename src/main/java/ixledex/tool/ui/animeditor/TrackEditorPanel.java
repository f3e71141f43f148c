/*
 * Shows the timeline of a set of animation nodes as a time slider, a time text field, a duration
 * field and one track panel per node. init stores the timeline and nodes and rebuilds the tracks.
 * updateTime pushes the timeline's current time into the slider, the text and every track. The
 * listeners set up at bind time write user edits back to the timeline. A null timeline or node
 * array disables the time controls.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/animeditor/track-editor.ui.xml")
public class TrackEditorPanel extends Panel {

    private Timeline timeline;
    private AnimNode[] nodes;
    private PluginTool tool;

    @BindToName("animcontext-time")
    private Slider time;
    @BindToName("animcontext-timevalue")
    private TextField timevalue;
    @BindToName("animcontext-duration")
    private TextField duration;
    @BindToName("animcontext-timelineLabel")
    private Label timelineLabel;
    @BindToName("animcontext-tracks")
    private Panel tracks;

    /**
     * The slider is enabled only when both a timeline and nodes are given. The duration text is
     * cleared otherwise.
     */
    public void init(PluginTool tool, Timeline timeline, AnimNode[] animNodes) {
        this.tool = tool;
        this.timeline = timeline;
        this.nodes = animNodes;
        boolean enabled = timeline != null && animNodes != null;
        if (enabled) {
            duration.setText(Double.toString(timeline.getDuration()));
        } else {
            duration.setText(null);
        }
        time.setEnabled(enabled);
        tracks.removeAll();
        updateTracks();
    }

    /**
     * Track panels are rebuilt from the nodes each time, then synced to the timeline. With null
     * nodes the track area stays empty.
     */
    private void updateTracks() {
        tracks.removeAll();
        if (nodes != null) {
            for (AnimNode animNode : nodes) {
                AnimNodeTrackPanel trackPanel = AnimNodeTrackPanel.create(this, animNode);
                tracks.add(trackPanel);
            }
            syncTimelines();
        }
    }

    private void syncTimelines() {
        for (int i = 0; i < tracks.getNumWidgets(); i++) {
            AnimNodeTrackPanel track = (AnimNodeTrackPanel) tracks.getWidget(i);
            track.syncTimeline();
        }
    }

    /**
     * Uses milliseconds on the slider. A duration of 2.5 s gives a maximum of 2500, and t = 1.234
     * gives 1234. A negative duration leaves both at 0, which disables the slider and makes the
     * time text read-only.
     */
    public final void updateTime() {
        if (timeline == null) {
            return;
        }
        float length = 0;
        float t = 0;
        if (timeline.getDuration() >= 0f) {
            length = (float) timeline.getDuration();
            t = timeline.getTimeAsFloat();
        }

        time.setEnabled(length > 0f);
        time.setMaxValue((int) (length * 1000));
        time.setValue((int) (t * 1000));
        timevalue.setEditable(time.isEnabled());
        // Truncates to two decimals: 1.239 becomes (int)123.9 = 123, shown as 1.23.
        timevalue.setText(Float.toString((int) (t * 100) / 100f));

        for (int i = 0; i < tracks.getNumWidgets(); i++) {
            AnimNodeTrackPanel track = (AnimNodeTrackPanel) tracks.getWidget(i);
            track.updateTime(timeline.getTime());
        }
    }

    public final PluginTool getTool() {
        return tool;
    }

    /**
     * Requires a timeline set by init, since it dereferences it directly.
     */
    final double getDuration() {
        return timeline.getDuration();
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        timelineLabel.setTextObject(TTxt.timeline);

        timevalue.addChangeListener((ChangeEvent e) -> {
            if (timevalue.isValueAdjusting() && timeline != null) {
                // Unparsable text falls back to the timeline's current time.
                float sec = timevalue.getTextAsFloatOrSet(timeline.getTimeAsFloat());
                timeline.setTime(sec);
            }
        });
        time.addChangeListener((ChangeEvent e) -> {
            if (time.isValueAdjusting()) {
                // The slider edits time as a fraction of the duration, not in seconds.
                timeline.setProgression(time.getPercent());
            }
        });
        duration.addChangeListener((ChangeEvent e) -> {
            if (duration.isValueAdjusting() && timeline != null) {
                timeline.setDuration(duration.getTextAsDoubleOrSet(timeline.getDuration()));
                // Tracks are resynced so that they reflect the new duration.
                syncTimelines();
            }
        });
    }
}
