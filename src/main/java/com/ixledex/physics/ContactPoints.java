/*
 * Holds up to four contact points and impulses between two collision objects. init resets the pair
 * and the count, addContact then reserves the next slot index, and the setters fill that slot.
 */
package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

public final class ContactPoints {
  private final Vec3Array contactPoints;
  private final Vec3Array contactImpulses;
  private CollisionObject collisionObject0;
  private CollisionObject collisionObject1;
  /**
   * Counts the reserved slots; it stays between 0 and 4.
   */
  private int numContacts;

  public ContactPoints() {
    this.contactPoints = new Vec3Array(4);
    this.contactImpulses = new Vec3Array(4);
    this.numContacts = 0;
  }

  /**
   * Returns the next free slot index from 0 to 3; once four are taken it returns -1 and leaves the
   * count unchanged.
   */
  protected final int addContact() {
    if (this.numContacts == 4) {
      return -1;
    }

    return this.numContacts++;
  }

  public final CollisionObject getCollisionObject0() {
    return this.collisionObject0;
  }

  public final CollisionObject getCollisionObject1() {
    return this.collisionObject1;
  }

  /**
   * Reads slot contactId into the caller's vector; the index is not checked against numContacts
   * here.
   */
  public final Vec3 getContactImpulse(int contactId, Vec3 contactImpulse) {
    return this.contactImpulses.get(contactId, contactImpulse);
  }

  public final Vec3 getContactPoint(int contactId, Vec3 contactPoint) {
    return this.contactPoints.get(contactId, contactPoint);
  }

  public final int getNumContacts() {
    return this.numContacts;
  }

  protected final void init(CollisionObject collisionObject0, CollisionObject collisionObject1) {
    this.collisionObject0 = collisionObject0;
    this.collisionObject1 = collisionObject1;
    // Resetting the count makes the slots reusable; the old point and impulse values stay in the
    // arrays until they are overwritten.
    this.numContacts = 0;
  }

  public final void setContactImpulse(int contactId, float x, float y, float z) {
    this.contactImpulses.set(contactId, x, y, z);
  }

  public final void setContactPoint(int contactId, float x, float y, float z) {
    this.contactPoints.set(contactId, x, y, z);
  }
}
