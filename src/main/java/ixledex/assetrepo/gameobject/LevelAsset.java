package ixledex.assetrepo.gameobject;

import ixledex.assetrepo.ModelInRepo;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Volumes;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * An asset describing a level.
 */
public class LevelAsset implements Comparable<LevelAsset>, IBoundable {

    
    // ===================================== STATIC =====================================

    
    private static final Comparator <Tree <GameObjectAsset>> GAMEOBJECT_TREE_COMPARATOR = Comparator.comparing((tree) -> tree.get());
    
    
    // ==================================== INSTANCE ====================================
    
    
    /**
     * The unique name of the level.
     */
    private String name = null;

    /**
     * All members of this level.
     */
    private final Array <GameObjectAsset> gameObjects;
    
    /**
     * GameObjects that are direct children of the level.
     */
    private final Array <GameObjectAsset> gameObjectRoots;

    
    // ================================== CONSTRUCTORS ==================================

    
    /**
     * Instantiate a {@link LevelAsset} by a unique name.
     * 
     * @param name The name that gets assigned to the new level.
     */
    public LevelAsset (String name) {
        // Delegates with an empty array, so a new level starts with no members and no roots.
        this(name, new GameObjectAsset[] {});
    }

    /**
     * Instantiate a {@link LevelAsset} by a unique name and an initial set of members.
     * 
     * @param name The name that gets assigned to the new level.
     * @param gameObjects An array of initial {@link GameObjectAsset}'s that are part of the new level.
     */
    public LevelAsset (String name, GameObjectAsset[] gameObjects) {
        // The name is not checked for null here; compareTo and toString rely on it being set.
        this.name = name;
        this.gameObjects = new Array <> ();        
        this.gameObjectRoots = new Array <> ();
        
        // Only assets without a parent become roots; children are kept in the flat list but are
        // reached through their root's subtree.
        for (GameObjectAsset gameObject : gameObjects) {
            
            this.gameObjects.add(gameObject);
            // Assets with a parent that is not itself in the array are still members but are never
            // reachable as roots.
            if (gameObject.getParent() == null)
                this.gameObjectRoots.add(gameObject);
        }
    }
    
    
    // ============================ PUBLIC: GENERAL METHODS =============================


    /**
     * @return The name of the asset.
     */
    @Override
    public String toString() {
        return this.name;
    }
    
    /**
     * Levels are ordered by name alone, so two levels with equal names compare as equal; a null
     * name on either side throws a NullPointerException.
     */
    @Override
    public int compareTo(LevelAsset levelAsset) {
        return this.name.compareTo(levelAsset.name);
    }
    
    
    // ============================== PUBLIC: GET & SET =================================

    
    /**
     * @return The current name of the level.
     */
    public final String getName() {
        return this.name;
    }
    
    /**
     * @param name The new name that gets set for the level.
     */
    public final void setName(String name) {
        this.name = name;
    }

    
    // ============ PUBLIC: MODIFICATION METHODS & ACCESS TO GAMEOBJECTS ================


    /**
     * @return The current number of game objects in the level.
     */
    public final int getNumGameObjects() {
        // Counts every member, including children, not just the roots.
        return this.gameObjects.size();
    }
    
    /**
     * Checks if a game object asset is part of this level.
     * 
     * @param needle The asset in question.
     * @return true if the needle is part of the level, false otherwise.
     */
    public final boolean containsGameObject(GameObjectAsset needle) {
        return this.gameObjects.contains(needle);
    }
    
    /**
     * Adds a new {@link GameObjectAsset} to the level and sets its parent.
     * 
     * @param parent (Optional) The parent if this game object should be a child.
     * @param newGameObject The game object that gets added to this level.
     */
    public final void addGameObject(GameObjectAsset parent, GameObjectAsset newGameObject) {
        
        // Add the asset to the game objects array and set the parent.
        this.gameObjects.addElements(Trees.list(newGameObject));
        // The whole subtree of the new object is registered as members before the parent link is
        // set, so children that already hang under it join the level too.
        if (parent != null)
            parent.addChild(newGameObject);
        // Or add it as a new root asset. 
        else
            this.gameObjectRoots.add(newGameObject);
    }
    
    /**
     * Removes a game object from the scene.
     * 
     * @param gameObject The game object that gets removed.
     */
    public final void removeGameObject(GameObjectAsset gameObject){
        
        // If the game objects of the scene do not contain the given game object,
        // we cannot remove it.
        if (!this.gameObjects.contains(gameObject))
            throw new IllegalStateException();
        
        // First set the parent of the game object to null, then remove the entire 
        // subtree of this game object from the scene.
        this.setGameObjectParent(gameObject, null);
        
        // Trees.list includes the root object itself, so one pass removes it and every descendant
        // from both the roots and the member list.
        for (GameObjectAsset child : Trees.list(gameObject)) {
            
            // Only the first object was made a root by the call above; removing each child from
            // the roots as well keeps stale entries from surviving.
            this.gameObjectRoots.remove(child);
            this.gameObjects.remove(child);
        }
    }
    
    /**
     * Sets the parent of the given game object and updates the dependencies of the 
     * level if necessary.
     * 
     * @param gameObject The game object for which the parent reference gets changed.
     * @param parentGameObject The new parent game object of the given game object. Can be null.
     */
    public final void setGameObjectParent(GameObjectAsset gameObject, GameObjectAsset parentGameObject) {
        
        // If the game object has a new parent,
        if (parentGameObject != null) {
            
            // then the game object is not longer a root level game object.
            this.gameObjectRoots.remove(gameObject);
            // A parent that is not itself a member of this level is accepted; only the root list
            // is updated here.
            parentGameObject.addChild(gameObject);
        }
        // Otherwise add it to the root level game objects.
        else {
            
            // Remove the gameObject from its previous parent (if there was one). 
            GameObjectAsset oldParent = gameObject.getParent();
            // Detaching from the old parent first keeps an object from being listed both as a
            // child and as a root.
            if (oldParent != null)
                oldParent.removeChild(gameObject);
            
            // The contains check prevents duplicate root entries when an object that is already a
            // root is set to null parent again.
            if (!this.gameObjectRoots.contains(gameObject))
                this.gameObjectRoots.add(gameObject);
        }
        
        // Make sure that if the game object is a child of another game object in 
        // runtime, it gets removed from that game object.
        try {
            
            // The runtime instance is detached from its runtime parent in both branches, including
            // when a new asset parent is set.
            GameObject regularInstance = gameObject.get();
            GameObject regularParent = regularInstance.getParent();
            // A null instance or a null runtime parent throws here, and the catch below treats
            // that as nothing to detach.
            regularParent.removeChild(regularInstance);
        }
        // If the game object asset or its parent does not have a non-null instance, just go on.
        catch (NullPointerException npe) {
            
        }
    }
    
    /**
     * Sets the extend reference from the base game object to the extension.
     * 
     * @param gameObject The extensions that should extended by game objects.
     * @param baseGameObject The new game object of which the extension is part of, can be null.
     */
    public final void setGameObjectExtend(GameObjectAsset gameObject, GameObjectAsset baseGameObject) {
        
        // Get all specimens of the extension and remove each of them from the scene 
        // (entire sub-tree).
        for (GameObjectAsset specimen : Trees.list(gameObject, false))
            this.gameObjects.remove(specimen);
        
        // Then change the extend reference.
        gameObject.setExtend(null);
        // Clearing to null first makes the call re-apply the extension even when baseGameObject
        // equals the current one; revertGameObjectExtendToDefault depends on that.
        gameObject.setExtend(baseGameObject);
                
        // And re-insert each specimen (entire new sub-tree).
        for (GameObjectAsset specimen : Trees.list(gameObject, false))
            this.gameObjects.add(specimen);
    }
    
    /**
     * Re-applies the current extend game object reference, resetting the game object 
     * to the configuration of the extend game object.
     * 
     * @param gameObject The child game object that has to be reverted to the default 
     * configuration of the extend game object.
     */
    public final void revertGameObjectExtendToDefault(GameObjectAsset gameObject) {
        
        // The extend is read before setGameObjectExtend clears it, because the clearing step would
        // otherwise lose the reference.
        GameObjectAsset bufferedExtend = gameObject.getExtend();
        if (bufferedExtend == null)
            throw new IllegalArgumentException();
        
        // Passing the same extend again rebuilds the specimens from the base, because
        // setGameObjectExtend clears the reference before setting it.
        this.setGameObjectExtend(gameObject, bufferedExtend);
    }
    
    /**
     * Synchronizes the provided {@link ComponentAsset} when a specimen has been added or 
     * removed to a {@link GameObjectAsset} that is now, or was before, an extension of 
     * the given game object extend asset.
     * 
     * @param gameObjectExtendAsset The base game object asset of which all component 
     * assets that have this game object as (direct) base set have to be synchronized 
     * in the sense that the provided specimen is added or removed.
     * @param specimenComponent The specimen component to be synchronized.
     * @param addSpecimen Flag that indicates the synchronization mode, addSpecimen = true 
     * means to add the provided specimen, false means to remove it.
     */
    public void syncComponentExtend(
        GameObjectAsset gameObjectExtendAsset, ComponentAsset specimenComponent, boolean addSpecimen
    ) {
        // The loop works on a copy, so it is not affected by changes to the member list made while
        // syncing.
        Array <GameObjectAsset> allGameObjects = this.getGameObjects(null);
        
        for (GameObjectAsset gameObjectAsset : allGameObjects) {
            
            // Compares by identity, so only direct specimens of this base are synced, not
            // specimens of its specimens.
            if (gameObjectAsset.getExtend() == gameObjectExtendAsset) {
                
                if (addSpecimen)
                    gameObjectAsset.addExtendComponent(specimenComponent);
                else
                    gameObjectAsset.removeExtendComponent(specimenComponent);
            }
        }
    }
    
    /**
     * Synchronizes the extend game objects sub-trees (root included) when a new child is 
     * added to a extension game object.
     * 
     * @param parentExtensionAsset The parent extension to which a child gets added.
     * @param childExtensionAsset The new extension (child) that gets added.
     * @param add True to add the new child, if false the method throws an error.
     */
    public void syncGameObjectExtend(
        GameObjectAsset parentExtensionAsset,
        GameObjectAsset childExtensionAsset,
        boolean add
    ) {
        // Removing is not supported.
        if (!add)
            throw new IllegalStateException();
        
        // A copy is iterated because clones get added to this.gameObjects inside the loop.
        Array <GameObjectAsset> allASSIGNEDGameObjects = this.getGameObjects(null);
        
        // Only instances of PARENT EXTENDS are affected by this change.
        for (GameObjectAsset gameObjectAsset : allASSIGNEDGameObjects) {
            
            // Check that this is one of the parent extension and then add 
            // them if possible.
            if (gameObjectAsset.getExtend() == parentExtensionAsset) {
                
                // A null result means no clone was made for this specimen, so nothing is
                // registered.
                GameObjectAsset clonedChild = gameObjectAsset.addExtendGameObject(childExtensionAsset);
                if (clonedChild != null)
                    this.gameObjects.add(clonedChild);
            }
        }
    }

    /**
     * Synchronizes game objects that are direct assignments of the given extend asset to 
     * move that child extension asset in the same matter.
     * 
     * @param parentExtensionAsset The parent of the child.
     * @param childExtensionAsset The extension that has a new parent.
     */
    public void syncGameObjectExtendMove(
        GameObjectAsset parentExtensionAsset,
        GameObjectAsset childExtensionAsset
    ) {
        // The loop works on a copy, because moveExtendGameObject gets this level and may change
        // its member lists.
        Array <GameObjectAsset> allASSIGNEDGameObjects = this.getGameObjects(null);
        // Only instances of PARENT EXTENDS are affected by this change.
        for (GameObjectAsset gameObjectAsset : allASSIGNEDGameObjects) {
            
            // Check that this is one of the parent extension and then move 
            // the child.
            if (gameObjectAsset.getExtend() == parentExtensionAsset) {
                
                // Receives this level, so the move can update the level's member lists.
                gameObjectAsset.moveExtendGameObject(this, childExtensionAsset);
            }
        }
    }

    
    // =========================== PUBLIC: GET GAMEOBJECTS ==============================
    
    
    /**
     * Returns all game objects present in this level object.
     * 
     * @param filter Optional filter function that is applied to the full list of game 
     * objects.
     * @return A mutable array of game objects that are present in this level object.
     */
    public final Array <GameObjectAsset> getGameObjects(Predicate<GameObjectAsset> filter) {
        
        // A null filter returns a copy of all members, so callers can change the result without
        // affecting the level.
        if (filter == null)
            return this.gameObjects.clone();
        
        Array <GameObjectAsset> filteredGameObjects = new Array<> ();
        
        for (GameObjectAsset gameObject : this.gameObjects) {
            
            if (filter.test(gameObject))
                filteredGameObjects.add(gameObject);
        }
        
        return filteredGameObjects;
    }
    
    /**
     * @return All top-level game objects that are present in the scene.
     * Do not forget to update the root level game objects when changing the dependencies 
     * to one of them (or add them from the outside).
     */
    public final Array <GameObjectAsset> getGameObjectRoots() {
        // Returns a copy; changing it does not update the level's roots.
        return this.gameObjectRoots.clone();
    }

    /**
     * Fills the given tree with the sorted game object trees of this level's root 
     * game objects.
     * 
     * @param rootTree The empty tree to fill with game object trees.
     * @param filter Filter applied to the game objects.
     */
    public final void getGameObjectTree(
        Tree <? super GameObjectAsset> rootTree, 
        Predicate <GameObjectAsset> filter
    ) {
        // Roots are handled in insertion order; the order of the result comes from sorting, not
        // from this array.
        LevelAsset.getGameObjectTree(
            this.gameObjectRoots, 
            rootTree, 
            filter
        );
    }
    
    /**
     * Fills the given tree with a hierarchical, sorted tree of game objects for each 
     * of the provided root game objects.
     * 
     * @param gameObjectRoots The game objects whose sub trees get added.
     * @param parentTree The empty tree to fill with game object trees.
     * @param filter Filter applied to the game objects.
     */
    public static void getGameObjectTree(
        Array <GameObjectAsset> gameObjectRoots,
        Tree <? super GameObjectAsset> parentTree,
        Predicate <GameObjectAsset> filter
    ) {
        // The tree must be empty on entry; otherwise earlier content would be mixed with the new
        // trees and sorted along with them.
        if (parentTree.hasChilds())
            throw new IllegalArgumentException();
                
        // Generate game object trees for each root game object.
        for (GameObjectAsset gameObjectRoot : gameObjectRoots) {
            
            // A null result means the filter dropped the root, and with it the whole subtree.
            Tree <GameObjectAsset> gameObjectTree = LevelAsset.getSubGameObjectTree(gameObjectRoot, filter);
            if (gameObjectTree != null)
                ((Tree) parentTree).addChild(gameObjectTree);
        }
        
        // Then sort the trees itself and the trees leaves.
        for (Object currentTree : Trees.list(parentTree))            
            LevelAsset.sortGameObjectTree((Tree<GameObjectAsset>)currentTree);
    }
    /**
     * Builds one filtered tree for a single object, with its direct children sorted; deeper levels
     * are sorted by the caller.
     */
    public static Tree <GameObjectAsset> getSubGameObjectTree(
        GameObjectAsset currentGameObjectAsset,
        Predicate <GameObjectAsset> filter
    ) {
        Tree <GameObjectAsset> subGameObjectTree = Trees.mapFilter(
            currentGameObjectAsset, 
            gameObjectAsset -> new Tree <GameObjectAsset> (gameObjectAsset),
            filter
        );
        
        if (subGameObjectTree != null)
            LevelAsset.sortGameObjectTree(subGameObjectTree);

        return subGameObjectTree;
    }
    /**
     * Only sorts the direct children of this node, using the natural order of GameObjectAsset.
     */
    private static void sortGameObjectTree(Tree <GameObjectAsset> gameObjectTree) {
        gameObjectTree.getChilds().sort(LevelAsset.GAMEOBJECT_TREE_COMPARATOR);
    }
    
    
    // ======================= PUBLIC: ACCESS TO GAME OBJECT REFERENCES =================
    
    
    /**
     * @param anID The ID of the {@link GameObject} you are looking for.
     * @return The game object asset with the given ID or null if no game object with 
     * that ID can be found.
     */
    public GameObjectAsset getGameObjectFromId(String anID) {
        
        for (GameObjectAsset gameObjectAsset : this.gameObjects) {
            
            // A member with a null ID throws here; a null anID just never matches.
            if (gameObjectAsset.getID().equals(anID))
                return gameObjectAsset;
        }
        
        return null;
    }

    /**
     * @param anInstance The instance you are looking for.
     * @return The game object asset with that instance or null if no asset with the
     * game object instance can be found.
     */
    public GameObjectAsset getGameObjectFrom(GameObject anInstance) {
       
        for (GameObjectAsset gameObjectAsset : this.gameObjects) {
            
            // Matches by identity; a null instance returns the first member that has no runtime
            // instance.
            if (gameObjectAsset.get() == anInstance)
                return gameObjectAsset;
        }
        
        return null;
    }

    /**
     * For a base game object, this returns all direct specimen game objects of that 
     * extension.
     * 
     * @param anExtendAsset The game object asset to get all specimen (specimen that have 
     * the extension reference set to this asset). This asset does by definition belong 
     * to the extension category.
     * @return A set of game object assets of this level that have the extension 
     * reference set to the given asset.
     */
    public HashSet <GameObjectAsset> getGameObjectFromExtend(GameObjectAsset anExtendAsset) {
        
        HashSet <GameObjectAsset> extendViaExtension = new HashSet <> ();
        
        for (GameObjectAsset gameObjectAsset : this.gameObjects) {
            
            // Only direct specimens are returned; specimens of specimens are not.
            if (gameObjectAsset.getExtend() == anExtendAsset)
                extendViaExtension.add(gameObjectAsset);
        }
        
        return extendViaExtension;
    }

    /**
     * @param modelInstance The model instance you are looking for, must not be null.
     * @return The game object asset with that model instance or null if none is found.
     */
    public GameObjectAsset getGameObjectFromModelInstance(ModelInstance modelInstance) {
        
        // Rejected up front, because a null would otherwise match members that have no model.
        if (modelInstance == null)
            throw new IllegalArgumentException();
        
        for (GameObjectAsset gameObjectAsset : this.gameObjects) {
            
            if (gameObjectAsset.getGameObjectModel() == modelInstance)
                return gameObjectAsset; 
        }
        
        return null;
    }

    
    // ========================== PUBLIC: DEPENDENCY METHODS ============================

    
    /**
     * Replaces the reference oldValue with the new reference newValue in all game 
     * objects and their component assets of this level.
     * 
     * @param newValue The new value that gets assigned in field references.
     * @param oldValue The old value that gets replaced by the new reference.
     */
    public void updateDependency(Object newValue, Object oldValue) {
        
        // Replacement is by reference identity, so an equal but distinct object is left as it is.
        for (GameObjectAsset gameObjectAsset : this.gameObjects) {
            
            for (ComponentAsset gameObjectComponent : gameObjectAsset.getComponents()) {
                
                for (String mapKey : gameObjectComponent.fieldNames()) {
                    
                    Object referenceValue = gameObjectComponent.get(mapKey);
                    // Identity comparison, so a null oldValue replaces every null field with
                    // newValue.
                    if (referenceValue == oldValue) {
                        
                        gameObjectComponent.set(mapKey, newValue);
                    }
                }
            }
        }
    }

    /**
     * Gives a list of game objects that are affected by a change of the specimen game 
     * object.
     * 
     * @param gameObject The game object whose instance can be set as parent or as an field
     * reference in other game objects.
     * @return A set of game objects that depend on the given game object reference. 
     * The game object itself is not in the HashSet.
     */
    public final HashSet <GameObjectAsset> getDependencies(GameObjectAsset gameObject) {
        // Searches only this level's members, following chains of references in both directions.
        return LevelAsset.getDependencies(gameObject, this.gameObjects);
    }
    
    /**
     * Gives a list of game objects that are affected by a change of the specimen game 
     * object.
     * 
     * @param gameObject The game object whose instance can be set as parent or as an field
     * reference in other game objects.
     * @param gameObjects A list of game objects to check for broken dependency.
     * @return A set of game objects that depend on the given game object reference. 
     * The game object itself is not in the HashSet.
     */
    public static HashSet <GameObjectAsset> getDependencies(
        GameObjectAsset gameObject,
        Iterable <GameObjectAsset> gameObjects
    ) {
        // The start object is put in first, so it counts as visited and cycles back to it do not
        // recurse forever.
        HashSet <GameObjectAsset> dependentGameObjects = new HashSet<> ();        
        dependentGameObjects.add(gameObject);
        
        // At this point the game object asset itself is getting tested for dependencies.
        LevelAsset.registerDependencies(
            dependentGameObjects,
            gameObject,
            gameObjects
        );        
        
        // Remove it so that the set is correct.
        dependentGameObjects.remove(gameObject);
        
        // The result holds both direct and indirect dependents.
        return dependentGameObjects;
    }
    
    /**
     * Recursive method that looks for all game objects that depend on the dependencyValue 
     * and adds those game objects to the dependentGameObjects hash set.
     * 
     * @param dependentGameObjects The set to store dependencies in.
     * @param dependencyValue Game object of which dependent game objects have to be 
     * resolved.
     */
    private static void registerDependencies(
        HashSet <GameObjectAsset> dependentGameObjects,
        GameObjectAsset dependencyValue,
        Iterable <GameObjectAsset> gameObjects
    ) {
        
        // Dependencies of the game object set that have not yet been tested for further 
        // dependencies.
        Array <GameObjectAsset> problematicAssets = new Array<> ();
        // HashSet.add returning false means the object was already seen, so each object is
        // expanded only once; this is what ends the recursion on cycles.
        for (GameObjectAsset dependentGameObject : findDependencies(dependencyValue, gameObjects))
            if (dependentGameObjects.add(dependentGameObject))
                problematicAssets.add(dependentGameObject);       
        
        // Recursively test for dependencies of those remaining game objects that are in 
        // the problematicAssets array.
        for (GameObjectAsset problematicAsset : problematicAssets)
            LevelAsset.registerDependencies(dependentGameObjects, problematicAsset, gameObjects);            
    }
    
    /**
     * Finds all game objects in the provided array, that depend on the dependencyValue.
     * This method only looks for direct references.
     * 
     * @param dependencyValue The game object dependencies can be created for.
     * @param gameObjects The game objects to check for dependencies.
     * @return All game objects that use the dependencyValue. 
     */
    private static HashSet <GameObjectAsset> findDependencies(
        GameObjectAsset dependencyValue,
        Iterable <GameObjectAsset> gameObjects
    ) {
        // Without a dependency value there are no dependent game objects.
        HashSet <GameObjectAsset> dependentGameObjects = new HashSet <> ();
        // Stops early, because parent and extend checks would otherwise match every root and every
        // object without an extend.
        if (dependencyValue == null)            
            return dependentGameObjects;    

        // The label lets the inner loops go straight to the next candidate after a match, so each
        // object is added once.
        nextCheck:
        for (GameObjectAsset testedGameObject : gameObjects) {
            
            // The game object does not depend on itself.
            if (testedGameObject == dependencyValue)
                continue;
            
            // Children depend on their parent, so removing a parent puts its whole subtree in the
            // result.
            if (testedGameObject.getParent() == dependencyValue) {
                
                dependentGameObjects.add(testedGameObject);
                continue;
            }
            
            // Same as with the parent.
            if (testedGameObject.getExtend() == dependencyValue) {
                
                dependentGameObjects.add(testedGameObject);
                continue;
            }

            // Every field of every component is scanned; the first match is enough.
            for (ComponentAsset gameObjectComponentAsset : testedGameObject.getComponents()) {

                for (String mapKey : gameObjectComponentAsset.fieldNames()) {

                    Object possibleDependency = gameObjectComponentAsset.get(mapKey);

                    // Also looks inside message receiver arrays, so wrapped references count too.
                    if (LevelAsset.dependentsOn(
                        testedGameObject, 
                        possibleDependency, 
                        dependencyValue
                    )) {
                        dependentGameObjects.add(testedGameObject);
                        continue nextCheck;
                    }
                }
            }
        }
        
        return dependentGameObjects;
    }

    /**
     * Determines if the given referenceValue makes the dependent game object depend on 
     * the provided dependency game object asset.
     * 
     * @param dependentGameObject The game object that has a reference field set.
     * @param referenceValue The content of the field reference. That content can be 
     * something different than a game object asset, which in some cases may wrap a 
     * game object asset.
     * @param dependencyValue The game object asset that should be checked for.
     * @return true if the dependentGameObject depends on the dependency game object asset
     * by the referenceValue, false otherwise.
     */
    private static boolean dependentsOn(
        GameObjectAsset dependentGameObject,
        Object referenceValue,
        GameObjectAsset dependencyValue
    ) {
        // The dependency is referenced directly.
        if (referenceValue == dependencyValue) {
            
            // Identity only; a field holding an equal copy does not count as a dependency.
            return true;
        }
        
        // Look into the array and only search those game objects.
        if (referenceValue instanceof MessageReceiverAsset[]) {
            
            // Receivers point at assets that are resolved through the dependent object's own
            // instance mapping before the comparison.
            MessageReceiverAsset[] eventSubscribers = (MessageReceiverAsset[]) referenceValue;
            for (MessageReceiverAsset eventSub :eventSubscribers) {
                
                // A receiver with a null game object is passed on unchecked to
                // getGameObjectInstance.
                GameObjectAsset subGameObject = dependentGameObject.getGameObjectInstance(eventSub.getGameObject());
                if (subGameObject == dependencyValue)
                    return true;                
            }
        }

        return false;
    }
    
    /**
     * Collects all game objects within this level that depend on the given model.
     * 
     * @param modelAsset The model in question of which dependent game objects needs to
     * be found.
     * @return A set of all game objects that depend on the given model.
     */
    public HashSet <GameObjectAsset> getModelDependencies(ModelInRepo modelAsset) {
        
        return LevelAsset.getModelDependencies(modelAsset, this.gameObjects);
    }
    
    /**
     * Collects all game objects within this level that depend on the given model.
     * 
     * @param modelAsset The model in question of which dependent game objects needs to
     * be found.
     * @param gameObjects A list of game objects that might depend on the given model 
     * reference.
     * @return A set of all game objects that depend on the given model.
     */
    public static HashSet <GameObjectAsset> getModelDependencies(
        ModelInRepo modelAsset,
        Array <GameObjectAsset> gameObjects
    ) {
        // Looks for direct references to the model only, with no recursion through other objects.
        HashSet <GameObjectAsset> dependentGameObjects = new HashSet <> ();
        
        nextGameObject:
        for (GameObjectAsset gameObject : gameObjects) {
            
            for (ComponentAsset gameObjectComponent : gameObject.getComponents()) {
                
                for (String mapKey : gameObjectComponent.fieldNames()) {
                    
                    Object referenceValue = gameObjectComponent.get(mapKey);
                                        
                    // Identity comparison against the model entry in the repository.
                    if (referenceValue == modelAsset) {
                        
                        dependentGameObjects.add(gameObject);
                        continue nextGameObject;
                    }
                }
            }
        }
        
        return dependentGameObjects;
    }
    
    /**
     * Gathers all other game objects of this level whose model component has a field 
     * referencing the given game object asset.
     * 
     * @param gameObjectAsset The asset to collect model dependencies from.
     * @return A set of all game objects in this level whose model component references 
     * the gameObjectAsset.
     */
    public HashSet <GameObjectAsset> getGameObjectFromModelDependency(GameObjectAsset gameObjectAsset) {
        
        HashSet <GameObjectAsset> referenceGameObjects = new HashSet <> ();
        
        // Only the ModelComponent is inspected; references held by other components are ignored
        // here.
        nextGameObject:
        for (GameObjectAsset tempoGameObject : this.gameObjects) {
            
            // Ignore the current game object.
            if (tempoGameObject == gameObjectAsset)
                continue nextGameObject;
            
            // Otherwise check the model component of the other game object.
            ComponentAsset tempoModelComponent = tempoGameObject.getComponent(ModelComponent.class);
            // Objects without a model component cannot reference the asset this way.
            if (tempoModelComponent == null)
                continue nextGameObject;
            
            for (String mapKey : tempoModelComponent.fieldNames()) {
                
                Object dependedValue = tempoModelComponent.get(mapKey);
                
                if (dependedValue == gameObjectAsset) {
                    
                    referenceGameObjects.add(tempoGameObject);
                    continue nextGameObject;
                }
            }
        }
        
        return referenceGameObjects;
    }
    
    
    // ================================= CULLING ========================================
    
    @Override
    public IVolume<?> getVolume(int type) {
        // The volume is built from the roots only, so children count only as far as Volumes takes
        // in subtrees.
        return Volumes.getVolume(type, this.gameObjectRoots);
    }
}
