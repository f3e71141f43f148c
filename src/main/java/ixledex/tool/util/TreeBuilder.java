/*
 * Builds a Tree in which directory nodes are String path segments split on '/' or '\' and leaves
 * hold the registered values. Subclasses provide update and the matching rule that getNode uses.
 * The static helpers resolve a path to a node, insert values while creating any missing
 * directories (optionally in sorted order), and rebuild a path string between two nodes.
 */
package ixledex.tool.util;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collections;
import java.util.StringTokenizer;

public abstract class TreeBuilder {
	protected final Tree<Object> tree;

	protected TreeBuilder() {
		this(null);
	}

	protected TreeBuilder(Object root) {
		tree = new Tree<Object>(root);
	}

	public final Tree<Object> get() {
		return tree;
	}

	public final Tree<Object> getNode(Object value) {
		return Trees.find(tree, (Tree<Object> t) -> valueIsSearch(t.get(), value));
	}

	public static Tree<Object> getNodeDir(Tree<Object> tree, String path) {
		if (path == null)
			return null;

		// StringTokenizer drops empty segments, so "/a//b" and "a/b" both resolve to [a, b].
		String[] split = split(path, "/\\");
		for (int i = 0; i < split.length; i++) {
			// A missing segment ends the walk, giving null.
			if (tree == null)
				break;
			tree = get(tree, split[i]);
		}

		return tree;
	}

	private static Tree<Object> get(Tree<Object> tree, String value) {
		for (int i = 0; i < tree.getNumChilds(); i++) {
			Tree<Object> t = tree.getChild(i);
			Object obj = t.get();
			// Only String directory nodes match; a leaf whose value looks the same is ignored.
			if (obj instanceof String) {
				if (obj.equals(value))
					return t;
			}
		}
		return null;
	}

	protected static <T extends Comparable<? super T>> void buildTree(Tree<Object> tree, Array<T> values,
			boolean sort) {
		Collections.sort(values);
		tree.removeChilds();

		// The first pass creates every directory, and leaves are attached only in the second pass,
		// once all directories exist.
		for (Object p : values)
			registerTree(tree, p, false, false, sort);

		for (Object p : values)
			registerTree(tree, p, true, false, sort);
	}

	protected static synchronized <T> Tree<Object> registerTree(Tree<Object> tree, T value, boolean leaf, boolean last,
			boolean sort) {
		return registerTree(tree, new Tree<T>(value), leaf, last, sort);
	}

	// Returns the parent of the first newly created directory node, otherwise the node the leaf was added to.
	protected static synchronized <T> Tree<Object> registerTree(Tree<Object> tree, Tree<T> value, boolean leaf,
			boolean last, boolean sort) {
		Tree<Object> res = null;
		final boolean[] added = new boolean[1];
		String[] split = split(value.get().toString(), "/\\");
		// With last false the final segment names the leaf: "a/b/c" creates a and b and adds the
		// leaf under b, while last true also creates a directory "c".
		int end = last ? split.length : split.length - 1;
		for (int i = 0; i < end; i++) {
			Tree<Object> child = getOrCreate(tree, split[i], sort, added);
			// res records the parent of the first directory created, which lets a caller know
			// where the tree changed.
			if (res == null && added[0])
				res = tree;
			tree = child;
		}
		if (leaf) {
			tree.addChild((Tree) value);
			if (res == null)
				res = tree;
		}
		return res;
	}

	private static Tree<Object> getOrCreate(Tree<Object> tree, String value, boolean sort, boolean[] added) {
		int index = 0;
		for (int i = 0; i < tree.getNumChilds(); i++) {
			Tree<Object> t = tree.getChild(i);
			Object obj = t.get();
			if (obj instanceof String) {
				// index ends just after the last smaller String child: for children "a", "c" and
				// value "b", index is 1.
				int comp = ((String) obj).compareTo(value);
				if (comp == 0)
					return t;
				if (comp < 0)
					index = i + 1;
			}
		}
		// Without sort, new directories are appended after all existing children.
		if (!sort)
			index = tree.getNumChilds();
		added[0] = true;
		Tree<Object> t = new Tree<Object>(value);
		tree.addChild(t, index);
		return t;
	}

	private static String[] split(String str, String delim) {
		StringTokenizer tok = new StringTokenizer(str, delim);
		String[] split = new String[tok.countTokens()];
		for (int i = 0; i < split.length; i++)
			split[i] = tok.nextToken();
		return split;
	}

	protected static String lastNodeDir(String path) {
		String[] split = split(path, "/\\");
		// A path with no segments, such as "/", throws ArrayIndexOutOfBoundsException.
		return split[split.length - 1];
	}

	public static String getPathToRoot(Tree<Object> tree, Tree<Object> other) {
		Array<Tree<Object>> path = tree.getPathTo(other);
		if (path == null)
			return null;
		int sz = path.size();
		for (int i = 0; i < sz; i++) {
			Tree<Object> t = path.get(i);
			// Only the nodes after other are joined: for a path root, "a", "b" with other as root,
			// the result is "/a/b/". A non-String node found before other yields null.
			if (t == other) {
				String res = "/";
				i++;
				for (; i < sz; i++)
					res += path.get(i).get() + "/";
				return res;
			}
			if (!(t.get() instanceof String))
				break;
		}
		return null;
	}

	public abstract Tree<Object> update();

	protected abstract boolean valueIsSearch(Object value, Object search);
}
