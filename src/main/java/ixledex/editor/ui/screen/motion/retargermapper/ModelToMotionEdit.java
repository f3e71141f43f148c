/*
 * Applies joint-mapping and option edits to the data held by MotionRetargetInRepo, and tracks
 * which mesh and motion joint names are selected or pre-selected. Each mutating method first calls
 * checkAutoSave, which marks the object as edited and, on the first call only, notifies the studio
 * module when auto-save was requested. Listener events fire only when a stored value actually
 * changes. The get methods copy current retarget data into collections supplied by the caller.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.retarget.RetargetInfo;

import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class ModelToMotionEdit {

	private final MotionRetargetStudio studio;
	private final MotionRetargetInRepo motionRetargetInRepo;

	private final ModelToMotionEditListener listener;

	/**
	 * Pre-selected names are stored without notifying the listener, unlike the selected names.
	 */
	private String preSelectedMesh, preSelectedMotion;
	private String selectedMesh, selectedMotion;
	/**
	 * One-shot flag that checkAutoSave clears after the first mutating call.
	 */
	private boolean autoSaveOnFirstModif;
	private boolean hasBeenEdited;

	public ModelToMotionEdit(MotionRetargetStudio studio, MotionRetargetInRepo motionRetargetInRepo, ModelToMotionEditListener listener, boolean autoSaveOnFirstModif) {
		super();

		this.studio = studio;
		this.motionRetargetInRepo = motionRetargetInRepo;
		this.listener = listener;
		this.autoSaveOnFirstModif = autoSaveOnFirstModif;
		hasBeenEdited = false;
	}

	/**
	 * putAll merges into the caller's map, so entries for other keys already in it remain.
	 */
	public final void getModelToMotion(HashMap<String, String> modelToMotion) {
		modelToMotion.putAll(motionRetargetInRepo.getRetargetInfo().getModelToMotion());
	}

	public final void getKeepBindPose(HashSet<String> keepBindPose) {
		keepBindPose.addAll(motionRetargetInRepo.getRetargetInfo().getKeepBindPose());
	}

	/**
	 * A non-null motionJoint adds or replaces the mapping, and null removes it. The listener fires
	 * only when the stored entry changed: mapping "hip" to "Hips" twice notifies once, and
	 * removing an absent key notifies nothing.
	 */
	public final void connect(String meshJoint, String motionJoint) {

		checkAutoSave();

		RetargetInfo retargetInfo = motionRetargetInRepo.getRetargetInfo();
		
		if (motionJoint!=null) {
			String previousConnection = retargetInfo.getModelToMotion().put(meshJoint, motionJoint);
			if (!Objects.equals(previousConnection, motionJoint)) {
				onRetargetOptionsChanged();
				listener.onConnectChange(meshJoint, motionJoint);
			}
		} else {
			String previousConnection = retargetInfo.getModelToMotion().remove(meshJoint);
			if (previousConnection!=null) {
				onRetargetOptionsChanged();
				listener.onConnectChange(meshJoint, motionJoint);
			}
		}
	}

	public final void keepBindPose(String meshJoint, boolean keepBindPose) {

		checkAutoSave();

		RetargetInfo retargetInfo = motionRetargetInRepo.getRetargetInfo();
		// Set add and remove return true only when membership changed, so re-applying the current
		// state sends no event.
		if (keepBindPose ? retargetInfo.getKeepBindPose().add(meshJoint): retargetInfo.getKeepBindPose().remove(meshJoint)) {
			onRetargetOptionsChanged();
			listener.onKeepBindPoseChange(meshJoint, keepBindPose);
		}
	}

	public final void setIgnoreFirstFrame(boolean ignoreFirstFrame) {
		
		checkAutoSave();

		// Unlike the other setters, this option lives in the repo's options, and a change is
		// reported through onOptionsChanged with an empty Array.
		if (motionRetargetInRepo.getOptions().isIgnoreFirstFrame()!=ignoreFirstFrame) {
			motionRetargetInRepo.getOptions().setIgnoreFirstFrame(ignoreFirstFrame);
			onMotionRetargetOptionsChanged();
		}
	}

	public final void setReorientLastJoint(boolean reorientLastJoint) {
		
		checkAutoSave();

		if (motionRetargetInRepo.getRetargetInfo().isReorientLastJoint()!=reorientLastJoint) {
			motionRetargetInRepo.getRetargetInfo().setReorientLastJoint(reorientLastJoint);
			onRetargetOptionsChanged();
		}
	}

	public final String getSelectedMesh() {
		return selectedMesh;
	}

	/**
	 * Returns whether the value changed; the listener receives the new value, which may be null.
	 */
	public final boolean selectMesh(String meshJoint) {
		boolean changed = !Objects.equals(selectedMesh, meshJoint);
		if (changed) {
			selectedMesh = meshJoint;
			listener.onSelectedMeshChange(selectedMesh);
		}
		return changed;
	}

	public final String getPreSelectedMesh() {
		return preSelectedMesh;
	}

	public final boolean preSelectMesh(String meshJoint) {
		boolean changed = !Objects.equals(preSelectedMesh, meshJoint);
		if (changed) {
			preSelectedMesh = meshJoint;
		}
		return changed;
	}

	public final String getSelectedMotion() {
		return selectedMotion;
	}

	public final boolean selectMotion(String motionJoint) {
		boolean changed = !Objects.equals(selectedMotion, motionJoint);
		if (changed) {
			selectedMotion = motionJoint;
			listener.onSelectedMotionChange(selectedMotion);
		}
		return changed;
	}

	public final String getPreSelectedMotion() {
		return preSelectedMotion;
	}

	public final boolean preSelectMotion(String motionJoint) {
		boolean changed = !Objects.equals(preSelectedMotion, motionJoint);
		if (changed) {
			preSelectedMotion = motionJoint;
		}
		return changed;
	}
	
	public boolean isHasBeenEdited() {
		return hasBeenEdited;
	}

	interface ModelToMotionEditListener {
		void onConnectChange(String meshJoint, String motionJoint);
		void onKeepBindPoseChange(String meshJoint, boolean keepBindPose);
		void onSelectedMeshChange(String meshJoint);
		void onSelectedMotionChange(String motionJoint);
	}
	
	private void onRetargetOptionsChanged() {
	}
	
	private void onMotionRetargetOptionsChanged() {
		motionRetargetInRepo.onOptionsChanged(new Array<>());
	}

	/**
	 * Runs before the change checks in every mutating method, so hasBeenEdited becomes true even
	 * when a call changes nothing.
	 */
	private void checkAutoSave() {
		this.hasBeenEdited = true;
		if (autoSaveOnFirstModif) {
			autoSaveOnFirstModif = false;
			studio.getModule().onModify();
		}
	}
}
