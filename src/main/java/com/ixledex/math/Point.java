/*
 * Holds a mutable pair of ints with value equality, hashing and copying; the setters return this
 * for chaining.
 */
package com.ixledex.math;

/**
 * A point of integer coordinates, such as a pixel.
 */
public class Point implements Cloneable {
	public int x;
	public int y;
	
	
	public Point() {
		this(0, 0);
	}
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	
	@Override
	public Point clone() {
		return new Point(x, y);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Point other = (Point) obj;
		return x == other.x && y == other.y;
	}
	
	public final int getX() {
		return x;
	}
	
	public final int getY() {
		return y;
	}
	
	@Override
	public int hashCode() {
		// Some pairs share a hash, for example (0, 31) and (1, 0) both give 31; equals still tells
		// them apart.
		return 31 * x + y;
	}
	
	public final Point set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	public final Point set(Point other) {
		this.x = other.x;
		this.y = other.y;
		return this;
	}
	
	@Override
	public String toString() {
		return "Point(" + x + ", " + y + ")";
	}
}
