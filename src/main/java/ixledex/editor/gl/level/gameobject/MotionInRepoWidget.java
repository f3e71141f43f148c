/*
 * Panel that selects a motion from the asset repository, either through a combo box or through a
 * "..." label that asks the screen controller for an asset choice. init injects the tool, module
 * and screen controller, then builds the list. Any chosen motion goes through onSet, which updates
 * the combo and fires a change event. isValueAdjusting reports the combo's own flag.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.assetrepo.MotionInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

import java.util.function.Predicate;

public class MotionInRepoWidget extends Panel {

    private final ComboBox<MotionInRepo> list;
    private Predicate<MotionInRepo> filter;

    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private ScreenController screenController;

    public MotionInRepoWidget() {
        setInsets(0, 0, 0, 0);
        setLayout(new GridLayout());

        list = new ComboBox<>();

        list.addChangeListener(changeEvent -> {
            // Only combo events flagged as value adjusting are forwarded to onSet.
            if (list.isValueAdjusting()) onSet(get());
        });
        Constraint constraint = list.getConstraint();
        constraint.gridX = 0;
        constraint.weightX = 1;
        constraint.fillWidth = true;

        Label select = new Label("...");
        select.setStyle("labelWithButton-default");
        // The picker is given getMotionList directly, without the filter that limits the combo
        // list.
        select.addActionListener(actionEvent ->
                screenController.requestSelectAsset(getMotionList(),
                        new IAnswer<MotionInRepo>() {
                            @Override
                            public void onValid(MotionInRepo motionInRepo) {
                                onSet(motionInRepo);
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling the picker keeps the current selection and shows the
                                // abort dialog.
                                tool.getHud().showDialog(Dialog.abord);
                            }
                        })
        );
        constraint = select.getConstraint();
        constraint.gridX = 1;
        constraint.fillWidth = true;
        constraint.fillHeight = true;

        add(list);
        add(select);
    }

    public final void init(WorldEditorModule module) {
        module.getTool().inject(this);
        this.initList();
    }

    public final void setFilter(Predicate<MotionInRepo> filter) {
        this.filter = filter;
        // Before init the module is not injected, so the filter is only stored until init builds
        // the list.
        if (worldEditorModule != null) {
            MotionInRepo model = get();
            // A current motion that the new filter rejects is cleared before the list is rebuilt.
            if (filter != null && model != null && !filter.test(model)) {
                onSet(null);
                fireChange();
            }
            this.initList();
        }
    }

    private void initList() {
        MotionInRepo model = get();
        Array<MotionInRepo> list = new Array<>();
        // The leading null entry lets the user choose no motion; a null filter admits every
        // motion.
        list.add(null);
        for (MotionInRepo m : getMotionList()) {
            if (this.filter == null || this.filter.test(m)) list.add(m);
        }
        this.list.setElements(list);
        // The previous selection is reapplied after the elements are replaced.
        this.list.setSelectedElement(model);
    }

    private Array<MotionInRepo> getMotionList() {
        return worldEditorModule.getMotionsInRepo(true, true);
    }


    public MotionInRepo get() {
        return this.list.getSelectedElement();
    }

    public final void set(MotionInRepo model) {
        // Compared by identity, so setting the motion that is already selected fires no change.
        if (get() != model) onSet(model);
    }

    private void onSet(MotionInRepo motionInRepo) {
        list.setSelectedElement(motionInRepo);
        fireChange();
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public boolean isValueAdjusting() {
        return list.isValueAdjusting();
    }
}
