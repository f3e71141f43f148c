/*
 * Edits a field holding an array of AsyncMotion through a list of repository motion pickers. The
 * editor value is a MotionInRepo[] and the runtime field value is the matching AsyncMotion[].
 * createWidget builds a MotionsWidget and fills it through onExternalSet. Each MotionWidget row
 * holds one selection and a "-" label, and the panel's "+" label appends an empty row. Row changes
 * go through MotionsWidget.onSet, which stores the non-null selections as the editor value and
 * converts them with initField, between beforeChange and afterChange.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.MotionInRepo;
import ixledex.editor.gl.level.gameobject.MotionInRepoWidget;

import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

final class AsyncMotionsField implements IFieldEditor {

	/**
	 * Upper bound on rows: the "+" label ignores clicks once this many rows exist.
	 */
	private static final int MAX_NUM_MOTIONS = 32;

	private final FieldEditContext<AsyncMotion[]> field;
	/**
	 * Set by createWidget; onExternalSet dereferences it, so onExternalSet must not run before
	 * createWidget.
	 */
	private MotionsWidget motionsWidget;

	public AsyncMotionsField(final FieldEditContext<AsyncMotion[]> field) {
		this.field = field;
	}

	@Override
	public void initField() {
		// update from edit field
		if (field.hasEditorFieldValue()) {
			// Runs only when an editor value is set; otherwise the field value is left as it is.
			final MotionInRepo[] animationInRepo = (MotionInRepo[]) field.getEditorFieldValue();

			field.setFieldValue(toAsyncMotion(animationInRepo));
		}
	}

	/**
	 * Keeps motions in order and skips null entries. It returns null for a null array and also
	 * when nothing is left, so {m1, null, m2} gives two AsyncMotions while {null} or an empty
	 * array gives null.
	 */
	private AsyncMotion[] toAsyncMotion(final MotionInRepo[] animationInRepo) {
		if (animationInRepo == null)
			return null;

		final Array<AsyncMotion> asyncMotions = new Array<>();
		for (final MotionInRepo motion : animationInRepo)
			if (motion != null)
				asyncMotions.add(motion.getAsyncMotion());
		if (asyncMotions.isEmpty())
			return null;
		else {
			final AsyncMotion[] motions = new AsyncMotion[asyncMotions.size()];
			asyncMotions.toArray(motions);
			return motions;
		}
	}

	@Override
	public Widget createWidget() {
		motionsWidget = new MotionsWidget();
		onExternalSet();
		return motionsWidget;
	}

	@Override
	public void onExternalSet() {
		// set to widget
		final MotionInRepo[] motionsInRepo = (MotionInRepo[]) field.getEditorFieldValue();
		// A missing or empty value still shows one empty row, so the user always has a picker to
		// fill.
		final MotionInRepo[] repos = motionsInRepo == null || motionsInRepo.length == 0 ? new MotionInRepo[] { null }
				: motionsInRepo;
		motionsWidget.init(repos);
	}

	@Override
	public void destroy(final IGLApi gl) {
	}

	class MotionsWidget extends Panel {

		final Array<MotionWidget> widgets = new Array<>();

		MotionsWidget() {
			final Label addMotion = new Label();
			addMotion.setStyle("labelWithButton-default");
			addMotion.setText("+");
			addMotion.addActionListener(event -> {
				if (getNumMotions() < MAX_NUM_MOTIONS)
					addMotion();
			});
			final Constraint labelConstraint = addMotion.getConstraint();
			// Spans three grid columns, covering the picker column and the remove column at gridX
			// 2 used by each row.
			labelConstraint.gridWidth = 3;
			labelConstraint.gridY = -16;
			labelConstraint.fillWidth = true;
			labelConstraint.fillHeight = true;
			this.setInsets(0, 0, 0, 0);
			this.setLayout(new GridLayout());
			this.add(addMotion);
		}

		/**
		 * Removes both widgets of every existing row before building new ones. Row i gets gridY
		 * -i, and its remove listener captures i, so rows are always rebuilt from scratch rather
		 * than removed in place, which keeps those indices matching positions in widgets.
		 */
		final void init(final MotionInRepo[] motions) {
			// clear
			for (final MotionWidget widget : widgets) {
				this.remove(widget.motionWidget);
				this.remove(widget.remove);
			}
			widgets.clear();
			// re-init
			for (int i = 0; i < motions.length; i++) {
				final MotionInRepo motion = motions[i];
				final MotionWidget widget = new MotionWidget(this, motion, i);
				this.add(widget.motionWidget);
				this.add(widget.remove);
				widgets.add(widget);
			}
		}

		final int getNumMotions() {
			return widgets.size();
		}

		final void addMotion() {
			// Copies the current selections and leaves the new last slot null. No change is fired,
			// because the field value stays the same until a motion is picked in that row.
			final int numMotions = getNumMotions() + 1;
			final MotionInRepo[] motions = new MotionInRepo[numMotions];
			for (int i = 0; i < numMotions - 1; i++)
				motions[i] = widgets.get(i).motionInRepo;
			init(motions);
		}

		final void removeMotion(final int motionIndex) {
			// Removing an empty row only rebuilds the widget. The field value is updated through
			// onSet only when the removed row had a motion.
			final boolean hadMotion = widgets.get(motionIndex).motionInRepo != null;
			final Array<MotionInRepo> nextMotions = new Array<>();
			for (int i = 0; i < getNumMotions(); i++)
				if (i != motionIndex)
					nextMotions.add(widgets.get(i).motionInRepo);
			final MotionInRepo[] motions = new MotionInRepo[nextMotions.size()];
			nextMotions.toArray(motions);
			init(motions);
			if (hadMotion) {
				onSet();
			}
		}

		final void onSet() {
			field.beforeChange();
			// The order matters: the editor value is replaced after beforeChange, initField turns
			// it into AsyncMotion[], and afterChange comes last.
			field.setEditorFieldValue(getMotions());
			initField();
			field.afterChange();
		}

		/**
		 * Drops empty rows, so the stored editor value never contains nulls. With only empty rows
		 * it is a zero-length array, which toAsyncMotion turns into null.
		 */
		private MotionInRepo[] getMotions() {
			final Array<MotionInRepo> motions = new Array<>();
			for (int i = 0; i < getNumMotions(); i++) {
				final MotionInRepo motion = widgets.get(i).motionInRepo;
				if (motion != null)
					motions.add(motion);
			}
			final MotionInRepo[] array = new MotionInRepo[motions.size()];
			motions.toArray(array);
			return array;
		}

	}

	/**
	 * One row of the list: a picker and a "-" label on the same grid row. motionInRepo holds the
	 * row's current selection and is read back by MotionsWidget.
	 */
	class MotionWidget {

		final MotionsWidget widgets;
		MotionInRepo motionInRepo;
		final MotionInRepoWidget motionWidget;
		final Label remove;

		MotionWidget(final MotionsWidget widgets, final MotionInRepo motionInRepo, final int motionIndex) {
			this.widgets = widgets;
			this.motionInRepo = motionInRepo;
			this.motionWidget = new MotionInRepoWidget();
			this.motionWidget.init(field.getWorldEditorModule());

			motionWidget.set(this.motionInRepo);
			motionWidget.addChangeListener(event -> {
				// Only changes made by the user through the widget, and only a different selection
				// by reference, trigger onSet.
				if (motionWidget.isValueAdjusting()) {
					final MotionInRepo selected = motionWidget.get();
					if (MotionWidget.this.motionInRepo != selected) {
						MotionWidget.this.motionInRepo = selected;
						widgets.onSet();
					}
				}
			});

			final Constraint constraint = motionWidget.getConstraint();
			constraint.gridY = -motionIndex;
			constraint.weightX = 1;
			constraint.fillWidth = true;

			remove = new Label();
			remove.setStyle("labelWithButton-default");
			remove.setText("-");
			remove.addActionListener(event -> {
				// With several rows "-" removes this row. On the last remaining row it only clears
				// the selection, keeping one empty row, and fires onSet only if there was
				// something to clear.
				if (widgets.getNumMotions() > 1)
					widgets.removeMotion(motionIndex);
				else if (MotionWidget.this.motionInRepo != null) {
					MotionWidget.this.motionInRepo = null;
					widgets.onSet();
				}
			});
			final Constraint removeConstraint = remove.getConstraint();
			removeConstraint.gridX = 2;
			removeConstraint.gridY = constraint.gridY;
			removeConstraint.fillWidth = true;
			removeConstraint.fillHeight = true;
		}

	}

}
