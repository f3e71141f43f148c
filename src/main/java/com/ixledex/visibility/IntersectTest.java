package com.ixledex.visibility;

/** How a volume lies with regard to another volume or a plane. */
public enum IntersectTest {
	/** Wholly inside the other volume, or wholly on the front side of the plane. */
	Inside,
	/** Wholly outside the other volume, or wholly behind the plane. */
	Outside,
	/** Partly inside and partly outside. */
	Intersect
}
