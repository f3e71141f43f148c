/*
 * Tracks one module class and the child Injector that exists only while the module is open. init
 * builds a fresh Injector whose parent is the injector given at construction and resolves the
 * module from it; reset drops it so the next init can run. While closed, dispatchEvent reports
 * events as unhandled and getModule fails its state check.
 */
package ixledex.tool.plugin.inject.service;

import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.inject.Injector;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.log.Check;

/**
 * A container of injected objects for a specific {@link Injector}.
 */
final class ModuleInjector {
	private final Injector parent;
	private final Class<? extends IModule> moduleClass;
	private Injector injector;
	
	ModuleInjector(Class<? extends IModule> moduleClass, Injector parent) {
		this.moduleClass = moduleClass;
		this.parent = parent;
	}
	
	public Class<? extends IModule> getModuleClass() {
		return moduleClass;
	}

	Injector getInjector() {
		return injector;
	}
	
	public void reset() {
		injector = null;
	}

	public synchronized IModule init() {
		// Opening twice without a reset in between fails here.
		Check.checkState(injector == null);
		injector = new Injector(parent);
		return injector.get(moduleClass);
	}

	public boolean dispatchEvent(IEvent event, Runnable eventCallback) {
		// The field is read once, so the null check and the dispatch use the same injector.
		Injector injector = this.injector;
		// Module not opened: nothing to dispatch to
		if(injector == null)
			return false;

		return injector.dispatchEvent(event, eventCallback);
	}
	
	public <T extends IModule> IModule getModule() {
		Check.checkState(injector != null);
		
		return injector.get(moduleClass);
	}
}
