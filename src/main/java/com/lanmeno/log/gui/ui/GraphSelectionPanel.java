/*
 * Tree of the graphs from the log files in the current LogFilesModel, shaped by the active
 * GraphsSelectorModel mode. In ALL and SCRATCHPAD mode, graphs are grouped under category nodes
 * with "category.graph" number tags; in FAVORITES mode, there is a flat list built by looking up
 * each favorite graph ID in every log file. The tree is rebuilt through updateModel when the
 * LogFilesModel lookup result changes or when the favorites, selector or scratchpad model fires.
 * Holding Alt shows the number tags temporarily and releasing it hides them, and a popup menu
 * switches modes and toggles enumeration.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.FavoriteGraphsModel;
import com.lanmeno.log.gui.model.GraphsSelectorModel;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.ui.nodes.GraphNode;
import com.lanmeno.log.gui.ui.nodes.Node;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

@SuppressWarnings("serial")
public final class GraphSelectionPanel extends SelectionPanel<GraphNode> {

    /**
     * The Context lookup result for LogFilesModel; its listener refreshes logFilesModel and
     * schedules a rebuild.
     */
    private final Lookup.Result<LogFilesModel> lookupResult;
    private LogFilesModel logFilesModel = null;

    /**
     * True only while Alt is held. renderTags combines it with the enumeration setting of the
     * selector model.
     */
    private boolean enumerateGraphs = false;

    public GraphSelectionPanel() {
        lookupResult = Context.lookupResult(LogFilesModel.class);
        LookupListenerImpl l = new LookupListenerImpl();
        lookupResult.addLookupListener(l);
        // An initial call reads the current LogFilesModel and schedules the first build of the
        // tree.
        l.resultChanged(null);

        // Any change to the favorites, selector mode or scratchpad rebuilds the whole tree.
        FavoriteGraphsModel.getModel().addChangeListener(e -> {
            updateModel();
        });
        GraphsSelectorModel.getModel().addChangeListener(e -> {
            updateModel();
        });
        ScratchpadModel.getModel().addChangeListener(e -> {
            updateModel();
        });

        final ShowEnumerationAction showEnumerationAction = new ShowEnumerationAction(true);
        final ShowEnumerationAction hideEnumerationAction = new ShowEnumerationAction(false);

        // Releasing Alt hides the tags; this release is handled here by the key listener rather
        // than through the input map below.
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ALT) {
                    hideEnumerationAction.actionPerformed(null);
                }
            }
        });

        InputMap im = tree.getInputMap();
        ActionMap am = tree.getActionMap();

        // Pressing Alt, which carries ALT_DOWN_MASK, triggers showEnumeration on key press
        // (onKeyRelease false).
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK, false), "showEnumeration");
        am.put("showEnumeration", showEnumerationAction);
        am.put("hideEnumeration", hideEnumerationAction);

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // The popup check runs on both press and release because Swing platforms differ on
                // which of the two reports isPopupTrigger.
                ViewsNavigationPanel.processNavigationMouseListener(mouseEvent);
                handleContextMenu(mouseEvent);
            }

            @Override
            public void mouseReleased(MouseEvent mouseEvent) {
                handleContextMenu(mouseEvent);
            }

            private void handleContextMenu(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    JPopupMenu contextMenu = new JPopupMenu();
                    contextMenu.add(GraphsSelectorModel.allGraphs);
                    contextMenu.add(GraphsSelectorModel.favoriteGraphs);
                    contextMenu.add(GraphsSelectorModel.scratchpad);
                    contextMenu.add(new JSeparator());
                    contextMenu.add(GraphsSelectorModel.enumerateGraphsAction.getMenuPresenter());
                    contextMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
     }

    @Override
    protected void updateModel() {
        super.updateModel();

        // After a rebuild the panel takes the first log file's lookup; a null model or empty file
        // list leaves the previous lookup in place.
        if (logFilesModel != null && !logFilesModel.getLogFiles().isEmpty()) {
            setLookup(logFilesModel.getLogFiles().get(0).getLookup());
        }
    }

    public void setActiveLogFile(LogModel logModel) {
        // Switches the panel lookup to the LogFile held in the given model's lookup.
        setLookup(logModel.lookup(LogFile.class).getLookup());
    }

    /**
     * Sends nodeChanged for every descendant, recursing into non-leaf nodes, so rows are
     * re-rendered with the new tag setting without rebuilding the tree.
     */
    private void updateNodes(TreeNode node) {
        for(int i = 0; i < node.getChildCount(); i++) {
            TreeNode n = node.getChildAt(i);
            ((DefaultTreeModel )tree.getModel()).nodeChanged(n);
            if (!n.isLeaf()) {
                updateNodes(n);
            }
        }
    }

    @Override
    protected boolean renderTags() {
        return GraphsSelectorModel.getModel().isEnumerationEnabled() || enumerateGraphs;
    }

    @Override
    protected boolean renderScratchpadSelected() {
        return GraphsSelectorModel.getModel().getActiveMode() == GraphsSelectorModel.Mode.SCRATCHPAD;
    }

    @Override
    protected TreeNode createRootNode() {
        GraphsSelectorModel.Mode activeMode = GraphsSelectorModel.getModel().getActiveMode();

        // With no active mode the tree has just an empty root.
        if (activeMode == null) {
            return new DefaultMutableTreeNode();
        }

        switch (activeMode) {
            case ALL:
            case SCRATCHPAD:
                return createAllGraphsRootNode();
            case FAVORITES:
                return createFavoriteGraphsRootNode();
            default:
                // Any mode not listed above is treated as an internal error.
                throw new InternalError();
        }
    }

    @Override
    protected int getRowXOffset(int row, int depth) {
        GraphsSelectorModel.Mode mode = GraphsSelectorModel.getModel().getActiveMode();
        // For a non-FAVORITES mode, depths 0–1 return -1 and deeper rows return 10; in FAVORITES
        // mode, depth 0 returns -1 and deeper rows return 4. For example, in ALL mode a category
        // row at depth 1 gets -1 and a graph row at depth 2 gets 10.
        int fixedFromDepth = mode != GraphsSelectorModel.Mode.FAVORITES ? 2 : 1;
        int fixedX = mode != GraphsSelectorModel.Mode.FAVORITES ? 10 : 4;
        return depth < fixedFromDepth ? -1 : fixedX;
    }

    private TreeNode createFavoriteGraphsRootNode() {
        if (logFilesModel == null) {
            return new DefaultMutableTreeNode();
        }

        List<Node> nodes = new ArrayList<>();
        List<Integer> favoriteGraphs = FavoriteGraphsModel.getModel().getGraphs();
        // For each favorite ID in order, every log file whose PlotData has both a name and a
        // definition for it adds a node, so one ID can yield several nodes. Favorite nodes carry
        // no number tag.
        favoriteGraphs.forEach(id -> {
            List<LogFile> logFiles = logFilesModel.getLogFiles();
            for (LogFile logFile : logFiles) {
                PlotData data = logFile.getLookup().lookup(PlotData.class);
                if (data == null) {
                    continue;
                }

                String name = data.getGraphNameByID(id);
                GraphDefinition definition = data.getGraphDefinitionByID(id);

                if (name != null && definition != null) {
                    nodes.add(new GraphNode(logFile, name, definition, null));
                }
            }
        });
        // Each GraphNode in the array becomes a direct child of the root.
        return new JTree.DynamicUtilTreeNode("Root", nodes.toArray());
    }

    private TreeNode createAllGraphsRootNode() {
        if (logFilesModel == null) {
            return new DefaultMutableTreeNode();
        }

        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);

        List<LogFile> logFiles = logFilesModel.getLogFiles();
        // categoryNum counts category nodes across all log files, and graphNum restarts at each
        // new category node. A new node opens whenever a graph's category differs from the
        // previous one, even if that category appeared before. For example, the categories A, A,
        // B, A give the tags 1.1, 1.2, 2.1, 3.1. Because categoryNode is kept between files, a
        // category that continues into the next log file stays under the same node. Graphs with an
        // empty category are left out.
        int categoryNum = 0;
        int graphNum = 0;
        String currentCategory = null;
        DefaultMutableTreeNode categoryNode = null;
        for (LogFile logFile : logFiles) {
            PlotData data = logFile.getLookup().lookup(PlotData.class);
            if (data == null) {
                continue;
            }

            int count = data.getGraphsCount();
            for (int i = 0; i < count; i++) {
                final GraphDefinition gd = data.getGraphDefinition(i);
                final String category = data.getGraphCategory(i);
                if (!category.isEmpty()) {
                    if (categoryNode == null || !category.equals(currentCategory)) {
                        currentCategory = category;
                        categoryNode = new DefaultMutableTreeNode(category);
                        root.add(categoryNode);
                        ++categoryNum;
                        graphNum = 0;
                    }

                    ++graphNum;

                    final GraphNode graphNode = new GraphNode(logFile, data.getGraphName(i), gd, String.format("%d.%d", categoryNum, graphNum));
                    categoryNode.add(new DefaultMutableTreeNode(graphNode));
                }
            }
        }

        return root;
    }

    private class ShowEnumerationAction extends AbstractAction {
        private final boolean show;

        public ShowEnumerationAction(boolean show) {
            this.show = show;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Sets the flag and refreshes the existing rows instead of rebuilding the tree.
            enumerateGraphs = show;
            updateNodes((TreeNode )tree.getModel().getRoot());
        }
    }

    private class LookupListenerImpl implements LookupListener {
        @Override
        public void resultChanged(LookupEvent le) {
            // The model is read right away on the notifying thread, and the tree rebuild is
            // deferred to the Swing event thread.
            logFilesModel = Context.lookup(LogFilesModel.class);
            SwingUtilities.invokeLater(GraphSelectionPanel.this::updateModel);
        }
    }
}
