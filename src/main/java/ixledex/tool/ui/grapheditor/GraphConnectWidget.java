/*
 * Draws a spline between the centres of an input connector and an output connector. Both the end
 * points and the colour are recomputed on every update: the spline is red when both connectors are
 * active and white otherwise.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.ui.widget.SplineWidget;

import com.ixledex.math.Color4;
import com.ixledex.ui.UI;

class GraphConnectWidget<T> extends SplineWidget {

	private final GraphIoWidget<T> in;
	private final GraphIoWidget<T> out;

	public GraphConnectWidget(GraphIoWidget<T> in, GraphIoWidget<T> out) {
		this.in = in;
		this.out = out;

		setTangent1(1, 0);
		setTangent2(1, 0);
	}

	@Override
	public void update(UI ui, long updateIntervalMillis) {
		super.update(ui, updateIntervalMillis);

		final boolean bActive = in.isActive() && out.isActive();
		setColor(bActive ? Color4.RED : Color4.WHITE);

		// Each end point is the connector's centre on screen, which is its location plus half its
		// size with integer division; for example x 100 with width 7 gives 103.
		final int inX = in.getLocationXOnScreen() + in.getWidthOnScreen()/2;
		final int inY = in.getLocationYOnScreen() + in.getHeightOnScreen()/2;
		final int outX = out.getLocationXOnScreen() + out.getWidthOnScreen()/2;
		final int outY = out.getLocationYOnScreen() + out.getHeightOnScreen()/2;
		setPoint1(inX, inY);
		setPoint2(outX, outY);
	}
}
