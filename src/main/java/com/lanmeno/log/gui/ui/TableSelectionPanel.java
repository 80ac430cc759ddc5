/*
 * Builds a tree of the tables of the log files in the Context's LogFilesModel: a root, one node
 * per log file that has tables, and under it one TableNode per table. The lookup listener stores
 * the current model in logFilesModel and queues updateModel on the Swing event thread;
 * createRootNode reads that field.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.tables.api.TableData;
import com.lanmeno.log.gui.ui.nodes.TableNode;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

/**
 * Tree of the tables of all loaded log files, grouped by log file.
 */
@SuppressWarnings("serial")
public final class TableSelectionPanel extends SelectionPanel<TableNode> {

    private final Lookup.Result<LogFilesModel> lookupResult;
    /**
     * Null while the Context has no LogFilesModel, which gives a tree with only the root.
     */
    private LogFilesModel logFilesModel = null;

    public TableSelectionPanel() {
        lookupResult = Context.lookupResult(LogFilesModel.class);
        LookupListener listener = e -> {
            logFilesModel = Context.lookup(LogFilesModel.class);
            SwingUtilities.invokeLater(this::updateModel);
        };
        lookupResult.addLookupListener(listener);
        // Called once by hand so a model already in the Context is picked up; the listener ignores
        // its event, so null is allowed.
        listener.resultChanged(null);
    }

    /**
     * A log file without tables gets no node.
     */
    @Override
    protected TreeNode createRootNode() {
        // A root is returned even without a model, so the tree always has one.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);
        if (logFilesModel == null) {
            return root;
        }
        for (LogFile logFile : logFilesModel.getLogFiles()) {
            TableData data = logFile.lookup(TableData.class);
            if (data == null || data.getTablesCount() == 0) {
                continue;
            }
            DefaultMutableTreeNode logNode = new DefaultMutableTreeNode(logFile.lookup(LogModel.class).getLogName());
            root.add(logNode);
            for (int i = 0; i < data.getTablesCount(); i++) {
                // The TableNode's lookup combines this table's definition with the log file's
                // lookup.
                logNode.add(new DefaultMutableTreeNode(new TableNode(logFile, data.getTableName(i), data.getTableDefinition(i))));
            }
        }
        return root;
    }
}
