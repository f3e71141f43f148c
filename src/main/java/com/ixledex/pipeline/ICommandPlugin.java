package com.ixledex.pipeline;

/**
 * Custom work run by a {@link Command.Type#Plugin} command of a {@link Pipeline}.
 */
public interface ICommandPlugin {

	/** Called when the plugin is added to a pipeline. */
	void register(PipelinePluginApi api);

	/** Called when the plugin is removed or the pipeline destroyed. */
	void unregister(PipelinePluginApi api);

	/** Runs the plugin's work for the frame being rendered. */
	void execute(PipelinePluginApi api);
}
