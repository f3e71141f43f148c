/*
 * Wires plugin objects together by reflection: it keeps one instance per class, fills final fields
 * that match the first constructor, fills Inject fields, runs PostConstruct methods once their
 * component arguments are ready, and records EventListener methods. Each public entry point opens
 * a per-thread Context, collects the objects it touches into it, and resolveInjection drains that
 * context in two phases. Lookups consult the parent injector before this one. dispatchEvent
 * matches an event to recorded listeners and calls them with arguments drawn from the event's own
 * fields or from components.
 */
package ixledex.tool.plugin.inject;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.ICallbackEvent;
import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.threading.Task;
import com.ixledex.util.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class Injector {
  /**
   * Set only while a public entry point is running on this thread; isLocked reads it.
   */
  private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

  /**
   * One instance per class; register keys by the object's runtime class, getOrCreateComponent also
   * by the requested class.
   */
  private final Map<Class, Object> components = new HashMap<>();
  /**
   * Listeners grouped by the event class named in their annotation; filled only after all of a
   * component's PostConstruct methods have run.
   */
  private final Map<Class, Set<Listener>> listeners = new HashMap<>();
  /**
   * Caches of whether a class carries Injectable or Component, so each class is checked once.
   */
  private final Map<Class, Boolean> injectableMap = new ConcurrentHashMap<>();
  private final Map<Class, Boolean> componentMap = new ConcurrentHashMap<>();
  private final Injector parent;

  public Injector(final Injector parent) {
    this.parent = parent;
  }

  public static boolean isLocked() {
    return CURRENT.get() != null;
  }

  /**
   * The context is cleared in finally, so a failed call leaves no context behind on this thread.
   */
  private void withContext(final Consumer<Context> consumer) {
    final Context context = new Context();
    CURRENT.set(context);
    try {
      consumer.accept(context);
    } finally {
      CURRENT.set(null);
    }
  }

  public void register(final Object component) {
    withContext(ctx -> {
      register(component, ctx);
      resolveInjection(ctx);
    });
  }

  /**
   * Queues the object for the first phase of resolveInjection and makes it visible to lookups at
   * once, so fields set later in the same call resolve to it.
   */
  private void register(final Object component, final Context ctx) {
    ctx.creating.add(component);
    components.put(component.getClass(), component);
  }

  public void initExternal(final Object inst) {
    // Only objects whose class carries Component or Injectable are touched; others pass through
    // unchanged.
    final boolean isComponent = componentMap.computeIfAbsent(inst.getClass(), that -> that.isAnnotationPresent(Component.class));
    final boolean isInjectable = injectableMap.computeIfAbsent(inst.getClass(), that -> that.isAnnotationPresent(Injectable.class));
    if(isComponent || isInjectable)
      inject(inst);
  }

  /**
   * Injects all elements registered in this instance into an object, then runs its PostConstruct
   * methods; only a component also gets its event listeners registered.
   * @param inst The object to inject into
   */
  public void inject(final Object inst){
    // A component goes through full registration; any other object gets its Inject fields and
    // PostConstruct methods but stays unregistered and gets no listeners.
    final boolean isComponent = componentMap.computeIfAbsent(inst.getClass(), that -> that.isAnnotationPresent(Component.class));
    if(isComponent)
      register(inst);
    else
      withContext(ctx -> {
        inject(inst, ctx);
        resolveInjection(ctx);
        // Runs after resolveInjection has emptied ctx.created, so no argument counts as pending
        // and every PostConstruct method of inst is invoked.
        componentPostConstruct(inst, ctx);
      });
  }

  public <T> T get(final Class<T> clazz) {
    // The one-element array lets the lambda hand its result out.
    final Object[] result = new Object[1];
    withContext(ctx -> {
      result[0] = getOrCreateComponent(clazz, ctx);
      resolveInjection(ctx);
    });
    return (T) result[0];
  }

  /**
   * First every new object is initialized, then PostConstruct methods run in passes until no more
   * progress is made.
   */
  private void resolveInjection(final Context ctx) {
    while (!ctx.creating.isEmpty()) {
      // Takes from the end, so objects created while initializing this one, which are appended to
      // creating, are handled next, depth first.
      final Object instance = ctx.creating.remove(ctx.creating.size() - 1);
      ctx.created.add(instance);
      // init
      initLoadComponent(instance.getClass(), ctx);
      initFinalFields(instance, ctx);
      inject(instance, ctx);
    }
    // Each pass tries every object still waiting; one whose PostConstruct argument is another
    // waiting object is retried next pass. Example: A takes B and both are new, so pass one skips
    // A and finishes B, and pass two finishes A.
    while (!ctx.created.isEmpty()) {
      int count = 0;
      for (int i = 0; i < ctx.created.size(); i++) {
        final Object instance = ctx.created.get(i);
        if (componentPostConstruct(instance, ctx)) {
          registerListeners(instance);
          count++;
          ctx.initialized.add(instance);
          // Removing shifts later items left, so i steps back to visit the item now at this index.
          ctx.created.remove(i);
          i--;
        }
      }
      // A pass with no progress means every remaining object waits on another remaining one, e.g.
      // A needs B and B needs A; the check below then throws.
      if (count == 0) {
        // cycle detected
        break;
      }
    }
    Check.checkState(ctx.creating.isEmpty(), "Some components was not properly created : %s", ctx.creating);
    Check.checkState(ctx.created.isEmpty(), "Some components was not properly initialized due to cyclic PostConstruct initialization : %s", ctx.created);
  }

  private Object getComponent(final Class clazz) {
    // The parent's instance wins over one held here; the result is null when neither has it.
    final Object cmp = (parent == null ? null : parent.getComponent(clazz));
    return (cmp == null ? components.get(clazz) : cmp);
  }

  private Object getOrCreateComponent(final Class clazz, final Context ctx) {
    // Creates only when no injector in the chain holds the class.
    Object component = getComponent(clazz);
    if (component == null) {
      // create a new instance
      component = createComponent(clazz, ctx);
      // Also stored under the requested class, which can differ from the runtime class that
      // register used.
      components.put(clazz, component);
    }
    return component;
  }

  private Object createComponent(final Class<?> clazz, final Context ctx) {
    // PluginTool is never built here, and an IModule can be built only while no component is
    // registered yet.
    Check.checkArgument(!PluginTool.class.isAssignableFrom(clazz));
    Check.checkArgument(components.isEmpty() || !IModule.class.isAssignableFrom(clazz));
    // inCreation is not cleared during a call, so a class that reaches creation twice in one
    // entry-point call fails this check.
    Check.checkState(ctx.inCreation.add(clazz), "Cyclic dependency detected : %s, use Inject annotation instead of constructor autowiring", clazz);
    Log.println("Creating component : "+clazz);
    final Constructor<?>[] constructors = Reflection.getConstructors(clazz);
    if (constructors.length > 0) {
      // Only the first constructor returned by Reflection.getConstructors is used.
      final Constructor constructor = constructors[0];
      try {
        // create the instance
        final Parameter[] parameters = constructor.getParameters();
        final Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
          // Arguments come only from existing components and are never created here; a missing one
          // is passed as null, and initFinalFields can set the matching final field afterwards.
          args[i] = getComponent(parameters[i].getType());
        }
        final Object instance = Reflection.newInstance(constructor, args);
        register(instance, ctx);
        return instance;
      } catch (final Throwable e) {
        throw new RuntimeException("Can't create component " + clazz.getName(), e);
      }
    }
    // Reached when the class offers no constructor.
    throw new RuntimeException("Can't create the component " + clazz.getName());
  }

  /**
   * Each listed class is fetched or created before this instance's own fields are set, so it is
   * ready for them.
   */
  private void initLoadComponent(final Class<?> aClass, final Context ctx) {
    final LoadComponent loadComponent = aClass.getAnnotation(LoadComponent.class);
    if (loadComponent != null) {
      final Class[] classes = loadComponent.value();
      for (final Class clazz : classes) {
        getOrCreateComponent(clazz, ctx);
      }
    }
  }

  /**
   * Follows the first constructor's parameter types: for each, the first final field whose type
   * accepts it is set to a fetched or newly created component when Reflection.isFieldValue matches
   * it against null. Newly created components join ctx.creating.
   */
  private void initFinalFields(final Object instance, final Context ctx) {
    final Constructor<?>[] constructors = Reflection.getConstructors(instance.getClass());
    if (constructors.length > 0) {
      final Parameter[] parameters = constructors[0].getParameters();
      for (final Parameter parameter : parameters) {
        final Class type = parameter.getType();
        final Field field = ReflectionExtended.findFinalFieldsOfType(instance.getClass(), type);
        String fieldName = null;
        try {
          if (Reflection.isFieldValue(instance, field, null)) {
            Reflection.setFieldValue(instance, field, getOrCreateComponent(type, ctx));
          }
        } catch (final Throwable e) {
          throw new RuntimeException("Can't initialize the field " + (field != null ? field.getName() : fieldName) + " in " + instance.getClass().getName() + " for type "  + type, e);
        }
      }
    }
  }

  /**
   * Each Inject field is set from the injector chain or created on demand, so a field typed by an
   * unregistered class yields a new component.
   */
  private void inject(final Object instance, final Context ctx) {
    final Set<Field> fields = Reflection.findFieldsWithAnnotation(instance.getClass(), Inject.class);
    for (final Field field : fields) {
      try {
        Reflection.setFieldValue(instance, field, getOrCreateComponent(field.getType(), ctx));
      } catch (final Throwable e) {
        throw new RuntimeException("Can't inject the field " + field.getName() + " in " + instance.getClass().getName(), e);
      }
    }
  }

  /**
   * Returns false without running the remaining methods when any PostConstruct argument is still
   * awaiting its own PostConstruct. Methods already invoked are skipped on the next pass.
   */
  private boolean componentPostConstruct(final Object instance, final Context ctx) {
    // Records which methods already ran, so a later pass resumes after the last finished method.
    final Set<Method> methods = Reflection.findMethodWithAnnotation(instance.getClass(), PostConstruct.class);
    final Set<Method> done = ctx.postConstructed.computeIfAbsent(instance, k -> new HashSet<>());
    for (final Method method : methods) {
      if (done.contains(method)) {
        continue;
      }
      boolean invoked = false;
      try {
        invoked = invokePostConstruct(instance, method, ctx);
      } catch (final Exception e) {
        throw new IllegalStateException("Fail to post construct the component " + instance.getClass().getName(), e);
      }
      if (!invoked) {
        return false;
      }
      done.add(method);
    }
    return true;
  }

  private boolean invokePostConstruct(final Object instance, final Method method, final Context ctx) throws Exception {
    final Parameter[] parameters = method.getParameters();
    final Object[] parameterValues = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      final Parameter parameter = parameters[i];
      // Only looked up, never created; a parameter with no component receives null.
      final Object component = getComponent(parameter.getType());
      // A component still waiting for its own PostConstruct is not ready to be passed in.
      if (ctx.created.contains(component)) {
        return false;
      }
      parameterValues[i] = component;
    }
    Reflection.invoke(instance, method, parameterValues);
    return true;
  }

  /**
   * When both EventAsync and EventGLAsync are present, EventGLAsync wins because it is checked
   * last. The LinkedHashSet keeps registration order and, through Listener equality, drops
   * duplicates.
   */
  private void registerListeners(final Object instance) {
    final Class<?> componentClass = instance.getClass();
    final Set<Method> listenerMethods = Reflection.findMethodWithAnnotation(componentClass, EventListener.class);
    for (final Method method : listenerMethods) {
      final EventListener listener = method.getAnnotation(EventListener.class);
      final Class<? extends IEvent> eventClass = listener.value();
      ListenerCallType type = ListenerCallType.DEFAULT;
      if (method.isAnnotationPresent(EventAsync.class)) {
        type = ListenerCallType.ASYNC;
      }
      if (method.isAnnotationPresent(EventGLAsync.class)) {
        type = ListenerCallType.ASYNC_GL;
      }
      listeners.computeIfAbsent(eventClass, aClass -> new LinkedHashSet<>()).add(new Listener(componentClass, method, eventClass, type));
    }
  }

  public boolean dispatchEvent(final IEvent event, final Runnable sendEventCallback) {
    // The event itself receives injection when its class carries Component or Injectable.
    initExternal(event);
    boolean callback = event instanceof ICallbackEvent;
    // Gathers listeners of every registered event class the event is assignable to, its supertypes
    // and interfaces included; distinct drops a listener reached through two keys.
    final List<Listener> methods = listeners.keySet().stream()
                                            .filter(eventClass -> eventClass.isAssignableFrom(event.getClass()))
                                            .flatMap(eventClass -> listeners.get(eventClass).stream())
                                            .distinct().collect(Collectors.toList());
    for (final Listener method : methods) {
      try {
        // Rebuilt for each listener and keyed by field type, with the event itself under its exact
        // class, so the IGLApi entry added on the GL path stays with one listener.
        final Map<Class, Object> fields = ReflectionExtended.findFieldsValueMap(event, true);
        fields.put(event.getClass(), event);
        switch (method.getCallType()) {
          case DEFAULT:
            try {
              invokeMethod(getComponent(method.getComponentClass()), method.getMethod(), fields);
            } finally {
              // With a callback, the first DEFAULT listener ends dispatch and returns true; since
              // the return sits in finally, an exception from that listener is discarded.
              if (sendEventCallback != null) {
                sendEventCallback(sendEventCallback);
                return true;
              }
            }
            break;
          case ASYNC:
            get(PluginTool.class).getActions().queueLoading(new Task<>(task -> {
              try {
                invokeMethod(getComponent(method.getComponentClass()), method.getMethod(), fields);
              } finally {
                if (sendEventCallback != null) {
                  sendEventCallback(sendEventCallback);
                }
              }
              return true;
            }));
            // For an ICallbackEvent dispatch returns after scheduling this listener, so later
            // listeners are not run.
            if (callback) {
              return true;
            }
            break;
          case ASYNC_GL:
            get(PluginTool.class).runInGLThread(api -> {
              try {
                // Lets the listener take the GL api as an IGLApi parameter.
                fields.put(IGLApi.class, api);
                invokeMethod(getComponent(method.getComponentClass()), method.getMethod(), fields);
              } catch (final Exception e) {
                throw new RuntimeException(e);
              } finally {
                if (sendEventCallback != null) {
                  sendEventCallback(sendEventCallback);
                }
              }
            });
            if (callback) {
              return true;
            }
            break;
        }
      } catch (final Throwable th) {
        // A failure in one listener is logged and the remaining listeners still run.
        Log.printStack(th);
      }
    }
    return false;
  }

  private void sendEventCallback(final Runnable sendEventCallback) {
    try {
      sendEventCallback.run();
    } catch (final Throwable th) {
      throw new RuntimeException("Error during notifying event producer", th);
    }
  }

  private void invokeMethod(final Object instance, final Method method, final Map<Class, Object> fields) throws Exception {
    final Parameter[] parameters = method.getParameters();
    final Object[] parameterValues = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      final Parameter parameter = parameters[i];
      final Class clazz = parameter.getType();
      // Each parameter is resolved in this order: exact type key, then the first key that is a
      // subtype (HashMap order), then a component. A key holding null still counts, since the
      // event map keeps null fields. Example: an IEvent parameter is no key, but the event's class
      // is assignable to it, so the event is passed.
      if (fields.containsKey(clazz)) {
        parameterValues[i] = fields.get(clazz);
      } else {
        // search for instances of the clazz
        boolean found = false;
        for (final Map.Entry<Class, Object> entry : fields.entrySet()) {
          if (clazz.isAssignableFrom(entry.getKey())) {
            parameterValues[i] = entry.getValue();
            found = true;
            break;
          }
        }
        if (!found) {
          parameterValues[i] = getComponent(clazz);
        }
      }
    }
    Reflection.invoke(instance, method, parameterValues);
  }

  /**
   * Working state of one entry-point call; an object moves from creating to created to
   * initialized.
   */
  static class Context {
    /**
     * Classes built during this call, used to reject constructor cycles.
     */
    final Set<Class> inCreation = new HashSet<>();
    final List<Object> creating = new ArrayList<>();
    final List<Object> created = new ArrayList<>();
    final List<Object> initialized = new ArrayList<>();
    /**
     * Keyed by identity, so equal but distinct objects keep separate records.
     */
    final Map<Object, Set<Method>> postConstructed = new IdentityHashMap<>();
  }
}
