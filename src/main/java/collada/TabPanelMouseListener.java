/*
 * On a mouse press, selects in the panel the tab that the tab group records as selected. If that
 * field is null, the press does nothing. The handler returns false in every case.
 */
package collada;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.ui.widget.TabPanel;

final public class TabPanelMouseListener implements MouseListener {
private TabPanel.TabGroup tabHandle;
private TabPanel          panel;

public
TabPanelMouseListener(TabPanel.TabGroup tabHandle, TabPanel panel)
{
    this.tabHandle = tabHandle;
    this.panel     = panel;
}

@Override
public final boolean
mousePressed(MouseEvent mouseEvent)
{
    TabPanel.TabGroup th = this.tabHandle;
    // Read at press time rather than construction, so a later change to the group's selected tab
    // is picked up.
    if (th.selectedTab != null) {
        TabPanel.selectTab(this.panel, th.selectedTab);  
    }
    return false;
}
}
