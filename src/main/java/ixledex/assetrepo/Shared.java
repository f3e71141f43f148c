package ixledex.assetrepo;

import com.ixledex.io.ParserUtils;
import com.ixledex.threading.Task;

/**
 * Helpers for waiting on tasks. The method ending with "Build" stops waiting after
 * {@link #BUILD_WAIT_TIME} milliseconds.
 */
class Shared {
	/**
	 * 20 * 1000 ms, i.e. 20 seconds.
	 */
	private static final long BUILD_WAIT_TIME = 20 * 1000;

	/**
	 * @return True once the task is no longer computing, false if it is still computing after
	 *         {@link #BUILD_WAIT_TIME} milliseconds.
	 */
	public static <T> boolean waitForTaskBuild(Task<T> asyncBuild) {
		final long startTime = System.currentTimeMillis();

		while (asyncBuild.isComputing())
			if (System.currentTimeMillis() - startTime <= BUILD_WAIT_TIME)
				ParserUtils.yield();
			else
				return false;

		return true;
	}

	/**
	 * Waits with no time limit.
	 */
	public static <T> void waitForTask(Task<T> task) {
		while (task.isComputing())
			ParserUtils.yield();
	}
}
