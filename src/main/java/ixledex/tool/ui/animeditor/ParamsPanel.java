/*
 * Lists the animation graph's named parameters as editable rows and writes every edit back into
 * the graph's parameter set. init builds one ParamWidget per existing parameter, and the add label
 * appends a blank row. Each row holds a name field, a type/value cell and a remove label, placed
 * in three grid columns. Any edit goes through syncParams, which clears the graph's parameters and
 * rebuilds them from the rows in list order. For that reason the rows, not the graph, hold the
 * state between edits.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.widget.IntField;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.Params;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Int;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/animeditor/params-panel.ui.xml")
public class ParamsPanel extends Panel {

    enum ParamType {
        Bool, Int, Float
    }

    @BindToName("params-add")
    private Label paramsadd;
    @BindToName("params-content")
    private Panel paramscontent;

    /**
     * Set by init and read by every row, so rows may only be created after init has stored it.
     */
    private AnimGraph animGraph;
    private GraphPanel graphPanel;

    /**
     * Rows in display order; syncParams writes them into the graph in this order.
     */
    private final Array<ParamWidget> params = new Array<>();

    /**
     * A null graph leaves the panel empty with the add label disabled. Otherwise each key already
     * in the graph's parameters becomes a row, whose type is detected from the stored entry.
     */
    public void init(GraphPanel graphPanel, AnimGraph animGraph) {
        this.graphPanel = graphPanel;
        this.animGraph = animGraph;
        boolean hasAnimGraph = animGraph != null;

        // Both the row list and the child widgets are reset, so calling init again does not
        // duplicate rows.
        params.clear();
        paramscontent.removeAll();
        paramsadd.setEnabled(hasAnimGraph);
        if (hasAnimGraph) {
            for (String param : animGraph.getParams().keySet()) {
                addParam(new ParamWidget(param));
            }
        }
    }

    /**
     * Rebuilds the parameter set from scratch rather than patching it. Rows with no type or an
     * empty name are left out, and a later row with the same name writes after an earlier one. The
     * beforeChange/afterChange pair brackets the whole rebuild before the graph panel refreshes
     * its own parameter view.
     */
    private void syncParams() {
        graphPanel.beforeChange();
        Params paramEntries = animGraph.getParams();
        paramEntries.clear();
        for (ParamWidget param : params) {
            param.updateAnimGraph();
        }
        graphPanel.afterChange();
        graphPanel.updateParams();
    }

    private void addParam(ParamWidget paramWidget) {
        paramscontent.add(paramWidget.name);
        paramscontent.add(paramWidget.valueType);
        paramscontent.add(paramWidget.remove);
        params.add(paramWidget);
        // Renumbers every row so row i sits at gridY -i. For example, three rows get 0, -1 and -2.
        for (int i = 0; i < params.size(); i++) {
            ParamWidget param = params.get(i);
            param.setGridY(-i);
        }
    }

    /**
     * Removing the row's three widgets and list entry is followed by a full sync, so the parameter
     * disappears from the graph.
     */
    private void removeParam(ParamWidget paramWidget) {
        paramscontent.remove(paramWidget.name);
        paramscontent.remove(paramWidget.valueType);
        paramscontent.remove(paramWidget.remove);
        params.remove(paramWidget);
        syncParams();
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        paramsadd.addActionListener((ActionEvent e) -> {
            // New rows start with an empty name and are not synced until a type is chosen.
            addParam(new ParamWidget(""));
        });
    }

    /**
     * One editor row. paramType stays null until a type is detected or chosen, and value exists
     * only after createValueWidget has run.
     */
    class ParamWidget {

        Widget value;
        ParamType paramType;

        final TextField name;
        final ComboBox<ParamType> type;
        final Panel valueType;
        final Label remove;

        ParamWidget(String nameText) {
            paramType = detectType(nameText);

            name = new TextField();
            name.setText(nameText);
            name.setMinSize(60, -1);
            name.setAutoPackWidth(true);
            Constraint c = name.getConstraint();
            c.gridX = 0;
            c.anchor = Anchor.Left;
            c.fillWidth = true;
            c.fillHeight = true;

            type = new ComboBox<>();
            // withNull puts a null first, so the combo starts on an empty choice and its listener
            // ignores that entry.
            type.setElements(withNull(ParamType.values()));
            type.setSelectedElement(null);
            type.addChangeListener((ChangeEvent e) -> {
                ParamType sel = type.getSelectedElement();
                if (sel != null) {
                    createValueWidget(sel);
                    // Picking a type replaces the combo with a value editor, so the type of a row
                    // cannot be picked a second time.
                    syncParams();
                }
            });
            c = type.getConstraint();
            c.weightX = 1f;
            c.fillWidth = true;
            c.anchor = Anchor.Center;

            valueType = new Panel();
            valueType.setMinSize(80, -1);
            valueType.setLayout(new GridLayout());
            c = valueType.getConstraint();
            c.gridX = 1;
            c.weightX = 1f;
            c.fillWidth = true;
            c.fillHeight = true;
            valueType.add(type);
            if (paramType != null) {
                createValueWidget(paramType);
            }

            remove = new Label("-");
            remove.setStyle("labelWithButton-default");
            remove.addActionListener((ActionEvent e) -> {
                removeParam(this);
            });
            c = remove.getConstraint();
            c.gridX = 2;
            c.fillWidth = true;
            c.fillHeight = true;

            // Gives the row the index it will take once appended. With two rows already present,
            // the new one gets -2.
            setGridY(-params.size());
        }

        void setGridY(int gridY) {
            name.getConstraint().gridY = gridY;
            valueType.getConstraint().gridY = gridY;
            remove.getConstraint().gridY = gridY;
        }

        /**
         * Shifts the values one slot right, leaving index 0 null. Three types give [null, Bool,
         * Int, Float].
         */
        private ParamType[] withNull(ParamType[] elements) {
            ParamType[] result = new ParamType[elements.length + 1];
            System.arraycopy(elements, 0, result, 1, elements.length);
            return result;
        }

        /**
         * Checks are made in Bool, Int, Float order, and the first match wins. An unknown name
         * yields null, which leaves the type combo in place.
         */
        private ParamType detectType(String param) {
            Params entries = animGraph.getParams();
            if (entries.isBool(param)) {
                return ParamType.Bool;
            } else if (entries.isInt(param)) {
                return ParamType.Int;
            } else if (entries.isFloat(param)) {
                return ParamType.Float;
            } else {
                return null;
            }
        }

        /**
         * Builds the editor for the chosen type, with Float falling to the text-field default. It
         * swaps that editor into the cell in place of the combo and then loads the graph's current
         * value through updateUi.
         */
        void createValueWidget(ParamType paramType) {
            this.paramType = paramType;
            switch (paramType) {
                case Bool:
                    final ComboBox box = new ComboBox();
                    box.setElements(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
                    box.addChangeListener((ChangeEvent e) -> {
                        // Syncs only while the widget reports a value adjustment.
                        if (box.isValueAdjusting()) {
                            syncParams();
                        }
                    });
                    this.value = box;
                    break;
                case Int:
                    final IntField intField = new IntField();
                    intField.addChangeListener((ChangeEvent e) -> {
                        if (intField.isValueAdjusting()) {
                            syncParams();
                        }
                    });
                    this.value = intField;
                    break;
                default: {
                    final TextField textField = new TextField();
                    textField.addChangeListener((ChangeEvent e) -> {
                        if (textField.isValueAdjusting()) {
                            syncParams();
                        }
                    });
                    this.value = textField;
                }
            }
            Constraint c = value.getConstraint();
            c.weightX = 1f;
            c.fillWidth = true;
            this.valueType.remove(this.type);
            this.valueType.add(value);
            updateUi();
        }

        /**
         * Copies the graph's stored value for this row's name into the editor. Float is shown
         * through Float.toString.
         */
        void updateUi() {
            if (paramType == null) {
                return;
            }
            String paramName = name.getText();
            Params entries = animGraph.getParams();
            switch (paramType) {
                case Bool:
                    ((ComboBox)value).setSelectedElement(entries.getBool(paramName));
                    break;
                case Int:
                    ((IntField)value).setInt(new Int(entries.getInt(paramName)));
                    break;
                default:
                    ((TextField)value).setText(Float.toString(entries.getFloat(paramName)));
            }
        }

        /**
         * Writes this row into the graph. The float text falls back to the graph's stored float
         * when it does not parse.
         */
        void updateAnimGraph() {
            String paramName = name.getText();
            if (paramType == null || paramName.length() == 0) {
                return;
            }
            Params entries = animGraph.getParams();
            switch (paramType) {
                case Bool:
                    entries.setBool(paramName, (Boolean) ((ComboBox)value).getSelectedElement());
                    break;
                case Int:
                    entries.setInt(paramName, ((IntField)value).getInt().get());
                    break;
                default:
                    entries.setFloat(paramName, ((TextField) value).getTextAsFloatOrSet(entries.getFloat(paramName)));
            }
        }
    }
}
