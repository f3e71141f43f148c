/*
 * Shows a growing log text in a panel laid out from an XML file, with one label that empties the
 * log and one that copies it to the clipboard. Appending and clearing run under the object's lock
 * and hand the whole string to the contents label each time.
 */
package ixledex.tool.plugin.ui.log;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.input.Clipboard;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/log/log-panel.ui.xml")
public class LogPanel extends Panel {

  @BindToName("logpanel-clear")
  private Label clear;
  @BindToName("logpanel-clipboard")
  private Label clipboard;
  @BindToName("logpanel-contents")
  private Label contents;

  private volatile String string;

  @BindAutoInit
  public final void widgetAutoInit() {
    bindTo(this);
    string = null;

    this.clear.setTextObject(TTxt.clear);
    this.clipboard.setTextObject(TTxt.copyClipboard);
    this.clear.addActionListener(event -> setText(null));
    this.clipboard.addActionListener(event -> copyToClipboard());
  }

  private synchronized void setText(String string) {
    this.string = string;
    contents.setTextObject(this.string);
  }

  public final synchronized void appends(String string) {
    if (this.string == null) {
      this.string = string;
    } else {
      this.string += string;
    }
    contents.setTextObject(this.string);
  }

  private void copyToClipboard() {
    // Reads the volatile field once into a local, so the null check and the copy see the same
    // value without taking the lock.
    String string = this.string;
    if (string != null) {
      Clipboard.set(string);
    }
  }
}
