/*
 * Shows a location as a row of clickable path steps, with an optional drop-down of sub-locations
 * after the last step. `setLocation` stores the location and sub-location list together and
 * rebuilds the row at once. The rebuild walks from the location to the root through the
 * `Navigator` and lays out one label per step, root first. Clicking a step, or picking a
 * sub-location, passes its location to the callback. The navigator must be set before a non-null
 * location is given, since the walk calls it.
 */
package ixledex.tool.plugin.ui.browser;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.util.Array;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class NavigationBar<T>
	extends ScrollPane
{
	private String buttonStyle = "labelWithButton-default";
	private final Panel contents;
	private Navigator<T> navigator;
	private Consumer<T> callback;
	private T location;
	private List<T> subLocations;
	
	public String getButtonStyle()
	{
		return buttonStyle;
	}
	public void setButtonStyle( String buttonStyle )
	{
		this.buttonStyle = buttonStyle;
	}
	
	public Navigator<T> getNavigator()
	{
		return navigator;
	}
	public void setNavigator( Navigator<T> navigator )
	{
		this.navigator = navigator;
	}
	
	public T getLocation()
	{
		return location;
	}
	public List<T> getSubLocations()
	{
		return subLocations;
	}
	public void setCallback( Consumer<T> callback )
	{
		this.callback = callback;
	}
	
	/**
	 * Passes an empty sub-location list, so no drop-down is built.
	 */
	public void setLocation( T location )
	{
		setLocation( location, Collections.emptyList() );
	}
	/**
	 * subLocations must not be null, since `sync` calls `isEmpty` on it; all rebuild state is
	 * replaced under the object's lock.
	 */
	public synchronized void setLocation( T location, List<T> subLocations )
	{
		this.location = location;
		this.subLocations = subLocations;
		sync();
	}
	
	private void sync()
	{
		// The old widgets are removed first, so each call fully replaces the row instead of
		// appending to it.
		this.contents.removeAll();
		int i = 0;
		for( final Item<T> item : computeNavigation() )
		{
			final Label label = new Label( item );
			label.setStyle( buttonStyle );
			label.addActionListener( ev ->
			{
				// A click on the step already shown as the current location does nothing; any
				// other step is reported through the callback.
				if( callback != null && !Objects.equals( item.getLocation(), location ) )
					callback.accept( item.getLocation() );
			} );
			// The column counter `i` is shared with the drop-down below, so the combo lands in the
			// column right after the last path step.
			label.getConstraint()
				.setGrid( i++, 0 )
				.setWeight( 1f, 1f )
				.setFill( true, true );
			contents.add( label );
		}
		if( !subLocations.isEmpty() )
		{
			final ComboBox<Item<T>> combo = new ComboBox<>();
			combo.setElements( computeSubNavigation() );
			// No entry starts selected, so the combo shows no choice until the user picks one.
			combo.unselectElement();
			combo.addChangeListener( ev ->
			{
				final Item<T> item = combo.getSelectedElement();
				if( callback != null && item.getLocation() != location )
					callback.accept( item.getLocation() );
			} );
			combo.setForcePopupWidth( false );
			combo.setContentsFillWidth( true );
			combo.setContentsVisible( false );
			combo.getConstraint()
				.setGrid( i++, 0 )
				.setAnchor( Anchor.Left );
			contents.add( combo );
		}
	}
	
	/**
	 * Builds the steps leaf first and then reverses them; for example, the relative Path "a/b"
	 * with `forPath` yields ["b","a"], which becomes ["a","b"].
	 */
	private List<Item<T>> computeNavigation()
	{
		// The walk ends when `toParent` returns null, which also makes a null location produce an
		// empty list.
		final List<Item<T>> items = new Array<>();
		T candidate = location;
		while( candidate != null )
		{
			items.add( new Item<>( candidate, navigator.toPathName( candidate ) ) );
			candidate = navigator.toParent( candidate );
		}
		Collections.reverse( items );
		return items;
	}
	private List<Item<T>> computeSubNavigation()
	{
		final List<Item<T>> items = new Array<>();
		for( final T location : subLocations )
			items.add( new Item<>( location, navigator.toPathName( location ) ) );
		return items;
	}
	
	public NavigationBar()
	{
		this.contents = new Panel();
		this.contents.setInsets( 0, 0, 0, 0 );
		this.contents.setLayout( new LinearLayout( Orientation.horizontal ) );
		setContents( this.contents );
		setVerticalScrollEnabled( false );
		hideHorizontalScroll();
	}
	
	/**
	 * Pairs a location with its display text; `toString` returns that text, so widgets that render
	 * the item by its string form show the path name.
	 */
	public static final class Item<T>
	{
		private final T location;
		private final String string;
		
		public Item( T location, String string )
		{
			this.location = location;
			this.string = string;
		}
		
		public T getLocation()
		{
			return location;
		}
		public String getString()
		{
			return string;
		}
		
		@Override
		public String toString()
		{
			return string;
		}
	}
	
	public static interface Navigator<T>
	{
		public T toParent( T location );
		public String toPathName( T location );
		
		/**
		 * Names a step by its last element through `File.getName` and finds its parent with
		 * `Path.getParent`, which returns null at a root or a single-element relative path and so
		 * ends the walk.
		 */
		public static Navigator<Path> forPath()
		{
			return new Navigator<Path>()
			{
				@Override
				public String toPathName( Path location )
				{
					return location.toFile().getName();
				}
				@Override
				public Path toParent( Path location )
				{
					return location.getParent();
				}
			};
		}
	}
}
