/*
 * Toggles the shared preferred plot type between scatter and line, then tells the current chart to
 * redraw. The toolbar button is enabled only while the context lookup holds at least one
 * JFreeChart. The action's icon and tooltip always show the type that the next click will switch
 * to, not the current one.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.ChartTypeSelectorModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;
import org.openide.util.Lookup;

// input context: JFreeChart
public final class ChartTypeSelectionAction extends AbstractAction {

    /**
     * A shared model, so the choice made here is seen by every reader of
     * ChartTypeSelectorModel.getModel().
     */
    final ChartTypeSelectorModel chartTypeSelectorModel = ChartTypeSelectorModel.getModel();

    public ChartTypeSelectionAction() {
        updateButton();
    }

    public static JComponent getToolbarPresenter() {
        ChartTypeSelectionAction chartTypeSelectionAction = new ChartTypeSelectionAction();
        final JButton button = new JButton(chartTypeSelectionAction);
        // The button starts disabled and is enabled only when the lookup reports a change that
        // leaves a chart present.
        button.setEnabled(false);
        button.setPreferredSize(new Dimension(52, 44));
        button.putClientProperty("autoscale", Boolean.TRUE);
        final Lookup.Result<JFreeChart> result = Context.lookupResult(JFreeChart.class);
        result.addLookupListener(l -> button.setEnabled(!result.allInstances().isEmpty()));
        // A lookup need not keep the results it gives, so the button keeps this one.
        button.putClientProperty(Lookup.Result.class, result);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With no chart in the context, the click does nothing and the preferred type stays as it
        // was.
        final JFreeChart chart = Context.lookup(JFreeChart.class);
        if (chart != null) {
            // With SCATTER current, a click sets LINE and the button then offers scatter. Any
            // other value, LINE included, switches to SCATTER.
            if (chartTypeSelectorModel.getPreferredPlotType() == ChartTypeSelectorModel.CHART_TYPE.SCATTER) {
                chartTypeSelectorModel.setPreferredPlotType(ChartTypeSelectorModel.CHART_TYPE.LINE);
            } else {
                chartTypeSelectorModel.setPreferredPlotType(ChartTypeSelectorModel.CHART_TYPE.SCATTER);
            }
            updateButton();
            // Notifies the chart's listeners so that the chart is drawn again after the plot type
            // change.
            chart.fireChartChanged();
        }

    }

    private void updateButton() {
        // Reads the model after the change, so in the SCATTER case the button offers the line
        // icon.
        if (ChartTypeSelectorModel.getModel().getPreferredPlotType() == ChartTypeSelectorModel.CHART_TYPE.SCATTER) {
            putValue(SMALL_ICON, UIUtils.loadIcon("/buttons/line-chart.png"));
            putValue(SHORT_DESCRIPTION, "Switch to Line Chart");
        } else {
            putValue(SMALL_ICON, UIUtils.loadIcon("/buttons/scatter-chart.png"));
            putValue(SHORT_DESCRIPTION, "Switch to Scatter Plot");
        }
    }
}
