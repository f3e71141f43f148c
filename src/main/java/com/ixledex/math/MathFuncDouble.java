/*
 * Double versions of abs, clamp, max and min with the same branch structure as the float helpers.
 * clamp applies max before min, so when min exceeds max it returns max.
 */
package com.ixledex.math;

public final class MathFuncDouble {
    public static final double abs(final double value) {
        double retVal;
        if (value < 0.0) {
            retVal = -value;
        }
        else {
            retVal = value;
        }
        return retVal;
    }
    
    public static final double clamp(final double value, final double min, final double max) {
        return min(max(value, min), max);
    }
    
    public static final double max(final double a, final double b) {
        double retVal;
        // If either argument is NaN, a >= b is false and b is returned.
        if (a >= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }
    
    public static final double min(final double a, final double b) {
        double retVal;
        if (a <= b) {
            retVal = a;
        }
        else {
            retVal = b;
        }
        return retVal;
    }

    private MathFuncDouble() {
    }
}
