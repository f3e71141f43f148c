/*
 * Maps each Batch.CreateType ordinal to a fixed case number: DEFAULT 1, PERSISTENT 2 and VOLATILE
 * 3. Any constant not listed keeps the default 0.
 */
package collada;

import com.ixledex.renderer.Batch;

public final class BatchCreateTypeOrdinalMap {

	public static final int[] CREATE_TYPE_CASES = new int[Batch.CreateType.values().length];

	static {
		try {
			CREATE_TYPE_CASES[Batch.CreateType.DEFAULT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			CREATE_TYPE_CASES[Batch.CreateType.PERSISTENT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			CREATE_TYPE_CASES[Batch.CreateType.VOLATILE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
