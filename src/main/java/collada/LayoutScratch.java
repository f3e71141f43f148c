/*
 * Gives each thread its own reusable Vec2 and Size objects for layout. A thread's instance is
 * created the first time that thread calls current(). The static arrays and ints are plain class
 * fields and are shared by all threads.
 */
package collada;

import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

/**
 * Thread-local scratch objects for layout.
 *
 */
final public class LayoutScratch {

// Scratch float arrays.
static public float[]
scratchFloatsA, scratchFloatsB;

/**
 * These are static, so one pair of values is shared across all threads, unlike the per-thread
 * instance fields.
 */
static public int
lastSlot = -1, lastOffset = -1;

static public int[]
scratchIntsA, scratchIntsB, scratchIntsC, scratchIntsD, scratchIntsE, scratchIntsF;

/**
 * Scratch objects for layout.
 *
 */
public final Vec2
position, offset;

public final Size
imageSize, frameSize, contentSize, boundsSize;

/**
 * Private, so instances come only from the thread-local supplier.
 */
private LayoutScratch()
{
    this.position = new Vec2();
    this.offset = new Vec2();
    this.imageSize = new Size();
    this.frameSize = new Size();
    this.contentSize = new Size();
    this.boundsSize = new Size();
}

static private final ThreadLocal<LayoutScratch>
threadLocal = ThreadLocal.withInitial(LayoutScratch::new);

static public LayoutScratch
current()
{
    // Returns the same instance on every call from one thread, so a caller sees whatever values an
    // earlier caller on that thread left behind.
    return threadLocal.get();
}

}
