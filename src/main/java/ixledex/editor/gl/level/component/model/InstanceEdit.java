package ixledex.editor.gl.level.component.model;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;

/**
 * Class to edit an instance
 */
public class InstanceEdit {

    /**
     * model repository model reference
     */
    public ModelInRepo modelInRepo;

    /**
     * if property is not null, the instance will be duplicated
     */
    public GameObjectAsset duplicate;

    /**
     * Shallow copy: both references are shared with the original.
     */
    public InstanceEdit clone() {
        InstanceEdit cl = new InstanceEdit();
        cl.modelInRepo = modelInRepo;
        cl.duplicate = duplicate;
        return cl;
    }

    /**
     * An edit needs either a model or a game object to duplicate.
     */
    final boolean isValid() {
        return modelInRepo != null || duplicate != null;
    }
}
