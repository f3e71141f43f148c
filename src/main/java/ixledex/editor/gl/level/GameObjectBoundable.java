/*
 * Supplies a bounding volume for an editor game object asset, taken from the asset or, when it has
 * none, a unit-size volume of the requested type, with BOX as the default type.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;

import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class GameObjectBoundable implements IBoundable {

    final GameObjectAsset gameObject;

    public GameObjectBoundable(GameObjectAsset gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public IVolume<?> getVolume(int options) {
        IVolume volume = gameObject.getVolume(options);
        if (volume == null) {
            options = VolumeOptions.withDefaultType(options, VolumeType.BOX);
            final VolumeType type = VolumeOptions.getType(options);
            volume = Volumes.createVolume(type, 1f);
        }
        // Without the oriented flag the volume is wrapped with the object's current world matrix;
        // with the flag it is returned as is.
        return VolumeOptions.hasOrientedFlag(options) ? volume : OrientedVolume.of(volume, gameObject.getWorldMatrix(new Mat4x4()));
    }
}
