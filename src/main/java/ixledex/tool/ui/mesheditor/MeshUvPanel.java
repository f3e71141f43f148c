/*
 * Previews the texture coordinates of a mesh over one of its texture maps. init collects the
 * distinct non-null materials of the mesh's geometries into a sorted set for the material combo.
 * updateMapList then lists the chosen material's maps, and updatePreview finds the first geometry
 * using that material and draws its UVs over the map's texture. Changing the material rebuilds the
 * map list, while changing the map or the coverage toggle redraws only the preview. Pressing in
 * the preview switches the cursor, and releasing or leaving restores the default one.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.service.CursorService;
import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.ui.texeditor.TexturePreviewArea;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.math.Color3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.SortedSet;
import java.util.TreeSet;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-uv.ui.xml")
public class MeshUvPanel extends Panel {

    @BindToName("meshuv-color")
    private Color3Field color;

    @BindToName("meshuv-colorLabel")
    private Label colorLabel;

    @BindToName("meshuv-coverage")
    private CheckButton coverage;

    @BindToName("meshuv-coverageLabel")
    private Label coverageLabel;

    @BindToName("meshuv-material")
    private ComboBox<IMaterial> materials;

    @BindToName("meshuv-materialLabel")
    private Label materialsLabel;

    private Mesh mesh;

    @BindToName("meshuv-texture")
    private ComboBox<Map> texture;

    @BindToName("meshuv-textureLabel")
    private Label textureLabel;

    private PluginTool tool;

    @BindToName("meshuv-uvpreview")
    private TexturePreviewArea uvPreview;

    /**
     * Line colour for the UV overlay, white by default. The same object is handed to the colour
     * field and to every preview update.
     */
    private final Color3 uvColor = new Color3(1, 1, 1);

    public MeshUvPanel() {
    }

    public void init(final PluginTool tool, final Mesh mesh) {

        this.tool = tool;
        this.mesh = mesh;

        boolean fileLoaded = mesh != null;

        // A TreeSet drops materials that compare equal, so geometries sharing a material list it
        // once, in sorted order.
        final TreeSet<IMaterial> mtlSet = new TreeSet<IMaterial>();

        if (fileLoaded) {
            for (final GeometryData geometry : mesh.getGeometries()) {
                final IMaterial mtl = geometry.getMaterial();
                if (mtl != null) {
                    mtlSet.add(mtl);
                }
            }
        }

        materials.setElements(mtlSet);

        // With at least one material, the first is selected and the combo enabled. Otherwise the
        // selection is cleared and the combo disabled, which leads to an empty map list and a
        // blank preview.
        if (!mtlSet.isEmpty()) {
            materials.setSelectedIndex(0);
            materials.setEnabled(true);
        } else {
            materials.setSelectedElement(null);
            materials.setEnabled(false);
        }

        updateMapList();
    }

    private void updateMapList() {

        final SortedSet<Map> mapSet = new TreeSet<Map>();

        final IMaterial material = materials.getSelectedElement();

        if (material != null) {
            // getSurface is called with null here. The maps go into a sorted set, so the first map
            // after sorting is selected by default.
            for (final Map map : material.getSurface(null).getMapList()) {
                mapSet.add(map);
            }
        }

        texture.setElements(mapSet);

        if (!mapSet.isEmpty()) {
            texture.setSelectedIndex(0);
            texture.setEnabled(true);
        } else {
            texture.setSelectedElement(null);
            texture.setEnabled(false);
        }

        updatePreview();
    }

    private void updatePreview() {

        final IMaterial material = materials.getSelectedElement();

        final Map map = texture.getSelectedElement();

        // A missing material or map resets the preview to no texture and no geometry.
        if (material == null || map == null) {
            uvPreview.init(tool, null);
            uvPreview.setUv(null, null, 0, null, false);
            return;
        }

        // Matches by instance, so only the first geometry holding the very same material object is
        // shown, even if several share it.
        GeometryData geometry = null;
        for (final GeometryData geo : mesh.getGeometries()) {
            if (geo.getMaterial() == material) {
                geometry = geo;
                break;
            }
        }

        if (geometry != null) {
            // Lightmaps read UV set 1 and all other map types read UV set 0; for example, a
            // Lightmap map passes 1 to setUv.
            final boolean lightMap = map.type == Map.MapType.Lightmap;
            uvPreview.init(tool, map.getTexture());
            uvPreview.setUv(map, new GeometryData[] {geometry}, lightMap?1:0, uvColor, coverage.isSelected());
        }
    }

    // binds and inits

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        colorLabel.setTextObject(TTxt.lineColor);
        materialsLabel.setTextObject(TTxt.material);
        textureLabel.setTextObject(TTxt.textureMap);
        coverageLabel.setTextObject(TTxt.coverage);

        color.setColor(uvColor);

        uvPreview.setShowAlphaVisible(false);

        materials.addChangeListener((final ChangeEvent e) -> updateMapList());
        texture.addChangeListener((final ChangeEvent e) -> updatePreview());
        coverage.addChangeListener((final ChangeEvent e) -> updatePreview());

        // Both press and release handlers return false. When choosing the cursor, a face selection
        // wins over scrolling.
        uvPreview.addMouseListener(new MouseListener() {

            @Override
            public boolean mouseReleased(final MouseEvent event) {
                tool.getCursorService().setCursor(CursorService.CursorId.DEFAULT_CURSOR);
                return false;
            }

            @Override
            public boolean mousePressed(final MouseEvent event) {
                if (uvPreview.hasFaceSelection()) {
                    tool.getCursorService().setCursor(CursorService.CursorId.HAND_CURSOR);
                } else if (uvPreview.isScrollable()) {
                    tool.getCursorService().setCursor(CursorService.CursorId.MOVE_CURSOR);
                }

                return false;
            }

            @Override
            public void mouseExited(final MouseEvent event) {
                tool.getCursorService().setCursor(CursorService.CursorId.DEFAULT_CURSOR);
            }
        });

    }
}
