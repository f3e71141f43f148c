package com.ixledex.model.reader;

import com.ixledex.light.Light;
import com.ixledex.math.Transform;
import com.ixledex.spline.Spline;

/**
 * Receives the assets a model file holds besides the model: cameras, lights and splines. Set it
 * as {@link ModelReaderSettings#extraAsset} before reading.
 */
public interface IExtraAsset {

	/**
	 * A camera was read, with its name and placement.
	 */
	void onReadCamera(String name, Transform transform);

	/**
	 * A light was read, with its name.
	 */
	void onReadLight(String name, Light light);

	/**
	 * A spline was read, with its name.
	 */
	void onReadSpline(String name, Spline spline);
}
