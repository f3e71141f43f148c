/*
 * Visibility test for volumes, applied under a push/pop transform stack.
 */
package com.ixledex.shape;

import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.IVolume;

public interface IShapeCuller {

    boolean isCulled(IVolume<?> volume);

    void pop();

    void push(Mat4x4 transform);

}
