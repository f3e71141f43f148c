/*
 * Holds one vertex's joint ids and weights as parallel arrays and turns raw influences, which may
 * repeat a joint, into the form SkinVertices packs. weld merges duplicate joints, culls small
 * weights, sorts by weight, keeps at most MAX_NUM_WEIGHTS and then calls quantize. quantize snaps
 * the weights to multiples of 1/255 that add up to 255 units, and the reduce methods in SkinData
 * call it directly.
 */
package com.ixledex.model;

import com.ixledex.math.MathFunc;

public final class SkinVertex {
    public int[] ids;
    public float[] weights;

    public SkinVertex(final int maxWeights) {
        allocate(maxWeights);
    }

    private void allocate(final int maxWeights) {
        ids = new int[maxWeights];
        weights = new float[maxWeights];
    }

    /**
     * weld culls any weight whose magnitude is below 0.025.
     */
    private final boolean isSignificant(final int idx) {
        return MathFunc.abs(weights[idx]) >= 0.025f;
    }

    private final void normalize() {
        float sum = 0.0f;
        for (int i = 0; i < weights.length; ++i)
            sum += weights[i];
        // A zero sum is left alone to avoid dividing by zero, and a sum of exactly 1 needs no
        // work.
        if ((sum == 0.0f) || (sum == 1.0f))
            return;
        for (int i = 0; i < weights.length; ++i)
            weights[i] /= sum;
    }

    /**
     * Counts only the leading run of nonzero weights, so the first zero ends the count, the same
     * way SkinVertices.getNumWeights reads the packed bytes.
     */
    public final int countActiveWeights() {
        int result = 0;
        for (int i = 0; (i < weights.length) && (weights[i] != 0.0f); ++i) {
            ++result;
        }
        return result;
    }

    /**
     * Example: weights 0.5 and 0.5 floor to 127 units each, 254 in total. The rescale still gives
     * 127 each, so the top-up loop adds one unit to the first weight and returns once the total
     * reaches 255.
     */
    final void quantize() {
        // Quantize weights.
        float sum = 0.0f;
        for (int i = 0; i < weights.length; ++i) {
            weights[i] = (int) (weights[i] * 255.0f) / 255.0f;
            sum += weights[i];
        }
        if ((sum == 0.0f) || (sum == 1.0f))
            return;

        float total = 0.0f;
        for (int i = 0; i < weights.length; ++i) {
            float weight = (int) (weights[i] / sum * 255.0f);
            weights[i] = weight / 255.0f;
            total += weight;
        }

        // Make sure the total of quantized weights is 255.
        while (total < 255.0f) {
            for (int i = 0; i < weights.length; ++i) {
                weights[i] = ((int) (weights[i] * 255.0f) + 1) / 255.0f;
                ++total;
                if (total == 255.0f)
                    return;
            }
        }
    }

    public final void weld() {
        int numWeights = countActiveWeights();

        // Merge weights that are associated with the same joint.
        for (int i = 0; i < numWeights; ++i) {
            // Each duplicate id is summed into the first slot that holds it, and the emptied slot
            // is zeroed.
            int id = ids[i];
            for (int j = i + 1; j < numWeights; ++j) {
                if (id == ids[j]) {
                    weights[i] += weights[j];
                    weights[j] = 0.0f;
                    ids[j] = 0;
                }
            }
        }

        // Normalize first.
        normalize();

        // Then cull.
        numWeights = 0;
        for (int i = 0; i < weights.length; ++i)
            if (isSignificant(i))
                ++numWeights;
        // When nothing significant is left, the vertex becomes empty, with zero-length arrays.
        if (numWeights == 0) {
            allocate(0);
            return;
        }

        SkinVertex tmp = new SkinVertex(numWeights);
        numWeights = 0;
        for (int i = 0; i < weights.length; ++i) {
            if (isSignificant(i)) {
                tmp.ids[numWeights] = ids[i];
                tmp.weights[numWeights] = weights[i];
                ++numWeights;
            }
        }
        tmp.normalize();

        // Then sort by weight in descending order (SLOW!).
        SkinVertex sorted = new SkinVertex(tmp.weights.length);
        // Selection sort, quadratic in the weight count. On a tie the earlier weight goes first,
        // because only a strictly larger weight replaces the current pick.
        boolean taken[] = new boolean[tmp.weights.length];
        for (int i = 0; i < sorted.weights.length; ++i) {
            // Find the largest remaining weight in tmp and append it to sorted.
            int largest = -1;
            for (int j = 0; j < tmp.weights.length; ++j) {
                if (!taken[j] && ((largest == -1) || (tmp.weights[largest] < tmp.weights[j])))
                    largest = j;
            }
            sorted.ids[i] = tmp.ids[largest];
            sorted.weights[i] = tmp.weights[largest];
            taken[largest] = true;
        }

        // Then discard weights except the four highest weights.
        if (numWeights > SkinVertices.MAX_NUM_WEIGHTS) {
            // Example: five weights sorted as 0.3, 0.25, 0.2, 0.15 and 0.1 keep the first four,
            // which normalize to about 0.333, 0.278, 0.222 and 0.167.
            SkinVertex reduced = new SkinVertex(SkinVertices.MAX_NUM_WEIGHTS);
            for (int i = 0; i < reduced.weights.length; ++i) {
                reduced.ids[i] = sorted.ids[i];
                reduced.weights[i] = sorted.weights[i];
            }
            reduced.normalize();
            sorted = reduced;
        }

        // Then quantize weights.
        sorted.quantize();

        // Finally, set the ids and weights.
        ids = sorted.ids;
        weights = sorted.weights;
    }
}
