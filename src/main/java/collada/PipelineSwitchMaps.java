/*
 * Builds two lookup tables that turn an enum constant's ordinal into a small case number, one for
 * Command.Param and one for PipelineRW.PipelineTag. Each array is sized from the enum's values()
 * when the class initializes. Each listed constant gets a number from 1 to 8 in listed order, and
 * every other slot stays 0. Callers index an array with a constant's ordinal and branch on the
 * number, so 0 means none of the listed constants.
 */
package collada;

import com.ixledex.pipeline.Command;
import com.ixledex.serialize.PipelineRW;

public final class PipelineSwitchMaps {

    /**
     * One slot per Command.Param constant, holding that constant's case number; Param.Geometry's
     * slot holds 2 whatever its ordinal is.
     */
    public static final int[] COMMAND_PARAM_CASES = new int[Command.Param.values().length];
    public static final int[] PIPELINE_TAG_CASES;

    static {
        // Each assignment sits in its own try so that a constant absent from the enum at run time
        // throws NoSuchFieldError, which is swallowed, leaving only that case at 0 while the rest
        // still fill in.
        try {
            COMMAND_PARAM_CASES[Command.Param.Framebuffer.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.Geometry.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.PostProcessShader.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.Attachment.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.Targets.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.Sampler.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.View.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            COMMAND_PARAM_CASES[Command.Param.Plugin.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Sized after the Param table is filled, from PipelineRW.PipelineTag at run time. A
        // PipelineTag constant added later gets a 0 slot rather than an index error.
        PIPELINE_TAG_CASES = new int[PipelineRW.PipelineTag.values().length];
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.pipeline.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.framebuffer.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.postProcessShader.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.renderTarget.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.stage.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.command.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.param.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            PIPELINE_TAG_CASES[PipelineRW.PipelineTag.field.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
