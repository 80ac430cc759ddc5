/*
 * Builds a search bar panel around a CompositeSearchBar, with find previous/next buttons, case and
 * filter toggles, a delayed progress bar and a close button. Toggle clicks update the flags,
 * button states and tooltips, then notify change listeners, as do visibility changes and the
 * refresh runnable handed to the search bar. Listeners read the state back through
 * isCaseSensitive, applyFiltering, getSearchFilters and getSearchContext. ESC first cancels the
 * running search; pressed again with no find in between, it closes the panel and returns focus to
 * the component given at construction.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

public final class TextSearchPanel extends JPanel implements Model, SearchProgressListener {

    private static final String FIND_NEXT = "searchForward";
    private static final String FIND_PREVIOUS = "searchBackward";
    private static final String CANCEL = "cancel";

    /**
     * Change listeners added through addChangeListener hear every toggle change and every show or
     * hide, along with any refresh the search bar triggers.
     */
    private final ChangeSupport cs = new ChangeSupport(this);
    private final JComponent focusOwner;
    private final JToggleButton btnCase;
    private final JToggleButton btnFilter;
    private final JButton btnNext;
    private final JButton btnPrev;
    private final JProgressBar progressBar;
    private final CompositeSearchBar compositeSearchBar;
    /**
     * Boxed, but only ever assigned boolean values, so the unboxing in isCaseSensitive and
     * applyFiltering never meets null.
     */
    private Boolean isCaseSensitive = false;
    private Boolean applyFilter = false;
    /**
     * Each startProgress call creates a new timer; stopProgress stops whichever timer was created
     * last.
     */
    private Timer progressBarDisplayTimer;

    public TextSearchPanel(JComponent focusOwner) {
        this.btnPrev = new JButton();
        this.btnNext = new JButton();
        this.btnCase = new JToggleButton();
        this.btnFilter = new JToggleButton();
        this.progressBar = new JProgressBar();
        this.focusOwner = focusOwner;

        AtomicBoolean searchCancelled = new AtomicBoolean(false); // Close the search bar on 2nd ESC
        // The ESC key binding and the search bar share this listener. FIND_NEXT and FIND_PREVIOUS
        // run the actions installed on the arrow buttons, and any find clears the ESC flag, so the
        // next ESC only cancels again.
        ActionListener listener = e -> {
            String command = e.getActionCommand();
            if (CANCEL.equals(command)) {
                SearchTextActions.CANCEL.actionPerformed(e);
                if (searchCancelled.get()) {
                    btnCancelActionPerformed(e);
                } else {
                    searchCancelled.set(true);
                }
            } else {
                searchCancelled.set(false);
                switch (command) {
                    case FIND_NEXT -> btnNext.getAction().actionPerformed(e);
                    case FIND_PREVIOUS -> btnPrev.getAction().actionPerformed(e);
                    default -> throw new InternalError();
                }
            }
        };

        // Handed to the search bar so that it can notify this panel's change listeners in the same
        // way a toggle does.
        Runnable refreshSearch = cs::fireChange;

        compositeSearchBar = new CompositeSearchBar(this, listener, refreshSearch);

        initComponents();
        // Runs after initComponents, which leaves both toggle tooltips empty, so the defaults of
        // false fill in the selection and tooltip text.
        setCaseSensitive(isCaseSensitive);
        setFilterStatus(applyFilter);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets ESC reach the listener while focus sits in any
        // child, such as a search text field.
        registerKeyboardAction(listener, CANCEL, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        progressBar.setVisible(false);
    }

    @Override
    public void startProgress(int max) {
        progressBar.setValue(0);
        progressBar.setMaximum(max);
        // The bar only appears after 500 ms, so a search that stops sooner never shows it.
        progressBarDisplayTimer = new Timer(500, e -> progressBar.setVisible(true));
        progressBarDisplayTimer.start();
    }

    @Override
    public void setProgress(int value) {
        // Posted to the event dispatch thread so the value is applied there, whatever thread
        // reports the progress.
        SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    @Override
    public void stopProgress() {
        // Expects startProgress to have run first, since this stops the timer that call created;
        // hiding the bar also undoes any display the timer already made.
        progressBarDisplayTimer.stop();
        progressBar.setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Showing the panel moves focus to the last text field of the search bar, ready for
            // typing.
            compositeSearchBar.getLastTextField().requestFocusInWindow();
        }
        // Fires on hiding as well as showing.
        cs.fireChange();
    }

    public CompositeSearchBar getCompositeSearchBar() {
        return compositeSearchBar;
    }

    /**
     * Selecting all the text lets the next keystroke replace the prefilled term.
     */
    void setSearchText(String text) {
        JTextField lastTextField = compositeSearchBar.getLastTextField();
        lastTextField.setText(text);
        lastTextField.selectAll();
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    public void hideFilterButton() {
        btnFilter.setVisible(false);
    }


    public boolean applyFiltering() {
        return applyFilter;
    }

    // <editor-fold defaultstate="collapsed" desc="setCaseSensitive">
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
        // While filtering is on, the find next and previous buttons are disabled.
        btnNext.setEnabled(!applyFilter);
        btnPrev.setEnabled(!applyFilter);
        cs.fireChange();

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initComponents">
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Init">
        this.setLayout(new BorderLayout());

        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
        JLabel label = new JLabel("Find Text:");
        leftPanel.add(label);

        leftPanel.add(compositeSearchBar);
        compositeSearchBar.setVisible(true);

        // The buttons hold the shared SearchTextActions, so a click and the listener's
        // FIND_NEXT/FIND_PREVIOUS commands run the same action.
        btnPrev.setAction(SearchTextActions.FIND_PREV);
        btnPrev.setText("");
        btnPrev.setToolTipText("Find Previous Entry (Shift-ENTER)");
        btnPrev.setHideActionText(true);
        btnPrev.setIcon(UIUtils.loadIcon("/search/arrow_up.png"));
        leftPanel.add(UIUtils.autoScale(btnPrev));


        btnNext.setAction(SearchTextActions.FIND_NEXT);
        btnNext.setToolTipText("Find Next Entry (ENTER)");
        btnNext.setHideActionText(true);
        btnNext.setIcon(UIUtils.loadIcon("/search/arrow_down.png"));
        leftPanel.add(UIUtils.autoScale(btnNext));

        btnCase.setToolTipText("");
        btnCase.setHideActionText(true);
        btnCase.addActionListener(this::btnCaseActionPerformed);
        btnCase.setIcon(UIUtils.loadIcon("/search/case-sensitive.png"));
        leftPanel.add(UIUtils.autoScale(btnCase));

        btnFilter.setToolTipText("");
        btnFilter.setHideActionText(true);
        btnFilter.addActionListener(this::btnFilterActionPerformed);
        btnFilter.setIcon(UIUtils.loadIcon("/search/filter.png"));
        leftPanel.add(UIUtils.autoScale(btnFilter));

        leftPanel.add(progressBar);

        this.add(leftPanel, BorderLayout.WEST);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="btnCancel">
        JButton btnCancel = new JButton();
        btnCancel.setToolTipText("Close Search Bar (Esc)");
        btnCancel.setContentAreaFilled(false);
        btnCancel.setPreferredSize(new Dimension(36, 32));
        btnCancel.addActionListener(this::btnCancelActionPerformed);
        btnCancel.setIcon(UIUtils.loadIcon("/search/close.png"));
        add(UIUtils.autoScale(btnCancel), BorderLayout.EAST);
        // </editor-fold>
    }//GEN-END:initComponents
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="btnCancelActionPerformed">
    private void btnCancelActionPerformed(ActionEvent evt) {
        // Hiding goes through the overridden setVisible, which fires a change; focus then returns
        // to the component given at construction.
        setVisible(false);
        focusOwner.requestFocusInWindow();
    }//GEN-LAST:event_btnCancelActionPerformed
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="btnCaseActionPerformed">
    private void btnCaseActionPerformed(ActionEvent evt) {
        // isSelected already reflects the state after the click.
        setCaseSensitive(btnCase.isSelected());
    }
    // </editor-fold>

    private void btnFilterActionPerformed(ActionEvent actionEvent) {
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

    public List<Function<String, Boolean>> getSearchFilters() {
        return compositeSearchBar.getRowFilters();
    }

    public List<String[]> getSearchContext() {
        return compositeSearchBar.getSearchOpList();
    }
}
