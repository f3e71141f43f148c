/*
 * Wraps java.lang.reflect lookups so they walk from a class up through its superclasses, searching
 * declared members at each level rather than only public ones. Every member found passes through
 * accessible. Field and method searches stop at the first match going up, so a member declared
 * lower hides a same-named one higher up. A missing constructor becomes an
 * IllegalArgumentException; the other lookups keep the checked reflection exceptions.
 */
package com.ixledex.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflection helpers. Lookups search the whole class hierarchy, include non-public members and
 * make the members found accessible.
 */
public final class Reflection {
	private Reflection() {}
	
	
	/**
	 * Returns the member it was given, so lookups can wrap it inline.
	 */
	private static <T extends AccessibleObject> T accessible(T member) {
		// Members of modules closed to this one stay as they are; using them then fails with an
		// IllegalAccessException.
		member.trySetAccessible();
		return member;
	}
	
	
	/**
	 * Returns the fields of a class and of its superclasses that carry an annotation, in the order
	 * of the hierarchy from the class up.
	 */
	public static Set<Field> findFieldsWithAnnotation(Class<?> type, Class<? extends Annotation> annotation) {
		// LinkedHashSet keeps the subclass-first order that getAllFields produces.
		Set<Field> result = new LinkedHashSet<>();
		for (Field field : getAllFields(type)) {
			if (field.isAnnotationPresent(annotation)) {
				result.add(field);
			}
		}
		return result;
	}
	
	/**
	 * Returns the methods of a class and of its superclasses that carry an annotation, in the
	 * order of the hierarchy from the class up. A method overridden below is listed once.
	 */
	public static Set<Method> findMethodWithAnnotation(Class<?> type, Class<? extends Annotation> annotation) {
		Set<Method> result = new LinkedHashSet<>();
		// Holds the methods already met in lower classes. Any higher method with the same name and
		// parameter types is skipped, whether or not it is annotated. So an unannotated override
		// hides an annotated method it overrides.
		Array<Method> seen = new Array<>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Synthetic methods, such as bridge methods, are skipped entirely, so they neither
				// appear in the result nor hide another method.
				if (method.isSynthetic() || isOverridden(method, seen)) {
					continue;
				}
				seen.add(method);
				if (method.isAnnotationPresent(annotation)) {
					result.add(accessible(method));
				}
			}
		}
		return result;
	}
	
	/**
	 * Compares name and exact parameter types only; return types and modifiers are ignored. The
	 * search is linear over every method met so far.
	 */
	private static boolean isOverridden(Method method, Array<Method> below) {
		for (int i = 0; i < below.size(); i++) {
			Method m = below.get(i);
			if (m.getName().equals(method.getName()) &&
					java.util.Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the non-static fields of a class and of its superclasses, from the class up.
	 */
	public static Field[] getAllFields(Class<?> type) {
		Array<Field> fields = new Array<>();
		// Stops before Object, which declares no instance fields. Static fields and synthetic
		// fields, such as an inner class's reference to its outer instance, are left out.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					fields.add(accessible(field));
				}
			}
		}
		// Passing an array of the exact size lets toArray fill it in place rather than allocate
		// another.
		return fields.toArray(new Field[fields.size()]);
	}
	
	/**
	 * Returns the constructor of a class taking the given parameter types.
	 * 
	 * @throws IllegalArgumentException
	 * 		if the class has no such constructor
	 */
	public static <T> Constructor<T> getConstructor(Class<T> type, Class<?>... parameterTypes) {
		try {
			// Looks only at this class's own constructors, since constructors are not inherited.
			return accessible(type.getDeclaredConstructor(parameterTypes));
		}
		catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Returns all constructors that a class declares.
	 */
	public static Constructor<?>[] getConstructors(Class<?> type) {
		Constructor<?>[] constructors = type.getDeclaredConstructors();
		for (Constructor<?> c : constructors) {
			accessible(c);
		}
		return constructors;
	}
	
	/**
	 * Returns the field of that name, declared by the class or by one of its superclasses.
	 */
	public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
		// Walks up until some class declares the name, and the first hit wins. A superclass field
		// hidden by a subclass field of the same name is therefore never returned.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return accessible(c.getDeclaredField(name));
			}
			catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
	
	public static Object getFieldValue(Object instance, Field field) throws IllegalAccessException {
		return accessible(field).get(instance);
	}
	
	/**
	 * Returns the method of that name and parameter types, declared by the class or by one of its
	 * superclasses or interfaces.
	 */
	public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		// Tries each class's declared methods first, so non-public methods are found. Only when no
		// class declares the method does it fall back to public lookup, which includes interface
		// methods and throws NoSuchMethodException if none matches.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return accessible(c.getDeclaredMethod(name, parameterTypes));
			}
			catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		// default methods of interfaces
		return accessible(type.getMethod(name, parameterTypes));
	}
	
	/**
	 * Calls a method.
	 * 
	 * @param instance
	 * 		the object called; {@code null} for a static method
	 * 
	 * @return the method's result; {@code null} for a void method
	 */
	public static Object invoke(Object instance, Method method, Object... args)
			throws IllegalAccessException, InvocationTargetException {
		return accessible(method).invoke(instance, args);
	}
	
	/**
	 * Tells if a field of an object holds the given value, compared with equals.
	 */
	public static boolean isFieldValue(Object instance, Field field, Object value) throws IllegalAccessException {
		Object current = getFieldValue(instance, field);
		// A null field value matches only a null value.
		return current == null ? value == null : current.equals(value);
	}
	
	/**
	 * Creates an instance with the constructor taking no argument.
	 */
	public static <T> T newInstance(Class<T> type) throws IllegalAccessException, InstantiationException,
			InvocationTargetException, NoSuchMethodException {
		// Picks the no-argument constructor among all declared ones, so a private constructor
		// works too. NoSuchMethodException passes through to the caller.
		return newInstance(accessible(type.getDeclaredConstructor()));
	}
	
	public static <T> T newInstance(Constructor<T> constructor, Object... args) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {
		return accessible(constructor).newInstance(args);
	}
	
	public static void setFieldValue(Object instance, Field field, Object value) throws IllegalAccessException {
		accessible(field).set(instance, value);
	}
	
	/**
	 * Returns the name of the setter of a property: "value" gives "setValue".
	 */
	public static String setterOfMethodName(String name) {
		// Only the first character is upper-cased and the rest keeps its case, so "xPos" gives
		// "setXPos". The empty check keeps charAt from failing.
		if (name.isEmpty()) {
			return "set";
		}
		return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
