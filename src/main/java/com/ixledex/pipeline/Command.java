/*
 * Immutable pipeline step: a Type plus an EnumMap of parameters. Commands are built only through
 * the static factories, which use the private with method and never store a null parameter value.
 * Pipeline.execute reads the parameters back with getParam and treats a missing parameter as null.
 */
package com.ixledex.pipeline;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * One step of a pipeline {@link Stage}: its type and the parameters it takes.
 */
public final class Command {

	/** What a command does; see {@link Pipeline} for how each type runs. */
	public enum Type {
		/** Binds the framebuffer named by {@link Param#Framebuffer}, or the screen when it is absent. */
		Framebuffer,
		/** Clears the color and depth of the bound framebuffer. */
		Clear,
		/** Binds the texture of a framebuffer attachment to a sampler name. */
		BindTarget,
		/** Unbinds a sampler name, or all when it is absent. */
		UnbindTarget,
		/** Loads the matrices of the view named by {@link Param#View}: "scene", else the screen. */
		View,
		/** Draws a full screen quad with a post process shader. */
		DrawScreenQuad,
		/** Draws a geometry of the pipeline's renderable. */
		Draw,
		/** Draws a geometry with the bound targets given to its shaders as samplers too. */
		DrawExt,
		/** Runs a command plugin. */
		Plugin
	}

	/** The parameters of the commands. */
	public enum Param {
		/** The name of a framebuffer */
		Framebuffer,
		/** The name of a geometry of the renderable */
		Geometry,
		/** The name of a post process shader */
		PostProcessShader,
		/** A framebuffer attachment */
		Attachment,
		/** Framebuffer attachments */
		Targets,
		/** The name of a sampler uniform */
		Sampler,
		/** The name of a view */
		View,
		/** The name of a command plugin */
		Plugin
	}

	private final Type type;
	/**
	 * An EnumMap, so getParams lists the parameters in the order Param declares them.
	 */
	private final EnumMap<Param, Object> params = new EnumMap<>(Param.class);

	private Command(Type type) {
		this.type = type;
	}

	private Command with(Param param, Object value) {
		// Null values are dropped, so a parameter set to null and one never set both read back as
		// null.
		if (value != null)
			params.put(param, value);
		return this;
	}

	/** @return a command of the type with a copy of the parameters */
	public static Command internal(Type type, Map<Param, Object> params) {
		// Copies each entry through with, so later changes to the given map do not reach the
		// command and its null values are dropped.
		Command cmd = new Command(type);
		for (Map.Entry<Param, Object> e : params.entrySet()) {
			cmd.with(e.getKey(), e.getValue());
		}
		return cmd;
	}

	/** @return a command binding the named framebuffer, or the screen for null */
	public static Command framebuffer(String name) {
		// framebuffer(null) stores no parameter, which Pipeline reads as a request to bind the
		// screen.
		return new Command(Type.Framebuffer).with(Param.Framebuffer, name);
	}

	/** @return a command loading the matrices of the named view */
	public static Command view(String name) {
		// Pipeline loads the scene view's matrices only for the name "scene", so any other name,
		// including null, gives identity matrices.
		return new Command(Type.View).with(Param.View, name);
	}

	/** @return a command drawing the named geometry */
	public static Command draw(String geometry) {
		return new Command(Type.Draw).with(Param.Geometry, geometry);
	}

	public Type getType() {
		return type;
	}

	/** @return the value of the parameter, or null when it is absent */
	public Object getParam(Param param) {
		return params.get(param);
	}

	public Iterable<Map.Entry<Param, Object>> getParams() {
		// A read-only view of the parameters, so callers cannot change a built command.
		return Collections.unmodifiableMap(params).entrySet();
	}
}
