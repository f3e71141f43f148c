package com.ixledex.util;

import java.util.Objects;
import java.util.function.Function;

public class Tree<T> implements IMutableTree<Tree<T>> {
	private final Array<Tree<T>> children = new Array<>(1);
	
	private final T value;
	
	
	public Tree(T value) {
		this.value = value;
	}
	
	
	private static Tree mapValueNode(Function f, Tree n) {
		return new Tree(f.apply(n.get()));
	}
	
	/**
	 * Note the argument order: this is true if c is the parent of n.
	 */
	private static boolean hasChildNode(Tree n, Tree c) {
		return c.children.contains(n);
	}

	
	@Override
	public final void addChild(Tree<T> child) {
		addChild(child, children.size());
	}
	
	public final void addChild(Tree<T> child, int index) {
		children.add(index, child);
	}
	
	
	/**
	 * Matches a child by identity (==), not equals, and searches direct children only. A new child
	 * is appended when none matches.
	 */
	public final Tree<T> connect(T value) {
		for (int i = 0; i < children.size(); i++) {
			Tree c = children.get(i);
			if (c.value == value) {
				return c;
			}
		}
		
		Tree child = new Tree(value);
		addChild(child);
		return child;
	}
	
	
	/**
	 * A node counts as contained only if it has a parent inside this subtree, so this node itself
	 * is never contained.
	 */
	public final boolean contains(Tree<T> node) {
		return findParent(node) != null;
	}
	
	
	/**
	 * Searches this subtree in pre-order for the node whose children list the given node. Returns
	 * null for this node itself or for a node not below it.
	 */
	public final <A extends T,B extends A> Tree<A> findParent(Tree<B> node) {
		return (Tree<A>) Trees.find(this, n -> hasChildNode(node, n));
	}
	
	
	public final T get() {
		return value;
	}
	
	@Override
	public final Tree<T> getChild(int index) {
		return children.get(index);
	}
	
	/**
	 * Returns the live child list, so changes to it change this node.
	 */
	public final Array<Tree<T>> getChilds() {
		return children;
	}
	
	@Override
	public final int getNumChilds() {
		return children.size();
	}
	
	
	/**
	 * Constructs a path from an ancestor down to this node.
	 * 
	 * @param ancestor
	 * 		the ancestor node on the path
	 * 
	 * @return the path starting with the ancestor and ending in this node;
	 * 		{@code null} if this node is not found below the ancestor
	 */
	public final Array<Tree<T>> getPathTo(Tree<? super T> ancestor) {
		Array<Tree<T>> path = new Array<>();
		path.add(this);
		
		Tree<T> node = this;
		// Each pass climbs one level by searching again from the ancestor, so the cost grows with
		// depth times subtree size.
		while (node != ancestor) {
			Tree<? super T> parent = ancestor.findParent(node);
			if (parent == null) {
				break;
			}
			
			path.add(0, (Tree) parent);
			node = (Tree<T>) parent;
		}
		if (node != ancestor) {
			return null; // no path found
		}
		else return path;
	}
	
	public T getValue() {
		return value;
	}
	
	
	/**
	 * Tells if this node has no children.
	 * 
	 * @return {@code true} if this node has no children; {@code false} if it has at least one
	 */
	public final boolean isEmpty() {
		return children.isEmpty();
	}
	
	
	public final <R> Tree<R> map(Function<T, R> f) {
		return Trees.map(this, n -> mapValueNode(f, n));
	}
	
	
	/**
	 * Rearranges the tree by detaching the node holding {@code target} and attaching it as a child of the node
	 * holding {@code newParent}.
	 * 
	 * @param newParent
	 * 		the value of the node which becomes the new parent
	 * @param target
	 * 		the value of the node which is moved
	 * 
	 * @return {@code true} if the node was moved;
	 * 		{@code false} if a node was not found, both values belong to the same node, the new parent
	 * 		lies below the moved node or the moved node could not be detached
	 */
	public final boolean reconnect(T newParent, T target) {
		Tree<T> node = Trees.findValue(this, newParent);
		Tree<T> targetNode = Trees.findValue(this, target);
		// A new parent lying below the moved node is refused, because attaching there would form a
		// cycle.
		if (node == null || targetNode == null || node == targetNode ||
				targetNode.contains(node)) {
			return false;
		}
		// The root of this tree has no parent here, so it can never be moved.
		if (removeNode(targetNode) == null) {
			return false; // target node has no parent in this tree
		}
		
		node.addChild(targetNode);
		return true;
	}
	
	
	public final Tree<T> remove(int index) {
		return children.remove(index);
	}
	
	
	public final void removeChilds() {
		children.clear();
	}
	
	
	/**
	 * Disconnects the link to the given node and returns its parent node.
	 * 
	 * @param node
	 * 		a child node which is contained by this node or one of its descendants
	 * 
	 * @return the previous parent of the node; {@code null} if {@code node} is not a descendant
	 * 		of this node
	 */
	public final <PT extends T> Tree<PT> removeNode(Tree<PT> node) {
		Tree<PT> parent = findParent(node);
		if (parent != null) {
			parent.children.remove(node);
		}
		return parent;
	}
	
	@Override
	public final String toString() {
		return Objects.toString(value);
	}
}
