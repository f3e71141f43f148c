/*
 * Builds and drives the tool's root UI. reload reads the main layout, binds this object to it,
 * puts a placeholder in slot 0 and dispatches a LoadUiEvent. It then appends language, about and
 * quit entries to the current module's menu and labels them. Each render call swaps slot 0 for the
 * current module's contents (or the placeholder), sizes the root to the viewport, and updates and
 * draws the UI. Key presses on the root panel map to the about, reload, fullscreen, console and
 * escape actions.
 */
package ixledex.tool.plugin.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.ConsoleAction;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.plugin.ui.log.LogPush;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.TimerSystem;

public class PluginUi implements KeyListener, IDestroyable {

	private final PluginTool tool;
	private final LangMenu langMenu;

	private Panel contents;

	/**
	 * Shown in slot 0 when the current module has no contents; a fresh one is made on each reload.
	 */
	private Panel placeholder;

	/**
	 * Both menus are null until syncMenu runs, and onLangChanged and keyPressed use them.
	 */
	private Menu quit;
	private Menu about;

	@BindToName("plugin-logpush")
	private LogPush logPush;
	@BindToName("plugin-logs")
	private LogPanel logs;

	public PluginUi(final PluginTool tool, final LangMenu langMenu) {
		this.tool = tool;
		this.langMenu = langMenu;
	}

	public void reload() {
		// With forceAbort true, a read failure is rethrown as a RuntimeException, so contents is
		// never null after this line.
		this.contents = UiReader.uiRead(tool, "/ixledex/tool/plugin/ui/main.ui.json", true);
		this.contents.bindTo(this);
		this.contents.addKeyListener(this);
		this.placeholder = new Panel();
		// Index 0 is the module area that syncContents later swaps.
		this.contents.insert(placeholder, 0);

		// post event
		tool.dispatchEvent(new LoadUiEvent());

		// syncMenu already ends with onLangChanged, so this second call relabels the same menus.
		syncMenu();
		onLangChanged();
	}

	/**
	 * Each call appends another separator, language menu, about entry and quit entry to the
	 * current module's menu, and replaces the about and quit fields with the new entries. The
	 * current module must be non-null.
	 */
	public void syncMenu() {
		Menu menu = tool.getCurrentModule().getMenu();
		menu.addSeparator();

		// The added entries copy the style of an existing entry so they match it; this is null
		// when there is none.
		final String menuStyle = detectMenuStyle(menu);

		langMenu.setStyle(menuStyle);
		menu.add(langMenu);
		menu.addSeparator();

		this.about = new Menu();
		this.about.setStyle(menuStyle);
		this.about.addActionListener(e -> tool.getHud().showDialog(Dialog.about));
		menu.add(this.about);

		this.quit = new Menu();
		this.quit.setStyle(menuStyle);
		// Any popup is closed first. When a previous module exists, the entry goes back to it
		// through onEscape instead of quitting, which matches the returnTo label set in
		// onLangChanged.
		this.quit.addActionListener(e -> {
			tool.getUI().setPopup(null);
			if (tool.getPreviousModule() != null) {
				tool.getActions().onEscape();
			} else {
				tool.getActions().onQuit();
			}
		});
		menu.add(this.quit);

		onLangChanged();
	}
	
	/**
	 * Scans the items in order and returns the style of the first Label or Menu. For example, if
	 * item 0 is neither and item 1 is a Label, item 1's style is used.
	 */
	private String detectMenuStyle(final Menu menu) {
		for (int i = 0, n = menu.getNumItems(); i < n; i++) {
			final Widget item = menu.getItem(i);
			if (item instanceof Label || item instanceof Menu) {
				return item.getStyle();
			}
		}

		return null;
	}

	@EventListener(OnLangChangedEvent.class)
	public void onLangChanged() {
		// The language event can arrive before reload has built the UI.
		if (contents == null)
			return;

		IModule previous = tool.getPreviousModule();
		if (previous != null) {
			quit.setTextObject(TTxt.returnTo.get(previous.getName()));
		} else {
			quit.setTextObject(TTxt.exit);
		}

		about.setTextObject(TTxt.aboutSign);
	}

	/**
	 * Any failure from the log panel is printed and swallowed, so logging never throws to the
	 * caller; pushMessage does the same.
	 */
	public void appendLog(final String s) {
		try {
			logs.appends(s);
		} catch (final Throwable ignored) {
			ignored.printStackTrace();
		}
	}

	public void pushMessage(final String s) {
		try {
			logPush.queue(s);
		} catch (final Throwable ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * logs is set only after reload, so this needs reload to have run.
	 */
	public void setConsoleVisible(final boolean visible) {
		logs.setVisible(visible);
	}

	public boolean isConsoleVisible() {
		return logs.isVisible();
	}

	public void render(final IGLApi g, final SceneView sv) {
		final UI ui = tool.getUI();
		final TimerSystem timer = tool.getTimer();
		final Viewport vp = sv.getViewport();
		// show the current module's contents, or the placeholder if none
		syncContents();

		// The root is forced to the viewport size every frame, so it follows window resizes.
		contents.forceSize(vp.width, vp.height);
		ui.setContents(contents);
		ui.update(g.getSceneTarget(), vp, timer.getTimePassedMillis());
		ui.render(g, vp);
	}

	private void syncContents() {
		IModule module = tool.getCurrentModule();
		final Widget newWidget = module == null ? null : module.getContents();
		// Slot 0 always holds the module area, because reload inserts there and this method
		// reinserts at 0.
		final Widget oldWidget = contents.getWidget(0);
		// Widgets are compared by reference, so the swap happens only when the module's contents
		// object changes.
		if (oldWidget != newWidget) {
			contents.remove(oldWidget);
			Widget widget = this.placeholder;
			if (newWidget != null) {
				widget = newWidget;
				// The module's contents fill the area and take all extra space on both axes, with
				// a weight of 1 each.
				final Constraint constraint = widget.getConstraint();
				constraint.fillWidth = true;
				constraint.fillHeight = true;
				constraint.weightX = 1;
				constraint.weightY = 1;
			}
			contents.insert(widget, 0);
		}
	}

	@Override
	public boolean keyPressed(final KeyEvent e) {
		final UI ui = tool.getUI();
		final boolean ctrl = e.isControlDown();
		final boolean shift = e.isShiftDown();
		final int keyCode = e.getKeyCode();

		// Each handled key acts only when neither Ctrl nor Shift is held. Otherwise it breaks out
		// and returns false, leaving the event unconsumed.
		switch (keyCode) {
			case 112: {
				if (!ctrl && !shift) {
					ui.performAction(about, e, null);
					return true;
				}
				break;
			}
			case 119: {
				if (!ctrl && !shift && PluginTool.DEV) {
					// reload calls syncMenu, which appends the menu entries to the current menu
					// once more.
					reload();
					onLangChanged();
					return true;
				}
				break;
			}
			case 122: {
				if (!ctrl && !shift) {
					tool.getPlatform().switchFullscreen(tool.getApplication());
					return true;
				}
				break;
			}
			case 123: {
				if (!ctrl && !shift) {
					// Passes the opposite of the current visibility, so each press toggles the
					// console.
					new ConsoleAction(!isConsoleVisible()).run(tool.getCurrentModule());
					return true;
				}
				break;
			}
			case 27: {
				if (!ctrl && !shift) {
					// The result of onEscape decides whether the key counts as consumed.
					return tool.getActions().onEscape();
				}
				break;
			}
		}

		return false;
	}

	@Override
	public void destroy(final IGLApi g) {
	}

}
