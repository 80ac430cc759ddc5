/*
 * Provides a search panel that wraps an NMT_SearchBar holding the query fields, with toggles for
 * case sensitivity and filtering, a delayed progress bar and a close button. Changes to case,
 * filter or visibility, and the search bar's refresh callback, fire one ChangeSupport event, so
 * listeners re-read state through isCaseSensitive, applyFiltering, getSearchFilters and
 * getSearchContext. Navigation commands from the search bar go to the shared find-next and
 * find-previous actions. Escape uses the same listener: every press runs the cancel action, and a
 * second press in a row also closes the panel and returns focus to the component passed in.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.model.Model;
import com.lanmeno.log.gui.search.SearchProgressListener;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.utils.ChangeSupport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Implements a panel search in the contents of a NMT log model
 */
public class NMT_SearchPanel extends JPanel implements Model, SearchProgressListener {

    /**
     * Action commands the shared listener understands; any other command makes it throw
     * InternalError.
     */
    private static final String FIND_NEXT = "searchForward";
    private static final String FIND_PREVIOUS = "searchBackward";
    private static final String CANCEL = "cancel";

    private final ChangeSupport cs = new ChangeSupport(this);

    private final JComponent focusOwner;

    private final javax.swing.JToggleButton btnCase;
    private final javax.swing.JToggleButton btnFilter;
    private final JButton btnNext;
    private final JButton btnPrev;
    private final JProgressBar progressBar;

    /**
     * Both start false and are pushed to the buttons by the constructor; the private setters keep
     * field, button state and tooltip in step.
     */
    private Boolean isCaseSensitive = false;
    private Boolean applyFilter = false;
    private final NMT_SearchBar searchBar;


    /**
     * A new timer is created by each startProgress, so stopProgress has to follow a startProgress
     * call.
     */
    private Timer progressBarDisplayTimer;

    /**
     * Creates a new search panel
     */
    public NMT_SearchPanel(JComponent focusOwner) {
        btnPrev = new JButton();
        btnNext = new JButton();
        btnCase = new javax.swing.JToggleButton();
        btnFilter = new javax.swing.JToggleButton();
        progressBar = new JProgressBar();

        this.focusOwner = focusOwner;
        // Set by a first cancel and cleared by any find command, so closing needs two cancels with
        // no search in between.
        final AtomicBoolean searchCancelled = new AtomicBoolean(false);

        final ActionListener listener = e -> {
            String command = e.getActionCommand();
            if (CANCEL.equals(command)) {
                SearchTextActions.CANCEL.actionPerformed(e);
                if (searchCancelled.get()) {
                    btnCancelActionPerformed(e);
                } else {
                    searchCancelled.set(true);
                }
                return;
            }

            searchCancelled.set(false);
            switch (command )
            {
                case FIND_NEXT:
                    btnNext.getAction().actionPerformed(e);
                    break;

                case FIND_PREVIOUS:
                    btnPrev.getAction().actionPerformed(e);
                    break;

                default:
                    throw new InternalError();
            }
        };
        // Handed to the search bar so that edits there notify this panel's change listeners.
        final Runnable refreshSearch = cs::fireChange;

        // Created before initComponents, which places it in the layout.
        searchBar= new NMT_SearchBar(this, listener, refreshSearch);
        
        initComponents();

        // Run after initComponents so that the initial false values also set the tooltips and the
        // enabled state of the navigation buttons.
        setCaseSensitive(isCaseSensitive);
        setFilterStatus(applyFilter);
        // Escape arrives as the CANCEL command while any component inside this panel has focus.
        registerKeyboardAction(listener, CANCEL, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        progressBar.setVisible(false);
    }

    @Override
    public void startProgress(int max) {
        progressBar.setValue(0);
        progressBar.setMaximum(max);
        // The bar appears only if the search is still running after 500 ms; the timer repeats
        // until stopProgress stops it.
        progressBarDisplayTimer = new Timer(500, e -> progressBar.setVisible(true));
        progressBarDisplayTimer.start();
    }

    @Override
    public void setProgress(int value) {
        // Posted to the Swing event thread with invokeLater, so progress can be reported from
        // other threads.
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    @Override
    public void stopProgress() {
        progressBarDisplayTimer.stop();
        progressBar.setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            searchBar.getLastTextField().requestFocusInWindow();
        }
        cs.fireChange();
    }

    public NMT_SearchBar getCompositeSearchBar(){
        return searchBar;
    }


    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    public boolean applyFiltering() {
        return applyFilter;
    }

    private void setCaseSensitive(Boolean caseSensitive) {
        isCaseSensitive = caseSensitive;
        btnCase.setSelected(caseSensitive);
        btnCase.setToolTipText(caseSensitive ? "Switch to Case-Insensitive Search" : "Switch to Case-Sensitive Search");
        cs.fireChange();
    }

    private void setFilterStatus(Boolean filterStatus) {
        applyFilter = filterStatus;
        btnFilter.setSelected(filterStatus);
        btnFilter.setToolTipText(filterStatus ? "Remove filter" : "Apply filter");
        // While filtering is on, next and previous are disabled, so navigation only works on
        // unfiltered rows.
        btnNext.setEnabled(!applyFilter);
        btnPrev.setEnabled(!applyFilter);
        cs.fireChange();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        setLayout(new java.awt.BorderLayout());

        final JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
        final JLabel label = new JLabel("Find Text:");
        leftPanel.add(label);

        leftPanel.add(searchBar);
        searchBar.setVisible(true);

        // Not shown; Enter and Shift+Enter in the search fields run their actions.
        btnPrev.setAction(SearchTextActions.FIND_PREV);
        btnNext.setAction(SearchTextActions.FIND_NEXT);

        {   // 2: Case-sensitive
            btnCase.setToolTipText(""); // NOI18N
            btnCase.setHideActionText(true);
            btnCase.addActionListener(this::btnCaseActionPerformed);
            btnCase.setIcon(UIUtils.loadIcon("/search/case-sensitive.png")); // NOI18N
            leftPanel.add(UIUtils.autoScale(btnCase));
        }

        {   // 3: Filter
            btnFilter.setToolTipText(""); // NOI18N
            btnFilter.setHideActionText(true);
            btnFilter.addActionListener(this::btnFilterActionPerformed);
            btnFilter.setIcon(UIUtils.loadIcon("/search/filter.png")); // NOI18N
            leftPanel.add(UIUtils.autoScale(btnFilter));
        }

        leftPanel.add(progressBar);

        add(leftPanel, BorderLayout.WEST);

        final JButton btnCancel = new JButton();
        btnCancel.setToolTipText("Close Search Bar (Esc)");
        btnCancel.setContentAreaFilled(false);
        btnCancel.setPreferredSize(new Dimension(36, 32));
        btnCancel.addActionListener(this::btnCancelActionPerformed);
        btnCancel.setIcon(UIUtils.loadIcon("/search/close.png")); // NOI18N
        add(UIUtils.autoScale(btnCancel), BorderLayout.EAST);
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // setVisible(false) also fires a change event before focus returns to the component given
        // at construction.
        setVisible(false);
        focusOwner.requestFocusInWindow();
    }

    private void btnCaseActionPerformed(ActionEvent evt) {
        setCaseSensitive(btnCase.isSelected());
    }

    private void btnFilterActionPerformed(java.awt.event.ActionEvent evt) {
        setFilterStatus(btnFilter.isSelected());
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        cs.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        cs.removeChangeListener(listener);
    }

    /**
     * Both delegate to the search bar and return whatever it builds from its fields.
     */
    public Map<String, Function<String, Boolean>> getSearchFilters(){
        return this.searchBar.getRowFilters();
    }

    public List<String[]> getSearchContext() {
        return this.searchBar.getSearchOpList();
    }
}
