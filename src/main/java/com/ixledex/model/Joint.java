/*
 * Holds one skeleton joint: a name, a parent index where -1 means root, and key-framed transforms.
 * read() parses the name, parent and keys in that order. applyTransform multiplies the given
 * transform into root joints only. clone() gives the copy its own key container filled from this
 * one. Joints compare by parent index.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.Transform;

import java.io.IOException;

public final class Joint implements Cloneable, Comparable<Joint>
{
	public int parent;
	public KeyFrame<Transform> keys;
	public String name;
	
	public Joint(String name)
	{
		this.name = name;
		this.parent = -1;
		this.keys = new KeyFrame<>(1);
	}
	
	static Joint read(IByteInputStream s, String[] nameBuffer) throws IOException
	{
		// The byte before the name is passed as readString's boolean flag, so any positive value
		// means true.
		final String name = Model.readString(s, nameBuffer, s.readByte() > 0);
		final int parent = s.readInt();
		final KeyFrame<Transform> keys = KeyFrame.read(s);
		
		final Joint joint = new Joint(name);
		joint.parent = parent;
		joint.keys = keys;
		return joint;
	}
	
	/** Multiplies the keys with the given transform if this is a root joint. */
	final void applyTransform(Transform root)
	{
		if (parent < 0) {
			KeyFrameTransform.multiply(this.keys, root, false);
		}
	}
	
	@Override
	public Joint clone()
	{
		final Joint j = new Joint(this.name);
		j.parent = this.parent;
		// A fresh container sized to the source and filled by set keeps the clone's keys separate
		// from the original's container.
		j.keys = new KeyFrameTransform(this.keys.size());
		j.keys.set(this.keys);
		return j;
	}
	
	@Override
	public int compareTo(Joint r) {
		// Sorts ascending by parent index, so a root (-1) comes before a joint whose parent is 2
		// (-1 - 2 = -3).
		return this.parent - r.parent;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getParent()
	{
		return parent;
	}
	
	public void setParent(int parent) {
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
