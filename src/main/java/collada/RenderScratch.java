/*
 * Gives each thread its own set of reusable geometry, viewport and font objects for rendering. A
 * thread's instance is built lazily on its first current() call and reused after that. Rendering
 * code can fill these objects instead of allocating new ones on each call. Because the objects are
 * shared by every caller on a thread, values left by one caller stay visible to the next.
 */
package collada;

import com.ixledex.camera.Viewport;
import com.ixledex.font.FontPacket;
import com.ixledex.font.TextSize;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

/**
 * Thread-local scratch objects for rendering.
 *
 */
final public class RenderScratch {

/**
 * Scratch objects for rendering.
 *
 */
public final Vec2
position, offset;

public final Point
origin;

public final Size
size, minSize, maxSize, pixelSize;

public final Area
clipArea;

public final Viewport
viewport;

public final FontPacket
fontPacket;

public final TextSize
glyphSize;

/**
 * Private, so the thread-local supplier is the only place instances are built, one per thread.
 */
private RenderScratch()
{
    this.position   = new Vec2();
    this.origin     = new Point();
    this.offset     = new Vec2();
    this.size       = new Size();
    this.minSize    = new Size();
    this.maxSize    = new Size();
    this.pixelSize  = new Size();
    this.clipArea   = new Area();
    this.viewport   = new Viewport();
    this.fontPacket = new FontPacket();
    this.glyphSize  = new TextSize();
}

/**
 * withInitial defers construction until a thread's first get(), so threads that never render
 * allocate nothing.
 */
static private final ThreadLocal<RenderScratch>
threadLocal = ThreadLocal.withInitial(RenderScratch::new);

static public RenderScratch
current()
{
    // Returns one instance per calling thread, the same one on every call.
    return threadLocal.get();
}

}
