/*
 * Browses a skeleton's motions and joints and hands the chosen joint's transform keyframe to a key
 * panel. init fills both combo boxes with plain indices, and update re-reads both selections
 * whenever either combo changes. update shifts the motion index down by one and uses the bind pose
 * whenever getMotion yields null. The name and parent fields are only written from the skeleton;
 * no listener writes them back.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.mesheditor.TransformKeysPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Transform;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/modeleditor/skeleton.ui.xml")
public class SkeletonPanel extends Panel {

	@BindToName("skeleton-joint")
	private ComboBox<Integer> joint;
	
	@BindToName("skeleton-jointLabel")
	private Label jointLabel;
	
	@BindToName("skeleton-jointname")
	private TextField jointname;
	
	@BindToName("skeleton-jointnameLabel")
	private Label jointnameLabel;
	
	@BindToName("skeleton-keyframe")
	private TransformKeysPanel keyframe;
	
	@BindToName("skeleton-motion")
	private ComboBox<Integer> motion;
	
	@BindToName("skeleton-motionLabel")
	private Label motionLabel;
	
	@BindToName("skeleton-motionname")
	private TextField motionname;
	
	@BindToName("skeleton-motionnameLabel")
	private Label motionnameLabel;
	
	@BindToName("skeleton-parent")
	private TextField parent;
	
	@BindToName("skeleton-parentLabel")
	private Label parentLabel;
	
	private Skeleton skeleton;

	private PluginTool tool;

	
	public void init(PluginTool tool, Skeleton skeleton) {
		this.tool = tool;
		this.skeleton = skeleton;
		
		boolean enabled = skeleton != null;
		
		Array<Integer> motions = new Array<Integer>();
		Array<Integer> joints = new Array<Integer>();
		if(enabled) {
			JointMotion bindpose = skeleton.getBindPose();
			// Lists one entry more than there are motions, matching the minus one in update.
			// Example: 2 motions give entries 0, 1 and 2, read as motions -1, 0 and 1.
			for(int i = 0, n = skeleton.getNumMotions(); i < n + 1; ++i) {
				motions.add(i);
			}
			for(int i = 0, n = bindpose.joints.length; i < n; ++i) {
				joints.add(i);
			}
		}
		
		motion.setElements(motions);
		joint.setElements(joints);
		
		motion.setEnabled(enabled);
		joint.setEnabled(enabled);
		
		update();
	}
	
	private void update() {
		
		int motionIndex = motion.getSelectedIndex();
		int jointIndex = joint.getSelectedIndex();
		// No skeleton or an empty combo (index -1) clears every field.
		boolean enabled = skeleton != null && motionIndex >= 0 && jointIndex >= 0;
		if(enabled) {
			JointMotion jointMotion = skeleton.getMotion(motionIndex - 1);
			if(jointMotion == null) {
				jointMotion = skeleton.getBindPose();
			}
			
			Joint joint = jointMotion.joints[jointIndex];
			
			// The callback always returns the joint's own keys object: getOrCreate creates nothing
			// and onCleared removes nothing, so the key panel edits that keyframe in place.
			keyframe.init(tool, new KeyFramePanel.KeyFrameCallback<Transform>() {

				@Override
				public KeyFrame<Transform> get() {
					return joint.keys;
				}

				@Override
				public KeyFrame<Transform> getOrCreate() {
					return get();
				}

				@Override
				public KeyFrame<Transform> onCleared() {
					return get();
				}
			});
			
			motionname.setText(jointMotion.getName());
			jointname.setText(joint.getName());
			// The parent is shown as a joint index number.
			parent.setText(Integer.toString(joint.getParent()));
		} else {
			// A null tool and callback empty the key panel.
			keyframe.init(null, null);
			motionname.setText("");
			jointname.setText("");
			parent.setText("");
		}
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {

		bindTo(this);

		motionLabel.setTextObject(TTxt.motion);
		motionnameLabel.setTextObject(TTxt.name);
		jointLabel.setTextObject(TTxt.joint);
		jointnameLabel.setTextObject(TTxt.name);
		parentLabel.setTextObject(TTxt.parent);
		
		// Both combos trigger the same full refresh.
		motion.addChangeListener((ChangeEvent event)->update());
		joint.addChangeListener((ChangeEvent event)->update());
	}
}
