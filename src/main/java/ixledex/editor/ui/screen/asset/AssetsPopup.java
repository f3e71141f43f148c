/*
 * Context menu for the world editor's asset tree, driven by the single selected node. When the
 * node holds a concrete asset (model, motion, texture, material, material graph, game object, or
 * an AssetNode wrapping a spline, anim graph or retarget info), showPopup loads that asset into a
 * matching reusable sub-popup and registers it as the UI's popup. When the node is a String (a
 * category root or a folder under one), showPopup rebuilds this menu from six shared Menu entries.
 * Each entry's listener, wired once in the instance initializer, reads the selection again and
 * sends it to editor actions or browse requests, depending on which root the node is or sits
 * under. init must run before any of this, because assetsPanel stays null until then.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.popup.AnimGraphPopup;
import ixledex.editor.ui.screen.asset.popup.GameObjectBankPopup;
import ixledex.editor.ui.screen.asset.popup.MaterialGraphPopup;
import ixledex.editor.ui.screen.asset.popup.MaterialPopup;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.editor.ui.screen.asset.popup.MotionPopup;
import ixledex.editor.ui.screen.asset.popup.RetargetInfoPopup;
import ixledex.editor.ui.screen.asset.popup.SplinePopup;
import ixledex.editor.ui.screen.asset.popup.TexturePopup;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.util.TreeBuilder;
import ixledex.viewer.ViewerTxt;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.Point;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@Injectable
public class AssetsPopup extends MenuPopup {
    /**
     * Set only by init. It supplies the tree whose selection every listener and showPopup read,
     * and the getNodes() checks that classify a node against the asset roots.
     */
    private AssetsPanel assetsPanel;

    /**
     * Injected collaborators, used only from the listeners, init and showPopup: tool shows the
     * not-supported dialog, screenController opens browse screens, and worldEditorModule carries
     * out the asset actions.
     */
    @Inject
    private PluginTool tool;
    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;

    /**
     * The sub-popups are created once and reused. showPopup calls init again with the selected
     * asset each time, so each one only ever holds the last asset it was shown for.
     */
    private final ModelPopup modelPopup = new ModelPopup();
    private final MotionPopup motionPopup = new MotionPopup();
    private final TexturePopup texturePopup = new TexturePopup();
    private final AnimGraphPopup animGraphPopup = new AnimGraphPopup();
    private final MaterialPopup materialPopup = new MaterialPopup();
    private final MaterialGraphPopup materialGraphPopup = new MaterialGraphPopup();
    private final SplinePopup splinePopup = new SplinePopup();
    private final GameObjectBankPopup gameObjectPopup = new GameObjectBankPopup();
    private final RetargetInfoPopup retargetInfoPopup = new RetargetInfoPopup();

    /**
     * The entries are built once. showPopup adds them back into this popup on every showing,
     * depending on the selected folder, so an entry's listener can only fire for node kinds whose
     * branch added it.
     */
    private final Menu add = new Menu();
    private final Menu importFrom = new Menu();
    private final Menu delete = new Menu();
    private final Menu rename = new Menu();
    private final Menu cleanTextureUnreferenced = new Menu();
    private final Menu browse = new Menu();

    {
        add.setTextObject(TTxt.add);
        importFrom.setTextObject(TTxt.import_);
        delete.setTextObject(TTxt.delete);
        rename.setTextObject(ViewerTxt.rename);
        cleanTextureUnreferenced.setTextObject(WorldEditorTxt.cleanTextureUnreferenced);
        browse.setTextObject(TTxt.browse);

        // The listener walks the whole selection, even though showPopup builds the menu only for a
        // single node. Non-String nodes are skipped without a dialog. The root checks run in a
        // fixed order and the first match wins; for example, the Motions root calls
        // addMotionRetarget(null). Roots with no add action, such as Textures or Models, get the
        // not-supported dialog.
        add.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    if (assetsPanel.getNodes().isMotions(tree)) {
                        worldEditorModule.getActions().addMotionRetarget(null);
                    } else if (assetsPanel.getNodes().isSplines(tree)) {
                        worldEditorModule.getActions().addSpline(new Spline());
                    } else if (assetsPanel.getNodes().isGameObjects(tree)) {
                        worldEditorModule.getActions().addGameObjectInBank();
                    } else if (assetsPanel.getNodes().isRetargetInfos(tree)) {
                        worldEditorModule.getActions().addRetargetInfo(null);
                    } else if (assetsPanel.getNodes().isAnimGraphs(tree)) {
                        worldEditorModule.getActions().addAnimGraph();
                    } else if (assetsPanel.getNodes().isMaterialGraphs(tree)) {
                        worldEditorModule.getActions().addMaterialGraph();
                    } else if (assetsPanel.getNodes().isMaterials(tree)) {
                        worldEditorModule.getActions().addMaterial(null, null, null);
                    } else {
                        tool.getHud().showDialog(Dialog.notSupported);
                    }
                }
            }
        });

        // Both relative paths are worked out before branching, so that a folder under the Models
        // or Motions root can be imported into. relpathModel is the first non-null path of the two
        // roots. The model/motion test comes before the texture test, so it wins whenever both
        // could match. Unlike add, a non-String node here shows the not-supported dialog.
        importFrom.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    String relpathModel = getPathFromModelOrMotion(tree);
                    String relpathTexture = getPathFromTextures(tree);

                    if (assetsPanel.getNodes().isModels(tree) ||
                        assetsPanel.getNodes().isMotions(tree) ||
                        relpathModel != null) {
                        // Receives relpathModel, which is null when getPathToRoot found no path
                        // under Models or Motions, for example when only the root test matched.
                        worldEditorModule.getActions().importModelInAsset(relpathModel);
                    } else if (assetsPanel.getNodes().isTextures(tree) || relpathTexture != null) {
                        worldEditorModule.getActions().importTextureInAsset(relpathTexture);
                    } else if (assetsPanel.getNodes().isSplines(tree)) {
                        worldEditorModule.getActions().importSpline();
                    } else if (assetsPanel.getNodes().isAnimGraphs(tree)) {
                        worldEditorModule.getActions().importAnimGraph();
                    } else if (assetsPanel.getNodes().isMaterialGraphs(tree)) {
                        worldEditorModule.getActions().importMaterialGraph();
                    } else {
                        tool.getHud().showDialog(Dialog.notSupported);
                    }
                } else {
                    tool.getHud().showDialog(Dialog.notSupported);
                }
            }
        });

        // Delete acts only on String nodes under the Models or Motions root. isModelNode tells
        // removeAssetDir which of the two roots the path belongs to. String nodes under any other
        // root are ignored without a dialog.
        delete.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    String relpathModel = getPathFromModelOrMotion(tree);
                    if(relpathModel != null) {
                        worldEditorModule.getActions().removeAssetDir(relpathModel, isModelNode(tree));
                    }
                } else {
                    tool.getHud().showDialog(Dialog.notSupported);
                }
            }
        });

        // Follows the same rule as delete: only nodes with a model or motion path are renamed,
        // with isModelNode choosing the root. Every other node is ignored, including non-String
        // ones.
        rename.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    String relpathModel = getPathFromModelOrMotion(tree);
                    if(relpathModel != null) {
                        worldEditorModule.getActions().renameAssetDir(relpathModel, isModelNode(tree));
                    }
                }
            }
        });

        // Runs only on the Textures root itself. Any other String node, including a folder under
        // Textures, gets the not-supported dialog.
        cleanTextureUnreferenced.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    if (assetsPanel.getNodes().isTextures(tree)) {
                        worldEditorModule.getActions().removeTexturesUnreferenced();
                    } else {
                        tool.getHud().showDialog(Dialog.notSupported);
                    }
                }
            }
        });


        // A category root opens its browse screen with a null path, meaning the whole category.
        // Anything else is treated as a folder and browsed from its relative path below whichever
        // root contains it.
        browse.addActionListener(event -> {
            for (Tree<Object> tree : assetsPanel.tree.getSelection()) {
                if (tree.get() instanceof String) {
                    if (assetsPanel.getNodes().isModels(tree)) {
                        screenController.requestBrowseModels(null);
                    } else if (assetsPanel.getNodes().isMotions(tree)) {
                        screenController.requestBrowseMotions(null, true, true);
                    } else if (assetsPanel.getNodes().isAnimGraphs(tree)) {
                        screenController.requestBrowseAnimGraphs(null);
                    } else if (assetsPanel.getNodes().isMaterialGraphs(tree)) {
                        screenController.requestBrowseMaterialGraphs(null);
                    } else if (assetsPanel.getNodes().isMaterials(tree)) {
                        screenController.requestBrowseMaterials(null);
                    } else if (assetsPanel.getNodes().isTextures(tree)) {
                        screenController.requestBrowseTextures(null);
                    } else if (assetsPanel.getNodes().isGameObjects(tree)) {
                        screenController.requestBrowseGameObjectBank(null);
                    } else {
                        // Sub directory of an asset root: browse from its relative path
                        String relpathModel = getPathFromModels(tree);
                        String relpathMotion = getPathFromMotions(tree);
                        String relpathAnimGraph = getPathFromAnimGraphs(tree);
                        String relpathMatGraph = getPathFromMaterialGraphs(tree);
                        String relpathMat = getPathFromMaterials(tree);
                        String relpathTexture = getPathFromTextures(tree);
                        String relpathGameObject = getPathFromGameObjects(tree);

                        if(relpathModel != null) {
                            screenController.requestBrowseModels(relpathModel);
                        } else if(relpathMotion != null) {
                            screenController.requestBrowseMotions(relpathMotion, true, true);
                        } else if(relpathAnimGraph != null) {
                            screenController.requestBrowseAnimGraphs(relpathAnimGraph);
                        } else if(relpathMatGraph != null) {
                            screenController.requestBrowseMaterialGraphs(relpathMatGraph);
                        } else if(relpathMat != null) {
                            screenController.requestBrowseMaterials(relpathMat);
                        } else if(relpathTexture != null) {
                            screenController.requestBrowseTextures(relpathTexture);
                        } else if(relpathGameObject != null) {
                            screenController.requestBrowseGameObjectBank(relpathGameObject);
                        } else {
                            tool.getHud().showDialog(Dialog.notSupported);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the panel and gives seven of the sub-popups the module with no asset yet. It reads
     * worldEditorModule, so that injected field must already be set when this runs.
     */
    final void init(AssetsPanel assetsPanel) {
        this.assetsPanel = assetsPanel;

        modelPopup.init(worldEditorModule, null);
        motionPopup.init(worldEditorModule, null);
        texturePopup.init(worldEditorModule, null);
        animGraphPopup.init(worldEditorModule, null);
        splinePopup.init(worldEditorModule, null);
        gameObjectPopup.init(worldEditorModule, null);
        retargetInfoPopup.init(worldEditorModule, null);
    }

    @Override
    public boolean showPopup(UI maintained, Point point) {
        // The method returns true on every path. With zero or several nodes selected it returns
        // early and shows nothing.
        Array<Tree<Object>> selection = assetsPanel.tree.getSelection();
        if (selection.size() != 1) {
            return true;
        }
        Tree<Object> tree = selection.get(0);
        if (tree == null) {
            return true;
        }

        Object o = tree.get();
        // Clears the entries added by the previous showing. Without this, the String branch below
        // would append entries onto the old menu.
        removeAll();
        if (o != null) {
            // For an asset, the matching sub-popup gets the asset, is shown at the same point and
            // is set as the UI's popup. This method still reaches super.showPopup at the end, with
            // the menu left empty by removeAll.
            if (o instanceof ModelInRepo) {
                modelPopup.init(worldEditorModule, (ModelInRepo) o);
                modelPopup.showPopup(maintained, point);
                maintained.setPopup(modelPopup);
            } else if (o instanceof MotionInRepo) {
                motionPopup.init(worldEditorModule, (MotionInRepo) o);
                motionPopup.showPopup(maintained, point);
                maintained.setPopup(motionPopup);
            } else if (o instanceof TextureInRepo) {
                texturePopup.init(worldEditorModule, (TextureInRepo) o);
                texturePopup.showPopup(maintained, point);
                maintained.setPopup(texturePopup);
            } else if (o instanceof MaterialInRepo) {
                materialPopup.init(worldEditorModule, (MaterialInRepo) o);
                materialPopup.showPopup(maintained, point);
                maintained.setPopup(materialPopup);
            } else if (o instanceof MaterialGraphInRepo) {
                MaterialGraphInRepo materialGraph = (MaterialGraphInRepo) o;
                materialGraphPopup.init(worldEditorModule, materialGraph);
                materialGraphPopup.showPopup(maintained, point);
                maintained.setPopup(materialGraphPopup);
            } else if (o instanceof GameObjectAsset) {
                GameObjectAsset gameObject = (GameObjectAsset) o;
                gameObjectPopup.init(worldEditorModule, gameObject);
                gameObjectPopup.showPopup(maintained, point);
                maintained.setPopup(gameObjectPopup);
            } else if (o instanceof AssetNode) {
                // An AssetNode is dispatched on its wrapped value. animGraphPopup receives the
                // node itself, while the spline and retarget popups receive the unwrapped value.
                // Any other value type adds nothing, so the menu stays empty.
                AssetNode node = (AssetNode) o;
                Object userData = node.value;

                if (userData instanceof Spline) {
                    Spline spline = (Spline) userData;
                    splinePopup.init(worldEditorModule, spline);
                    splinePopup.showPopup(maintained, point);
                    maintained.setPopup(splinePopup);
                } else if (userData instanceof AnimGraph) {
                    animGraphPopup.init(worldEditorModule, node);
                    animGraphPopup.showPopup(maintained, point);
                    maintained.setPopup(animGraphPopup);
                } else if (userData instanceof RetargetInfo) {
                    RetargetInfo info = (RetargetInfo) userData;
                    retargetInfoPopup.init(worldEditorModule, info);
                    retargetInfoPopup.showPopup(maintained, point);
                    maintained.setPopup(retargetInfoPopup);
                }
            } else if (o instanceof String) {
                if (assetsPanel.getNodes().isTextures(tree)) {
                    add(browse);
                    addSeparator();
                    add(importFrom);
                    addSeparator();
                    add(cleanTextureUnreferenced);
                } else if (assetsPanel.getNodes().isModels(tree)) {
                    add(browse);
                    addSeparator();
                    add(importFrom);
                } else if (assetsPanel.getNodes().isMotions(tree)) {
                    add(browse);
                    addSeparator();
                    add(importFrom);
                    add(add);
                } else if (assetsPanel.getNodes().isSplines(tree)) {
                    add(add);
                    add(importFrom);
                } else if (assetsPanel.getNodes().isGameObjects(tree)) {
                    add(add);
                    addSeparator();
                    add(browse);
                } else if (assetsPanel.getNodes().isRetargetInfos(tree)) {
                    add(add);
                } else if (assetsPanel.getNodes().isAnimGraphs(tree)) {
                    add(add);
                    add(importFrom);
                    addSeparator();
                    add(browse);
                } else if (assetsPanel.getNodes().isMaterialGraphs(tree)) {
                    add(add);
                    add(importFrom);
                    addSeparator();
                    add(browse);
                } else if (assetsPanel.getNodes().isMaterials(tree)) {
                    add(add);
                    add(importFrom);
                    addSeparator();
                    add(browse);
                } else if (getPathFromModelOrMotion(tree) != null) {
                    add(browse);
                    addSeparator();
                    add(importFrom);
                    add(rename);
                    add(delete);
                } else if (getPathFromTextures(tree) != null) {
                    add(browse);
                    addSeparator();
                    add(importFrom);
                } else {
                    // Reached only by folders not under Models, Motions or Textures, so in
                    // practice anim graph, material graph, material or game object folders. A
                    // String node under no covered root adds nothing and shows an empty menu.
                    if (getPathFromAsset(tree) != null) {
                        add(browse);
                    }
                }
            }
        }
        // Shows this menu with whatever the branches above added, which may be nothing.
        super.showPopup(maintained, point);
        return true;
    }

    /**
     * Each getPathFrom helper asks TreeBuilder.getPathToRoot for the node's path relative to one
     * root. A null result is treated everywhere in this class as the node not lying below that
     * root.
     */
    private String getPathFromModels(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getModels());
    }

    private String getPathFromMotions(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getMotions());
    }

    private String getPathFromAnimGraphs(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getAnimGraphs());
    }

    private String getPathFromMaterialGraphs(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getMaterialGraphs());
    }

    private String getPathFromMaterials(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getMaterials());
    }

    private String getPathFromTextures(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getTextures());
    }

    private String getPathFromGameObjects(Tree<Object> tree) {
        return TreeBuilder.getPathToRoot(tree, assetsPanel.getNodes().getGameObjects());
    }

    /**
     * Models is tried before Motions, so a node that resolves under both returns its model path.
     * Import, delete, rename and the folder-menu choice all depend on this ordering.
     */
    private String getPathFromModelOrMotion(Tree<Object> tree) {
        String ret = getPathFromModels(tree);
        if (ret == null) {
            ret = getPathFromMotions(tree);
        }
        return ret;
    }

    /**
     * Tries the roots in the same order as the browse listener's fallback and keeps the first
     * non-null path. The Splines and RetargetInfos roots are not consulted, so their folders give
     * null.
     */
    private String getPathFromAsset(Tree<Object> tree) {
        String ret = getPathFromModels(tree);
        if (ret == null) {
            ret = getPathFromMotions(tree);
        }
        if (ret == null) {
            ret = getPathFromAnimGraphs(tree);
        }
        if (ret == null) {
            ret = getPathFromMaterialGraphs(tree);
        }
        if (ret == null) {
            ret = getPathFromMaterials(tree);
        }
        if (ret == null) {
            ret = getPathFromTextures(tree);
        }
        if (ret == null) {
            ret = getPathFromGameObjects(tree);
        }
        return ret;
    }

    /**
     * Returns true when the node has a path under the Models root. Callers reach it only after
     * getPathFromModelOrMotion returned non-null, so false there means the path is under Motions.
     */
    private boolean isModelNode(Tree<Object> node) {
        String p = TreeBuilder.getPathToRoot(node, assetsPanel.getNodes().getModels());
        boolean r = p != null;
        return r;
    }
}
