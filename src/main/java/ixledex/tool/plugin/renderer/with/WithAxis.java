/*
 * Draws a reference grid with a basis axis, sized in units taken from the component configuration
 * and laid in the ground plane that matches its Z-up setting. render draws a coarse grid and the
 * axis with thick lines, then a ten-times-finer grid with thin lines over the same square.
 */
package ixledex.tool.plugin.renderer.with;

import ixledex.tool.plugin.ui.component.ComponentConfiguration;

import com.ixledex.math.Color4b;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Grid;
import com.ixledex.shape.modifier.Orientation;

public class WithAxis implements ISceneViewRenderable
{
  /**
   * Axis length in units; render multiplies it by the configured unit.
   */
  private float axisSize = 1;
  /**
   * x is the number of coarse cells per side, and also the grid's side length in units.
   */
  private Vec2i gridSize = new Vec2i(10,10);

  private final ComponentConfiguration componentConfiguration;

  public WithAxis(ComponentConfiguration componentConfiguration)
  {
    this.componentConfiguration = componentConfiguration;
  }

  public float getAxisSize()
  {
    return axisSize;
  }

  public void setAxisSize(float axisSize)
  {
    this.axisSize = axisSize;
  }
  
  public Vec2i getGridSize()
  {
    return gridSize;
  }
  
  public void setGridSize(Vec2i gridSize)
  {
    this.gridSize = gridSize;
  }

  @Override
  public void render(IGLApi api, SceneView sceneView)
  {
    IGL gl = api.getGL();
    int mult = componentConfiguration.getUnit();
    boolean zUp = componentConfiguration.isZUp();
    float size_factor = axisSize * mult;
    final int grid_size = gridSize.x;
    final int grid_fine_size = gridSize.y;

    // Side length, e.g. unit 1 and 10 cells gives 10, and the offset of -5 below centres the grid
    // on the origin so that it spans -5 to 5.
    float grid_size_max = mult * grid_size;

    float grid_initial_offset = -grid_size_max / 2;

    // Reused for both grid positions; each call sets it before passing it on.
    Vec3 m_temp = new Vec3();

    /*
     * Draw basis + grid
     */
    gl.glLineWidth(4);

    // With Z up the grid lies in the XY plane at z 0, otherwise in the XZ plane at y 0.
    ShapeRenderer.renderShape(api, true, null,
            new Grid(grid_size_max, grid_size_max, grid_size, grid_size, 0, 0)
            .wired().
    withColor(Color4b.GREY).
            at(zUp ? m_temp.set(
            grid_initial_offset,
            grid_initial_offset,
            0):m_temp.set(
            grid_initial_offset,
            0,
            grid_initial_offset), 
            zUp ? Orientation.AXIS_MINUS_Z : Orientation.AXIS_Y),
            new Axis(size_factor)
            );

    /* draw fine grid */
    gl.glLineWidth(1);

    // Same square with grid_size * 10 cells per side, e.g. 100 cells of 0.1 units each for a 10
    // unit grid.
    ShapeRenderer.renderShape(api, true, null,
            new Grid(
            grid_size_max, 
            grid_size_max, 
            grid_size * 10, 
            grid_size * 10, 
            0,
            0
            ).wired().
            withColor(Color4b.DARK_LIGHT_GREY).
            at(zUp ? m_temp.set(
            grid_initial_offset,
            grid_initial_offset,
            0):m_temp.set(
            grid_initial_offset,
            0,
            grid_initial_offset), 
            zUp ? Orientation.AXIS_MINUS_Z : Orientation.AXIS_Y));
  }
};
