/*
 * Static float and int helpers for geometry code. The trigonometric, exponential and root
 * functions call java.lang.Math and narrow the double result to float. The clamps are built from
 * min and max, and the angle clamp first shifts the angle by whole turns and then clamps it. The
 * class also has power-of-two tests, pow by repeated squaring, rounding to a number of digits, and
 * converters from sorted sets to primitive arrays.
 */
package com.ixledex.math;

import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

public final class MathFunc {
    public static final float PI;
    public static final float SCALE_EPSILON;
    /**
     * Holds 10^0 to 10^6, indexed by digit count in roundByDigits, so only digits 0..6 are
     * accepted there.
     */
    private static final int[] powersOfTen;
    
    static {
        PI = 3.1415927f;
        SCALE_EPSILON = 0.01f;
        powersOfTen = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000 };
    }
    
    public static final float abs(final float value) {
        float retVal;
        if (value < 0.0f) {
            retVal = -value;
        }
        else {
            retVal = value;
        }
        return retVal;
    }
    
    public static final int abs(final int value) {
        int retVal;
        // For Integer.MIN_VALUE, negation overflows back to the same negative value.
        if (value < 0) {
            retVal = -value;
        }
        else {
            retVal = value;
        }
        return retVal;
    }
    
    public static final float acos(final float value) {
        return (float)Math.acos(value);
    }
    
    public static final float asin(final float value) {
        return (float)Math.asin(value);
    }
    
    public static final float atan(final float value) {
        return (float)Math.atan(value);
    }
    
    public static final float atan2(final float y, final float x) {
        return (float)Math.atan2(y, x);
    }
    
    public static final float clamp(final float value, final float min, final float max) {
        // max is applied before min, so when min exceeds max the result is max; clamp(5, 10, 2)
        // gives max(5,10)=10, then min(10,2)=2.
        return min(max(value, min), max);
    }
    
    public static final int clamp(final int value, final int min, final int max) {
        return min(max(value, min), max);
    }
    
    public static final float clampAngle(float angle, final float min, final float max) {
        // Adds or removes whole turns of 2π until the angle is within π of the range, then clamps
        // it. For angle -4 with range [0, 1]: 0-(-4)=4 is at least π, so the angle becomes 2.283;
        // 2.283-1 is not above π, so it is clamped to 1.
        while (min - angle >= PI) {
            angle += 6.2831855f;
        }
        while (angle - max > PI) {
            angle -= 6.2831855f;
        }
        return clamp(angle, min, max);
    }
    
    public static final int clampRound(final float value, final int min, final int max) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2 before clamping.
        return clamp(Math.round(value), min, max);
    }
    
    public static int compare(final int x, final int y) {
        int retVal;
        if (x < y) {
            retVal = -1;
        }
        else if (x == y) {
            retVal = 0;
        }
        else {
            retVal = 1;
        }
        return retVal;
    }
    
    public static final float cos(final float value) {
        return (float)Math.cos(value);
    }
    
    public static final float exp(final float value) {
        return (float)Math.exp(value);
    }
    
    protected static final int floatToHashCode(final float value) {
        int hashCode;
        // +0.0f and -0.0f compare equal but have different bit patterns; this branch makes both
        // hash to 0.
        if (value == 0.0f) {
            hashCode = 0;
        }
        else {
            hashCode = Float.floatToIntBits(value);
        }
        return hashCode;
    }
    
    /**
     * Casting truncates toward zero, so negatives step down one more; -1.5 gives -2, while an exact
     * negative integer such as -2.0 stays -2. NaN also takes the decrement branch.
     */
    public static final int floor(final float value) {
        int result = (int)value;
        if (!(value >= 0.0f) && value != result) {
            --result;
        }
        return result;
    }
    
    public static final int greaterPowerOfTwo(final int number) {
        int retVal;
        if (number == 0) {
            retVal = number;
        }
        else {
            // Doubles from 1 until it reaches number, so 5 steps 1, 2, 4, 8 and returns 8. An
            // exact power of two returns itself, and a negative input returns 1.
            for (retVal = 1; retVal < number; retVal <<= 1) {}
        }
        return retVal;
    }
    
    public static final int[] indiceSetToArray(final TreeSet<Integer> treeSet) {
        final int[] einds = new int[treeSet.size()];
        int counter = 0;
        // TreeSet iterates in ascending order, so the array comes out sorted ascending.
        final Iterator<Integer> iterator = treeSet.iterator();
        while (iterator.hasNext()) {
            final int ind = iterator.next();
            einds[counter] = ind;
            ++counter;
        }
        return einds;
    }
    
    public static final boolean isFloatEquals(final float a, final float b, final float epsilon) {
        // The comparison is strict, and a NaN difference always yields false.
        return abs(a - b) < epsilon;
    }
    
    public static final boolean isFloatValid(final float value) {
        return !Float.isNaN(value);
    }
    
    public static boolean isOneScale(final float value) {
        return isFloatEquals(value, 1.0f, MathFunc.SCALE_EPSILON);
    }
    
    public static final boolean isPowerOfTwo(final int number) {
        // number - 1 flips the lowest set bit and the bits below it, so the AND is zero only when
        // a single bit is set: 8 & 7 = 0, but 6 & 5 = 4.
        return number > 0 && (number & number - 1) == 0x0;
    }
    
    public static final boolean isQuaternionValid(final Quat quaternion) {
        return isFloatValid(quaternion.x) && isFloatValid(quaternion.y) && isFloatValid(quaternion.z) && isFloatValid(quaternion.w);
    }
    
    public static final boolean isVectorValid(final Vec3 vector) {
        return isFloatValid(vector.x) && isFloatValid(vector.y) && isFloatValid(vector.z);
    }
    
    public static final float length(final float a, final float b) {
        return sqrt(a * a + b * b);
    }
    
    public static final float length(final float a, final float b, final float c) {
        return sqrt(a * a + b * b + c * c);
    }
    
    public static final float log(final float value) {
        return (float)Math.log(value);
    }
    
    public static final float max(final float a, final float b) {
        float retVal;
        if (a >= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }
    
    public static final int max(final int a, final int b) {
        int retVal;
        if (a >= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }
    
    public static final float min(final float a, final float b) {
        float retVal;
        if (a <= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }
    
    public static final int min(final int a, final int b) {
        int retVal;
        if (a <= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }
    
    public static final int nearestPowerOfTwo(final int number) {
        int retVal;
        if (number == 0) {
            retVal = number;
        }
        else {
            // For positive input, retVal doubles once per halving of current, which gives the
            // highest set bit. If the top two bits are 11 (current reaches 3), the result rounds
            // up one more power. For 12: current goes 12, 6, 3 while retVal goes 1, 2, 4, then
            // becomes 16. For 10: current goes 10, 5, 2, 1 and the result is 8.
            int current = number;
            retVal = 1;
            while (current != 1) {
                if (current == 3) {
                    retVal <<= 2;
                    break;
                }
                current >>= 1;
                retVal <<= 1;
            }
        }
        return retVal;
    }
    
    /**
     * Builds row by recursion on the row above; row must be at least 1. For row 4, tmp is [1,2,1]
     * and the result is [1,3,3,1].
     */
    public static final int[] pascal(final int row) {
        int[] result;
        if (row == 1) {
            result = new int[] { 1 };
        }
        else {
            final int n = row - 1;
            final int[] tmp = pascal(n);
            result = new int[row];
            result[0] = 1;
            for (int i = 1; i < n; ++i) {
                result[i] = tmp[i] + tmp[i - 1];
            }
            result[n] = 1;
        }
        return result;
    }
    
    public static final float pow(final float base, final float exponent) {
        return (float)Math.pow(base, exponent);
    }
    
    public static final float pow(float base, final int exponent) {
        final int sign = sign(exponent);
        float result = 1.0f;
        // Uses squaring on the absolute exponent. For base 3 and exponent 5 (binary 101): bit 1
        // makes result 3 and base 9; bit 0 makes base 81; bit 1 makes result 243. Exponent 0 skips
        // the loop and returns 1.
        for (int n = exponent * sign; n != 0; n >>= 1, base *= base) {
            if ((n & 0x1) == 0x1) {
                result *= base;
            }
        }
        float retVal;
        if (sign < 0) {
            // A negative exponent yields the reciprocal, so pow(2, -2) gives 1/4.
            retVal = 1.0f / result;
        }
        else {
            retVal = result;
        }
        return retVal;
    }
    
    public static final Random random() {
        // ThreadLocalRandom belongs to the calling thread, so the result should be used on that
        // thread only.
        return ThreadLocalRandom.current();
    }
    
    public static float roundByDigits(final float value, final int digits) {
        final float base10 = MathFunc.powersOfTen[digits];
        // Scales, rounds and scales back: value 3.14159 with 2 digits gives 314.159, which rounds
        // to 314, then 3.14 as the nearest float.
        return Math.round(value * base10) / base10;
    }
    
    public static final float sign(final float val) {
        float retVal;
        // Zero, -0.0f and NaN all fail the test and give 1.
        if (val < 0.0f) {
            retVal = -1.0f;
        }
        else {
            retVal = 1.0f;
        }
        return retVal;
    }
    
    public static final int sign(final int val) {
        int retVal;
        if (val < 0) {
            retVal = -1;
        }
        else {
            retVal = 1;
        }
        return retVal;
    }
    
    public static final float sin(final float value) {
        return (float)Math.sin(value);
    }
    
    public static final float sqrt(final float value) {
        return (float)Math.sqrt(value);
    }
    
    public static final int sum(final int[] numbers) {
        int result = 0;
        final int[] array;
        // The total wraps on int overflow with no error.
        final int count = (array = numbers).length;
        int index = 0;
        while (index < count) {
            final int n = array[index];
            result += n;
            ++index;
        }
        return result;
    }
    
    public static final float tan(final float value) {
        return (float)Math.tan(value);
    }
    
    public static final float[] timeSetToArray(final TreeSet<Float> timeSet) {
        final float[] times = new float[timeSet.size()];
        int counter = 0;
        final Iterator<Float> iterator = timeSet.iterator();
        while (iterator.hasNext()) {
            // The Float is unboxed in the set's ascending order.
            final float time = (float)iterator.next();
            times[counter] = time;
            ++counter;
        }
        return times;
    }
    
    public static final float toDegrees(final float radians) {
        return radians * 57.29578f;
    }
    
    public static final float toRadians(final float degrees) {
        return degrees * 0.017453292f;
    }

    /**
     * The private constructor prevents instances; every member is static.
     */
    private MathFunc() {
    }
}
