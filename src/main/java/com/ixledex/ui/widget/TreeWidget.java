package com.ixledex.ui.widget;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.util.Tree;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple tree view widget.
 *
 * @param <T> - Type of tree Element.
 */
public class TreeWidget<T> extends Panel
    implements IScrollable
{
  // Members:
  //..................................................................................................................................

  private final Array<TreeListener<T>> treeListeners = new Array<>();
  private TreeDataProvider<T>          treeDataProvider;
  protected TreeWidgetItem<T>          root;
  protected TreeWidgetItem<T>          lastSelected;
  private int                          insetDecal    = 10;

  /* Selection control. */
  private final AtomicInteger numSelected   = new AtomicInteger( 0 );
  private boolean             singleSelection;
  private int                 selectionIndex;

  /* Additional features. */
  private boolean expandToSelection;
  private boolean rootVisible = false;

  // Constructor:
  //..................................................................................................................................

  /**
   * Default constructor.
   */
  public TreeWidget()
  {
    setStyle( "tree-default" );
    setLayout( new GridLayout() );
  }

  // Public Methods:
  //..................................................................................................................................

  /**
   * Register a new listener to this tree.
   *
   * @param listener - Listener to add.
   */
  public final void addTreeListener( final TreeListener<T> listener )
  {
    this.treeListeners.add( listener );
  }

  /**
   * Expand the nodes on the path between root and the given tree, leaving out the last entry of that path.
   *
   * @param target - Tree which should be visible.
   */
  public final void expandTo( final Tree<T> target )
  {
    // A null path means the target is not below the current root, and nothing is expanded.
    final Array<Tree<T>> path = target.getPathTo( this.root.tree );
    if( path == null )
      return;

    // The last entry of the path, which is the target itself, is left out. Only its ancestors are
    // expanded, so the target becomes visible but stays collapsed.
    for( int i = 0, size = path.size() - 1; i < size; ++i )
      setExpanded( path.get( i ), true );
  }

  /**
   * Expand every node which is selected or has a selected node in its subtree.
   */
  public final void expandToSelection()
  {
    expandSelectedPaths( this.root );
  }

  /**
   * Find a TreeWidgetItem by its tree node in a nested widget hierarchy.
   *
   * @param widget - The current widget we are looking.
   * @param target - Target node we are looking for.
   */
  protected final TreeWidgetItem<T> findNode( final TreeWidgetItem<T> widget,
                                              final Tree<T>           target )
  {
    if( widget == null )
      return null;
    else if( widget.tree == target )
      return widget;

    for( int i = 0, size = widget.getChildCount(); i < size; ++i )
    {
      final TreeWidgetItem<T> match = findNode( widget.getChildWidget( i ), target );
      if( match != null )
        return match;
    }

    return null;
  }

  /**
   * Returns a tree in this tree with the given T, null if it wasn't found.
   *
   * @param value to find corresponding node for
   * @return node containing value, null if not found
   */
  public final Tree<T> findNode( final T value )
  {
    final TreeWidgetItem<T> targetItem = findItemByValue( this.root, value );
    return targetItem != null ? targetItem.tree : null;
  }

  /**
   * Find multiple values inside the tree at the same time.
   *
   * @param values - All query values which should be find inside the tree.
   * @return The respective nodes of the given values in the same order, without duplicates.
   */
  public final Array<Tree<T>> findNodes( final Array<T> values )
  {
    final Array<Tree<T>> output = new Array<>();

    for( final T value : values )
    {
      final TreeWidgetItem<T> target = findItemByValue( this.root, value );
      // Lookup is by value, so equal values map to the same node and appear only once, in
      // first-seen order.
      if( target != null && !output.contains( target.tree ) )
        output.add( target.tree );
    }

    return output;
  }

  /**
   * Subclass hook first, then every listener. A listener that throws is logged and skipped, and
   * the results are OR-ed together.
   */
  protected final boolean fireOnNodeAction( final Tree<T> selection, final Widget visual )
  {
    // Disabled or non-rendered trees report no handling and notify nobody.
    if( !isRenderingAndEnabled() )
      return false;

    boolean result = this.onNodeAction( selection, visual );
    for( int i = 0; i < this.treeListeners.size(); ++i )
    {
      final TreeListener<T> l = this.treeListeners.get( i );
      try
      {
        result |= l.onNodeAction( selection, visual );
      }
      catch( final Throwable e )
      {
        Log.printStack( e );
      }
    }

    return result;
  }

  protected final boolean fireOnNodeMouseEvent( final MouseEvent event, final Tree<T> node, final Widget visual )
  {
    if( !isRenderingAndEnabled() )
      return false;

    boolean result = this.onNodeMouseEvent( event, node, visual );
    for( int i = 0; i < this.treeListeners.size(); ++i )
    {
      final TreeListener<T> l = this.treeListeners.get( i );
      try
      {
        result |= l.onNodeMouseEvent( event, node, visual );
      }
      catch( final Throwable e )
      {
        Log.printStack( e );
      }
    }

    return result;
  }

  /**
   * Fire tree listeners, that the selection has changed.
   */
  protected final void fireSelectionChanged()
  {
    // Selection-change notifications are suppressed while the widget or an ancestor is disabled.
    // The selection state itself has already changed.
    if( !isEnabledHerited() )
      return;

    this.onSelectionChanged();
    for( int i = 0; i < this.treeListeners.size(); ++i )
    {
      final TreeListener<T> l = this.treeListeners.get( i );
      try
      {
        l.onSelectionChanged();
      }
      catch( final Throwable e )
      {
        Log.printStack( e );
      }
    }
  }

  /**
   * Returns the distance to the inset decal on which a child will be placed in this
   * {@link TreeWidget}.
   *
   * @return The distance of an inset decal.
   */
  public int getInsetDecal()
  {
    return this.insetDecal;
  }

  /**
   * @return The number of selected nodes.
   */
  public final int getNumSelected()
  {
    return this.numSelected.get();
  }

  /**
   * Collects all ui representation of the selected trees.
   *
   * @return Array with all selected trees.
   */
  public Array<Tree<T>> getSelection()
  {
    final Array<Tree<T>> results = new Array<>();
    collectSelectedTrees( this.root, results );

    return results;
  }

  public Iterable<T> getSelectionElements()
  {
    return Iterables.map( getSelection(), Tree::get );
  }

  @Override
  public final int getStepForHorizontalScrolling()
  {
    return -1; // Not relevant for vertical trees.
  }

  @Override
  public final int getStepForVerticalScrolling()
  {
    if( this.root == null )
      return -1;

    // Uses the first child's height as the scroll step, assuming all rows share it. An empty tree
    // gives -1.
    final TreeWidgetItem<T> item = this.root.getChildWidget( 0 );
    if( item == null )
      return -1;

    return item.getItemHeight();
  }

  /**
   * @return The current {@link TreeDataProvider} from this widget.
   */
  public TreeDataProvider<T> getTreeDataProvider()
  {
    return this.treeDataProvider;
  }

  public boolean isExpandToSelection()
  {
    return this.expandToSelection;
  }

  /**
   * Check if the given node is expanded geometrically.
   *
   * @param node - Query node.
   * @return {@code true} if node was expanded, else {@code false}.
   */
  public final boolean isExpanded( final Tree<T> node )
  {
    final TreeWidgetItem<T> item = findNode( this.root, node );
    return item == null ? false : item.isExpanded();
  }

  public boolean isRootVisible()
  {
    return this.rootVisible;
  }

  public boolean isSingleSelection()
  {
    return this.singleSelection;
  }

  @Override
  protected boolean onKeyPressed( final UI ui, final KeyEvent event )
  {
    boolean result = super.onKeyPressed( ui, event );

    final TreeWidgetItem<T> lastSelected = this.lastSelected;
    final int numSelected = this.numSelected.get();
    final boolean shiftSelected = // Shift starts interval selection.
      !this.singleSelection && event.isShiftDown();

    boolean trigger = false;
    switch( event.getKeyCode() )
    {
      // 37 to 40 are the arrow key codes, as labelled. Left and Right act only when exactly one
      // node is selected.
      case 37 : // Left
      {
        /* Collapse the selection if only one node is selected. */
        if( lastSelected != null && numSelected == 1 )
        {
          lastSelected.setExpanded( false );
          result = true;
        }

        break;
      }

      case 38 : // Up
      {
        if( lastSelected != null )
        {
          if( shiftSelected )
          {
            // selectionIndex is the signed distance from the anchor to the moving end of a shift
            // selection. For example, after two shift-down presses it is 2, and the next shift-up
            // selects from the anchor to the item one below it.
            final TreeWidgetItem<T> next = getRelativeItem( lastSelected, this.selectionIndex - 1 );
            if( next != null )
            {
              --this.selectionIndex;

              // Clearing everything also resets lastSelected to null. selectInterval restores it
              // to the anchor, so the anchor survives repeated shift presses.
              trigger |= unselectAll( this.root );
              trigger |= selectInterval( lastSelected, next );
              result = true;
            }
          }
          else
          {
            final TreeWidgetItem<T> next = getRelativeItem( lastSelected, -1 );
            if( next != null )
            {
              trigger |= unselectAll( this.root );
              // expand is true here, so keyboard navigation never auto-expands, even when
              // expandToSelection is on.
              trigger |= setSelected( next, true, true, false );
              result = true;
            }
          }
        }

        break;
      }

      case 40 : // Down
      {
        if( lastSelected != null )
        {
          if( shiftSelected )
          {
            final TreeWidgetItem<T> next = getRelativeItem( lastSelected, this.selectionIndex + 1 );
            if( next != null )
            {
              ++this.selectionIndex;

              trigger |= unselectAll( this.root );
              trigger |= selectInterval( lastSelected, next );
              result = true;
            }
          }
          else
          {
            final TreeWidgetItem<T> next = getRelativeItem( lastSelected, 1 );
            if( next != null )
            {
              trigger |= unselectAll( this.root );
              trigger |= setSelected( next, true, true, false );
              result = true;
            }
          }
        }

        break;
      }

      case 39 : // Right
      {
        /* Expand the selection if only one node is selected. */
        if( lastSelected != null && numSelected == 1 )
        {
          lastSelected.setExpanded( true );
          result = true;
        }

        break;
      }
    }

    if( trigger )
      fireSelectionChanged();

    return result;
  }

  /**
   * An action was made with the given {@link Tree} and {@link Widget}.
   * <p/>
   * The {@link TreeWidget} and {@link TreeWidgetItem} implementation should pass this information to this method call before the registered listeners are executed.
   * A subclass of {@link TreeWidget} can use this hook to execute
   * more processing like the implementation of a client <code>TreeListener</code>.
   *
   * @param selection - The representing {@link Tree} containing the relevant information of the action.
   * @param visual - The {@link Widget} which the action was performed on.
   * @return <code>true</code> if the implementation executed some action, else <code>false</code>.
   */
  protected boolean onNodeAction( final Tree<T> selection, final Widget visual )
  {
    return false;
  }

  /**
   * A mouse event was fired to the given {@link Tree} and {@link Widget}.
   * <p/>
   * The {@link TreeWidget} and {@link TreeWidgetItem} implementation should pass this information to this method call before the registered listeners are executed.
   * A subclass of {@link TreeWidget} can use this hook to execute
   * more processing like the implementation of a client <code>TreeListener</code>.
   *
   * @param event - The mouse event which was performed on the current node.
   * @param node - The representing {@link Tree} containing the relevant information of the action.
   * @param visual - The {@link Widget} which the mouse event was performed on.
   * @return <code>true</code> if the implementation executed some action, else <code>false</code>.
   */
  protected boolean onNodeMouseEvent( final MouseEvent event, final Tree<T> node, final Widget visual )
  {
    return false;
  }

  /**
   * The implementation of the selection has changed.
   * <p/>
   * The {@link TreeWidget} implementation should pass this information to this method call before the registered listeners are executed.
   * A subclass of {@link TreeWidget} can use this hook to execute more processing.
   */
  protected void onSelectionChanged()
  {
    // Empty
  }

  /**
   * Hook for subclasses to show a pop-up menu at the given coordinates.
   *
   * @param relX - The x-coordinate of the pop-up.
   * @param relY - The y-coordinate of the pop-up.
   */
  protected void onShowPopup( final int relX, final int relY )
  {
    // Empty
  }

  /**
   * Unregister a listener from this tree.
   *
   * @param listener - Tree listener to remove.
   */
  public final boolean removeTreeListener( final TreeListener<T> listener )
  {
    return this.treeListeners.remove( listener );
  }

  /**
   * Select only the given node.
   *
   * @param node - Target node to select.
   * @param clear - <code>true</code> to unselect all other nodes, else <code>false</code>.
   */
  public final void select( final Tree<T> node, final boolean clear )
  {
    final Array<Tree<T>> nodes = new Array<>( 1 );
    nodes.add( node );

    select( nodes, clear );
  }

  /**
   * Select the given nodes; in single selection mode only the first one found.
   *
   * @param target - Target nodes to select.
   * @param clear - <code>true</code> to unselect all other nodes, else <code>false</code>.
   */
  public final void select( final Iterable<Tree<T>> target, boolean clear )
  {
    // In single selection, only the first matching node is kept, and the existing selection is
    // always replaced.
    if( this.singleSelection )
      clear = true;
    final HashSet<TreeWidgetItem<T>> items = new HashSet<>();
    for( final Tree<T> node : target )
    {
      final TreeWidgetItem<T> match = findNode( this.root, node );
      if( match == null )
        continue;

      items.add( match );

      if( this.singleSelection )
        break;
    }

    /* Check if all target nodes are already selected. */
    boolean trigger = false;
    if( clear )
    {
      boolean allSelected = true;
      for( final TreeWidgetItem<T> item : items )
        if( !item.isSelected() )
        {
          allSelected = false;
          break;
        }

      // The call returns early without firing when the requested items are exactly the current
      // selection. Comparing counts ensures no other node is selected besides them.
      if( allSelected && items.size() == getNumSelected() )
        return;

      // The clear also nulls lastSelected, and the setSelected calls below set it again.
      trigger |= unselectAll( this.root );
    }

    for( final TreeWidgetItem<T> item : items )
      trigger |= setSelected( item, true, false, false );

    if( trigger )
      fireSelectionChanged();
  }

  /**
   * Select the full interval between two {@link TreeWidgetItem}s.
   *
   * @param a - First selected node.
   * @param b - Next selected node.
   * @return - Always {@code true}.
   */
  protected final boolean selectInterval( final TreeWidgetItem<T> a, final TreeWidgetItem<T> b )
  {
    if( this.singleSelection )
      throw new IllegalStateException();

    this.lastSelected = a;
    selectInRange( this.root, a, b, 0 );
    return true;
  }

  /**
   * (Re)sets the Tree to be displayed.
   *
   * @param root - The root node to set.
   */
  public final synchronized void set( final Tree<T> root )
  {
    // A fresh item hierarchy is built, so no selection or expansion carries over from the previous
    // tree. The previous selection is cleared first, which resets the counter and the anchor.
    if( this.root != null )
      unselectAll();
    assert getNumSelected() == 0;

    this.root = new TreeWidgetItem<>( this, root );
    this.root.refreshChilds();

    // This replaces the previous root item as the only child of the widget.
    removeAll();
    add( this.root );
    // The count is recomputed from the items rather than trusted to the incremental counter.
    this.numSelected.set( countSelected( this.root ) );

    updateRootDecoration();
  }

  public void setExpandToSelection( final boolean expandToSelection )
  {
    this.expandToSelection = expandToSelection;
  }

  /**
   * Expand/collapse all nodes recursively at a specific tree level.
   *
   * @param level - Relative depth inside the tree. The children of the root node have index 0.
   * @param expand - Expand all nodes of the given level if {@code true}, otherwise collapse the nodes.
   */
  public final void setExpanded( final int level, final boolean expand )
  {
    if( this.root == null || level < 0 )
      return;

    // The search starts at -1 for the root, so level 0 addresses the root's children.
    setExpandedAtDepth( this.root, -1, level, expand );
  }

  /**
   * Set the expanded state of a particular node.
   *
   * @param node - Target node which expansion state should be changed.
   * @param expanded - Expand node if {@code true}, otherwise collapse the node.
   * @return {@code true} if the node was found, else {@code false}.
   */
  public final boolean setExpanded( final Tree<T> node, final boolean expanded )
  {
    final TreeWidgetItem<T> match = findNode( this.root, node );
    if( match == null )
      return false;

    match.setExpanded( expanded );
    return true;
  }

  /**
   * Sets the inset decal by which the children of an item are indented.
   * <p/>
   * The root's child panel uses this inset only while the root is visible, otherwise 0.
   *
   * @param insetDecal - The value of the inset decal.
   */
  public void setInsetDecal( final int insetDecal )
  {
    this.insetDecal = insetDecal;
  }

  /**
   * Set whether the root node should be visible.
   *
   * @param visible - {@code true} to visualize the root, else {@code false}
   */
  public final void setRootVisible( final boolean visible )
  {
    if( this.rootVisible == visible )
      return;

    this.rootVisible = visible;
    updateRootDecoration();
  }

  /**
   * Selects or unselects a node.
   * The selected state is only changed, if the new selection state is different from the old one.
   *
   * @param node - The node which should be selected respective unselected.
   * @param selected - {@code true} for selecting the node, {@code false} for unselecting the node.
   * @param expand - If {@code true}, no expanding to a newly selected node is done even when expand to selection is active.
   * @param keepSingle - If {@code true} in multi selection mode, the last selected node is not updated.
   * @return {@code true} if the select states of the node was changed, else {@code false}.
   */
  protected final boolean setSelected( final TreeWidgetItem<T> node,
                                       final boolean selected,
                                       final boolean expand,
                                       final boolean keepSingle )
  {
    // In single selection every select moves the anchor. In multi selection keepSingle keeps it in
    // place. Any new anchor also restarts the shift offset at 0.
    if( ( this.singleSelection ? true : !keepSingle ) && selected )
    {
      this.lastSelected = node;
      this.selectionIndex = 0;
    }

    // This runs after the anchor update, so reselecting an already selected item still moves the
    // anchor without firing a change.
    if( node.isSelected() == selected )
      return false;

    node.setSelected( selected );
    // numSelected is kept in step only by changes made here. Paths that rebuild items recount it
    // with countSelected.
    this.numSelected.addAndGet( selected ? 1 : -1 );

    /* Additionally expand, if state is triggered on select of the node. */
    if( selected && !expand && this.expandToSelection )
      expandTo( node.tree );

    return true;
  }

  /**
   * Set this tree to single selection, which means only one node can be selected.
   *
   * @param singleSelection - {@code true} if this tree should only allow single selection , else {@code false}.
   */
  public void setSingleSelection( final boolean singleSelection )
  {
    this.singleSelection = singleSelection;
  }

  /**
   * Sets a new TreeDataProvider for this widget. It will be used to show informations inside
   * this widget.
   *
   * @param treeDataProvider - The new TreeDataProvider to use.
   */
  public void setTreeDataProvider( final TreeDataProvider<T> treeDataProvider )
  {
    this.treeDataProvider = treeDataProvider;
  }

  /**
   * Unselects all selected nodes.
   */
  public final void unselectAll()
  {
    if( unselectAll( this.root ) )
      fireSelectionChanged();
  }

  /**
   * Unselects recursively all subsequent selected node.
   * The selected state is only changed, if the new selection state is different from the old one.
   *
   * @param node - The node corresponding to the root node of all affected {@link TreeWidgetItem}.
   * @return {@code true} if any node was unselected.
   */
  protected final boolean unselectAll( final TreeWidgetItem<T> node )
  {
    // Every recursive call clears the anchor, so after a clear no shift interval can start until
    // something is selected again.
    this.lastSelected = null;

    // The flag for expand does not matter when unselecting, because expanding only happens on
    // select.
    boolean trigger = setSelected( node, false, false, false );

    for( int i = 0, size = node.getChildCount(); i < size; ++i )
      trigger |= unselectAll( node.getChildWidget( i ) );

    return trigger;
  }

  /**
   * Sync the current tree visualisation with its tree definition.
   */
  public final synchronized void update()
  {
    // The root is refreshed in place. Items that keep an equal value get their selection and
    // expansion copied over, and items that disappeared are deselected.
    final boolean refreshed = this.root.refreshChilds();
    this.numSelected.set( countSelected( this.root ) );

    if( refreshed )
      fireSelectionChanged();
  }

  /**
   * Sync all {@link TreeWidgetItem}s in its subtree. Run a recursive search and update operation on the
   * current visual tree if the update-node exists.
   *
   * @param node - The tree node which's {@link Tree}, {@link Widget}s should be updated.
   * @return If updating was carried out.
   * */
  public final synchronized boolean update( final Tree<T> node )
  {
    // Lookup is by value equality, not identity, so the first item whose value equals node.get()
    // is refreshed.
    final TreeWidgetItem<T> item = findItemByValue( this.root, node.get() );
    final boolean result = item != null;
    if( result )
    {
      final boolean refreshed = item.refreshChilds();
      this.numSelected.set( countSelected( this.root ) );
      if( refreshed )
        fireSelectionChanged();
    }
    return result;
  }

  // Helpers:
  //..................................................................................................................................

  /**
   * Count amount of selected nodes in the subtree of the given node.
   *
   * @param node - Subtree node to count selection for.
   */
  @Deprecated
  private final int countSelected( final TreeWidgetItem<T> node )
  {
    int count = node.isSelected() ? 1 : 0;
    for( int i = 0; i < node.getChildCount(); ++i )
      count += countSelected( node.getChildWidget( i ) );

    return count;
  }

  /**
   * Traverse the sub tree of a {@link TreeWidgetItem} and select every element between two given arguments.
   *
   * @param node - Current node of interest for selection.
   * @param a - First selected node.
   * @param b - Next selected node.
   * @param iterator - The number of interval bounds which were passed until now.
   * @return number of passed interval bounds.
   */
  private final int selectInRange( final TreeWidgetItem<T> node,
                                   final TreeWidgetItem<T> a,
                                   final TreeWidgetItem<T> b,
                                   int iterator )
  {
    // Hidden items are skipped along with their whole subtree, so collapsed children never join a
    // shift selection and never advance the bound counter.
    if( !node.isVisibleHerited() )
      return iterator;

    // An item counts as inside the interval when exactly one bound has been passed so far.
    // Visiting order is depth-first pre-order, the same order the visible items are listed in, so
    // the interval runs between a and b whichever comes first.
    boolean select = iterator > 0 && iterator < 2;

    if( node == a )
    {
      ++iterator;
      select = true;
    }
    if( node == b )
    {
      ++iterator;
      select = true;
    }

    // keepSingle is true here so lastSelected keeps pointing at the anchor set in selectInterval
    // instead of moving to every item of the range.
    if( select )
      setSelected( node, true, false, true );

    for( int i = 0; i < node.getChildCount(); ++i )
      iterator = selectInRange( node.getChildWidget( i ), a, b, iterator );

    return iterator;
  }

  /**
   * Receive the relatively selected item to the currently selected item.
   *
   * @param node - Currently selected node.
   * @param position - Offset among the visible items, relative to the given node.
   * @return Calculated relative item.
   */
  private final TreeWidgetItem<T> getRelativeItem( final TreeWidgetItem<T> node, final int position )
  {
    final Array<TreeWidgetItem<T>> iteratorList = new Array<>();
    collectVisibleItems( this.root, iteratorList );

    // The index is -1 when the node is hidden or is the invisible root, and no relative item
    // exists then.
    final int nodeIndex = iteratorList.indexOf( node );
    if( nodeIndex < 0 )
      return null;

    final int relativeIndex = nodeIndex + position;
    if( relativeIndex < 0 || relativeIndex >= iteratorList.size() )
      return null;

    return iteratorList.get( relativeIndex );
  }

  /**
   * Returns the item corresponding to the value, or null if not found.
   *
   * @param item - The item we are currently checking if the contained {@link Tree}, returned value equals.
   * @param value - Query value which would correspond to its tree-node.
   * @return null or the item which represents the query value.
   */
  private final TreeWidgetItem<T> findItemByValue( final TreeWidgetItem<T> item, final T value )
  {
    if( item == null )
      return null;

    if( Objects.equals( item.tree.get(), value ) )
      return item;

    for( int i = 0; i < item.getChildCount(); ++i )
    {
      final TreeWidgetItem<T> find = findItemByValue( item.getChildWidget( i ), value );
      if( find != null )
        return find;
    }

    return null;
  }

  /**
   * Shows or hides the root item's own visual depending on the root visibility and indents its children accordingly.
   */
  private final void updateRootDecoration()
  {
    if( this.root == null )
      return;

    this.root.visual.setVisible( this.rootVisible );
    // While the root is hidden its children are not indented. Only the root's own row is hidden,
    // and its child panel is forced visible so the top level always shows.
    this.root.childPanel.setInsets( 0, this.rootVisible ? getInsetDecal() : 0, 0, 0 );
    this.root.childPanel.setVisible( true );
  }

  /**
   * Recursive search the whole widget hierarchy and execute expand/collapse at only the specific depth on all child widgets.
   *
   * @param node - Current traversed node inside the hierarchy.
   * @param depth - The current depth level. Should be lower than the target index.
   * @param target - Index of the target level.
   * @param expand - Flag to check if the nodes should be expanded respectively collapsed.
   */
  private final void setExpandedAtDepth( final TreeWidgetItem<T> node,
                                         final int depth,
                                         final int target,
                                         final boolean expand )
  {
    if( depth == target )
    {
      node.setExpanded( expand );
      return;
    }

    for( int i = 0; i < node.getChildCount(); ++i )
      setExpandedAtDepth( node.getChildWidget( i ), depth + 1, target, expand );
  }

  /**
   * Collect recursively the visible items of a tree subtree.
   *
   * @param toCheck - The current item to check its visibility.
   * @param output - Array where the visible items will be stored.
   */
  private final void collectVisibleItems( final TreeWidgetItem<T> toCheck, final Array<TreeWidgetItem<T>> output )
  {
    if( !toCheck.isVisibleHerited() )
      return;

    // The root's own row is not a navigable item while it is hidden, but its children still are.
    if( toCheck != this.root || isRootVisible() )
      output.add( toCheck );

    for( int i = 0; i < toCheck.getChildCount(); ++i )
      collectVisibleItems( toCheck.getChildWidget( i ), output );
  }

  /**
   * Expands all path nodes, if one of their child nodes was selected.
   *
   * @param node - Node to check for possible path child nodes.
   * @return {@code true} if this node or one of its children was selected, else {@code false}.
   */
  private boolean expandSelectedPaths( final TreeWidgetItem<T> node )
  {
    boolean selected = node.isSelected();

    for( int i = 0; i < node.getChildCount(); ++i )
      selected |= expandSelectedPaths( node.getChildWidget( i ) );

    if( selected )
      node.setExpanded( true );

    return selected;
  }

  /**
   * Collects the trees of all selected items in the given subtree.
   *
   * @param toCheck current item to check
   * @param output array where the results will be stored
   */
  private final void collectSelectedTrees( final TreeWidgetItem<T> toCheck, final Array<Tree<T>> output )
  {
    if( toCheck.isSelected() )
      output.add( toCheck.tree );

    for( int i = 0; i < toCheck.getChildCount(); ++i )
      collectSelectedTrees( toCheck.getChildWidget( i ), output );
  }
}
