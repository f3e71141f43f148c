/*
 * Hosts an editable graph of nodes of type T: subclasses supply the root nodes, each node's inputs
 * and the widgets, and this panel keeps one node widget per reachable node plus connection widgets
 * drawn from the node inputs. syncWidgets rebuilds the node widgets from the model,
 * syncConnections rebuilds the connection lines, and the layout methods group widgets into columns
 * by depth below the root widget to save, restore or compute positions. Dragging a new link goes
 * through startConnection, onConnectionMoved, updateConsistent and endConnection (or onEscape),
 * which share the start and end fields and drive the preview spline. Change notifications are
 * forwarded to changeEventListener when it is set.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.widget.SplineWidget;

import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;

public abstract class GraphPanel<T> extends Panel implements ChangeEventListener {
    @BindToName("graph-scroll")
    private ScrollPane scroll;
    @BindToName("graph-spline")
    private SplineWidget spline;
    /**
     * Endpoints of the link being dragged: start is set while a drag is active, end only while
     * checkConsistent accepts the current target.
     */
    private GraphIoWidget<T> start, end;
    // 初始化中
    private volatile boolean inCreate;
    protected void parentInit() {
        // Both spline tangents point along +x, so the preview curve leaves and enters its
        // endpoints horizontally.
        spline.setTangent1(1, 0);
        spline.setTangent2(1, 0);
        // 关闭精确命中检测
        area.setAccurateMouseOver(false);
    }
    @BindToName("graph-area")
    private Panel area;
    @BindToName("graph-menu")
    protected MenuPopup menu;
    protected ChangeEventListener changeEventListener;
    @BindToName("graph-end")
    protected GraphRootWidget<T> graphRootWidget;
    @BindToName("graph-nodes")
    protected Panel nodes;
    @BindToName("graph-connections")
    private Panel connections;
    /**
     * Linear scan comparing by identity (==), not equals; returns null when no widget holds the
     * node. Every child of nodes is cast to GraphNodeWidget.
     */
    private GraphNodeWidget<T> getNodeWidget(T node) {
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> n = (GraphNodeWidget<T>) nodes.getWidget(i);
            if (n.getNode() == node) {
                return n;
            }
        }
        return null;
    }
    private GraphNode<T> getGraphNode(T node) {
        GraphNodeWidget<T> nw = getNodeWidget(node);
        return nw != null ? nw.getGraphNode() : null;
    }
    protected abstract HashSet<T> listRootNodes();
    protected abstract GraphNode<T> createGraphNode(T node);
    protected abstract GraphNodeWidget<T> createNodeWidget(T node);
    /**
     * Collects every node reachable from the roots, then replaces all node widgets in one pass.
     * Connection widgets are not rebuilt here, because syncConnections returns early while
     * inCreate is set.
     */
    protected final void syncWidgets() {
        HashSet<T> set = new HashSet();
        for (T root : listRootNodes()) {
            listNodes(set, root);
        }
        nodes.removeAll();
        inCreate = true;
        try {
            for (T node : set) {
                addNode(node, false);
            }
        } finally {
            inCreate = false;
        }
    }
    /**
     * Depth-first walk; HashSet.add returning false stops at a node already seen, so shared inputs
     * are listed once and a cycle cannot recurse forever. Null inputs are skipped.
     */
    private void listNodes(HashSet<T> list, T node) {
        if (node != null && list.add(node)) {
            GraphNode<T> n = createGraphNode(node);
            for (int i = 0; i < n.getNumInputs(); i++) {
                listNodes(list, n.getInput(i));
            }
        }
    }
    /**
     * Records each widget's location keyed by (column, row) from getGraphNodeWidgets, so
     * setGraphConfig can put it back while the graph keeps the same shape. Returns null when
     * nothing was recorded.
     */
    public final GraphConfig getGraphConfig() {
        GraphConfig config = new GraphConfig();
        Array<Array<Widget>> graphNodeWidgets = getGraphNodeWidgets();
        for (int x = 0; x < graphNodeWidgets.size(); x++) {
            Array<Widget> column = graphNodeWidgets.get(x);
            if (!column.isEmpty()) {
                for (int y = column.size() - 1; y >= 0; y--) {
                    Widget w = column.get(y);
                    config.positions.put(new Vec2i(x, y), new Point(w.getLocationX(), w.getLocationY()));
                }
            }
        }
        return config.positions.isEmpty() ? null : config;
    }
    /**
     * Moves each widget whose (column, row) key has a saved point; widgets without one keep their
     * location, and saved points with no matching widget are ignored.
     */
    public final void setGraphConfig(GraphConfig config) {
        if (config == null) {
            throw new IllegalArgumentException();
        }
        Array<Array<Widget>> graphNodeWidgets = getGraphNodeWidgets();
        for (int x = 0; x < graphNodeWidgets.size(); x++) {
            Array<Widget> column = graphNodeWidgets.get(x);
            if (!column.isEmpty()) {
                for (int y = column.size() - 1; y >= 0; y--) {
                    Widget w = column.get(y);
                    Point p = config.positions.get(new Vec2i(x, y));
                    if (p != null) {
                        w.setLocation(p.x, p.y);
                    }
                }
            }
        }
    }
    /**
     * Places columns left to right starting at x = 3, each as wide as its widest widget plus 20
     * and at least 100. The rows of a column share one cell height: the viewport height split
     * among them, at least 100, raised to the tallest widget plus 20. Example: a 600-pixel
     * viewport with 4 widgets gives 150, but one 160-pixel-tall widget raises it to 180.
     */
    public final void setGraphConfigAuto() {
        Array<Array<Widget>> graphNodeWidgets = getGraphNodeWidgets();
        final int gap = 3;
        final int defX = 100;
        final int defY = 100;
        final int shiftX = 20;
        final int shiftY = 20;
        int h = scroll.getHeightOnScreen();
        int X = gap;
        for (Array<Widget> column : graphNodeWidgets) {
            int s = column.size();
            if (s == 0) {
                continue;
            }
            // 计算列中单元格的大小
            int cellX = defX;
            int cellY = MathFunc.max(h / s, defY);
            for (int y = s - 1; y >= 0; y--) {
                Widget w = column.get(y);
                cellX = MathFunc.max(cellX, w.getWidthOnScreen() + shiftX);
                cellY = MathFunc.max(cellY, w.getHeightOnScreen() + shiftY);
            }
            // 调整坐标
            int Y = gap;
            // Rows are placed from the last index to the first, so the widget added last to a
            // column sits in the first cell.
            for (int y = s - 1; y >= 0; y--) {
                Widget w = column.get(y);
                // The offset inside the cell depends on the widget's location anchor, so TopLeft,
                // Center and other anchors get different coordinates for the same cell.
                switch (w.getLocationAnchor()) {
                case TopLeft:
                    w.setLocation(X, Y + (w.getHeightOnScreen() + cellY) / 2);
                    break;
                case Center:
                    w.setLocation(X + cellX / 2, Y + cellY / 2);
                    break;
                default:
                    w.setLocation(X, Y + (cellY - w.getHeightOnScreen()) / 2);
                    break;
                }
                Y += cellY;
            }
            X += cellX;
        }
    }
    /**
     * Column 0 holds only the root widget; every other node goes into the column equal to its
     * longest path from the root. Example: if A feeds the root directly and also feeds B, which
     * feeds the root, A gets level 2 and sits in column 2, not 1.
     */
    private Array<Array<Widget>> getGraphNodeWidgets() {
        // 统计层数并列布局
        HashMap<GraphNode<T>, Integer> map = new HashMap();
        for (int i = 0; i < graphRootWidget.getNumInputs(); i++) {
            buildNodeLevels(map, getGraphNode(graphRootWidget.getInput(i)), 1);
        }
        Array<Array<Widget>> graphNodeWidgets = new Array();
        Array<Widget> root = new Array();
        root.add(graphRootWidget);
        graphNodeWidgets.add(root);
        for (int i = 0; i < graphRootWidget.getNumInputs(); i++) {
            buildLayout(graphNodeWidgets, map, getGraphNode(graphRootWidget.getInput(i)), 1);
        }
        return graphNodeWidgets;
    }
    /**
     * Keeps the largest level seen for each node, so a node below several parents ends up one
     * column past its deepest parent. Every path is walked; there is no visited set.
     */
    private void buildNodeLevels(HashMap<GraphNode<T>, Integer> map, GraphNode<T> node, int level) {
        if (node == null) {
            return;
        }

        Integer l = map.get(node);
        if (l == null || level > l) {
            map.put(node, level);
        }
        for (int i = 0; i < node.getNumInputs(); i++) {
            buildNodeLevels(map, getGraphNode(node.getInput(i)), level + 1);
        }
    }
    /**
     * Adds the node's widget only when it is reached at the level stored by buildNodeLevels, so it
     * lands in a single column; the contains check prevents a duplicate when several paths reach
     * that level. Missing columns are appended empty, and the layout methods skip empty ones.
     */
    private void buildLayout(
        Array<Array<Widget>> graphNodeWidgets, HashMap<GraphNode<T>, Integer> map,
        GraphNode<T> node, int level
    ) {
        if (node == null) {
            return;
        }

        T n = node.node;
        GraphNodeWidget<T> w = getNodeWidget(n);
        Integer l = map.get(node);
        if (w != null) {
            if (l != null && level == l) {
                while (level >= graphNodeWidgets.size()) {
                    graphNodeWidgets.add(new Array());
                }

                Array<Widget> arr = graphNodeWidgets.get(level);
                if (!arr.contains(w)) {
                    arr.add(w);
                }
            }
        }
        for (int i = 0; i < node.getNumInputs(); i++) {
            buildLayout(graphNodeWidgets, map, getGraphNode(node.getInput(i)), level + 1);
        }
    }
    // Menu
    protected Menu createFormatGraphMenu() {
        Menu menu = new Menu(TTxt.formatGraph);
        menu.addActionListener((e)->{
            setGraphConfigAuto();
        });
        return menu;
    }
    // 事件
    @Override
    public final void beforeChange() {
        // Read once into a local so the null check and the call use the same listener even if the
        // field is replaced in between.
        ChangeEventListener changeEventListener = this.changeEventListener;
        if (changeEventListener != null) {
            changeEventListener.beforeChange();
        }
    }
    @Override
    public final void afterChange() {
        ChangeEventListener changeEventListener = this.changeEventListener;
        if (changeEventListener != null) {
            changeEventListener.afterChange();
        }
    }
    /**
     * With inMenu set, the new widget is placed at the popup menu's x and just past its height,
     * converted from screen to area coordinates by subtracting the area's screen position.
     */
    protected final void addNode(T node, boolean inMenu) {
        GraphNodeWidget<T> w = createNodeWidget(node);
        nodes.add(w);
        if (inMenu) {
            w.setLocation(
                menu.getLocationXOnScreen() - area.getLocationXOnScreen(),
                menu.getLocationYOnScreen() + menu.getHeightOnScreen() -
                area.getLocationYOnScreen()
            );
        }
    }
    /**
     * Clears every input slot that points at the node, in other nodes and in the root widget,
     * before the lines are rebuilt, so no line refers to the removed widget. The root inputs are
     * checked even when no widget exists for the node.
     */
    protected void removeNode(T node) {
        GraphNodeWidget<T> n = getNodeWidget(node);
        if (n != null) {
            for (GraphInWidget<T> i : findConnectionParent(n.getOutputWidget())) {
                i.getNodeWidget().getGraphNode().setInput(i.getIndex(), null);
            }
            nodes.remove(n);
        }
        int c = graphRootWidget.getNumInputs();
        for (int i = 0; i < c; i++) {
            if (graphRootWidget.getInput(i) == node) {
                graphRootWidget.setInput(i, null);
            }
        }
        syncConnections();
    }
    // 连接
    protected abstract boolean connect(GraphIoWidget<T> output, GraphIoWidget<T> input);
    /**
     * Returns true when the input's node is the output's node or is reachable through the output's
     * inputs, meaning the link would close a loop; a null endpoint gives false.
     */
    protected final boolean detectCycle(GraphInWidget<T> in, GraphOutWidget<T> out) {
        return in == null || out == null ? false :
            detectCycle(in.getNodeWidget().getGraphNode(), out.getNodeWidget().getGraphNode());
    }
    /**
     * Depth-first search from test through its inputs that stops as soon as node is found; an
     * input without a widget ends that branch.
     */
    private boolean detectCycle(GraphNode<T> node, GraphNode<T> test) {
        if (test == null) {
            return false;
        }

        boolean b = node == test;
        for (int i = 0, c = test.getNumInputs(); i < c && !b; i++) {
            b |= detectCycle(node, getGraphNode(test.getInput(i)));
        }
        return b;
    }
    /**
     * Lists the input widgets of every node whose input slot holds the node behind outputWidget;
     * one node contributes once for each such slot.
     */
    protected final Array<GraphInWidget<T>> findConnectionParent(GraphOutWidget<T> outputWidget) {
        Array<GraphInWidget<T>> array = new Array();
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> nw = (GraphNodeWidget<T>) nodes.getWidget(i);
            GraphNode<T> pa = nw.getGraphNode();
            for (int j = 0; j < pa.getNumInputs(); j++) {
                if (pa.getInput(j) == outputWidget.getNodeWidget().getNode()) {
                    array.add(nw.getInputWidget(j));
                }
            }
        }
        return array;
    }
    /**
     * Discards all connection widgets and creates one per filled input slot whose node has a
     * widget, first for node inputs, then for the root widget's inputs.
     */
    protected final void syncConnections() {
        if (inCreate) {
            return;
        }
        connections.removeAll();
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> nw = (GraphNodeWidget<T>) nodes.getWidget(i);
            GraphNode<T> n = nw.getGraphNode();
            for (int j = 0; j < n.getNumInputs(); j++) {
                GraphInWidget<T> iw = nw.getInputWidget(j);
                GraphNodeWidget<T> ow = getNodeWidget(n.getInput(j));
                if (ow != null) {
                    GraphOutWidget<T> o = ow.getOutputWidget();
                    connections.add(new GraphConnectWidget<T>(iw, o));
                }
            }
        }
        for (int i = 0; i < graphRootWidget.getNumInputs(); i++) {
            GraphIoWidget<T> iw = graphRootWidget.getIoWidget(i);
            GraphNodeWidget<T> ow = getNodeWidget(graphRootWidget.getInput(i));
            if (ow != null) {
                GraphOutWidget<T> o = ow.getOutputWidget();
                connections.add(new GraphConnectWidget<T>(iw, o));
            }
        }
    }
    protected abstract boolean checkConsistent(
    GraphIoWidget<T> start, GraphIoWidget<T> end);
    /**
     * Begins a drag from t; end is cleared so the preview stays red until updateConsistent accepts
     * a target.
     */
    final void startConnection(GraphIoWidget<T> t) {
        start = t;
        end = null;
        syncConnecting();
    }
    /**
     * Only the drag's own start endpoint moves the spline's free end; any other endpoint returns
     * false.
     */
    protected final boolean onConnectionMoved(GraphIoWidget<T> t, int px, int py) {
        if (start == t) {
            spline.setPoint2(px, py);
            return true;
        }
        return false;
    }
    /**
     * Keeps st as the target only if checkConsistent accepts the pair, recolours the preview, and
     * returns whether a valid target is held.
     */
    protected final boolean updateConsistent(GraphIoWidget<T> st) {
        end = st;
        if (!checkConsistent(start, end)) {
            end = null;
        }
        syncConnecting();
        return end != null;
    }
    /**
     * Finishes the drag when called with null or with the start endpoint; connect receives the
     * last accepted target from this.end, which may be null. Lines and listeners are updated only
     * when connect reports success, and the drag state is cleared either way. Returns false if no
     * drag is active or another endpoint is passed.
     */
    protected final boolean endConnection(GraphIoWidget<T> end) {
        if (start != null && (end == null || start == end)) {
            if (connect(start, this.end)) {
                syncConnections();
                afterChange();
            }
            start = null;
            this.end = null;
            syncConnecting();
            return true;
        }
        return false;
    }
    /**
     * Cancels any pending drag, hides the spline and resets the cursor; returns true only if
     * something was pending.
     */
    public final boolean onEscape() {
        boolean b = start != null || end != null;
        start = null;
        end = null;
        syncConnecting();
        getTool().getCursorService().unsetCursor();
        return b;
    }
    public abstract PluginTool getTool();
    /**
     * firstInit is read before the visibility change, so when the spline was hidden its free end
     * is collapsed onto the start; later calls only move point 1 to the start's centre. Green
     * means a target is held, red means none.
     */
    private void syncConnecting() {
        boolean firstInit = !spline.isVisible();
        spline.setVisible(start != null);
        if (start != null) {
            int x = start.getLocationXOnScreen() + start.getWidthOnScreen() / 2;
            int y = start.getLocationYOnScreen() + start.getHeightOnScreen() / 2;
            spline.setPoint1(x, y);
            if (firstInit) {
                spline.setPoint2(x, y);
            }
            spline.setColor(end != null ? Color4.GREEN : Color4.RED);
        }
    }
}
