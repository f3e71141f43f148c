package ixledex.tool.plugin.inject.service;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.IBroadcastEvent;
import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.inject.Injector;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * This injector manager governs injection of core tool, modules and objects injected
 * by it.
 */
public final class InjectorManager {
	/**
	 * Keyed by module class, so each module class can be registered only once; iteration order of
	 * broadcast dispatch follows the hash map.
	 */
	private final Map<Class<? extends IModule>, ModuleInjector> modules = new HashMap<>();
	/**
	 * Top of the stack is the current module; openModule pushes, closeCurrent pops.
	 */
	private final Array<ModuleInjector> moduleStack = new Array<>();
	/**
	 * Non-null while an event is being dispatched; doubles as the reentrancy guard for
	 * processEvent.
	 */
	private volatile EventContext eventContext;
	private final Queue<EventContext> eventQueue = new LinkedList<>();
	private final Injector toolInjector;
	/**
	 * The module whose listeners this thread runs; objects they inject belong to that module.
	 */
	private final ThreadLocal<ModuleInjector> dispatching = new ThreadLocal<>();
	
	public InjectorManager(PluginTool tool) {
		toolInjector = new Injector(null);
		toolInjector.register(tool);
		// Drains any events queued while the tool was being registered.
		processEvent();
	}

	/**
	 * Requires an open module; with an empty stack the current injector is null and this call
	 * fails. Inside a module's listener the object goes to that module, which need not be the
	 * current one (broadcast events reach the modules below it).
	 */
	public void inject(Object obj) {
		injectingModule().getInjector().inject(obj);
		processEvent();
	}

	public void initExternal(Object obj) {
		injectingModule().getInjector().initExternal(obj);
		processEvent();
	}

	private ModuleInjector injectingModule() {
		ModuleInjector injector = dispatching.get();
		return injector != null ? injector : currentModuleInjector();
	}

	private boolean dispatchTo(ModuleInjector injector, IEvent event, Runnable eventCallback) {
		dispatching.set(injector);
		try {
			return injector.dispatchEvent(event, eventCallback);
		} finally {
			dispatching.remove();
		}
	}
	
	public Set<Class<? extends IModule>> getModules() {
		return modules.keySet();
	}

	/**
	 * Only creates the container; the module itself is built later by openModule.
	 */
	public void registerModule(Class<? extends IModule> moduleClass) {
		Check.checkState(!modules.containsKey(moduleClass));
		ModuleInjector injector = new ModuleInjector(moduleClass, toolInjector);
		modules.put(moduleClass, injector);
	}
	
	/**
	 * Throws if the class was never registered, and the checkState in init throws if the module is
	 * already open.
	 */
	public <T extends IModule> T openModule(Class<T> moduleClass) {
		ModuleInjector injector = modules.get(moduleClass);
		Check.checkArgument(injector != null, "Module missing : ", moduleClass.getName());
		moduleStack.push(injector);
		return (T) injector.init();
	}
	
	/**
	 * Throws on an empty stack; the popped module's injector is dropped so it can be opened again.
	 */
	public void closeCurrent() {
		moduleStack.pop().reset();
	}

	public <T extends IModule> T currentModule() {
		ModuleInjector injector = currentModuleInjector();
		return injector != null ? (T) injector.getModule() : null;
	}
	
	public <T extends IModule> T previousModule() {
		// Second entry from the top, or null when fewer than two modules are open.
		ModuleInjector injector = moduleStack.size() < 2 ? null : moduleStack.get(moduleStack.size() - 2);
		return injector != null ? (T) injector.getModule() : null;
	}
	
	private ModuleInjector currentModuleInjector() {
		return moduleStack.isEmpty() ? null : moduleStack.peek();
	}

	/**
	 * Events dispatched while the injector is locked stay queued until the next inject,
	 * initExternal or dispatch call drains them.
	 */
	public synchronized void dispatchEvent(IEvent event, Runnable eventCallback) {
		eventQueue.offer(new EventContext(event, eventCallback));
		if(!Injector.isLocked())
			processEvent();
	}

	/**
	 * Events raised by handlers are queued and handled after the current one, never nested.
	 */
	private synchronized void processEvent() {
		// Stop if event dispatcher is already running.
		if(eventContext != null)
			return;
		
		while((eventContext = eventQueue.poll()) != null) {
			IEvent event = eventContext.event;
			Runnable eventCallback = eventContext.eventCallback;
			
			// The tool injector gets first refusal; modules see the event only if it declines.
			boolean processed = toolInjector.dispatchEvent(event, eventCallback);
			if(!processed) {
				if(event instanceof IBroadcastEvent) {
					// Process by all modules
					for(ModuleInjector injector : modules.values()) {
						processed |= dispatchTo(injector, event, eventCallback);
						// If event is seen once, that's enough.
						if(processed)
							break;
					}
				} else {
					// Dispatch to current module for processing
					ModuleInjector current = currentModuleInjector();
					if(current != null)
						processed |= dispatchTo(current, event, eventCallback);
				}
			}
			
			// Notify producer if not consumed by anything
			if(!processed && eventCallback != null)
				try {
					// The callback runs only when nobody consumed the event, and its failure must
					// not stop the queue.
					eventCallback.run();
				} catch(Throwable t) {
					Log.printStack(t, "Error during notifying event producer");
				}
			
			// Cleared each round so a later call can restart draining.
			eventContext = null;
		}
	}
	
	private static class EventContext {
		private final IEvent event;
		private final Runnable eventCallback;

		public EventContext(IEvent event, Runnable eventCallback) {
			this.event = event;
			this.eventCallback = eventCallback;
		}
	}
}
