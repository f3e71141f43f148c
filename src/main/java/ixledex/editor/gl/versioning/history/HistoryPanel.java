/*
 * Panel showing the project's version history as a three-column tree table, plus the current
 * revision. The project notifier triggers rebuilds when the history graph, current version or tags
 * change. The sort combo picks one of four builders, which turn the repository's version tree or
 * tag list into a tree of HistoryNode entries. While the panel is minimized, rebuilds are
 * postponed through the dirty flag and run when it is restored. widgetAutoInit binds the widgets
 * and takes the popup from the tree, and init must follow it to connect the tool, popup and
 * project listener.
 */
package ixledex.editor.gl.versioning.history;

import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.version.DateID;
import ixledex.editor.version.Repository;
import ixledex.editor.version.Revision;
import ixledex.editor.version.Version;
import ixledex.editor.version.VersionTag;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.ui.widget.MinimizeListener;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.TreeTableModel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jgit.lib.PersonIdent;

@WidgetXml("/ixledex/editor/gl/versioning/history/history-panel.ui.xml")
public class HistoryPanel extends Panel implements MinimizeListener, Notifier.IProjectListener {

    @BindToName("history-curVersionLabel")
    private Label curVersionLabel;
    @BindToName("history-sort")
    private ComboBox<HistoryFilter> sort;
    @BindToName("history-curVersion")
    private TextField curVersion;
    /**
     * Package-private so HistoryPopup can read the selected node from it.
     */
    @BindToName("history-tree")
    TreeTable<HistoryNode> tree;

    @BindToName("history-deleteUnsaved")
    private CheckBox deleteUncommited;
    @BindToName("history-deleteUnsavedNow")
    private Label deleteUncommitedNow;
    @BindToName("history-delete")
    private Label delete;

    private WorldEditorModule tool;
    /**
     * Set when a rebuild was skipped while minimized, and cleared at the start of
     * updateHistoryNow.
     */
    private boolean dirty;
    private boolean minimized;
    /**
     * Assigned in widgetAutoInit from the tree's menu popup. init calls popup.init, so binding
     * must happen first.
     */
    private HistoryPopup popup;

    public HistoryPanel() {
    }

    public final void init(WorldEditorModule tool) {
        this.tool = tool;
        this.popup.init(tool, this);
        tool.getNotifier().addProjectListener(this);
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
        // Each handled state maps to one refresh. Any other state is ignored.
        switch (state) {
        case HistoryGraph:
            updateHistory();

            break;
        case HistoryCurrentVersion:
            updateVersion();

            break;
        case HistoryTags:
            // Tag changes only affect the tag view. The other views list versions and are left as
            // they are.
            if (sort.getSelectedElement() == HistoryFilter.sortByTag) {
                updateHistory();
            }

            break;
        default:
            break;
        }
    }

    @Override
    public void onMinimizeChanged(boolean minimized) {
        this.minimized = minimized;

        // Restoring the panel catches up on a rebuild that was postponed while it was minimized.
        if (!minimized && dirty) {
            updateHistoryNow();
        }
    }

    private void updateVersion() {
        Project project = tool.getProject();
        // With no project, the version field ends up empty and the delete label is disabled.
        String txt = "";
        if (project != null) {
            Revision revision = project.getVersioning().getRevision();
            txt = revision.toString();
            
            boolean isCommit = revision.isCommit();
            // Deleting history is enabled only when the current revision is a commit. Otherwise
            // the label switches to the text asking the user to save first.
            delete.setEnabled(isCommit);
            delete.setTextObject(isCommit ? WorldEditorTxt.deleteHistory : WorldEditorTxt.deleteHistoryMustSave);
        } else {
            delete.setEnabled(false);
            delete.setTextObject(WorldEditorTxt.deleteHistory);
        }
        this.curVersion.setText(txt);
    }

    private void updateHistory() {
        if (minimized) {
            // Empties the tree at once so stale history is not kept while hidden, and marks it for
            // a rebuild on restore.
            dirty = true;
            this.tree.set(null, null);
        } else {
            updateHistoryNow();
        }
    }

    private void updateHistoryNow() {
        // Cleared first, so even the no-project early return counts as a completed refresh.
        dirty = false;

        Project project = tool.getProject();
        // The whole panel is disabled while no project is open.
        setEnabled(project != null);
        if (project == null) {
            this.tree.set(null, null);
            return;
        }

        Repository repo = project.getRepository();

        Tree<HistoryNode> tree;

        switch (this.sort.getSelectedElement()) {
        // default shares the sortInTree branch, so any value not listed also gets the graph view.
        default:
        case sortInTree:
            tree = sortInTree(repo.getVersions());
            break;

        case sortByVersion:
            tree = sortByVersion(repo.getVersions());
            break;

        case sortByDate:
            tree = sortByDate(repo.getVersions());
            break;

        case sortByTag:
            tree = sortByTag(repo.getTags());
            break;
        }

        // Re-read from the project settings on every rebuild, so the checkbox matches the project
        // now open.
        this.deleteUncommited.setSelected(project.getSettings().isDeleteSnapshotBranchOnSave());

        // Read-only model whose columns are the label, the version's date id, and the committer
        // name. setElement throws because isElementEditable returns false for every cell.
        TreeTableModel<HistoryNode> model = new TreeTableModel<HistoryNode>() {

            @Override
            public int getNumColumns() {
                return 3;
            }

            @Override
            public void setElement(int depth, int column, String text) {
                throw new IllegalStateException();
            }

            @Override
            public Object getElement(int depth, int column, HistoryNode element) {
                switch (column) {
                case 0:
                    return element.toString();

                case 1:
                    // Group and root nodes have no version, so their date and committer cells stay
                    // empty.
                    return element.version != null ? element.version.getDateId().toString() : null;

                case 2:
                    if (element.version != null) {
                        PersonIdent ident = element.version.getPersonIdent();
                        if (ident != null) {
                            return ident.getName();
                        }
                    }
                    return null;
                }
                return null;
            }

            @Override
            public Object getTitle(int column) {
                switch (column) {
                case 0:
                    return WorldEditorTxt.version;

                case 1:
                    return WorldEditorTxt.date;

                case 2:
                    return WorldEditorTxt.committer;

                default:
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public boolean isElementEditable(int depth, int column) {
                return false;
            }

            @Override
            public Object getTooltip(int depth, int column, HistoryNode element) {
                switch (column) {
                case 0:
                case 1:
                    // Tag nodes carry their tag message as the tooltip for the first two columns.
                    // Version nodes without a tooltip fall back to the Version object itself.
                    if (element.tooltip != null) {
                        return element.tooltip;

                    } else if (element.version != null) {
                        return element.version;
                    }
                    return null;

                case 2:
                    if (element.version != null) {
                        // The committer column's tooltip is the identity's e-mail address, when
                        // the version has one.
                        PersonIdent ident = element.version.getPersonIdent();
                        if (ident != null) {
                            return ident.getEmailAddress();
                        }
                    }
                    return null;
                }
                return null;
            }
        };

        this.tree.set(tree, model);
    }

    /**
     * Builds a tree that follows the version graph but only nests at branch points. Trees.visit
     * walks versionTree, and each call receives the Tuple returned for its parent. The seed Tuple
     * has no parent version and targets the empty root node.
     */
    private Tree<HistoryNode> sortInTree(Tree<Version> versionTree) {
        Tree<HistoryNode> historyTree = new Tree<>(new HistoryNode(""));

        Trees.visit(versionTree, Tuple.<Tree<Version>, Tree<HistoryNode>>of(null, historyTree), (curVersions, historyNode) -> {
            return sortInTree(curVersions, historyNode.first, historyNode.second);
        });
        return historyTree;
    }

    /**
     * Attaches this version under historyNode, then decides where its children go. They go under
     * the new node if the parent had more than one child or this version itself has more than one;
     * otherwise they go under the same historyNode. For A→B→{C,D}: A and B sit under the root, C
     * and D sit under B, and C's descendants nest under C because its parent forked.
     */
    private Tuple<Tree<Version>, Tree<HistoryNode>> sortInTree(Tree<Version> curVersions, Tree<Version> parentVersions, Tree<HistoryNode> historyNode) {
        Version curVersion = curVersions.get();
        Tree<HistoryNode> treeNode = historyNode.connect(new HistoryNode(curVersion));
        // The first element, curVersions, becomes parentVersions when the children are visited.
        return Tuple.of(curVersions, (parentVersions != null && parentVersions.getNumChilds() > 1) || curVersions.getNumChilds() > 1 ? treeNode : historyNode);
    }

    /**
     * Groups versions into "N.x.x" nodes by repository version, newest repository first, and
     * splits each group by commit number. For example, repository ids 0 and 2 give an array of
     * size 3 whose slot 1 has no group and is skipped below.
     */
    private Tree<HistoryNode> sortByVersion(Tree<Version> versionTree) {
        Tree<HistoryNode> repoSorted = new Tree<>(new HistoryNode(""));

        Array<Tree<HistoryNode>> repos = new Array<>();
        for (Version node : Trees.listValues(versionTree)) {
            int repo = node.getRevisionId().getRepositoryVersion();
            // Grows the array so index repo exists. The null check below creates the group the
            // first time a slot is used.
            if (repos.size() < repo + 1) {
                repos.setSize(repo + 1);
            }

            if (repos.get(repo) == null) {
                repos.set(repo, new Tree<>(new HistoryNode(repo + ".x.x")));
            }
            repos.get(repo).connect(new HistoryNode(node));
        }
        for (int repo = repos.size() - 1; repo >= 0; repo--) {
            Tree<HistoryNode> vvx = repos.get(repo);

            if (vvx != null) {
                sortCommits(vvx);
                repoSorted.addChild(vvx);
            }
        }
        // With only one repository group, its commit groups, or its versions, move up to the top
        // level.
        cleanEmptyNodes(repoSorted);
        return repoSorted;
    }

    /**
     * Empties commitsSorted, regroups the removed version nodes under "R.C.x" nodes by commit
     * number, and re-adds the groups from highest commit down. Each removed child must hold a
     * version, since its revision id is read.
     */
    private void sortCommits(Tree<HistoryNode> commitsSorted) {
        Array<Tree<HistoryNode>> nonCommitted = new Array<>();
        while (commitsSorted.hasChilds()) {
            nonCommitted.add(commitsSorted.remove(0));
        }

        Array<Tree<HistoryNode>> commits = new Array<>();
        for (Tree<HistoryNode> treeNode : nonCommitted) {

            Version version = treeNode.get().version;
            int commit = version.getRevisionId().getCommitVersion();
            if (commits.size() < commit + 1) {
                commits.setSize(commit + 1);
            }

            if (commits.get(commit) == null) {
                commits.set(commit, new Tree<>(new HistoryNode(version.getRevisionId().getRepositoryVersion() + "." + commit + ".x")));
            }
            // Within a commit group, versions keep the order in which they were removed.
            commits.get(commit).addChild(treeNode);
        }
        for (int commit = commits.size() - 1; commit >= 0; commit--) {
            Tree<HistoryNode> commitNode = commits.get(commit);

            if (commitNode != null) {
                commitsSorted.addChild(commitNode);
            }
        }

    }

    /**
     * Sorts every version into today, yesterday, this month or older, in that priority, so a date
     * from yesterday never lands in this month. Each group is sorted newest first, and empty
     * groups are left out of the root.
     */
    private Tree<HistoryNode> sortByDate(Tree<Version> versionTree) {
        Tree<HistoryNode> today = new Tree<>(new HistoryNode(WorldEditorTxt.today.get()));
        Tree<HistoryNode> yesterday = new Tree<>(new HistoryNode(WorldEditorTxt.yesterday.get()));
        Tree<HistoryNode> currentMonth = new Tree<>(new HistoryNode(WorldEditorTxt.thisMonth.get()));
        Tree<HistoryNode> older = new Tree<>(new HistoryNode(WorldEditorTxt.olderThanThisMonth.get()));

        // Taken once, so every version is compared against the same moment.
        DateID now = new DateID();
        for (Version node : Trees.listValues(versionTree)) {
            DateID date = node.getDateId();
            HistoryNode hn = new HistoryNode(node);

            if (date.isSameDay(now)) {
                today.connect(hn);
            } else if (date.isPreviousDay(now)) {
                yesterday.connect(hn);
            } else if (date.isSameMonth(now)) {
                currentMonth.connect(hn);
            } else {
                older.connect(hn);
            }
        }

        Tree<HistoryNode> root = new Tree<>(new HistoryNode(""));
        if (today.hasChilds()) {
            sortByDateDecr(today.getChilds());
            root.addChild(today);
        }
        if (yesterday.hasChilds()) {
            sortByDateDecr(yesterday.getChilds());
            root.addChild(yesterday);
        }
        if (currentMonth.hasChilds()) {
            sortByDateDecr(currentMonth.getChilds());
            root.addChild(currentMonth);
        }
        if (older.hasChilds()) {
            sortByDateDecr(older.getChilds());
            root.addChild(older);
        }
        return root;
    }

    /**
     * Swapping the operands reverses Version's natural ordering.
     */
    private void sortByDateDecr(Array<Tree<HistoryNode>> childs) {
        childs.sort((a, b) -> {
            Version aVersion = a.get().version;
            Version bVersion = b.get().version;

            return bVersion.compareTo(aVersion);
        });
    }

    /**
     * While tree has exactly one child and that child has no version, replaces the child with its
     * own children. For example, root→"0.x.x"→"0.3.x"→versions collapses to root→versions. It
     * stops when it reaches a real version or when there are zero or several children.
     */
    private void cleanEmptyNodes(Tree<HistoryNode> tree) {
        while (tree.getNumChilds() == 1) {
            Tree<HistoryNode> child = tree.getChild(0);
            if (child.get().version != null) {
                // Not just an empty node
                break;
            }
            tree.remove(0);
            for (Tree<HistoryNode> c : child.getChilds()) {
                tree.addChild(c);
            }
        }
    }

    /**
     * Lists tags as flat children of the root, in reverse of their natural sort order. Each is
     * labelled "tag [revision]" and carries the tag message as its tooltip.
     */
    private Tree<HistoryNode> sortByTag(Collection<VersionTag> tagList) {
        Array<VersionTag> tags = new Array<>();
        tags.addAll(tagList);
        Collections.sort(tags);

        // Reached only from updateHistoryNow after its no-project return, so a project exists
        // here.
        Repository repo = tool.getProject().getRepository();

        Tree<HistoryNode> tree = new Tree<>(new HistoryNode(""));
        for (int i = tags.size() - 1; i >= 0; --i) {
            VersionTag t = tags.get(i);

            String text = t.tag + " [" + t.version.getRevisionId().toDisplayString() + "]";

            HistoryNode node = new HistoryNode(text, t.version);
            node.tooltip = repo.getTagMessage(t.tag);
            Tree<HistoryNode> childNode = new Tree<>(node);
            tree.addChild(childNode);
        }
        return tree;
    }

    /**
     * The constant order is the order passed to the sort combo, and toString returns each
     * constant's localized label.
     */
    enum HistoryFilter {
        sortInTree(WorldEditorTxt.sortInTree), sortByVersion(WorldEditorTxt.sortByVersion), sortByDate(WorldEditorTxt.sortByDate), sortByTag(WorldEditorTxt.sortByTag);

        private final LangString display;

        HistoryFilter(LangString display) {
            this.display = display;
        }

        @Override
        public String toString() {
            return display.toString();
        }
    }

    /**
     * One entry of the displayed tree. It is either a text-only root or group node, whose version
     * is null, or a version entry labelled by default with the revision's display id.
     */
    class HistoryNode {
        final String string;
        final Version version;
        String tooltip; // optional
        HistoryNode parent;

        HistoryNode(String text) {
            this.string = text;
            this.version = null;
        }

        HistoryNode(Version version) {
            this.string = version.getRevisionId().toDisplayString();
            this.version = version;
        }

        HistoryNode(String text, Version version) {
            this.string = text;
            this.version = version;
        }

        /**
         * Returns false for group nodes or when no current revision exists. A project must be
         * open, since getProject() is dereferenced.
         */
        public final boolean isCurrentVersion() {
            Revision curVersion = HistoryPanel.this.tool.getProject().getVersioning().getRevision();
            return version != null && curVersion != null ? curVersion.isIdentical(version) : false;
        }

        @Override
        public String toString() {
            return string != null ? string : super.toString();
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // The tree's menu popup is cast to HistoryPopup, which is the type init later relies on.
        popup = (HistoryPopup) tree.getMenuPopup();

        this.curVersionLabel.setTextObject(WorldEditorTxt.currentVersion);
        this.deleteUncommited.setTextObject(WorldEditorTxt.deleteUncommited);
        this.deleteUncommitedNow.setTextObject(WorldEditorTxt.deleteUncommitedNow);
        this.delete.setTextObject(WorldEditorTxt.deleteHistory);

        this.sort.setElements(HistoryFilter.values());
        // Changing the sort rebuilds the tree now, or postpones the rebuild while the panel is
        // minimized.
        this.sort.addChangeListener(e -> {
            this.updateHistory();
        });

        this.deleteUncommited.addChangeListener(e -> {
            Project project = tool.getProject();
            if (project != null) {
                // The setting is written only while a project is open and only when the checkbox
                // reports isValueAdjusting.
                if (this.deleteUncommited.isValueAdjusting()) {
                    project.getSettings().setDeleteSnapshotBranchOnSave(this.deleteUncommited.isSelected());
                }
            }
        });
        this.deleteUncommitedNow.addActionListener(e -> {
            tool.getActions().deleteSnapshotsNow();
        });
        this.delete.addActionListener(e -> {
            tool.getActions().clearHistory();
        });

    }

}
