/*
 * Wraps another IShapeBuilder and passes every call it overrides straight to it, returning the
 * delegate's result unchanged. Being public and not final, it lets a subclass override single
 * methods and leave the rest forwarded.
 */
package collada;

public class ForwardingShapeBuilder implements com.ixledex.shape.IShapeBuilder
{

    /**
     * The delegate is stored without a check, so a null one only fails with NullPointerException
     * on the first forwarded call.
     */
    public ForwardingShapeBuilder(com.ixledex.shape.IShapeBuilder delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Object build()
    {
        return delegate.build();
    }

    @Override
    public com.ixledex.shape.IShapeCuller getCuller()
    {
        return delegate.getCuller();
    }

    @Override
    public boolean isHasClr()
    {
        return delegate.isHasClr();
    }

    @Override
    public boolean isHasNrm()
    {
        return delegate.isHasNrm();
    }

    @Override
    public boolean isHasUv()
    {
        return delegate.isHasUv();
    }

    @Override
    public void line(int v0, int v1)
    {
    	delegate.line(v0, v1);
    }

    @Override
    public int offset(com.ixledex.renderer.Batch.PolygonType polygonType)
    {
        return delegate.offset(polygonType);
    }

    @Override
    public void point(int v0)
    {
    	delegate.point(v0);
    }

    /**
     * The varargs array reaches the delegate as the same reference, so an array that a caller
     * passes explicitly is shared, not copied.
     */
    @Override
    public void polygon(int... indices)
    {
    	delegate.polygon(indices);
    }

    @Override
    public void pop()
    {
    	delegate.pop();
    }

    @Override
    public void push(com.ixledex.math.Mat4x4 mat4x4)
    {
    	delegate.push(mat4x4);
    }

    @Override
    public void quad(int v0, int v1, int v2, int v3)
    {
    	delegate.quad(v0, v1, v2, v3);
    }

    @Override
    public void reserve(int vertexCount, int polygonCount, com.ixledex.renderer.Batch.PolygonType polygonType)
    {
    	delegate.reserve(vertexCount,polygonCount,polygonType);
    }

    @Override
    public void triangle(int v0, int v1, int v2)
    {
    	delegate.triangle(v0, v1, v2);
    }

    /**
     * Arguments go through in the same order and as the same references, including the uv array;
     * no value is checked or converted here.
     */
    @Override
    public void vertex(com.ixledex.math.Vec3 position, float uv[],com.ixledex.math.Vec3 normal, com.ixledex.math.Color4b color)
    {
    	delegate.vertex(position, uv, normal, color);
    }

    private final com.ixledex.shape.IShapeBuilder delegate;
}
