package ixledex.editor.ui.screen.model.collision;

import ixledex.assetrepo.gameobject.CollisionShapeAsset;

import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

/**
 * Working copy of a game object's collision setup; studio must be assigned before setCompound,
 * createRigidBody, createCollisionShape, syncShape, syncTransform or update run.
 */
final class CollisionEdit {

  private final Array<ShapeEdit> shapes = new Array<ShapeEdit>();
  private boolean compound;
  private boolean syncWithModel;
  private float mass;
  private boolean changed;
  private RigidBody rigidBody;

  ModelCollisionStudioPanel studio;

  public CollisionEdit(Array<ShapeEdit> originalShapes) {
    shapes.set(originalShapes);
    // More than one original shape starts the edit in compound mode; zero or one starts it single.
    this.compound = originalShapes.size() > 1;
  }

  /**
   * Gets the number of shapes currently being edited
   */
  public final int getNumShapes() {
    return shapes.size();
  }

  /**
   * Adds a shape to the shape list
   */
  public final void addShape(ShapeEdit shapeToUse) {
    shapes.add(shapeToUse);
    onChanged();
  }

  /**
   * Removes a shape from the shape list
   */
  public final void removeShape(ShapeEdit selectedBone) {
    // Only a removal that actually happened marks the edit changed.
    if (shapes.remove(selectedBone)) {
      onChanged();
    }
  }

  /**
   * Get a shape by joint name
   */
  public final ShapeEdit getShapeWithJoints(String jointName) {
    for (ShapeEdit e : shapes) {
      // Calls equals on jointName, so a null name throws once there is at least one shape; shapes
      // with a null joint never match.
      if (jointName.equals(e.shape.getJoint())) {
        return e;
      }
    }
    return null;
  }

  /**
   * Add all the shapes to the given array
   */
  public final void getShapes(Array<ShapeEdit> targetShapes) {
    targetShapes.addAll(shapes);
  }

  /**
   * Returns the shape at the specified location
   */
  public final ShapeEdit getShape(int index) {
    return shapes.get(index);
  }

  /**
   * Returns true if we are in compound mode
   */
  public final boolean isCompound() {
    return compound;
  }

  /**
   * @return true if the list of shapes has changed
   */
  public final boolean setCompound(boolean newIsCompound) {
    boolean changed = false;
    if (compound != newIsCompound) {
      compound = newIsCompound;
      // Leaving compound mode keeps only the first shape without a joint, or no shape if none
      // exists.
      if (!newIsCompound) {
        ShapeEdit rootShapeEdit = null;
        for (int i = 0; i < shapes.size(); i++) {
          ShapeEdit shapeEdit = shapes.get(i);
          if (shapeEdit.shape.getJoint() == null) {
            rootShapeEdit = shapeEdit;
            break;
          }
        }
        int numShapes = shapes.size();
        shapes.clear();
        if (rootShapeEdit != null) {
          shapes.add(rootShapeEdit);
        }
        // Changed only when the count differs, e.g. one root shape out of one stays unchanged.
        changed = (shapes.size() != numShapes);
      } else {
        // Entering compound mode clears the shapes only when the model has a skeleton.
        if (studio.hasSkeleton()) {
          changed = !shapes.isEmpty();
          shapes.clear();
        } else {
          changed = false;
        }
      }
    }
    if (changed) {
      onChanged();
    }
    return changed;
  }

  /**
   * Constructs the CollisionShapeAsset defined by all the current CollisionShapeAsset
   */
  public CollisionShapeAsset[] buildCollisionShapeAsset() {
    CollisionShapeAsset[] collisionShapeAssetArray = new CollisionShapeAsset[shapes.size()];
    for (int i = 0; i < shapes.size(); i++) {
      CollisionShapeAsset shape = shapes.get(i).shape;
      // The current sync flag is written into every shape asset, so the returned shapes share one
      // setting.
      shape.setSync(syncWithModel);
      collisionShapeAssetArray[i] = shape;
    }

    return collisionShapeAssetArray;
  }

  /**
   * Sets whether the collision shapes are sync'd with the model
   */
  public final void setSyncWithModel(boolean syncWithModel) {
    this.syncWithModel = syncWithModel;
  }

  /**
   * @return true if we the collision shapes is sync'd with the model
   */
  public final boolean isSyncWithModel() {
    return syncWithModel;
  }

  /**
   * Gets the dynamic mass for this object
   */
  public float getMass() {
    return mass;
  }

  /**
   * Sets the dynamic mass for this object
   */
  public void setMass(float mass) {
    // A repeated value neither marks the edit changed nor touches the rigid body.
    if (this.mass != mass) {
      this.mass = mass;
      onChanged();
      if (rigidBody != null) {
        rigidBody.setMass(mass);
      }
    }
  }

  /**
   * Marks the edit as changed
   */
  public final void onChanged() {
    this.changed = true;
  }

  /**
   * @return true if the edit has been changed
   */
  public final boolean isChanged() {
    return changed;
  }

  /**
   * Creates a rigid body for all the collision objects
   */
  public final RigidBody createRigidBody() {
    PhysicWorld physic = studio.getPhysic();
    // Any previous body is destroyed first so only one body per edit lives in the physics world.
    if (rigidBody != null) {
      physic.destroyCollisionObject(rigidBody);
    }
    // The body starts with no shape and an identity transform; initRigidBody attaches the shapes.
    return rigidBody = physic.createRigidBody(null, new Transform(), mass);
  }

  /**
   * (re)Initializes the rigid body with the current set of collision shape
   */
  public final void initRigidBody() {
    // Does nothing until createRigidBody has run.
    if (rigidBody == null) {
      return;
    }

    rigidBody.setCollisionShape(createCollisionShape());

    // Set the rigid body local transformation
    syncTransform();
  }

  /**
   * Creates a brand new collision shape from the current configuration
   */
  private CollisionShape createCollisionShape() {
    CollisionShape btShape = null;
    PhysicWorld physic = studio.getPhysic();
    // Zero shapes give no collision shape; one shape is used directly and marked with child index
    // -1; more shapes go into a compound, each recording its child index.
    switch (shapes.size()) {
      case 0:
        btShape = null;
        break;
      case 1:
        ShapeEdit editShape = shapes.get(0);
        editShape.setCompoundChild(-1);
        btShape = editShape.createCollisionShape(physic);
        break;
      default: {
        btShape = physic.createCompoundShape();
        for (ShapeEdit shape : shapes) {
          CollisionShape child = shape.createCollisionShape(physic);
          // The index is read before adding, so the first child gets 0, the second 1, and so on.
          int newChildId = btShape.getNumChildShapes();
          btShape.addChildShape(new Transform(), child);
          shape.setCompoundChild(newChildId);
        }
        break;
      }
    }
    return btShape;
  }

  /**
   * Synchronize all the collision shapes with the model
   */
  public final void syncShape() {
    PhysicWorld physic = studio.getPhysic();
    if (rigidBody != null && rigidBody.getCollisionShape() != null) {
      boolean dirty = false;
      for (ShapeEdit shape : shapes) {
        shape.syncCollisionShape(physic);
        // Convex decomposition shapes make the preview cache stale, so it is dropped after
        // syncing.
        dirty |= shape.shape.getType() == CollisionShapeAsset.Type.convexDecomposition;
      }

      if (dirty) {
        studio.preview.destroyCache();
      }
    }
  }

  /**
   * Sets the local transformation for all the collision shapes
   */
  public final void syncTransform() {
    PhysicWorld physic = studio.getPhysic();
    if (rigidBody != null && rigidBody.getCollisionShape() != null) {
      Transform ltR = new Transform();
      ModelInstance modelInstance = studio.getModelInstance();
      Model model = modelInstance == null ? null : modelInstance.getInternalModelIfLoaded();
      int numShapes = shapes.size();
      switch (numShapes) {
        case 0:
          break;
        // A single shape carries its own local transform.
        case 1:
          ShapeEdit editShape = shapes.get(0);
          editShape.getTransform(ltR, model);
          editShape.getCollisionShape().setTransform(ltR);
          break;
        default: {
          CollisionShape compoundShape = rigidBody.getCollisionShape();
          for (ShapeEdit shape : shapes) {
            int compoundChild = shape.getCompoundChild();
            // Shapes with a negative index were not added to the compound and are skipped.
            if (compoundChild >= 0) {
              // The child shape's own transform is reset to identity, and the local offset goes
              // into the compound's child transform instead, so it is not applied twice.
              ltR.setIdentity();
              shape.getCollisionShape().setTransform(ltR);
              shape.getTransform(ltR, model);
              physic.updateChildTransform(compoundShape, compoundChild, ltR);
            }
          }
        }
      }

      // Without a model instance the body is placed at the identity transform.
      Transform wtR = new Transform();
      if (modelInstance != null) {
        modelInstance.getTransform(wtR);
      }
      rigidBody.setTransform(wtR);
    }
  }

  /**
   * @return the current rigid body collision shape
   */
  CollisionShape getRigidBodyCollisionShape() {
    if (rigidBody == null) {
      return null;
    }

    return rigidBody.getCollisionShape();
  }

  /**
   * @return the collision shape being currently edited
   */
  CollisionShape getSelectedCollisionShape() {
    final ShapeEdit currentShapeEdit = studio.getCurrentShapeEdit();
    if (currentShapeEdit == null) {
      return null;
    }

    return currentShapeEdit.getCollisionShape();
  }

  /**
   * Get the local transform for the selected shape
   */
  Transform getSelectedTransform(Transform out, boolean translateTool) {
    if (rigidBody == null) {
      out.setIdentity();
      return out;
    }

    ModelInstance modelInstance = studio.getModelInstance();
    Model model = modelInstance == null ? null : modelInstance.getInternalModelIfLoaded();
    // The model instance transform is included only for the translate tool; otherwise the result
    // is local to the body.
    if (modelInstance == null || !translateTool) {
      out.setIdentity();
    } else {
      modelInstance.getTransform(out);
    }

    ShapeEdit currentShapeEdit = studio.getCurrentShapeEdit();
    if (currentShapeEdit != null) {
      Transform t = new Transform();
      int compoundChild = currentShapeEdit.getCompoundChild();
      // For compound children the compound's child transform is the starting point; a single shape
      // starts from identity.
      if (compoundChild >= 0) {
        rigidBody.getCollisionShape().getChildTransform(compoundChild, t);
      }
      currentShapeEdit.getTransform(t, model);
      // out = out * t, so the shape's local transform is applied after the instance transform.
      out.multiply(out, t);
    }

    return out;
  }

  /**
   * Update the edit. If in binding mode, updates from the model to the RB.
   * Otherwise we update from the RB to the model
   */
  public final boolean update() {

    PhysicWorld physic = studio.getPhysic();
    RigidBody rigidBody = this.rigidBody;
    ModelInstance modelInstance = studio.getModelInstance();
    boolean changed = false;

    // Does nothing and returns false unless the body, model instance and physics world all exist.
    if (rigidBody != null && modelInstance != null && physic != null) {

      // In sync mode shapes follow the model and the body follows the shapes.
      if (syncWithModel) {
        Model model = modelInstance.getInternalModelIfLoaded();
        if (model != null) {
          for (ShapeEdit e : shapes) {
            e.shape.setSync(true);
            // Only shapes whose asset changed when synced with the model have their collision
            // shape rebuilt and count toward the result.
            if (e.shape.sync(model)) {
              e.syncCollisionShape(physic);
              changed = true;
            }
          }
        }

        // Reset the model instance position before syncing the transforms
        studio.resetInstancePos();
        syncTransform();

      } else if (mass > 0.0f) {
        Transform wtR = new Transform();
        // Outside editing the simulation drives the model; while editing the model's position is
        // pushed to the body and its motion stopped.
        if (!studio.editing()) {
          // Read the rigid body transform, then apply it to the model instance
          rigidBody.getTransform(wtR);
          modelInstance.setTransform(wtR);
        } else {
          modelInstance.getTransform(wtR);
          rigidBody.setTransformAndStop(wtR);
        }
      }
    }

    return changed;
  }
}
