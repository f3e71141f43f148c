/*
 * Builds a vertical list with one row per joint of the model's bind-pose skeleton. Each row shows
 * the model joint name, the motion joint it maps to, a combo box for picking a motion joint, and a
 * keep-bind-pose check box. init must run before any row is built, because it reads the current
 * mapping and keep set from ModelToMotionEdit and stores the combo choices that every row
 * constructor reads. Edits made in a row, and the sync methods, both write back through edit; the
 * sync methods update the row's widgets first. When a row gains focus, its text field is swapped
 * for the combo box and its mesh joint is reported as selected.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

import java.util.HashMap;
import java.util.HashSet;

/** List of joint to joint editors
 * 
 */
public class JointToJointList extends Panel {

	/**
	 * Marker used as the first combo entry and as the text of an unmapped row; onMouseClicked
	 * compares row text against it with equals.
	 */
	private static final Object UNASSIGNED = "";

	private Model model, motion;
	/**
	 * Combo choices shared by all rows: index 0 is UNASSIGNED and indices 1..n are the motion
	 * bind-pose joints, so a 3-joint motion gives 4 entries; connect relies on this layout. Null
	 * when not initialised.
	 */
	private Object[] elements;

	private ModelToMotionEdit edit;

	public JointToJointList() {
		super();

		setLayout(new LinearLayout(Orientation.verticalDown));
	}

	public final boolean isInit() {
		return model !=null && motion != null;
	}
	
	public final void init(ModelToMotionEdit edit, Model model, Model motion) {
		this.edit = edit;
		
		// Drops the rows of a previous init so that rebuilding does not duplicate them; edit is
		// stored even when the models are invalid.
		removeAll();
		
		boolean valid = model!=null && motion!=null;
		
		if (valid) {
			this.model = model;
			this.motion = motion;
			
			Joint[] joints = motion.skeleton.getBindPose().joints;
			elements = new Object[joints.length+1];
			elements[0] = UNASSIGNED;
			System.arraycopy(joints, 0, elements, 1, joints.length);
			
			// The mapping and keep set are copied into local collections, and each row is built
			// from this copy.
			HashMap<String, String> modelToMotion = new HashMap<>();
			HashSet<String> keepBindPose = new HashSet<>();
			edit.getModelToMotion(modelToMotion);
			edit.getKeepBindPose(keepBindPose);

			// create one joint to joint row per model joint.
			joints = model.skeleton.getBindPose().joints;
			for (int i = 0, n = joints.length ; i < n ; ++i) {
				String meshJoint = joints[i].getName();				
				// Null when the model joint has no mapping; the row then starts cleared.
				String motionJoint = modelToMotion.get(meshJoint);

				boolean keepBindPose_ = keepBindPose.contains(meshJoint); 
				// The row constructor reads elements, so elements must be filled before this loop
				// runs.
				JointToJoint jointToJoint = new JointToJoint(meshJoint, motionJoint, keepBindPose_);

				add(jointToJoint);
			}
		} else {
			this.model = null;
			this.motion = null;
			elements = null;
		}
	}

	/** Automatically assign connections based on name */
	public final void autoDetect(Model model, Model motion) {
		Skeleton skeleton = model.skeleton;
		Skeleton motionSkeleton = motion.skeleton;
		JointMotion pose = skeleton.getBindPose();
		for (int i = 0, n = pose.joints.length ; i < n ; ++i) {
			Joint joint = pose.joints[i];
			syncConnection(joint.getName(), joint.getName());
		}
	}
	
	/**
	 * If no row exists for meshName, or motionName is not one of the motion joints (null
	 * included), the row is cleared and null is sent to edit, which removes the mapping.
	 */
	public void syncConnection(String meshName, String motionName) {
		JointToJoint jointToJoint = getJointToJoint(meshName);
		if (jointToJoint==null || !jointToJoint.connect(motionName)) {
			motionName = null;
		}
		edit.connect(meshName, motionName);
	}

	/**
	 * edit is updated even when no row matches meshName.
	 */
	public void syncKeepBindPose(String meshName, boolean keep) {
		JointToJoint jointToJoint = getJointToJoint(meshName);
		if (jointToJoint!=null) {
			jointToJoint.keepBindPose(keep);
		}
		edit.keepBindPose(meshName, keep);
	}
	
	/**
	 * Linear scan that returns the first row whose mesh joint equals meshName, or null. Every
	 * child is cast to JointToJoint, so the panel must hold only rows.
	 */
	public final JointToJoint getJointToJoint(String meshName) {
		JointToJoint jointToJoint = null;
		for (int j = 0 ; j < getNumWidgets() ; ++j) {
			JointToJoint jointToJoint_ = (JointToJoint)getWidget(j);
			if (jointToJoint_.meshJoint.equals(meshName)) {
				jointToJoint = jointToJoint_;
				break;
			}
		}
		return jointToJoint;
	}
	
	/**
	 * One grid row: column 0 is the mesh name, 1 is ':', 2 is either the read-only text or the
	 * combo (same cell, only one visible), and 3 is the check box.
	 */
	class JointToJoint extends Panel {

		private final String meshJoint;
		
		private final TextField jointTo;
		private final ComboBox<Object> jointToSelect;
		private final CheckBox keepBindPose;
				
		/**
		 * Starts at index 1 to skip UNASSIGNED, which is not a Joint. On a name match, both the
		 * combo and the text show that joint; otherwise both are cleared. Returns whether a match
		 * was found.
		 */
		private boolean connect(String motionJoint) {
			boolean res = false;
			
			for (int a = 1 ; a < elements.length ; ++a) {
				Joint jointTo = (Joint)elements[a];
				if (jointTo.getName().equals(motionJoint)) {
					res = true;
					jointToSelect.setSelectedElement(jointTo);
					this.jointTo.setText(motionJoint);
					break;
				}
			}
			
			if (!res) {
				jointToSelect.setSelectedElement(null);
				this.jointTo.setText(null);
			}
			
			return res;
		}
		
		private void keepBindPose(boolean b) {
			keepBindPose.setSelected(b);
		}
		
		/**
		 * Starts unmapped and not keeping the bind pose.
		 */
		public JointToJoint(String meshJoint) {
			this(meshJoint, null, false);
		}
		
		JointToJoint(final String meshJoint, String motionJoint, boolean keepBindPose_) {
			super();

			this.meshJoint = meshJoint;

			TextField jointFrom = new TextField();
			jointFrom.setEditable(false);
			jointFrom.setText(this.meshJoint);
			jointFrom.setAutoPack(true);
			final Constraint c1 = jointFrom.getConstraint();
			c1.gridX = 0;
			c1.fillHeight = true;
			
			Label divider = new Label();
			divider.setText(":");
			final Constraint c0 = divider.getConstraint();
			c0.gridX = 1;
			c0.anchor = Anchor.Center;

			jointTo = new TextField();
			jointTo.setText(UNASSIGNED.toString());
			jointTo.setEditable(false);
			jointTo.setAutoPack(true);
			final Constraint c2 = jointTo.getConstraint();
			c2.gridX = 2;
			c2.fillWidth = true;
			c2.fillHeight = true;
			c2.weightX = 1f;
			
			jointToSelect = new ComboBox<>();
			// Reads the outer list's elements, so this constructor needs init to have filled them.
			jointToSelect.setElements(elements);
			jointToSelect.setMinSize(80, 0);
			jointToSelect.setVisible(false);
			final Constraint c21 = jointToSelect.getConstraint();
			c21.gridX = 2;
			c21.fillWidth = true;
			c21.weightX = 1f;
			c21.anchor = Anchor.Left;
			
			// Runs before the change listener is added, so the initial selection does not reach
			// edit.connect through that listener.
			connect(motionJoint);

			jointToSelect.addChangeListener((ChangeEvent e)-> {
				Object selected = jointToSelect.getSelectedElement();

				jointTo.setText(selected == null ? null : selected.toString());

				// Choosing the UNASSIGNED entry yields a non-Joint, so null is sent and the
				// mapping is removed.
				String motionJointName = (selected instanceof Joint) ? ((Joint)selected).getName() : null;

				edit.connect(meshJoint, motionJointName);
			});

			keepBindPose = new CheckBox();
			// Set before the listener below is registered, for the same reason as connect above.
			keepBindPose(keepBindPose_);

			final Constraint c3 = keepBindPose.getConstraint();
			c3.gridX = 3;
			c3.anchor = Anchor.Center;

			keepBindPose.addChangeListener(e -> {
				edit.keepBindPose(meshJoint, keepBindPose.isSelected());
			});

			setInsets(0, 0, 0, 0);
			setLayout(new GridLayout());
			setAccurateMouseOver(false);
			add(jointFrom);
			add(jointTo);
			add(divider);
			add(jointToSelect);
			add(keepBindPose);

			final Constraint c = getConstraint();
			c.fillWidth = true;
			c.weightX = 1f;

			setFocusable(true);

			// Focus on these children is owned by the row, so the row's onFocusChanged sees it and
			// can swap the column-2 widgets; the check box is not redirected.
			jointFrom.setFocusOwner(this);
			jointTo.setFocusOwner(this);
			divider.setFocusOwner(this);
			jointToSelect.setFocusOwner(this);
		}

		@Override
		protected void onFocusChanged(UI ui, FocusEvent fevt) {
			super.onFocusChanged(ui, fevt);
			syncFocus(fevt.isFocusGained());
		}

		/**
		 * Losing focus shows the text again but does not clear the selected mesh in edit.
		 */
		private void syncFocus(boolean gained) {
			jointTo.setVisible(!gained);
			jointToSelect.setVisible(gained);
			if (gained) {
				edit.selectMesh(meshJoint);
			}
		}

		@Override
		protected boolean onMouseClicked(UI ui, MouseEvent e) {
			boolean used = super.onMouseClicked(ui, e);

			String text = jointTo.getText();

			// The empty-marker text of an unmapped row is reported to edit as null, so no motion
			// joint is selected.
			edit.selectMotion(UNASSIGNED.equals(text) ? null : text);

			return used;
		}
		
	}
}
