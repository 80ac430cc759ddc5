package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.GraphsSelectorModel;
import com.lanmeno.log.gui.ui.GraphPanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.utils.TextUtils;

import java.awt.GridLayout;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jfree.chart.JFreeChart;

// input context: LogModel, LogFilesModel
/**
 * Shifts the times of a log by a number of seconds the user gives, e.g. to line up logs of
 * machines whose clocks differ. The shift is the log's user time adjustment; the time models of
 * the window are then made again from the logs.
 */
public final class TimeAdjustmentAction extends GlobalContextAction<LogModel> {

    private TimeAdjustmentAction() {
        super(LogModel.class);
    }

    public static JComponent getToolbarPresenter() {
        return new ToolbarButton(new TimeAdjustmentAction(), "Adjust Log Time", "time-adjustment");
    }

    /**
     * With several logs open the user picks the log, the one of the Context first.
     */
    @Override
    protected void actionPerformed(LogModel logModel) {
        LogFilesModel logFilesModel = Context.lookup(LogFilesModel.class);
        List<LogModel> models = logFilesModel == null ? List.of(logModel) : logFilesModel.getLogFiles().stream()
                .map(f -> f.lookup(LogModel.class))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        JComboBox<String> logs = new JComboBox<>(models.stream().map(LogModel::getLogName).toArray(String[]::new));
        logs.setSelectedIndex(Math.max(0, models.indexOf(logModel)));
        JTextField seconds = new JTextField(String.valueOf(logModel.getUserTimeAdjustmentNano() / 1e9), 12);
        logs.addActionListener(e -> seconds.setText(String.valueOf(models.get(logs.getSelectedIndex()).getUserTimeAdjustmentNano() / 1e9)));

        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        if (models.size() > 1) {
            panel.add(new JLabel("Log:"));
            panel.add(logs);
        }
        panel.add(new JLabel("Shift of the times of the log, in seconds:"));
        panel.add(seconds);
        // The field has the focus, so the user can type the shift at once.
        JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                seconds.selectAll();
                seconds.requestFocusInWindow();
            }
        };
        pane.createDialog(MainFrame.get(), "Adjust Log Time").setVisible(true);
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            return;
        }
        Double shift = TextUtils.parseDouble(seconds.getText());
        if (shift == null) {
            JOptionPane.showMessageDialog(MainFrame.get(), "Not a number of seconds: " + seconds.getText(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        models.get(logs.getSelectedIndex()).setUserTimeAdjustmentNano(Math.round(shift * 1e9));
        MainFrame.get().refreshTimeModel();

        // A graph view keeps the time models and the series it was made with: it is made again.
        GraphDefinition gd = Context.lookup(GraphDefinition.class);
        if (gd != null && Context.lookup(JFreeChart.class) != null
                && GraphsSelectorModel.getModel().getActiveMode() != GraphsSelectorModel.Mode.SCRATCHPAD) {
            MainFrame.get().setContentPanel(GraphPanel.create(gd));
        }
    }
}
