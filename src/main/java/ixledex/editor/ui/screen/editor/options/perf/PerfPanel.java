/*
 * Offers a single basic-shader checkbox, built through injection and bound by name from a layout
 * XML. postConstruct subscribes to project events through the injected module; on open or close
 * the panel is enabled only when settings exist, then copies the shader flag into the box.
 * Toggling the box writes it back into the settings.
 */
package ixledex.editor.ui.screen.editor.options.perf;

import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@Injectable
@WidgetXml(value = "/ixledex/editor/ui/screen/editor/options/perf/perf-panel.ui.xml")
public class PerfPanel extends Panel implements Notifier.IProjectListener {
    @Inject
    private WorldEditorModule module;

    @BindToName(value = "perf-shaderbasic")
    private CheckBox shaderbasic;

    @Inject
    private PluginTool tool;

    @PostConstruct
    private void postConstruct() {
        module.getNotifier().addProjectListener(this);
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
        switch (state) {
            case Closed:
            case Opened:
                updateForProject();
                break;

            default:
                break;
        }
    }

    private void updateForProject() {
        Settings settings = module.getSettings();
        boolean isSettings = settings != null;

        // Disabled when there are no settings; the checkbox then keeps its last state and
        // visibility.
        this.setEnabled(isSettings);

        if (isSettings) {
            boolean glslSupported = tool.getSceneView().isGlslSupported();

            this.shaderbasic.setSelected(settings.isShaderBasic());
            // The box is shown only when the scene view reports GLSL support, and this is checked
            // on each project open or close.
            this.shaderbasic.setVisible(glslSupported);
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        this.bindTo(this);

        this.shaderbasic.setTextObject(WorldEditorTxt.shaderSimple);

        this.shaderbasic.addChangeListener(event -> module.getSettings().setShaderBasic(this.shaderbasic.isSelected()));
    }
}
