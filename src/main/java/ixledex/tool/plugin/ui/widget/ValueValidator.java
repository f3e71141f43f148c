/*
 * Each constant is a sign rule, and validate applies it to an int or a double using identical
 * comparisons. POSITIVE_AND_NEGATIVE falls through to the default case and accepts any value. Zero
 * passes POSITIVE and NEGATIVE but neither strict rule.
 */
package ixledex.tool.plugin.ui.widget;

/** Enumerator use to validate the state of an integer or a double. */
public enum ValueValidator {
    POSITIVE_AND_NEGATIVE,
    POSITIVE,
    POSITIVE_STRICT,
    NEGATIVE,
    NEGATIVE_STRICT ;

    /**
     * A NaN makes every comparison false, so it fails all rules except POSITIVE_AND_NEGATIVE.
     */
    public boolean validate (double val) {
        switch (this) {
        case POSITIVE:
            return val >= 0;

        case POSITIVE_STRICT:
            return val > 0;

        case NEGATIVE:
            return val <= 0;

        case NEGATIVE_STRICT:
            return val < 0;

        default:
            return true;
        }
    }

    public boolean validate (int val) {
        switch (this) {
        case POSITIVE:
            return val >= 0;

        case POSITIVE_STRICT:
            return val > 0;

        case NEGATIVE:
            return val <= 0;

        case NEGATIVE_STRICT:
            return val < 0;

        default:
            return true;
        }
    }
}
