/*
 * Loads the graph named "default" from the chosen material graph library file into the owning
 * panel and shows any error raised while reading on the tool's HUD.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.api.IAnswer;

import com.ixledex.io.Stream;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;

import java.io.File;

class GraphPanelClosure implements IAnswer<File> {

	final GraphPanel panel;

	GraphPanelClosure(GraphPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onValid(File file) {
		Stream stream = new Stream(file.getPath());
		try {
			MaterialGraph graph = MaterialGraphLibraryIO.read(stream).find("default");

			// If the library has no "default" entry, the panel keeps its current graph.
			if (graph != null) {
				this.panel.useGraph(graph);
			}
		} catch (Throwable throwable) {
			panel.tool.getHud().showError(throwable);
		}

	}
}
