/*
 * Fills an about popup whose labels are bound by name from an XML layout. widgetAutoInit sets the
 * fixed captions and makes the link and email labels open their own text as a URL or mail address
 * for the tool's current module. init then supplies the tool, the header text, the link and the
 * email address. init must run before either label is clicked, since both click handlers read the
 * tool field.
 */
package ixledex.tool.plugin.ui.popup;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.OpenEmailAction;
import ixledex.tool.plugin.action.impl.OpenUrlAction;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/popup/about-panel.ui.xml")
public class AboutPanel extends Panel {
    private PluginTool tool;
    @BindToName("aboutdiag-buttonurl")
    private Label buttonlink;
    @BindToName("aboutdiag-labelurl")
    private Label labellink;
    @BindToName("aboutdiag-labelemail")
    private Label labelemail;
    @BindToName("aboutdiag-labelheader")
    private Label labelheader;
    @BindToName("aboutdiag-buttonemail")
    private Label buttonemail;

    public final void init(PluginTool tool, String text, String link, String email) {
        this.tool = tool;
        labelheader.setText(text);
        buttonlink.setText(link);
        buttonemail.setText(email);
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        super.bindTo(this);
        labellink.setTextObject(TTxt.forMoreInfoVisit);
        labelemail.setTextObject(TTxt.contactUsAt);

        // The handler reads the label's text at click time, not at wiring time, so whatever init
        // or a later setText put there is the address that opens.
        buttonlink.addActionListener(e -> new OpenUrlAction(buttonlink.getText()).run(tool.getCurrentModule()));
        buttonemail.addActionListener(e -> new OpenEmailAction(buttonemail.getText()).run(tool.getCurrentModule()));
    }
}
