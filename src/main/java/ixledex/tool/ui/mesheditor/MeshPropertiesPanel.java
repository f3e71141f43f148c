/*
 * Shows two check boxes tied to a mesh's visibility flag and bounding-volume drawing flag. init
 * copies the mesh's flags into the boxes, or clears and disables both when the mesh is null. User
 * toggles then write straight back to the stored mesh.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-properties.ui.xml")
public class MeshPropertiesPanel extends Panel {

    @BindToName("meshproperties-bv")
    private CheckBox bv;

    private Mesh mesh;

    @BindToName("meshproperties-visible")
    private CheckBox visible;

    public MeshPropertiesPanel() {
    }

    public void init(final Mesh mesh) {

        this.mesh = mesh;

        final boolean hasHandle = mesh != null;

        if (hasHandle) {
            visible.setSelected(mesh.isVisible());
            bv.setSelected(mesh.isDrawBoundingVolume());
        } else {
            visible.setSelected(false);
            bv.setSelected(false);
        }

        visible.setEnabled(hasHandle);
        bv.setEnabled(hasHandle);
    }

    // binds and inits

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        visible.setTextObject(TTxt.visible);
        bv.setTextObject(TTxt.bbox);

        visible.addChangeListener((final ChangeEvent e) -> {

            // Only changes reported while the value is adjusting are applied; other change events
            // return without touching the mesh.
            if (!visible.isValueAdjusting()) {
                return;
            }

            mesh.setVisible(visible.isSelected());
        });

        bv.addChangeListener((final ChangeEvent e) -> {

            if (!bv.isValueAdjusting()) {
                return;
            }

            final boolean selected = bv.isSelected();

            mesh.setDrawBoundingVolume(selected);

            // Turning the mesh box off also clears the flag on every geometry, while turning it on
            // leaves the geometries as they are.
            if (!selected) {
                for (final GeometryData geometry : mesh.getGeometries()) {
                    geometry.setDrawBoundingVolume(selected);
                }
            }
        });
    }
}
