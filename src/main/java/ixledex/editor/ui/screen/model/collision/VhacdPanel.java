/*
 * Edits the parameters of a VHACD convex decomposition as a panel of typed entries, one per
 * VhacdParam constant. init builds the entries, fills their tooltips and subscribes to language
 * changes, and any edit is forwarded to the given ChangeListener. valuesFromUi copies the editable
 * entries back into a ConvexDecomposition.VHACD object. uiFromValues does the reverse and also
 * shows the hull and point counts of a finished decomposition in the read-only result entry.
 * Tooltips are rebuilt from the library defaults each time the language changes.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.widget.ParameterPanel;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.physics.ConvexDecomposition;

/**
 * Entries are addressed by their VhacdParam constant through get, which is inherited from
 * ParameterPanel.
 */
public class VhacdPanel extends ParameterPanel implements LangListener {

    /**
     * Must run before the other methods. The order inside matters: onLangChanged looks up the
     * entries that super.init creates, and it is called directly so the tooltips exist before any
     * language event arrives.
     */
    public void init(WorldEditorModule module, ChangeListener listener) {
        // The lambda drops the parameter argument, so the listener learns that something changed
        // but not which entry changed.
        super.init(
                VhacdParam.values(),
                (event, parameter) -> listener.stateChanged(event));
        onLangChanged();
        // Registration comes last, so a language event can only reach a panel whose entries and
        // tooltips are already set up.
        module.getTool().getLang().addLangListener(this);
    }

    /**
     * Returns a fresh VHACD object holding the library's default values. onLangChanged reads it
     * for the defaults shown in tooltips.
     */
    ConvexDecomposition.VHACD valuesFromDefault() {
        return new ConvexDecomposition.VHACD();
    }

    /**
     * Writes each editable entry into params in place; the cdresult entry is never read. Each
     * field's current value is passed to the entry's get call, so params should already hold
     * sensible values, for example from valuesFromDefault.
     */
    void valuesFromUi(ConvexDecomposition.VHACD params) {
        params.maxConcavity = get(VhacdParam.maxConcavity).get(params.maxConcavity);
        params.alpha = get(VhacdParam.alpha).get(params.alpha);
        params.beta = get(VhacdParam.beta).get(params.beta);
        params.gamma = get(VhacdParam.gamma).get(params.gamma);
        params.delta = get(VhacdParam.delta).get(params.delta);
        params.minVolumePerConvexHull = get(VhacdParam.minVolumePerConvexHull).get(params.minVolumePerConvexHull);
        params.resolution = get(VhacdParam.resolution).get(params.resolution);
        params.maxVerticesPerConvexHull = get(VhacdParam.maxVerticesPerConvexHull).get(params.maxVerticesPerConvexHull);
        params.depth = get(VhacdParam.depth).get(params.depth);
        params.planeDownsampling = get(VhacdParam.planeDownsampling).get(params.planeDownsampling);
        params.convexHullDownsampling = get(VhacdParam.convexHullDownsampling).get(params.convexHullDownsampling);
        params.pca = get(VhacdParam.pca).get(params.pca);
        params.mode = get(VhacdParam.mode).get(params.mode);
        params.convexHullApproximation = get(VhacdParam.convexHullApproximation).get(params.convexHullApproximation);
        params.numTrianglesDecimatedMesh = get(VhacdParam.numTrianglesDecimatedMesh).get(params.numTrianglesDecimatedMesh);
    }

    /**
     * Reverse of valuesFromUi: pushes each field of params into its matching entry.
     */
    void uiFromValues(ConvexDecomposition.VHACD params, ConvexDecomposition cd) {
        get(VhacdParam.maxConcavity).set(params.maxConcavity);
        get(VhacdParam.alpha).set(params.alpha);
        get(VhacdParam.beta).set(params.beta);
        get(VhacdParam.gamma).set(params.gamma);
        get(VhacdParam.delta).set(params.delta);
        get(VhacdParam.minVolumePerConvexHull).set(params.minVolumePerConvexHull);
        get(VhacdParam.resolution).set(params.resolution);
        get(VhacdParam.maxVerticesPerConvexHull).set(params.maxVerticesPerConvexHull);
        get(VhacdParam.depth).set(params.depth);
        get(VhacdParam.planeDownsampling).set(params.planeDownsampling);
        get(VhacdParam.convexHullDownsampling).set(params.convexHullDownsampling);
        get(VhacdParam.pca).set(params.pca);
        get(VhacdParam.mode).set(params.mode);
        get(VhacdParam.convexHullApproximation).set(params.convexHullApproximation);
        get(VhacdParam.numTrianglesDecimatedMesh).set(params.numTrianglesDecimatedMesh);

        // With a decomposition, the result entry shows its counts through the hullPointx text; for
        // example, 12 hulls and 340 points become hullPointx.get(12, 340). Without one, the entry
        // is cleared with null.
        if(cd != null) {
            int numct = cd.getNumConvexHulls();
            int numpt = cd.getNumPoints();
            get(VhacdParam.cdresult).set(WorldEditorTxt.hullPointx.get(numct, numpt));
        } else {
            get(VhacdParam.cdresult).set(null);
        }
    }

    @Override
    public final void onLangChanged() {
        // Defaults come from a fresh object rather than from the current entries, so tooltips show
        // the library defaults and not the user's edits.
        ConvexDecomposition.VHACD params = valuesFromDefault();
        // HacdPanel.tooltip is shared with the HACD panel. Each call passes the entry, a
        // description, a range text and the default value.
        HacdPanel.tooltip(get(VhacdParam.maxConcavity), "maximum concavity", "[0.;1.]", params.maxConcavity);
        HacdPanel.tooltip(get(VhacdParam.alpha), "controls the bias toward clipping along symmetry planes", "[0.;1.]", params.alpha);
        HacdPanel.tooltip(get(VhacdParam.beta), "controls the bias toward clipping along revolution axes", "[0.;1.]", params.beta);
        HacdPanel.tooltip(get(VhacdParam.gamma), "maximum allowed concavity during the merge stage", "[0.;1.]", params.gamma);
        HacdPanel.tooltip(get(VhacdParam.delta), "", "", params.delta);
        HacdPanel.tooltip(get(VhacdParam.minVolumePerConvexHull), "controls the adaptive sampling of the generated convex-hulls", "[0.; 1.]", params.minVolumePerConvexHull);
        HacdPanel.tooltip(get(VhacdParam.maxVerticesPerConvexHull), "controls the maximum number of triangles per convex-hull", "[4; 1024]", params.maxVerticesPerConvexHull);
        HacdPanel.tooltip(get(VhacdParam.depth), "maximum number of clipping stages.\nDuring each split stage, all the model parts\n(with a concavity higher than the user defined threshold)\nare clipped according the 'best' clipping plane", "[1;32]", params.depth);
        HacdPanel.tooltip(get(VhacdParam.planeDownsampling), "controls the granularity of the search for the 'best' clipping plane", "[1;16]", params.planeDownsampling);
        HacdPanel.tooltip(get(VhacdParam.convexHullDownsampling), "controls the precision of the convex-hull generation process\nduring the clipping plane selection stage", "[1;16]", params.convexHullDownsampling);
        HacdPanel.tooltip(get(VhacdParam.pca), "enable/disable normalizing the mesh before applying the convex decomposition", "", params.pca);
        HacdPanel.tooltip(get(VhacdParam.mode), "0: voxel-based approximate convex decomposition\n1: tetrahedron-based approximate convex decomposition", "[0;1]", params.mode);
        HacdPanel.tooltip(get(VhacdParam.convexHullApproximation), "", "", params.convexHullApproximation);
        HacdPanel.tooltip(get(VhacdParam.numTrianglesDecimatedMesh), "Target number of triangles in the decimated mesh.\nThe decimation stage was added mainly to decrease the computational cost for dense meshes.\n0 to turn off this feature", "",params.numTrianglesDecimatedMesh);
        get(VhacdParam.cdresult).setTooltipText("VHACD, Volumetric Hierarchical Approximate Convex Decomposition\nCopyright (c) 2011 Jane Doe (jane.doe@mail.example)");
    }

    /**
     * values() order sets the order in which the panel builds its entries. Each constant carries a
     * label, a null description and the widget Type.
     */
    enum VhacdParam implements Parameter {
        maxConcavity(WorldEditorTxt.maxConcavity, null, Type.FLOAT),
        alpha(WorldEditorTxt.alpha, null, Type.FLOAT),
        beta(WorldEditorTxt.beta, null, Type.FLOAT),
        gamma(WorldEditorTxt.gamma, null, Type.FLOAT),
        delta(WorldEditorTxt.delta, null, Type.FLOAT),
        minVolumePerConvexHull(WorldEditorTxt.minVolumePerConvexHull, null, Type.FLOAT),
        resolution(WorldEditorTxt.resolution, null, Type.INT),
        maxVerticesPerConvexHull(WorldEditorTxt.maxVerticesPerConvexHull, null, Type.INT),
        depth(WorldEditorTxt.depth, null, Type.INT),
        planeDownsampling(WorldEditorTxt.planeDownsampling, null, Type.INT),
        convexHullDownsampling(WorldEditorTxt.convexHullDownsampling, null, Type.INT),
        pca(WorldEditorTxt.pca, null, Type.BOOLEAN),
        /**
         * This label comes from the shared TTxt texts instead of WorldEditorTxt.
         */
        mode(TTxt.mode, null, Type.INT),
        convexHullApproximation(WorldEditorTxt.convexHullApproximation, null, Type.BOOLEAN),
        numTrianglesDecimatedMesh(WorldEditorTxt.meshDecimator, null, Type.INT),
        /**
         * COMMENT marks a display-only entry. uiFromValues writes the decomposition summary into
         * it, and valuesFromUi never reads it.
         */
        cdresult(WorldEditorTxt.result, null, Type.COMMENT),
        ;

        private final LangString name;
        private final LangString description;
        private final Type type;

        VhacdParam(LangString name, LangString description, Type type) {
            this.name = name;
            this.description = description;
            this.type = type;
        }

        @Override
        public LangString getName() {
            return name;
        }

        @Override
        public LangString getDescription() {
            return description;
        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * The id is the constant's name, so renaming a constant changes the id used for it.
         */
        @Override
        public String getId() {
            return name();
        }
    }
}
