/*
 * Callbacks a joint picker uses to query and change the selected, pre-selected and assigned
 * joints.
 */
package ixledex.tool.ui.modeleditor;

public interface SelectJointListener {
	
	public boolean isAssigned(String joint);
	
	public boolean select(String joint);
	
	public boolean preSelect(String joint);
	
	public String getSelected();
	
	public String getPreSelected();

}
