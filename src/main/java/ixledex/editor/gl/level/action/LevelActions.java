package ixledex.editor.gl.level.action;

import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.Sandbox;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.component.ComponentFactory;

import com.ixledex.math.Transform;
import com.ixledex.util.Trees;

/**
 * Level actions on {@link GameObjectAsset} trees.
 */
public class LevelActions {


	/**
	 * Copies the game object tree of the argument <i>from</i> into the argument <i>gameObject</i>.
	 * Instanced game objects and components are matched with the existing ones and only their
	 * non default values are copied.
	 *
	 * @param tool The editor module.
	 * @param gameObject The game object receiving the root of the copy.
	 * @param from The game object to duplicate.
	 * @param levelForDuplicate Optional level on which extends are registered.
	 */
	public static void duplicateGameObject(final WorldEditorModule tool, final GameObjectAsset gameObject, final GameObjectAsset from, final Level levelForDuplicate) {
		// Maps every node of the from tree, root first, so the parent mapping exists when a child
		// runs; returned values become the children of the target tree.
		final Trees.ITreeFunction<GameObjectAsset, GameObjectAsset> f = new Trees.ITreeFunction<GameObjectAsset, GameObjectAsset>() {

			private Trees.Traversal<GameObjectAsset, GameObjectAsset> context;

			@Override
			public void setContext(Trees.Traversal<GameObjectAsset, GameObjectAsset> context) {
				this.context = context;
			}

			@Override
			public GameObjectAsset apply(final GameObjectAsset gameObjectFor) {
				// duplicate game object and children
				final GameObjectAsset gameObjectTo;
				// An instanced node is not created: it must already exist among the children of
				// the mapped parent, otherwise the copy fails with IllegalStateException.
				if (gameObjectFor.isInstanced()) {
					// search the matching instanced child of the parent
					GameObjectAsset found = null;
					for (final GameObjectAsset p : context.getParent().getChilds())
						if (GameObjectAsset.isShareSameInstanced(p, gameObjectFor)) {
							found = p;
							break;
						}
					if (found == null)
						throw new IllegalStateException();
					gameObjectTo = found;
				} else {
					// The root of from is written into the given gameObject instead of a new one;
					// every other non instanced node gets a fresh object with the same name.
					if (gameObjectFor != from) {
						gameObjectTo = new GameObjectAsset();
						gameObjectTo.setName(gameObjectFor.getName());
					} else {
						// take root game object
						gameObjectTo = gameObject;
					}

					// register extend on the level
					final GameObjectAsset extend = gameObjectFor.getExtend();
					// Extends are only registered when a level is given; without one the extend
					// link is dropped from the copy.
					if (extend != null && levelForDuplicate != null)
						levelForDuplicate.get().setGameObjectExtend(gameObjectTo, extend);
				}

				// overwrite local transform of game object if it is not the default value
				if (!gameObjectFor.isDefaultTransform()) {
					// A fresh Transform receives the values so the copy does not share transform
					// state with the source.
					final Transform localTransform = new Transform();
					gameObjectFor.getTransform(localTransform);
					gameObjectTo.setTransform(localTransform);
				}

				if (!gameObjectFor.isDefaultActive())
					gameObjectTo.setActive(gameObjectFor.isActive());

				// Instanced components already exist on the target, so only their non default
				// fields are copied; other components are cloned and added through the factory.
				for (final ComponentAsset cFor : gameObjectFor.getComponents())
					if (cFor.isInstanced()) {
						// overwrite component change only
						final ComponentAsset cTo = gameObjectTo.getComponent(cFor.getComponentClass());
						for (final String fname : cFor.fieldNames())
							if (!cFor.isDefault(fname))
								cTo.set(fname, cFor.get(fname));
					} else {
						// initialize substitute of new component
						final ComponentAsset cTo = cFor.clone();
						ComponentFactory.addComponent(tool, gameObjectTo, cTo);
					}
				return gameObjectTo;
			}
		};
		// The mapped result is not used here; the copy lives in gameObject and its new children.
		Trees.map(from, f);
	}

	/**
	 * Initialize the components of a root {@link GameObjectAsset} and its children.
	 *
	 * @param tool The editor module.
	 * @param gameObject The root game object.
	 * @param sLoader The sandbox used to initialize the components.
	 */
	public static void initGameObjectComponents(final WorldEditorModule tool, final GameObjectAsset gameObject, final Sandbox sLoader) {
		// Trees.list includes the root, so the root's components are initialized too.
		final Iterable<GameObjectAsset> itr = Trees.list(gameObject);
		for (final GameObjectAsset child : itr) {
			ComponentFactory.initComponents(tool, child, sLoader);
		}
	}
}
