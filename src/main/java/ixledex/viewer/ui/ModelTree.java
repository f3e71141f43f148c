/*
 * Builds the asset tree for the viewer's current model. update empties the root, registers fixed
 * category paths under a localized assets node, and then fills each category from
 * viewerModule.getModel(). The models category mirrors the model hierarchy with its meshes;
 * materials, textures and shaders become flat lists through buildTree. Categories are found again
 * by localized name, and the isX checks compare node identity, which lets the popup menu tell a
 * category node apart. All public updates are synchronized on this instance.
 */
package ixledex.viewer.ui;

import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.util.TreeBuilder;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.ViewerTxt;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

public class ModelTree extends TreeBuilder {

	private static final LangString ASSETS = ViewerTxt.assets;
	private static final LangString MODELS = TTxt.model;
	private static final LangString MATERIALS = ViewerTxt.materials;
	private static final LangString TEXTURES = ViewerTxt.textures;
	private static final LangString SHADERS = ViewerTxt.shaders;
	
	private final ViewerModule viewerModule;

	public ModelTree(ViewerModule viewerModule) {
		this.viewerModule = viewerModule;
	}

	@Override
	public synchronized Tree<Object> update() {
		// Emptying the root first keeps repeated updates from duplicating category nodes.
		tree.removeChilds();
		// Category paths are slash-separated strings of localized names, so the node names depend
		// on the language at update time.
		registerTree(tree, ASSETS.get(), false, true, false);
		registerTree(tree, ASSETS.get()+"/"+MODELS.get(), false, true, false);
		registerTree(tree, ASSETS.get()+"/"+MATERIALS.get(), false, true, false);
		registerTree(tree, ASSETS.get()+"/"+TEXTURES.get(), false, true, false);
		registerTree(tree, ASSETS.get() + "/" + SHADERS.get(), false, true, false);
		// Each fill step looks up the node registered just above and skips its category if that
		// lookup returns null.
		updateModels();
		updateMaterials();
		updateTextures();
		updateShaders();
		return tree;
	}

	@Override
	protected boolean valueIsSearch(Object value, Object search) {
		// Null-safe equality, so two null values count as a match.
		return Objects.equals(value, search);
	}

	/**
	 * The category is cleared even when no model is loaded, which leaves the models node empty in
	 * that case.
	 */
	private void buildModels(Tree<Object> node, Model model) {
		node.removeChilds();
		if(model == null)return;
		buildModels_(node, model);
	}

	/**
	 * Child models are added before meshes, and only the meshes of the model's current LOD level
	 * are used. A model with one child and two meshes gives one node holding the child's node
	 * followed by two mesh nodes.
	 */
	private void buildModels_(Tree<Object> node, Model model) {
		Tree<Object> tree = new Tree<>(model);
		node.addChild(tree);
		for(Model m : model.getChilds()) {
			buildModels_(tree, m);
		}
		for(Mesh m : model.getMeshes(model.getLodLevel())) {
			buildMeshes(tree, m);
		}
	}

	
	/**
	 * Mesh children are nested recursively under their parent mesh's node.
	 */
	private void buildMeshes(Tree<Object> node, Mesh mesh) {
		Tree<Object> tree = new Tree<>(mesh);
		node.addChild(tree);
		for(Mesh m : mesh.getChilds()) {
			buildMeshes(tree, m);
		}
	}

	private static Array<MaterialStandard> getMaterialList(Model model) {
		Array<MaterialStandard> list = new Array<>();
		if(model != null) {
			list.addAll(Utils.listMaterials(model, true));
		}
		return list;
	}

	private static Array<Texture> getTextureList(Model model) {
		Array<Texture> list = new Array<>();
		// A missing texture collection yields an empty list instead of failing.
		if (model != null && model.assets.textures != null) {
			for(Texture t : model.assets.textures.textureIterable()) {
				list.add(t);
			}
		}
		return list;
	}

	private static Array<MaterialShader> getShaderList(Model model) {
		Array<MaterialShader> list = new Array<>();
		if(model != null && model.assets.materials != null) {
			for(MaterialShader t : model.assets.materials.assetsShader()) {
				list.add(t);
			}
		}
		return list;
	}


	/**
	 * Public, so callers can rebuild just the models category; returns the category node, or null
	 * when it is not registered.
	 */
	public final synchronized Tree<Object> updateModels() {
		Tree<Object> node = getModels();
		if(node != null) {
			buildModels(node, viewerModule.getModel());
		}
		return node;
	}
	
	public Tree<Object> getModels() {
		return getNode(MODELS.get());
	}
	/**
	 * Identity comparison, so only the category node itself matches, not any node beneath it.
	 */
	public final boolean isModels(Tree<Object> node) {
		return node == getModels();
	}

	public final synchronized Tree<Object> updateMaterials() {
		Tree<Object> node = getMaterials();
		if(node != null) {
			buildTree(node, getMaterialList(viewerModule.getModel()),false);
		}
		return node;
	}
	private Tree<Object> getMaterials() {
		return getNode(MATERIALS.get());
	}
	public final boolean isMaterials(Tree<Object> node) {
		return node == getMaterials();
	}

	public final synchronized Tree<Object> updateTextures() {
		Tree<Object> node = getTextures();
		if(node != null) {
			buildTree(node, getTextureList(viewerModule.getModel()),false);
		}
		return node;
	}
	
	private Tree<Object> getTextures() {
		return getNode(TEXTURES.get());
	}
	public final boolean isTextures(Tree<Object> node) {
		return node == getTextures();
	}

	public final synchronized Tree<Object> updateShaders() {
		Tree<Object> node = getShaders();
		if(node != null) {
			buildTree(node, getShaderList(viewerModule.getModel()),false);
		}
		return node;
	}

	private Tree<Object> getShaders() {
		return getNode(SHADERS.get());
	}

	public final boolean isShaders(Tree<Object> node) {
		return node == getShaders();
	}

	
	
}
