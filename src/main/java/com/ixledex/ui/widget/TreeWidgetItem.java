package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

public class TreeWidgetItem<T> extends TreeItem<T>
{
  // Members:
  //..................................................................................................................................

  private final TreeWidget<T> treeWidget;
  protected final Panel       childPanel;

  // Constructor:
  //..................................................................................................................................

  public TreeWidgetItem( final TreeWidget<T> treeWidget, final Tree<T> node )
  {
    super( node );

    this.treeWidget = treeWidget;

    this.childPanel = new Panel();
    this.childPanel.setLayout( new GridLayout() );
    this.childPanel.setInsets( 0, treeWidget.getInsetDecal(), 0, 0 );
    this.childPanel.setVisible( false );
    this.childPanel.getConstraint().gridY = -1;

    add( this.childPanel );
  }

  // Methods:
  //..................................................................................................................................

  /**
   * Derives the selection and expansion state from another node and copies it.
   *
   * @param target - The target to copy from.
   */
  private final void copyStateFrom( final TreeWidgetItem<T> target )
  {
    // expand is true, so restoring a selection during refresh never triggers expandToSelection.
    this.treeWidget.setSelected( this, target.isSelected(), true, false );
    setExpanded( target.isExpanded() );

    /* Iterate target and source child nodes and copy their states. */
    for( int i = 0, targetSize = this.childPanel.getNumWidgets(); i < targetSize; ++i )
    {
      final TreeWidgetItem<T> targetChild = getChildWidget( i );
      TreeWidgetItem<T> sourceChild = null;
      // Children are matched by value equality, not position. A child with no counterpart keeps
      // its default state.
      for( int j = 0, sourceSize = target.childPanel.getNumWidgets(); j < sourceSize; ++j )
      {
        final TreeWidgetItem<T> current = target.getChildWidget( j );
        if( Objects.equals( current.tree.get(), targetChild.tree.get() ) )
        {
          sourceChild = current;
          break;
        }
      }

      if( sourceChild != null )
        targetChild.copyStateFrom( sourceChild );
    }
  }

  /**
   * Sets the node and its childs unselected, to erase the selection from elements which might be not existing anymore.
   */
  private final boolean deselectRecursively()
  {
    boolean trigger = false;
    if( isSelected() )
    {
      // keepSingle is true, but it only matters when selecting, so this just decrements the
      // counter.
      this.treeWidget.setSelected( this, false, true, true );
      trigger = true;
    }

    for( int i = 0, n = this.childPanel.getNumWidgets(); i < n; ++i )
      trigger |= getChildWidget( i ).deselectRecursively();

    return trigger;
  }

  public final int getChildCount()
  {
    return this.childPanel.getNumWidgets();
  }

  @SuppressWarnings( "unchecked" )
  public final TreeWidgetItem<T> getChildWidget( final int index )
  {
    return (TreeWidgetItem<T>) this.childPanel.getWidget( index );
  }

  @Override
  protected boolean dispatchShowPopup( final UI ui, final MouseEvent event )
  {
    boolean result = super.dispatchShowPopup( ui, event );

    // Items that show no pop-up of their own defer to the tree.
    if( !result )
      result = this.treeWidget.dispatchShowPopup( ui, event );

    return result;
  }

  @Override
  protected final String getThumbnailStyle()
  {
    String thumbStyle = null;
    if( this.treeWidget != null && this.treeWidget.getTreeDataProvider() != null )
      thumbStyle = this.treeWidget.getTreeDataProvider().getThumbnailStyle( this.tree,
                                                                            isExpandable(),
                                                                            isExpanded() );

    if( thumbStyle == null )
      thumbStyle = super.getThumbnailStyle();

    return thumbStyle;
  }

  @Override
  public final boolean mouseClicked( final MouseEvent event )
  {
    final boolean result = super.mouseClicked( event );
    this.treeWidget.fireOnNodeMouseEvent( event, this.tree, this.visual );

    return result;
  }

  @Override
  public void mouseEntered( final MouseEvent event )
  {
    super.mouseEntered( event );
    this.treeWidget.fireOnNodeMouseEvent( event, this.tree, this.visual );
  }

  @Override
  public void mouseExited( final MouseEvent event )
  {
    super.mouseExited( event );
    this.treeWidget.fireOnNodeMouseEvent( event, this.tree, this.visual );
  }

  @Override
  public final boolean mousePressed( final MouseEvent event )
  {
    if( event.getButton() == 1 )
    {
      // Modifiers are ignored in single selection mode, so every click there is a plain select.
      final boolean controlSelection = !this.treeWidget.isSingleSelection() && event.isControlDown(); // Control toggles single nodes.

      final boolean shiftSelection = !this.treeWidget.isSingleSelection() && event.isShiftDown(); // Shift selects an interval.

      /* Unselect old selection if no modifier was used. */
      boolean trigger = false;
      if( !controlSelection && !shiftSelection )
        trigger |= this.treeWidget.unselectAll( this.treeWidget.root );

      /* Select interval if possible, else select this node. */
      final TreeWidgetItem<T> last = this.treeWidget.lastSelected;
      if( shiftSelection && last != null )
        trigger |= this.treeWidget.unselectAll( this.treeWidget.root ) |
                   this.treeWidget.selectInterval( last, this );
      else
      {
        /* A control click on an already selected node unselects it. */
        final boolean doSelect = shiftSelection || !( controlSelection && isSelected() );
        trigger |= this.treeWidget.setSelected( this, doSelect, false, false );
      }

      if( trigger )
        this.treeWidget.fireSelectionChanged();
    }

    final boolean result = super.mousePressed( event );
    return this.treeWidget.fireOnNodeMouseEvent( event, this.tree, this.visual ) | result;
  }

  @Override
  public final boolean mouseReleased( final MouseEvent event )
  {
    final boolean result = super.mouseReleased( event );
    return this.treeWidget.fireOnNodeMouseEvent( event, this.tree, this.visual ) | result;
  }

  @Override
  public boolean onAction()
  {
    if( isExpandable() )
      setExpanded( !isExpanded() );

    this.treeWidget.fireOnNodeAction( this.tree, this.visual );

    return true;
  }

  /**
   * Update all {@link TreeWidgetItem}s for all tree nodes in its subtree.
   * Iterates recursively from the root through all children to update their respective {@link TreeItem}.
   *
   * @return If the selection was changed while updating.
   */
  @SuppressWarnings( "unchecked" )
  protected final boolean refreshChilds()
  {
    boolean result = false;

    final Array<TreeWidgetItem<T>> unhandled = new Array<>();
    // All old child items are detached first and kept aside, so their state can be copied onto the
    // new items that have equal values.
    while( this.childPanel.getNumWidgets() > 0 )
      unhandled.add( (TreeWidgetItem<T>) this.childPanel.remove( 0 ) );

    for( int i = 0; i < this.tree.getNumChilds(); ++i )
    {
      final Tree<T> child = this.tree.getChild( i );
      final TreeWidgetItem<T> uiChild = new TreeWidgetItem<>( this.treeWidget, child );
      // Children get decreasing gridY values (0, -1, -2, ...) in tree order, which presumably
      // keeps them in order under this layout. The child panel itself uses -1 inside its item.
      uiChild.getConstraint().gridY = -this.childPanel.getNumWidgets();
      this.childPanel.add( uiChild );

      /* Determine if there was an ui node with the saved T. */
      TreeWidgetItem<T> old = null;
      for( int n = 0, size = unhandled.size(); n < size; ++n )
      {
        final TreeWidgetItem<T> current = unhandled.get( n );
        if( Objects.equals( current.tree.get(), child.get() ) )
        {
          // Each old item is consumed at most once. With duplicate values, the new children match
          // the old ones in order.
          unhandled.remove( n );
          old = current;
          break;
        }
      }

      // Grandchildren are rebuilt before the state copy, so copyStateFrom can walk the fresh
      // subtree and match it by value.
      result |= uiChild.refreshChilds();
      /* Update if the child already existed in the last state. */
      if( old != null )
        uiChild.copyStateFrom( old );
    }

    /* Unselect items whose trees no longer exist. */
    for( int i = 0, size = unhandled.size(); i < size; ++i )
      result |= unhandled.get( i ).deselectRecursively();

    updateStyles();

    return result;
  }

  /**
   * Expands or collapses the visual node.
   *
   * @param expanded - <code>true</code> if this ui node should be expanded, else <code>false</code>
   */
  @Override
  protected final void setExpanded( final boolean expanded )
  {
    super.setExpanded( expanded );

    // Children are shown only while expanded. New items start with the panel hidden.
    this.childPanel.setVisible( expanded );

    updateStyles();
  }

  @Override
  public final String toString()
  {
    if( this.treeWidget != null && this.treeWidget.getTreeDataProvider() != null )
    {
      return this.treeWidget.getTreeDataProvider().getDisplayText( this.tree.get() );
    }

    return super.toString();
  }
}
