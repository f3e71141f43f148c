package ixledex.tool.plugin.module;

/**
 * Activity state of a module.
 */
public enum ModuleState {
	/**
	 * State that indicates the current module is currently active
	 */
	ACTIVE, 
	/**
	 * State that indicates the current module is not active
	 */
	INACTIVE
}
