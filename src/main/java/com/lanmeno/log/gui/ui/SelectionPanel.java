/*
 * Shows an abstract, fully expanded JTree of Node items whose root a subclass builds in
 * createRootNode and installs through updateModel. Selection is single, and a path whose graph or
 * table has no data cannot be chosen, whether by mouse, by arrow keys or by setActiveSelection.
 * Each accepted selection clears the peer panel and swaps the selected node's lookup into this
 * panel's ProxyLookup. A custom renderer dims rows without data, shows favourite or tag icons, and
 * can star graphs that are on the scratchpad.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.FavoriteGraphsModel;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.tables.api.TableDefinition;
import com.lanmeno.log.gui.ui.nodes.GraphNode;
import com.lanmeno.log.gui.ui.nodes.Node;
import com.lanmeno.log.gui.ui.nodes.TableNode;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextMeasurer;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

public abstract class SelectionPanel<T extends Node> extends JPanel implements Lookup.Provider {
    private static final ImageIcon favoriteIcon = UIUtils.loadIcon("/favorite.png");
    /**
     * A blank 10 by 10 icon for graphs that are not favourites, so every graph row keeps the same
     * indent.
     */
    private static final ImageIcon emptyIcon = new ImageIcon(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));

    protected final JTree tree;
    private final TreeSelectionListener tsl = new TreeSelectionListenerImpl();
    private final ProxyLookup.Controller lookupController = new ProxyLookup.Controller();
    private final Lookup lookup = new ProxyLookup(lookupController);
    /**
     * Must be set through setPeerPanel before the first selection, because the selection listener
     * calls it without a null check.
     */
    private SelectionPanel<?> peerPanel;

    protected SelectionPanel() {
        super(new BorderLayout());
        lookupController.setLookups(Lookup.EMPTY);

        // init tree
        tree = new JTree();
        tree.setRootVisible(false);

        // The UI is replaced only when it is exactly SynthTreeUI, so that subclasses can place
        // rows through getRowXOffset. A result of -1 keeps the default x.
        if (tree.getUI().getClass() == SynthTreeUI.class) {
            SynthTreeUI treeUI = new SynthTreeUI() {
                @Override
                protected int getRowX(int row, int depth) {
                    int offset = getRowXOffset(row, depth);
                    return offset == -1 ? super.getRowX(row, depth) : offset;
                }
            };
            tree.setUI(treeUI);
        }

        InputMap im = tree.getInputMap();
        ActionMap am = tree.getActionMap();
        // Up and Down are bound to actions that skip rows with no data, instead of the tree's
        // plain row moves.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPreviousAvailable");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNextAvailable");
        am.put("selectNextAvailable", new SelectNodeAction(1));
        am.put("selectPreviousAvailable", new SelectNodeAction(-1));

        tree.setCellRenderer(new RendererImpl());
        tree.setSelectionModel(new SelectionModelImpl());

        JScrollPane scrollPane = new JScrollPane(tree);
        ScrollBarUIEx.setup(scrollPane, true);
        super.add(scrollPane, BorderLayout.CENTER);

        QuickSearchPanel searchTextPanel = new QuickSearchPanel(tree);
        super.add(searchTextPanel, BorderLayout.SOUTH);
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    public void setPeerPanel(SelectionPanel<?> peer) {
        this.peerPanel = peer;
    }

    protected void updateModel() {
        TreeNode root = createRootNode();
        tree.setModel(new DefaultTreeModel(root));
        expandAllNodes(tree);
    }

    protected int getRowXOffset(int row, int depth) {
        return -1;
    }

    protected abstract TreeNode createRootNode();

    protected void clearSelection() {
        tree.clearSelection();
        setLookup(Lookup.EMPTY);
    }

    protected boolean renderTags() {
        return false;
    }

    protected boolean renderScratchpadSelected() {
        return false;
    }

    /**
     * Checks the GraphDefinition before the TableDefinition. Nodes with neither, and user objects
     * that are not Node, count as selectable, so group rows can be chosen.
     */
    private boolean isPathSelectable(TreePath path) {
        Object lastPathComponent = path.getLastPathComponent();
        if (lastPathComponent instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) lastPathComponent;
            Object userObject = treeNode.getUserObject();
            if (userObject instanceof Node) {
                Node node = (Node) userObject;
                GraphDefinition gd = node.getLookup().lookup(GraphDefinition.class);
                if (gd != null) {
                    return gd.hasData();
                }
                TableDefinition td = node.getLookup().lookup(TableDefinition.class);
                if (td != null) {
                    return td.hasData();
                }
            }
        }
        return true;
    }

    private void expandAllNodes(JTree tree) {
        // The row count is read again after each expand, because expanding adds rows below that
        // also need expanding. For example, two collapsed groups of three start with 2 rows, and
        // after the first expand the count is 5, so the loop goes on.
        for (int i = 0, j = tree.getRowCount(); i < j; i++, j = tree.getRowCount()) {
            tree.expandRow(i);
        }
    }

    /**
     * Called directly with a null event from SelectionModelImpl, which is why the event is not
     * used.
     */
    private final class TreeSelectionListenerImpl implements TreeSelectionListener {
        @Override
        @SuppressWarnings("unchecked")
        public void valueChanged(TreeSelectionEvent e) {
            peerPanel.clearSelection();
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            Object selection = (node == null ? null : node.getUserObject());
            if (selection instanceof Node) {
                T n = (T) selection;
                setLookup(n.getLookup());
            } else {
                setLookup(Lookup.EMPTY);
            }
        }
    }

    protected void setLookup(Lookup lookup) {
        // Going through EMPTY first means the new lookup always replaces a different set, even
        // when the same lookup is set twice in a row.
        lookupController.setLookups(Lookup.EMPTY);
        lookupController.setLookups(lookup);
    }

    private final class SelectionModelImpl extends DefaultTreeSelectionModel {
        public SelectionModelImpl() {
            setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        @Override
        public void setSelectionPaths(TreePath[] pPaths) {
            // Anything other than exactly one selectable path is dropped without effect, empty
            // arrays included, which is why clearSelection is used to deselect. The listener runs
            // only after an accepted change.
            if (pPaths.length == 1 && isPathSelectable(pPaths[0])) {
                super.setSelectionPaths(pPaths);
                tsl.valueChanged(null);
            }
        }
    }

    private final class SelectNodeAction extends AbstractAction {
        private final int direction;

        private SelectNodeAction(int direction) {
            this.direction = direction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TreePath current = tree.getSelectionPath();
            if (current == null) {
                return;
            }
            // Steps from the current row in the chosen direction until a row with data turns up or
            // the tree ends. For example, going down from row 2 with rows 3 and 4 empty selects
            // row 5. Without a selection nothing happens.
            int rowToSelect = tree.getRowForPath(current) + direction;
            TreePath newPath;
            while (0 <= rowToSelect && rowToSelect < tree.getRowCount()) {
                newPath = tree.getPathForRow(rowToSelect);
                if (isPathSelectable(newPath)) {
                    tree.setSelectionPath(newPath);
                    Rectangle r = Objects.requireNonNull(tree.getPathBounds(newPath));
                    // Only the row's y and height matter here. The x of 0 and width of 10 keep the
                    // horizontal scroll at the left edge.
                    tree.scrollRectToVisible(new Rectangle(0, r.y, 10, r.height));
                    break;
                }
                rowToSelect += direction;
            }
        }
    }

    private final class RendererImpl extends DefaultTreeCellRenderer {
        /**
         * Unselected tag icons are cached per tag under weak keys. Selected rows get a new white
         * icon each time.
         */
        private final WeakHashMap<String, ImageIcon> tagIcons = new WeakHashMap<>();
        private float tagIconWidth = -1;
        private float tagIconHeight = -1;

        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            JLabel label = (JLabel) super.getTreeCellRendererComponent(
                    tree, value, sel, expanded, leaf, row, hasFocus);

            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (o instanceof GraphNode) {
                setFont(getFont().deriveFont(Font.PLAIN));
                GraphNode gn = (GraphNode) o;
                GraphDefinition gd = gn.getLookup().lookup(GraphDefinition.class);
                // A graph node with no GraphDefinition keeps the default look and plain font.
                if (gd == null) {
                    return this;
                }
                setEnabled(gd.hasData());
                setForeground(Color.black);

                ImageIcon icon;
                String tag;
                // Tag icons take the place of the favourite icon only when the subclass turns tags
                // on and the node has a tag.
                if (renderTags() && (tag = gn.getTag()) != null) {
                    icon = sel ?
                            createTagIcon(tag, Color.white) :
                            tagIcons.computeIfAbsent(tag, t -> createTagIcon(tag, Color.blue));
                } else {
                    icon = FavoriteGraphsModel.getModel().contains(gd.getID()) ? favoriteIcon : emptyIcon;
                }
                if (renderScratchpadSelected() && ScratchpadModel.getModel().isDisplayed(gd)) {
                    label.setText(label.getText() + "*");
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }
                setIcon(icon);
            } else if (o instanceof TableNode) {
                setFont(getFont().deriveFont(Font.PLAIN));
                TableNode tn = (TableNode) o;
                TableDefinition td = tn.getLookup().lookup(TableDefinition.class);
                if (td != null) {
                    setEnabled(td.hasData());
                }
            } else {
                setFont(getFont().deriveFont(Font.BOLD));
            }
            return this;
        }

        private ImageIcon createTagIcon(String tag, Color color) {
            // The icon size is measured once, from "88888" in a throwaway 100 by 100 image, plus 2
            // px of width and 6 px of height. Every tag icon then has that size.
            if (tagIconWidth < 0) {
                BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D) img.getGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle2D bounds = measureString("88888", g2d);
                this.tagIconWidth = (float) bounds.getWidth() + 2;
                this.tagIconHeight = (float) bounds.getHeight() + 6;
            }
            BufferedImage img = new BufferedImage((int) tagIconWidth, (int) tagIconHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) img.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(color);
            Rectangle2D bounds = measureString(tag, g2d);
            // Text is right-aligned 4 px in from the right edge with its baseline 3 px above the
            // bottom, so tags wider than five 8s are cut off on the left.
            g2d.drawString(tag, (float) (tagIconWidth - bounds.getWidth() - 4), tagIconHeight - 3);
            g2d.dispose();
            return new ImageIcon(img);
        }

        private Rectangle2D measureString(String str, Graphics2D g2d) {
            AttributedString text = new AttributedString(str);
            AttributedCharacterIterator iterator = text.getIterator();
            TextMeasurer tm = new TextMeasurer(iterator, g2d.getFontRenderContext());
            // Measures the whole string as one TextLayout in the graphics' default font and render
            // context.
            return tm.getLayout(0, iterator.getEndIndex()).getBounds();
        }
    }

    public int getCurrentSelectedRow() {
        TreePath current = tree.getSelectionPath();
        // Meant to be used with setActiveSelection to go back to a row by index.
        return tree.getRowForPath(current);
    }

    public void setActiveSelection(int rowToSelect) {
        TreePath newPath = tree.getPathForRow(rowToSelect);
        // Picks only that exact row, with no search. A row without data leaves the selection as it
        // is.
        if (isPathSelectable(newPath)) {
            tree.setSelectionPath(newPath);
            Rectangle r = Objects.requireNonNull(tree.getPathBounds(newPath));
            tree.scrollRectToVisible(new Rectangle(0, r.y, 10, r.height));
        }
    }
}
