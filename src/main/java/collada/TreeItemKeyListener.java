/*
 * When the key with code 10 is pressed, runs the tree item's action and returns that action's
 * result. Every other key returns false.
 */
package collada;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.ui.widget.TreeItem;

final public class TreeItemKeyListener implements KeyListener {
private TreeItem item;

public
TreeItemKeyListener(TreeItem item)
{
    this.item = item;
}

@Override
public final boolean
keyPressed(KeyEvent keyEvent)
{
    // 10: Enter
    if (keyEvent.getKeyCode() == 10) {
        // The handler returns whatever onAction reports.
        return this.item.onAction();
    } else {
        return false;
    }
}
}
