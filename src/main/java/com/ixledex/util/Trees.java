package com.ixledex.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public class Trees {
	public static interface ITreeFunction<T, R> extends Function<T, R> {
		void setContext(Traversal<T, R> traversal);
	}
	
	public static class Traversal<T, U> {
		protected U parent;
		protected final Array<T> stack = new Array<>();
		protected final Array<U> parentStack = new Array<>(); // corresponding parents
	
		
		public final U getParent() {
			return parent;
		}
	}
	
	
	private Trees() {}
	
	
	/**
	 * Children are pushed in reverse so that pop yields child 0 first, which gives pre-order.
	 */
	private static <T extends ITree<T>> void pushChildren(Array<T> s, T n) {
		for (int i = n.getNumChilds() - 1; i >= 0; i--) {
			s.push(n.getChild(i));
		}
	}
	
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	private static final <T extends ITree<T>, U extends T> void visitNodes(T tree, Predicate<U> f, boolean includeRoot) {
		Array<T> s = new Array<>();
		if (includeRoot) {
			s.push(tree);
		}
		else {
			pushChildren(s, tree);
		}
		
		while (!s.isEmpty()) {
			T n = s.pop();
			// Children are pushed only when f returns true, so a false result prunes that whole
			// subtree.
			if (f.test((U) n)) {
				pushChildren(s, n);
			}
		}
	}
	
	
	private static boolean isLeaf(Tree<?> node) {
		return !node.hasChilds();
	}
	
	private static boolean valueEquals(Object value, Tree<?> node) {
		return value == node.getValue();
	}
	
	/**
	 * Inner nodes always return true so the descent continues. Only leaves reach f, and its result
	 * does not matter for them.
	 */
	private static boolean testLeaf(Predicate<?> f, ITree<?> n) {
		if (!n.hasChilds()) {
			return ((Predicate<ITree<?>>) f).test(n);
		}
		else return true;
	}
	

	/**
	 * Computes the distance between two nodes in the tree structure.
	 * 
	 * @param ancestor
	 * 		the ancestor node
	 * @param descendant
	 * 		a descendant node
	 * 
	 * @return the distance expressed as the number of hops between the two nodes;
	 * 		{@code -1} if the second node is not a descendant of the first one
	 */
	public static final <T extends ITree<T>> int distance(T ancestor, T descendant) {
		// pathFrom returns an empty array when the descendant is not found, so size - 1 gives -1.
		// Equal nodes give 0.
		Array<T> path = pathFrom(ancestor, descendant);
		return path.size() - 1;
	}
	
	
	/**
	 * Finds the first node, starting with {@code n} itself, which fulfills the search.
	 * 
	 * @param n
	 * 		'this' tree node
	 * @param f
	 * 		the search filter
	 * 
	 * @return the first node fulfilling {@code f}; {@code null} if no node fulfills the search
	 */
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>> T find(T n, Predicate<T> f) {
		Array<T> s = new Array<>();
		s.push(n);
		
		while (!s.isEmpty()) {
			T node = s.pop();
			if (f.test(node)) {
				return node;
			}

			else pushChildren(s, node);
		}
		return null;
	}
	
	
	@SuppressWarnings("unchecked") // reason: cast to 'Tree<V>'
	public static final <V> Tree<V> findValue(Tree<V> n, V value) {
		// Values are compared by identity (==), not equals.
		return find(n, c -> valueEquals(value, c));
	}
	
	
	/**
	 * Returns the index of the child if the tree node contains the child.
	 * 
	 * @param node
	 * 		a tree instance
	 * @param child
	 * 		a possible child
	 * 
	 * @return the non-negative index of 'child' in 'node'; otherwise {@code -1}
	 */
	public static final int indexOfChild(ITree<?> node, ITree<?> child) {
		if (node == null) {
			return -1;
		}

		int l = node.getNumChilds();
		for (int i = 0; i < l; i++) {
			ITree<?> c = node.getChild(i);
			if (c == child) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * A distance of 0 means the same node, so a node is not its own parent. Any descendant at
	 * depth 1 or more counts, not just direct children.
	 */
	public static final <T extends ITree<T>> boolean isParentOf(T parent, T child) {
		return distance(parent, child) > 0;
	}
	
	
	/**
	 * Returns all leafs of a tree node.
	 * 
	 * @param node
	 * 		a tree node
	 * 
	 * @return the iterable list of all leafs; 'this' node is included if it has no children
	 */
	public static final <V> Iterable<Tree<V>> leafs(Tree<V> node) {
		return listFilter(node, (Predicate<Tree<V>>) n -> isLeaf(n));
	}
	
	
	/**
	 * Lists all tree nodes of an inclusive subtree in the pre-order traversal sequence.
	 */
	public static final <T extends ITree<T>> Iterable<T> list(T startingNode) {
		return new PreOrderIterable<>(startingNode, true, null);
	}
	
	/**
	 * See description of {@link #list(ITree)}.
	 * 
	 * @param startingNode
	 * 		First node to include in the return sequence
	 * @param includeStartingNode
	 * 		Flag for including the starting node in the sequence
	 */
	public static final <T extends ITree<T>> Iterable<T> list(T startingNode, boolean includeStartingNode) {
		return new PreOrderIterable<>(startingNode, includeStartingNode, null);
	}
	
	
	/**
	 * Lists all tree nodes in the pre-order traversal sequence and applies an optional filter.
	 * 
	 * @param startingNode
	 * @param nodeFilter
	 * 		Only nodes which pass the filter are included in the returned list. Excluded nodes may
	 * 		have descendants which pass the filter and are included instead.
	 */
	public static final <T extends ITree<T>> Iterable<T> listFilter(T startingNode, Predicate<T> nodeFilter) {
		return new PreOrderIterable<>(startingNode, true, nodeFilter);
	}
	
	
	/**
	 * Lists all tree nodes of an inclusive subtree in the post-order traversal sequence.
	 * 
	 * @param root
	 */
	public static final <T extends ITree<T>> Iterable<T> listUp(T root) {
		return new PostOrderIterable<>(root);
	}
	

	/**
	 * Lists all the values of a tree node, including the node itself, in the pre-order traversal sequence.
	 * 
	 * @param node
	 */
	public static final <V> Iterable<V> listValues(Tree<V> node) {
		return listValues(node, true);
	}
	
	/**
	 * Lists all the values of a tree node in the pre-order traversal sequence.
	 * 
	 * @param node
	 * @param includeRoot
	 * 		Flag for including the tree root in the returned list
	 */
	public static final <V> Iterable<V> listValues(Tree<V> node, boolean includeRoot) {
		return Iterables.map(Trees.list(node, includeRoot), Tree::getValue);
	}
	
	
	/**
	 * Clones a tree node by creating new node objects for itself and all of its descendants.
	 * 
	 * @param root
	 * 		the root node of tree to clone
	 * @param factory
	 * 		a node factory
	 * 
	 * @return the cloned tree
	 */
	public static final <T extends ITree<T>, U extends IMutableTree<U>> U map(T root, Function<T, U> factory) {
		return mapFilter(root, factory, null);
	}
	
	/**
	 * Clones a tree node by creating new node objects for itself and all of its descendants.
	 * 
	 * @param parentChildFilter
	 * 		only nodes fulfilling this filter are cloned; an excluded node is skipped together with
	 * 		all of its descendants
	 * 
	 * @return the cloned tree
	 */
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>, U extends IMutableTree<U>> U mapFilter(T root, Function<T, U> factory,
			Predicate<T> parentChildFilter) {
		
		Traversal<T, U> traversal = new Traversal<>();
		
		// A factory that is an ITreeFunction gets the traversal, so it can read the clone parent
		// of the node being mapped through getParent. The context is cleared again after the loop.
		boolean isITreeFactory = factory instanceof ITreeFunction;
		if (isITreeFactory) {
			((ITreeFunction) factory).setContext(traversal);
		}
		
		traversal.stack.push(root);
		// A null parent marks the root: the node popped with it becomes the result. If the filter
		// rejects the root, null is returned.
		traversal.parentStack.push(null);
		
		U clone = null;
		while (!traversal.stack.isEmpty()) {
			T node = traversal.stack.pop();
			U parent = traversal.parentStack.pop();
			
			if (parentChildFilter != null && !parentChildFilter.test(node)) {
				continue;
			}
			traversal.parent = parent;
			U cloneNode = factory.apply(node);
			if (parent == null) {
				clone = cloneNode;
			}
			else parent.addChild(cloneNode);
			
			// Children are pushed in reverse, each paired with the clone of its parent, so clones
			// are attached in the original child order.
			for (int i = node.getNumChilds() - 1; i >= 0; i--) {
				T nodeChild = node.getChild(i);
				traversal.stack.push(nodeChild);
				traversal.parentStack.push(cloneNode);
			}
		}
		
		if (isITreeFactory) {
			((ITreeFunction<T, U>) factory).setContext(null);
		}
		return clone;
	}
	
	
	/**
	 * Finds a path from one tree node to a descendant.
	 * 
	 * @param ancestor
	 * 		the ancestor node
	 * @param descendant
	 * 		a descendant node
	 * 
	 * @return the path starting with the first node and ending in the second one;
	 * 		an empty array if the second node is not a descendant of the first one
	 */
	public static final <T extends ITree<T>> Array<T> pathFrom(T ancestor, T descendant) {
		// This is a depth-first walk with the current path kept on the stack, and lastKnownParent
		// holds the node handled in the previous step. If that node is the parent of the top, the
		// walk descends to the first child. If it is a child of the top, the walk moves to its
		// next sibling or pops. A leaf is seen twice and popped the second time.
		Array<T> path = new Array<>();
		path.push(ancestor);
		
		T lastKnownParent = null;
		while (!path.isEmpty()) {
			T node = path.peek();
			// Stopping here leaves exactly the chain from the ancestor to the descendant on the
			// stack.
			if (node == descendant) {
				break;
			}
			
			if (lastKnownParent == null || indexOfChild(lastKnownParent, node) >= 0) {
				if (node.hasChilds()) {
					path.push(node.getChild(0));
				}
			}
			else {
				int lastKnownParentIndex = indexOfChild(node, lastKnownParent);
				if (lastKnownParentIndex >= 0) {
					int nextSiblingIndex = lastKnownParentIndex + 1;
					if (nextSiblingIndex < node.getNumChilds()) {
						T nextSibling = node.getChild(nextSiblingIndex);
						path.push(nextSibling);
					}

					else {
						// no next sibling
						path.pop();
					}
				}
				else {
					// leaf node reached
					path.pop();
				}
			}
			lastKnownParent = node;
		}
		return path;
	}
	
	
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>, U> void visit(T tree, U value, BiFunction<T, U, U> f) {
		Array<T> s = new Array<>();
		Array<U> parentValues = new Array<>();
		
		s.push(tree);
		parentValues.push(value);
		while (!s.isEmpty()) {
			T n = s.pop();
			U parentValue = parentValues.pop();
			
			// The result of f becomes the parentValue handed to each child of n.
			U v = f.apply(n, parentValue);
			for (int i = n.getNumChilds() - 1; i >= 0; i--) {
				s.push(n.getChild(i));
				parentValues.push(v);
			}
		}
	}
	
	
	/**
	 * Processes the tree nodes in pre-order sequence, invoking the callback function given by {@code visitor}.
	 * The children of a node are only processed when the callback returns {@code true} for that node.
	 */
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>> void visit(T startNode, Predicate<T> visitor) {
		visitNodes(startNode, visitor, true);
	}
	
	
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>, U> void visitWithChildValues(T tree, U value, BiFunction<T, U, Map<T, U>> f) {
		Array<T> s = new Array<>();
		Array<U> parentValues = new Array<>();
		
		s.push(tree);
		parentValues.push(value);
		while (!s.isEmpty()) {
			T n = s.pop();
			U parentValue = parentValues.pop();
			Map<T, U> childValues = f.apply(n, parentValue);
			for (int i = n.getNumChilds() - 1; i >= 0; i--) {
				T nChild = n.getChild(i);
				s.push(nChild);
				// A child missing from the returned map receives null as its parent value.
				parentValues.push(childValues.get(nChild));
			}
		}
	}
	
	
	/**
	 * See description of {@link #visit(ITree, Predicate)}.
	 * 
	 * @param startNode
	 * 		the tree node whose children are processed
	 */
	public static final <T extends ITree<T>> void visitIgnoreRoot(T startNode, Predicate<? extends T> visitor) {
		visitNodes(startNode, visitor, false);
	}
	
	
	@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
	public static final <T extends ITree<T>> void visitLeafs(T startNode, Predicate<T> visitor) {
		// A start node without children is passed to the visitor directly as the only leaf.
		if (!startNode.hasChilds()) {
			visitor.test(startNode);
			return;
		}

		visitNodes(startNode, n -> testLeaf(visitor, n), true);
	}
	
	
	static final class PostOrderIterator<T extends ITree<T>> implements Iterator<T> {
		private final boolean includeRoot;
		private final Predicate<T> filter;

		private final T root;
		private final Array<T> stack;
		private T pending;
		private T previous;
		
		
		public PostOrderIterator(T tree) {
			root = tree;
			
			includeRoot = true;
			filter = null;
			
			stack = new Array<>();
			stack.push(tree);
		}
		
		
		@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
		@Override
		public final boolean hasNext() {
			T node;
			// This is the same walk as in pathFrom, but a node is emitted when it is popped, after
			// all of its children, which gives post-order.
			while (pending == null && !stack.isEmpty()) {
				node = stack.peek();
				
				if (previous == null || indexOfChild(previous, node) >= 0) {
					if (node.hasChilds()) {
						stack.push(node.getChild(0));
					}

					else {
						stack.pop();
						pending = node;
					}
				}
				else {
					int previousIndex = indexOfChild(node, previous);
					if (previousIndex >= 0) {
						int nextSiblingIndex = previousIndex + 1;
						if (nextSiblingIndex < node.getNumChilds()) {
							stack.push(node.getChild(nextSiblingIndex));
						}

						else {
							// no next sibling
							stack.pop();
							pending = node;
						}
					}
					else {
						// leaf node reached
						stack.pop();
						pending = node;
					}
				}
				previous = node;
			}
			return pending != null;
		}
		
		@Override
		public final T next() {
			// next depends on hasNext to fill pending, and hasNext does nothing more while pending
			// is set, so calling both is allowed.
			hasNext();
			T node = pending;
			pending = null;
			if (node == null) {
				throw new NoSuchElementException();
			}
			return node;
		}
	
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	static final class PostOrderIterable<T extends ITree<T>> implements Iterable<T> {
		private final T root;
		
		
		public PostOrderIterable(T root) {
			this.root = root;
		}
		
		
		@Override
		public final Iterator<T> iterator() {
			return new PostOrderIterator<>(root);
		}
	}
	
	
	/**
	 * Iterating of the nodes of a tree in the pre-order sequence.
	 */
	static final class PreOrderIterator<T extends ITree<T>> implements Iterator<T> {
		private final boolean includeRoot;
		private final Predicate<T> filter;

		private final T root;
		private final Array<T> stack;
		private T next;
		private T previous;
		
		
		public PreOrderIterator(T tree, boolean includeRoot, Predicate<T> filter) {
			root = tree;
			
			this.includeRoot = includeRoot;
			this.filter = filter;
			
			stack = new Array<>();
			stack.push(tree);
		}
		

		@SuppressWarnings("unchecked") // reason: cast to 'T' and reinterpretation of generic definition
		@Override
		public final boolean hasNext() {
			T node;
			while (next == null) {
				// Children of the previously popped node are pushed lazily on the following call.
				// This happens even when that node failed the filter, so descendants of rejected
				// nodes are still visited.
				if (previous != null) {
					for (int i = previous.getNumChilds() - 1; i >= 0; i--) {
						node = previous.getChild(i);
						stack.push(node);
					}
					previous = null;
				}
				if (stack.isEmpty()) {
					break;
				}
				node = stack.pop();
				// the root is skipped unless it is included
				if (includeRoot || node != root) {
					if (filter == null || filter.test(node)) {
						next = node;
					}
				}
				previous = node;
			}
			return next != null;
		}
		
		@Override
		public final T next() {
			// hasNext does nothing more while next is set, so calling both hasNext and next does
			// not skip nodes.
			hasNext();
			T node = next;
			next = null;
			if (node == null) {
				throw new NoSuchElementException();
			}
			return node;
		}
	
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}
	}

	static final class PreOrderIterable<T extends ITree<T>> implements Iterable<T> {
		private final T root;
		private final boolean includeRoot;
		private final Predicate<T> filter;
		
		
		public PreOrderIterable(T root, boolean includeRoot, Predicate<T> filter) {
			this.root = root;
			this.includeRoot = includeRoot;
			this.filter = filter;
		}
		
		
		@Override
		public final Iterator<T> iterator() {
			return new PreOrderIterator<>(root, includeRoot, filter);
		}
	}
}
