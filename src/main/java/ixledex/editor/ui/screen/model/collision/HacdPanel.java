/*
 * Builds a parameter panel whose rows come from the HacdParam enum and mirror the tuning fields of
 * a ConvexDecomposition.HACD object. uiFromValues pushes an HACD's fields into the widgets and,
 * when a decomposition is given, writes its hull and point counts into the read-only result row.
 * valuesFromUi copies the widget values back into the fields. Tooltips are rebuilt on each
 * language change and quote the defaults of a fresh HACD. init must run before the other methods,
 * because it creates the widgets from the enum and registers the panel as a language listener.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.ui.widget.ParameterPanel;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.physics.ConvexDecomposition;

public class HacdPanel extends ParameterPanel implements LangListener {


    public void init(WorldEditorModule module, ChangeListener changeListener) {
        // Change events from any row are passed to the given listener, and the panel argument is
        // dropped; tooltips are filled right away, before the language listener is registered.
        super.init(HacdParam.values(), (event, panel) -> changeListener.stateChanged(event));
        onLangChanged();

        module.getTool().getLang().addLangListener(this);
    }

    /**
     * A freshly built HACD carries its field initializers, so its fields serve as the defaults
     * that onLangChanged quotes in the tooltips.
     */
    ConvexDecomposition.HACD valuesFromDefault() {
        return new ConvexDecomposition.HACD();
    }

    /**
     * Each widget's get is passed the field's current value, and its result is cast to the field's
     * type, so each cast must match the row's Type: INT gives Integer, FLOAT gives Float and
     * BOOLEAN gives Boolean.
     */
    void valuesFromUi(ConvexDecomposition.HACD hacd) {
        hacd.minNumClusters = (Integer) get(HacdParam.minNumClusters).get(hacd.minNumClusters);
        hacd.maxConcavity = (Float) get(HacdParam.maxConcavity).get(hacd.maxConcavity);
        hacd.addExtraDistPoints = (Boolean) get(HacdParam.addExtraDistPoints).get(hacd.addExtraDistPoints);
        hacd.addFacePoints = (Boolean) get(HacdParam.addFacePoints).get(hacd.addFacePoints);
        hacd.connectDistance = (Float) get(HacdParam.connectDistance).get(hacd.connectDistance);
        hacd.numTrianglesDecimatedMesh = (Integer) get(HacdParam.numTrianglesDecimatedMesh).get(hacd.numTrianglesDecimatedMesh);
    }

    /**
     * The fields are written row by row; a null cd clears the result row, and otherwise hullPointx
     * formats the hull count and point count into it.
     */
    void uiFromValues(ConvexDecomposition.HACD hacd, ConvexDecomposition cd) {
        get(HacdParam.minNumClusters).set(hacd.minNumClusters);
        get(HacdParam.maxConcavity).set(hacd.maxConcavity);
        get(HacdParam.addExtraDistPoints).set(hacd.addExtraDistPoints);
        get(HacdParam.addFacePoints).set(hacd.addFacePoints);
        get(HacdParam.connectDistance).set(hacd.connectDistance);
        get(HacdParam.numTrianglesDecimatedMesh).set(hacd.numTrianglesDecimatedMesh);

        if (cd != null) {
            int hulls = cd.getNumConvexHulls();
            int points = cd.getNumPoints();
            get(HacdParam.cdresult).set(WorldEditorTxt.hullPointx.get(hulls, points));
        } else
            get(HacdParam.cdresult).set(null);
    }

    /**
     * Called from init and on each language change; being final, the call made during init cannot
     * reach an override.
     */
    @Override
    public final void onLangChanged() {
        ConvexDecomposition.HACD hacd = valuesFromDefault();
        tooltip(get(HacdParam.minNumClusters), "Minimum number of convex-hulls to be generated.", "", hacd.minNumClusters);
        tooltip(get(HacdParam.maxConcavity), "Maximum allowed concavity.", "", hacd.maxConcavity);
        tooltip(get(HacdParam.addExtraDistPoints), "If enabled, additional rays are considered to handle bowl-like shapes.", "", hacd.addExtraDistPoints);
        tooltip(get(HacdParam.addFacePoints), "If enabled, an additional ray located at the center\nof each triangle pointing towards its normal\nis considered when computing the concavity of a non-float cluster.\nThe parameters was added to handle coarse meshes\n(ie with a low number of vertices).", "", hacd.addFacePoints);
        tooltip(get(HacdParam.connectDistance), "If the distance between two triangles,\neach belonging to a different connected components (CCs),\nis lower than the ConnectDist threshold,\nan additional edge connecting them is added to the dual graph.\nThis parameter was added to handlemeshes with multiple CCs.", "", hacd.connectDistance);
        tooltip(get(HacdParam.numTrianglesDecimatedMesh), "Target number of triangles in the decimated mesh.\nThe decimation stage was added mainly to decrease the computational cost for dense meshes.\n0 to turn off this feature", "", hacd.numTrianglesDecimatedMesh);

        get(HacdParam.cdresult).setTooltipText("HACD, Hierarchical Approximate Convex Decomposition\nCopyright (c) 2011 Alex Sample (alex.sample@mail.example)");
    }

    /**
     * Joins the fixed English text, an empty language part and the default value's string form;
     * data must be non-null because toString is called on it.
     */
    static void tooltip(ParameterWidget param, String part1, String langpart, Object data) {
        param.setTooltipText(WorldEditorTxt.convexHullTooltip.get(part1, langpart, data.toString()));
    }

    /**
     * Each constant defines one row, with its LangString as the label, no description, and a Type
     * that picks the widget kind; cdresult is a COMMENT row that only displays the result and is
     * never copied into an HACD.
     */
    enum HacdParam implements Parameter {
        minNumClusters(WorldEditorTxt.numMinClusters, null, Type.INT),
        maxConcavity(WorldEditorTxt.maxConcavity, null, Type.FLOAT),
        addExtraDistPoints(WorldEditorTxt.addExtraDistPoints, null, Type.BOOLEAN),
        addFacePoints(WorldEditorTxt.addFacePoints, null, Type.BOOLEAN),
        connectDistance(WorldEditorTxt.connectDist, null, Type.FLOAT),
        numTrianglesDecimatedMesh(WorldEditorTxt.meshDecimator, null, Type.INT),
        cdresult(WorldEditorTxt.result, null, Type.COMMENT);

        private final LangString name;
        private final LangString description;
        private final Type type;

        HacdParam(LangString name, LangString description, Type type) {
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

        @Override
        public String getId() {
            // The id is the constant's name, so renaming a constant changes the id of its row.
            return name();
        }

    }

}
