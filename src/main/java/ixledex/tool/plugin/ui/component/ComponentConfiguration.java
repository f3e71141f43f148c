/*
 * Holds view settings: whether Z points up, which `IViewConfiguration` exposes, and an integer
 * unit that starts at 1.
 */
package ixledex.tool.plugin.ui.component;

import com.ixledex.camera.IViewConfiguration;

public class ComponentConfiguration
	implements IViewConfiguration
{
	private boolean zUp;
	private int unit = 1;
	
	@Override
	public boolean isZUp()
	{
		return this.zUp;
	}
	public void setZUp( boolean is )
	{
		this.zUp = is;
	}
	
	public int getUnit()
	{
		return this.unit;
	}
	public void setUnit( int unit )
	{
		this.unit = unit;
	}
}
