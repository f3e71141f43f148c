/*
 * Reads and writes a Pipeline as XML or JSON tags, with PipelineRW doing the parsing and writing.
 * Reading chooses the parser from the ending of the stream's path, while writing chooses the
 * format from one of the two extension constants.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.pipeline.Pipeline;

import java.io.IOException;
import java.io.OutputStream;

public class PipelineIO {
	/**
	 * Matched as full suffixes against the lower-cased path, so "a/B.Pipeline.JSON" reads as JSON
	 * and every other path is read as XML.
	 */
	public static final String XML_EXT = "pipeline.xml";
	public static final String JSON_EXT = "pipeline.json";
	
	private boolean writeDefaultValues = false;
	
	private final Pipeline pipeline;
	
	public PipelineIO(Pipeline pipeline) {
		this.pipeline = pipeline;
	}
	
	/**
	 * The stream is closed in the finally block even when parsing throws, and the result is what
	 * the builder's get returns.
	 */
	public static PipelineIO read(Stream stream) throws IOException {
		PipelineRW action = new PipelineRW();
		try {
			if(stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
				JsonTagParser.parse(action, stream.open());
			} else {
				XmlTagParser.parse(action, stream.open());
			}
		} finally {
			stream.close();
		}
		return action.get();
	}
	
	/** Returns the pipeline. */
	public final Pipeline get() {
		return pipeline;
	}
	/** Returns whether default values should be written. */
	public final boolean isWriteDefaultValues() {
		return writeDefaultValues;
	}
	/** Sets whether default values should be written. */
	public final void setWriteDefaultValues(boolean writeDefaultValues) {
		this.writeDefaultValues = writeDefaultValues;
	}

	/** Writes pipeline to specified stream.
	 * @param format XML_EXT or JSON_EXT */
	public void write(OutputStream target, String format) throws IOException {
		// format must equal one of the two constants exactly; any other value, null included,
		// throws IllegalArgumentException before anything is written.
		boolean isXML = true;
		if(XML_EXT.equals(format)) {
			isXML = true;
		} else if(JSON_EXT.equals(format)) {
			isXML = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + format);
		}
		PipelineRW.writePipeline(target, isXML, pipeline);
	}
}
