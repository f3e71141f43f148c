/*
 * Holds one list per kind of item: game objects, models, motions, textures, materials, splines and
 * control points. The lists are final, so holders fill and clear them in place rather than
 * swapping them.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;

import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

public class AssetSelection {
    public final Array<GameObjectAsset> gameObjects = new Array<>();
    public final Array<ModelInRepo> models = new Array<>();
    public final Array<MotionInRepo> motions = new Array<>();
    public final Array<TextureInRepo> textures = new Array<>();
    public final Array<MaterialInRepo> materials = new Array<>();
    public final Array<Spline> splines = new Array<>();
    public final Array<ControlPoint> controlPoints = new Array<>();
}
