package ixledex.tool.plugin.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.ui.widget.bind.WidgetXml;

public class UiReader {

	public static <T extends Widget> T uiRead(final IModule module, final Class<T> widgetType, final boolean forceAbort) {
		return uiRead(module.getTool(), widgetType, forceAbort);
	}

	/**
	 * The widget type must carry a WidgetXml annotation that names its ui file. Otherwise
	 * annotation is null and this call throws.
	 */
	public static <T extends Widget> T uiRead(final PluginTool tool, final Class<T> widgetType, final boolean forceAbort) {
		WidgetXml annotation = widgetType.getAnnotation(WidgetXml.class);
		return uiRead(tool, annotation.value(), forceAbort);
	}

	public static <T extends Widget> T uiRead(final IModule module, final String xmlPath, final boolean forceAbort) {
		return uiRead(module.getTool(), xmlPath, forceAbort);
	}

	/**
	 * Loads a ui file as a Widget configuration file
	 *
	 * @param tool
	 *            the tool providing the ui assets and the logger
	 * @param xmlPath
	 *            the resource path of the ui file
	 * @param forceAbort
	 *            if true, a read failure is rethrown as a RuntimeException,
	 *            otherwise it is logged and null is returned
	 */
	public static <T extends Widget> T uiRead(final PluginTool tool, final String xmlPath, final boolean forceAbort) {
		try {
			Widget widget = UiIO.read(new Stream(xmlPath), tool.getUI().getAssets());
			inject(widget, tool);
			// The cast is unchecked, so a mismatched type only fails later at the caller's
			// assignment.
			return (T) widget;
		} catch (final Throwable e) {
			if (forceAbort) {
				throw new RuntimeException(e);
			} else {
				tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
			}
		}
		return null;
	}

	private static void inject(final Widget widget, final PluginTool tool) {
		// Every widget in the tree is visited, including nested children, so the tool can
		// initialise each one.
		widget.traverse(w -> {
			tool.initExternal(w);
			return WidgetTraversal.Status.DEEP_TRAVERSAL;
		});
	}

}
