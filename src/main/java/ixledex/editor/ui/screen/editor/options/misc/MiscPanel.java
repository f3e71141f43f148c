/*
 * Shows the editor's display and rotation options, bound by name from a layout XML, and keeps them
 * in step with the settings of the module given to init. User toggles flow outward: the
 * bounding-volume box goes to the module's actions, and the other boxes and radio buttons go into
 * the settings. Notifier callbacks flow inward: project open or close refreshes the enabled state
 * and the grid and spline boxes, while rotation-mode and spline settings events reselect the
 * matching widget. Every handler reads the tool field, so init must run before any event is
 * delivered.
 */
package ixledex.editor.ui.screen.editor.options.misc;

import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.widget.QuatField;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml(value = "/ixledex/editor/ui/screen/editor/options/misc/misc-panel.ui.xml")
public class MiscPanel extends Panel implements Notifier.IProjectListener, Notifier.ISettingsListener {
    @BindToName(value = "misc-aadeg")
    private RadioButton aadeg;

    @BindToName(value = "misc-aarad")
    private RadioButton aarad;

    @BindToName(value = "misc-bv")
    private CheckBox bv;

    @BindToName(value = "misc-eulerdeg")
    private RadioButton eulerdeg;

    @BindToName(value = "misc-eulerrad")
    private RadioButton eulerrad;

    @BindToName(value = "misc-grid")
    private CheckBox grid;

    @BindToName(value = "misc-maniplabel")
    private Label maniplabel;

    @BindToName(value = "misc-manipzdepth")
    private CheckBox manipzdepth;

    @BindToName(value = "misc-quat")
    private RadioButton quat;

    @BindToName(value = "misc-renderlabel")
    private Label renderlabel;

    @BindToName(value = "misc-rotlabel")
    private Label rotlabel;

    @BindToName(value = "misc-spline")
    private CheckBox spline;
    /**
     * Module set by init and read at event time by every listener, so it stays null until init
     * runs.
     */
    private WorldEditorModule tool;

    public final void addSeparator() {

    }

    public final void init(WorldEditorModule tool) {
        this.tool = tool;
        tool.getNotifier().addProjectListener(this);
        tool.getNotifier().addSettingsListener(this);
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
        // Opened and Closed share one refresh, which decides from whether getSettings returns
        // null.
        switch (state) {
            case Closed:
            case Opened:
                updateForProject();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSettingsStateChanged(Notifier.SettingsState state) {
        switch (state) {
            case RotationMode:
                updateRotationMode();
                break;

            case SplineShow:
                updateShowSpline();
                break;

            default:
                break;
        }
    }

    private void updateForProject() {
        Settings settings = tool.getSettings();
        boolean isSettings = settings != null;

        // With no settings the panel is disabled and the boxes keep whatever state they last
        // showed.
        this.setEnabled(isSettings);

        // Only grid and spline are restored here; the bounding-volume, depth and rotation widgets
        // are not touched on project changes.
        if (isSettings) {
            this.grid.setSelected(settings.isShowGrid());
            this.spline.setSelected(settings.isShowSplines());
        }
    }

    private void updateRotationMode() {
        Settings settings = tool.getSettings();
        if (settings != null) {
            // Maps each of the five rotation modes to its radio button; any other value leaves the
            // current selection unchanged.
            switch (settings.getRotationMode()) {
                case EulerAnglesDegree:
                    this.eulerdeg.setSelected(true);
                    break;
                case EulerAnglesRadians:
                    this.eulerrad.setSelected(true);
                    break;
                case AxisAnglesDegree:
                    this.aadeg.setSelected(true);
                    break;
                case AxisAnglesRadians:
                    this.aarad.setSelected(true);
                    break;
                case Quaternion:
                    this.quat.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateShowSpline() {
        Settings settings = tool.getSettings();
        // With null settings the spline box is left as it was.
        if (settings != null) {
            this.spline.setSelected(settings.isShowSplines());
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Comes first because every statement below uses the bound widget fields.
        this.bindTo(this);

        this.bv.setTextObject(WorldEditorTxt.boundingVolume);
        this.grid.setTextObject(WorldEditorTxt.showGrid);
        this.spline.setTextObject(WorldEditorTxt.showSpline);
        this.manipzdepth.setTextObject(WorldEditorTxt.manipWithDepth);
        this.eulerdeg.setTextObject(WorldEditorTxt.eulerAngleDegree);
        this.eulerrad.setTextObject(WorldEditorTxt.eulerAngleRadian);
        this.aadeg.setTextObject(WorldEditorTxt.axisAngleDegree);
        this.aarad.setTextObject(WorldEditorTxt.axisAngleRadian);
        this.quat.setTextObject(WorldEditorTxt.quaternion);

        this.renderlabel.setTextObject(WorldEditorTxt.rendering);
        this.maniplabel.setTextObject(TTxt.manipulatorCamera);
        this.rotlabel.setTextObject(TTxt.rotation);

        // The five rotation buttons are added to one group, in the same order as the modes
        // registered below.
        RadioGroup group = new RadioGroup();
        group.add(this.eulerdeg);
        group.add(this.eulerrad);
        group.add(this.aadeg);
        group.add(this.aarad);
        group.add(this.quat);

        // The bounding-volume toggle goes through the module's actions rather than the settings,
        // which is why updateForProject never restores it.
        this.bv.addChangeListener(event -> tool.getActions().renderGameObjectBoundingVolume(this.bv.isSelected()));
        // Each of these toggles writes its new state straight into the settings current at the
        // time of the event.
        this.grid.addChangeListener(event -> tool.getSettings().setShowGrid(this.grid.isSelected()));
        this.spline.addChangeListener(event -> tool.getSettings().setShowSplines(this.spline.isSelected()));
        this.manipzdepth.addChangeListener(event -> tool.getSettings().setManipulationZDepth(this.manipzdepth.isSelected()));

        // Each button is paired with its rotation mode, mirroring the mapping in
        // updateRotationMode.
        register(this.eulerdeg, QuatField.RotationMode.EulerAnglesDegree);
        register(this.eulerrad, QuatField.RotationMode.EulerAnglesRadians);
        register(this.aadeg, QuatField.RotationMode.AxisAnglesDegree);
        register(this.aarad, QuatField.RotationMode.AxisAnglesRadians);
        register(this.quat, QuatField.RotationMode.Quaternion);
    }

    // Applies the given rotation mode whenever the button becomes selected.
    private void register(final RadioButton button, final QuatField.RotationMode mode) {
        button.addChangeListener(event -> {
            // A change event that leaves the button unselected writes nothing, so only a selected
            // button's mode reaches the settings.
            if (!button.isSelected()) {
                return;
            }
            tool.getSettings().setRotationMode(mode);
        });
    }
}
