/*
 * A mutable two-component int vector in the same in-place, chaining style as Vec2: methods
 * overwrite the receiver and return it. Sums and products follow Java int arithmetic and wrap on
 * overflow, while scalar division and interpolation go through float and truncate toward zero when
 * stored back.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec2i implements IData<Vec2i> {
   public int x;
   public int y;

   public Vec2i() {
      this(0, 0);
   }

   public Vec2i(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final Vec2i add(Vec2i other) {
      this.x += other.x;
      this.y += other.y;
      return this;
   }

   @Override
   public final Vec2i clone() {
      return new Vec2i(this.x, this.y);
   }

   /**
    * Squares are computed in int before the float square root, so differences above 46340 wrap.
    */
   public final float distance(Vec2i other) {
      int dx = this.x - other.x;
      int dy = this.y - other.y;
      return MathFunc.sqrt(dx * dx + dy * dy);
   }

   /**
    * Multiplies by the float reciprocal and truncates toward zero: (7, -7) divided by 2 gives (3,
    * -3).
    */
   public final Vec2i divide(float divisor) {
      divisor = 1.0F / divisor;
      this.x = (int)((float)this.x * divisor);
      this.y = (int)((float)this.y * divisor);
      return this;
   }

   /**
    * Integer division truncating toward zero; a zero divisor component throws ArithmeticException.
    */
   public final Vec2i divide(Vec2i divisor) {
      this.x /= divisor.x;
      this.y /= divisor.y;
      return this;
   }

   public final int dot(Vec2i other) {
      return this.x * other.x + this.y * other.y;
   }

   @Override
   public final boolean equals(Object obj) {
      return this == obj || obj != null && this.getClass() == obj.getClass() && ((Vec2i)obj).x == this.x && ((Vec2i)obj).y == this.y;
   }

   public final int[] get() {
      int[] values = new int[]{this.x, this.y};
      return values;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   @Override
   public final int hashCode() {
      // Computes (x + 31) * 31 + y in long and folds it to int; (1, 2) gives 994.
      long hash = ((long)this.x + 31L) * 31L + (long)this.y;
      return (int)(hash ^ hash >> 32);
   }

   /**
    * Same null, 0 and 1 cases as Vec2.interpolate; other t values blend in float and truncate, so
    * (0, 0) to (3, 3) at t 0.5 gives (1, 1).
    */
   @Override
   public Vec2i interpolate(Vec2i from, Vec2i to, float t) {
      if (from == null) {
         if (to == null) {
            this.setZero();
            return null;
         } else {
            return this.set(to);
         }
      } else if (to != null && t != 0.0F) {
         if (t == 1.0F) {
            return this.set(to);
         } else {
            this.x = (int)((float)from.x + (float)(to.x - from.x) * t);
            this.y = (int)((float)from.y + (float)(to.y - from.y) * t);
            return this;
         }
      } else {
         return this.set(from);
      }
   }

   /**
    * True only for (1, 1), not for other vectors of length 1.
    */
   public final boolean isUnitVector() {
      return this.x == 1 && this.y == 1;
   }

   public final boolean isZeroVector() {
      return this.x == 0 && this.y == 0;
   }

   public final float magnitude() {
      return MathFunc.sqrt(this.magnitudeSqr());
   }

   /**
    * Computed in int and widened to float only on return, so large components wrap before the
    * conversion.
    */
   public final float magnitudeSqr() {
      return this.x * this.x + this.y * this.y;
   }

   public final Vec2i multiply(int factor) {
      this.x *= factor;
      this.y *= factor;
      return this;
   }

   public final Vec2i multiply(Vec2i factor) {
      this.x *= factor.x;
      this.y *= factor.y;
      return this;
   }

   public final Vec2i set(int x, int y) {
      this.x = x;
      this.y = y;
      return this;
   }

   @Override
   public final Vec2i set(Vec2i other) {
      this.x = other.x;
      this.y = other.y;
      return this;
   }

   public final Vec2i setUnit() {
      this.x = this.y = 1;
      return this;
   }

   public final Vec2i setX(int x) {
      this.x = x;
      return this;
   }

   public final Vec2i setY(int y) {
      this.y = y;
      return this;
   }

   public final Vec2i setZero() {
      this.x = this.y = 0;
      return this;
   }

   public final Vec2i subtract(Vec2i other) {
      this.x -= other.x;
      this.y -= other.y;
      return this;
   }

   @Override
   public final String toString() {
      return "Vec2i(" + this.x + ", " + this.y + ")";
   }
}
