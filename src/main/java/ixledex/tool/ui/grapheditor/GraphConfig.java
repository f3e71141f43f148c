/*
 * Maps integer grid keys to points in a TreeMap that uses this class as its comparator, which
 * orders keys by x first and then by y.
 */
package ixledex.tool.ui.grapheditor;

import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;

import java.util.Comparator;
import java.util.TreeMap;

public class GraphConfig implements Comparator<Vec2i> {

	public final TreeMap<Vec2i, Point> positions = new TreeMap<>(this);

	@Override
	public int compare(Vec2i o1, Vec2i o2) {
		final int ret = compare(o1.x, o2.x);
		if (ret != 0) {
			return ret;
		}
		return compare(o1.y, o2.y);
	}

	private static int compare(int o1, int o2) {
		return Integer.compare(o1, o2);
	}
}
